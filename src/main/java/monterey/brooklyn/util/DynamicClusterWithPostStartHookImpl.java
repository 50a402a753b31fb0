/*
 * Hooks into the cluster's wait for its member start tasks. Once the superclass has collected the
 * errors, the configured hook is applied to each member whose start recorded no error, and the
 * same error map is then returned to the cluster.
 */
package monterey.brooklyn.util;

import brooklyn.entity.Entity;
import brooklyn.entity.group.DynamicClusterImpl;
import brooklyn.management.Task;

import com.google.common.base.Function;

import java.util.Map;

public class DynamicClusterWithPostStartHookImpl extends DynamicClusterImpl implements DynamicClusterWithPostStartHook {

    @Override
    protected Map<Entity, Throwable> waitForTasksOnEntityStart(Map<Entity, Task<?>> tasks) {
        Map<Entity, Throwable> errors = super.waitForTasksOnEntityStart(tasks);
        Function hook = getConfig(POST_START_ENTITY);
        if (hook != null) {
            for (Entity entity : tasks.keySet()) {
                if (!errors.containsKey(entity)) hook.apply(entity);
            }
        }
        return errors;
    }
}
