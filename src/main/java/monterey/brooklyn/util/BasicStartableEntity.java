package monterey.brooklyn.util;

import brooklyn.entity.Entity;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Startable;

/**
 * An entity that starts and stops its startable children.
 */
@ImplementedBy(BasicStartableEntityImpl.class)
public interface BasicStartableEntity extends Entity, Startable {
}
