package monterey.actor;

import com.google.common.annotations.Beta;

import java.util.HashMap;
import java.util.Map;

@Beta
public interface MetricProvider {

    /**
     * @return A copy of the current metric values managed by this MetricProvider,
     * or NULL if no metrics are being managed.
     */
    Map<String, String> getMetrics() throws InterruptedException;


    /**
     * Returns a new empty map on every call, so callers may modify it without affecting later
     * calls.
     */
    static class NoOp implements MetricProvider {

        @Override
        public Map<String, String> getMetrics() throws InterruptedException {
            return new HashMap<String, String>();
        }

    }

}
