/*
 * Adds the given locations to itself, then starts its startable children in them through
 * StartableMethods. stop stops those children the same way, and restart is refused.
 */
package monterey.brooklyn.util;

import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.trait.StartableMethods;
import brooklyn.location.Location;

import java.util.Collection;

public class BasicStartableEntityImpl extends AbstractEntity implements BasicStartableEntity {

    @Override
    public void start(Collection<? extends Location> locations) {
        addLocations(locations);
        StartableMethods.start(this, locations);
    }

    @Override
    public void stop() {
        StartableMethods.stop(this);
    }

    @Override
    public void restart() {
        throw new UnsupportedOperationException();
    }
}
