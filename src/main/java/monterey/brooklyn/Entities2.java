package monterey.brooklyn;

import brooklyn.entity.Entity;

public class Entities2 {

    /** the nearest ancestor (parent, grandparent, ...) of the given type, or null if there is none */
    public static <T> T findAncestor(Entity entity, Class<T> type) {
        // Starts at the parent, so the entity itself is never returned, even if it has the type.
        for (Entity ancestor = entity.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            if (type.isInstance(ancestor)) return type.cast(ancestor);
        }
        return null;
    }
}
