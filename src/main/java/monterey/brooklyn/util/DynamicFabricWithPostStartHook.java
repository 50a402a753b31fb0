package monterey.brooklyn.util;

import brooklyn.config.ConfigKey;
import brooklyn.entity.group.DynamicFabric;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Function;

/**
 * A fabric that calls a function on each of its clusters once the cluster has started.
 */
@ImplementedBy(DynamicFabricWithPostStartHookImpl.class)
public interface DynamicFabricWithPostStartHook extends DynamicFabric {

    /**
     * A raw Function, applied to each started cluster. Its result is ignored. It can also be set
     * through the postStartEntity flag.
     */
    @SetFromFlag("postStartEntity")
    public static final ConfigKey<Function> POST_START_ENTITY = new BasicConfigKey<Function>(Function.class, "monterey.fabric.postStartEntity", "Called with each cluster once it has started");
}
