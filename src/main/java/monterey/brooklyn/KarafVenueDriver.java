package monterey.brooklyn;

import brooklyn.entity.osgi.karaf.KarafDriver;

/**
 * The driver of a {@link KarafVenue}.
 */
public interface KarafVenueDriver extends KarafDriver {
}
