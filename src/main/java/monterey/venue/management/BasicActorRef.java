/*
 * Holds an actor's id as its whole identity, for use in equality, hashing and string form.
 */
package monterey.venue.management;

import com.google.common.base.Preconditions;

import monterey.actor.ActorRef;

/**
 * An {@link ActorRef} that is just the actor's id.
 */
public class BasicActorRef implements ActorRef {

    private static final long serialVersionUID = -1840930361541578474L;

    private final String id;

    public BasicActorRef(String id) {
        // Rejects a null id with a NullPointerException, so that equals and hashCode never face a
        // null.
        this.id = Preconditions.checkNotNull(id, "id");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by id against any ActorRef, not only this class, so a ref of another kind with
        // the same id counts as equal here.
        return o instanceof ActorRef && id.equals(((ActorRef) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
