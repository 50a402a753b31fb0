package monterey.actor.impl;

import com.google.common.base.Throwables;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;

/**
 * Calls an {@link Actor}'s life-cycle methods: init, then the {@link Suspendable} and
 * {@link Terminable} traits where the actor has them. Failures are rethrown unchecked.
 */
public class ActorWrapper {

    private final Actor actor;
    private final ActorRef actorRef;

    public ActorWrapper(Actor actor, ActorRef actorRef) {
        this.actor = actor;
        this.actorRef = actorRef;
    }

    public Actor getActor() {
        return actor;
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public void onMessage(Object payload, MessageContext messageContext) {
        try {
            actor.onMessage(payload, messageContext);
        } catch (Exception e) {
            // Checked exceptions are wrapped unchecked; runtime exceptions and errors pass through
            // as they are.
            throw Throwables.propagate(e);
        }
    }

    public void start(ActorContext context, Object userData) {
        try {
            // init runs before the trait's start, so the actor has its context first. A
            // non-Suspendable actor only gets init, and userData is ignored.
            actor.init(context);
            if (actor instanceof Suspendable) ((Suspendable) actor).start(userData);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /** @return the state to hand over to the resumed actor, or null if the actor is not Suspendable */
    public Object suspend() {
        try {
            // Null also when a Suspendable actor itself returns null.
            return (actor instanceof Suspendable) ? ((Suspendable) actor).suspend() : null;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public void resume(ActorContext context, Object userData) {
        try {
            // Resume also calls init first, so the actor has its new context before it receives
            // the handed-over state.
            actor.init(context);
            if (actor instanceof Suspendable) ((Suspendable) actor).resume(userData);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public void terminate(boolean force) {
        try {
            // Actors without Terminable get no call, so force has no effect on them.
            if (actor instanceof Terminable) ((Terminable) actor).terminate(force);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }
}
