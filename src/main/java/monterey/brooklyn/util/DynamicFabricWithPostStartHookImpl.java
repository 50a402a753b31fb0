/*
 * Waits for the fabric's child start tasks through the superclass, then applies the configured
 * hook, if one is set, to every child that had a start task, in the map's iteration order.
 */
package monterey.brooklyn.util;

import brooklyn.entity.Entity;
import brooklyn.entity.group.DynamicFabricImpl;
import brooklyn.management.Task;

import com.google.common.base.Function;

import java.util.Map;

public class DynamicFabricWithPostStartHookImpl extends DynamicFabricImpl implements DynamicFabricWithPostStartHook {

    @Override
    protected void waitForTasksOnStart(Map<Entity, Task<?>> tasks) {
        super.waitForTasksOnStart(tasks);
        Function hook = getConfig(POST_START_ENTITY);
        if (hook != null) {
            for (Entity entity : tasks.keySet()) {
                hook.apply(entity);
            }
        }
    }
}
