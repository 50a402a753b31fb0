package monterey.brooklyn.util;

import brooklyn.config.ConfigKey;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Function;

/**
 * A cluster that calls a function on each member once the member has started.
 */
@ImplementedBy(DynamicClusterWithPostStartHookImpl.class)
public interface DynamicClusterWithPostStartHook extends DynamicCluster {

    /**
     * A raw Function, applied to each started member. Its result is ignored. It can also be set
     * through the postStartEntity flag.
     */
    @SetFromFlag("postStartEntity")
    public static final ConfigKey<Function> POST_START_ENTITY = new BasicConfigKey<Function>(Function.class, "monterey.cluster.postStartEntity", "Called with each member once it has started");
}
