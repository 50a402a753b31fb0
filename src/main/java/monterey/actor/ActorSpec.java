/*
 * Describes an actor to be created: type, display name, description, configuration map and
 * movability are fixed at construction, while the id stays unset until setId or id is called.
 * Instances are serializable, so they can be passed to a venue's create and move-in calls.
 */
package monterey.actor;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Map;

/**
 * Describes an actor to be created: its type, names, configuration, movability and (optional) id.
 */
public class ActorSpec implements Serializable {

    private static final long serialVersionUID = 2938146702954281235L;

    public enum ActorMovability {
        MOVABLE, IMMOVABLE
    }

    private final String type;
    private final String displayName;
    private final String description;
    /**
     * Kept as passed in; the constructor does not copy the map.
     */
    private final Map<String, ? extends Serializable> configuration;
    private final ActorMovability movability;
    /**
     * The only field that is not final: it is null until assigned, and hasId reports whether it
     * has been set.
     */
    private String id;

    public ActorSpec(String type, String displayName, String description, Map<String, ? extends Serializable> configuration, ActorMovability movability) {
        this.type = type;
        this.displayName = displayName;
        this.description = description;
        this.configuration = configuration;
        this.movability = movability;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, ? extends Serializable> getConfiguration() {
        return configuration;
    }

    public ActorMovability getMovability() {
        return movability;
    }

    public boolean hasId() {
        return id != null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Fluent form of setId that returns this spec, so it can be chained right after construction.
     */
    public ActorSpec id(String id) {
        setId(id);
        return this;
    }

    @Override
    public String toString() {
        // Only id, type and movability appear; names, description and configuration are left out.
        return Objects.toStringHelper(this).add("id", id).add("type", type).add("movability", movability).toString();
    }
}
