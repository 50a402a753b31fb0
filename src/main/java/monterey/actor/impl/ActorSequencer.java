/*
 * Wraps one actor so that each lifecycle step and each message passes through a small state
 * machine and is recorded in per-actor metrics; inbound messages are also counted in venue
 * metrics. A new instance starts INITIALIZING. Start or resume moves it to RUNNING, suspend moves
 * RUNNING to MOVING_OUT, and terminate sets TERMINATED from any state. Each call into the wrapped
 * actor is bracketed by start- and stop-processing events, with the stop in a finally block so
 * timings close even when the actor throws.
 */
package monterey.actor.impl;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.MessageContext;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Brings together an {@link Actor} and it's {@link monterey.venue.management.metrics.ActorMetrics},
 * ensuring memory visibility and updating metrics
 */
public class ActorSequencer {

    private final ActorWrapper actor;
    private final ActorMetrics actorMetrics;

    private final VenueMetrics venueMetrics;

    /**
     * Volatile so that a status change made on one thread is seen by the next thread that checks
     * it.
     */
    private volatile ActorStatus status;

    public ActorSequencer(ActorWrapper actor, ActorMetrics actorMetrics, VenueMetrics venueMetrics) {
        this.actor = actor;
        this.actorMetrics = actorMetrics;
        this.venueMetrics = venueMetrics;
        status = ActorStatus.INITIALIZING;
        // Reports the initial INITIALIZING state, so metrics show the actor before start or resume
        // is called.
        actorMetrics.onStatusChanged(status);
    }

    public Actor getActor() {
        return actor.getActor();
    }

    public ActorStatus getStatus() {
        return status;
    }

    public void onMessage(Object payload, MessageContext messageContext) {

        // Messages are refused unless the status is RUNNING. A message arriving during
        // INITIALIZING, MOVING_OUT or TERMINATED throws before any metric is touched.
        if (status != ActorStatus.RUNNING) {
            throw new IllegalStateException("Actor " + actor.getActorRef() + " cannot accept message in state " + status);
        }

        actorMetrics.onInboundMessage(messageContext);

        actorMetrics.onStartProcessing();

        venueMetrics.onInboundMessage();

        try {
            actor.onMessage(payload, messageContext);
        } finally {
            actorMetrics.onStopProcessing();
        }

    }

    public void start(ActorContext context, Object userData) {

        if (status != ActorStatus.INITIALIZING) {
            throw new IllegalStateException("Actor " + actor.getActorRef() + " cannot be started when in state " + status);
        }

        // set state to running, then process
        status = ActorStatus.RUNNING;
        // The status is already RUNNING before the wrapped start runs, and it stays RUNNING even
        // if start throws.
        actorMetrics.onStatusChanged(status);
        actorMetrics.onStart();

        actorMetrics.onStartProcessing();
        try {
            actor.start(context, userData);
        } finally {
            actorMetrics.onStopProcessing();
        }
    }

    public Object suspend() {

        if (status != ActorStatus.RUNNING) {
            throw new IllegalStateException("Actor " + actor.getActorRef() + " cannot be suspended when in state " + status);
        }

        // set state to moving out, then process
        status = ActorStatus.MOVING_OUT;
        // MOVING_OUT is set first, so onMessage already refuses new messages while the actor hands
        // over its state.
        actorMetrics.onStatusChanged(status);
        actorMetrics.onStartProcessing();
        try {
            return actor.suspend();
        } finally {
            actorMetrics.onStopProcessing();
            // The move-out is recorded in finally, so it is counted even when the wrapped suspend
            // throws.
            actorMetrics.onMoveOut();
        }
    }

    public void resume(ActorContext context, Object userData) {

        // Resume needs INITIALIZING, the same entry state as start. Nothing sets INITIALIZING
        // again after the constructor, so a sequencer is started or resumed once, never both.
        if (status != ActorStatus.INITIALIZING) {
            throw new IllegalStateException("Actor " + actor.getActorRef() + " cannot be resumed when in state " + status);
        }

        // state will temporarily be running (while processing) - but that's ok: we can only receive methods on this
        // actor from whatever thread is calling this...
        status = ActorStatus.RUNNING;
        actorMetrics.onStatusChanged(status);
        actorMetrics.onMoveIn();
        actorMetrics.onStartProcessing();
        try {
            actor.resume(context, userData);
        } finally {
            actorMetrics.onStopProcessing();
        }
    }

    /**
     * There is no state check here, so termination works from any status, including an already
     * TERMINATED one. TERMINATED is set before the wrapped actor runs its own termination.
     */
    public void terminate(boolean force) {

        // set state to terminated, then process
        status = ActorStatus.TERMINATED;
        actorMetrics.onStatusChanged(status);
        actorMetrics.onTerminated();
        actorMetrics.onStartProcessing();
        try {
            actor.terminate(force);
        } finally {
            actorMetrics.onStopProcessing();
        }

    }
}
