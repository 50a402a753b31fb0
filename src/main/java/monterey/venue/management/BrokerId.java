/*
 * Holds a broker's URL and uses it as the broker's identity in maps, lists and messages.
 */
package monterey.venue.management;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Identifies a broker by its URL.
 */
public class BrokerId implements Serializable {

    private static final long serialVersionUID = 3360255464146329016L;

    private final String url;

    public BrokerId(String url) {
        // A null URL throws a NullPointerException here, not later.
        this.url = Preconditions.checkNotNull(url, "url");
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the exact strings, so URLs that differ only in case or in a trailing slash
        // stand for different brokers.
        return o instanceof BrokerId && url.equals(((BrokerId) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
