package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.util.MutableMap;

import groovy.lang.Closure;

import java.util.Map;

public class MontereyConfig {

    /**
     * Creates (and manages) a network under the given parent, configured by the flags and then by
     * the descriptor: a closure whose delegate is the map of flags, so that it can set or change
     * any of them.
     */
    public static MontereyNetwork createNetwork(Map flags, Entity parent, Closure descriptor) {
        // Works on a copy, so the descriptor's changes never reach the caller's map.
        Map allFlags = MutableMap.copyOf(flags);
        if (descriptor != null) {
            descriptor.setDelegate(allFlags);
            // Delegate first, so bare names in the descriptor resolve against the flags before the
            // closure's owner.
            descriptor.setResolveStrategy(Closure.DELEGATE_FIRST);
            descriptor.call();
        }
        // The parent must be an EntityLocal to reach its management context.
        MontereyNetwork result = ((EntityLocal) parent).getManagementContext().getEntityManager().createEntity(EntitySpecs.spec(MontereyNetwork.class)
                .parent(parent)
                .configure(allFlags));
        Entities.manage(result);
        return result;
    }
}
