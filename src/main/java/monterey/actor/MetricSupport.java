package monterey.actor;

import com.google.common.annotations.Beta;

/**
 * Provides an Actor Context with the ability to set property custom string properties
 * and metric providers (via callbacks) on the actor metrics
 */
@Beta
public interface MetricSupport {

    /**
     * Sets a custom string property associated with the actor.
     * @param name the name of the property
     * @param value the value to set
     */
    void setProperty(String name, String value);

    /**
     * Clears any custom string property associated with the actor with the given name.
     *
     * @param name the name of the property to clear
     */
    void clearProperty(String name);

    /**
     * Clears all custom string properties associated with the actor
     */
    void clearAllProperties();

    /**
     * Associates a metric provider with the actor. Any existing metric provider will be replaced.
     *
     * @param metricProvider the metric provider to be associated
     */
    void setMetricProvider(MetricProvider metricProvider);

    /**
     * Clears any metric provider associated with the actor
     */
    void clearMetricProvider();

}
