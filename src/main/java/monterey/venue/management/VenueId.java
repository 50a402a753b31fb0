/*
 * Holds a venue's id string and uses it for equality, hashing and string form.
 */
package monterey.venue.management;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Identifies a venue.
 */
public class VenueId implements Serializable {

    private static final long serialVersionUID = -7425520236361738434L;

    private final String id;

    public VenueId(String id) {
        // A null id throws a NullPointerException at construction.
        this.id = Preconditions.checkNotNull(id, "id");
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Compares exact strings only; the id also appears raw in topic names and consumer
        // suffixes.
        return o instanceof VenueId && id.equals(((VenueId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
