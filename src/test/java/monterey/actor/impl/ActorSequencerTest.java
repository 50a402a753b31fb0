/*
 * Tests drive an ActorSequencer wrapped around a recording actor. They check which lifecycle calls
 * it accepts in each ActorStatus, the order in which it calls the actor, and the figures it leaves
 * in ActorMetrics and VenueMetrics. newSequencer reassigns the actor and metrics fields on each
 * call, so assertions always read the latest sequencer's objects. venueMetrics is made once per
 * test instance and keeps adding up across sequencers. invoke turns an operation name into one
 * sequencer call so the status table test can loop over every pair.
 */
package monterey.actor.impl;

import static monterey.venue.management.ActorStatus.*;
import static org.junit.Assert.*;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.MessageContext;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

import org.junit.Test;

public class ActorSequencerTest {

    /**
     * Each callback is recorded as a string that begins with the operation name, so tests can
     * check both the order and which call came last. Setting toThrow makes onMessage sleep 30 ms
     * before throwing, which gives the processing timer a measurable span.
     */
    static class RecActor implements Actor, Suspendable, Terminable {
        final List<String> calls = new ArrayList<>();
        ActorContext ctx;
        Exception toThrow;
        public void init(ActorContext c) { calls.add("init"); ctx = c; }
        public void onMessage(Object p, MessageContext m) throws Exception {
            calls.add("onMessage:" + p);
            if (toThrow != null) { Thread.sleep(30); throw toThrow; }
        }
        public void start(Object u) { calls.add("start:" + u); }
        /**
         * The state is "state" plus the list size after this call is added. For example, init,
         * start, two messages and suspend give size 5, so the state is "state5". The second test
         * hands that value to resume and looks for it.
         */
        public Serializable suspend() { calls.add("suspend"); return "state" + calls.size(); }
        public void resume(Object u) { calls.add("resume:" + u); }
        public void terminate(boolean force) { calls.add("terminate:" + force); }
    }

    /**
     * Every method of this dynamic proxy returns null. Each call makes a distinct instance, so
     * assertSame can tell which context reached the actor.
     */
    static ActorContext ctx() {
        return (ActorContext) Proxy.newProxyInstance(ActorContext.class.getClassLoader(),
                new Class<?>[] {ActorContext.class}, (p, m, a) -> null);
    }

    final BasicActorRef ref = new BasicActorRef("a1");
    /**
     * Shared by every sequencer that newSequencer makes within one test, so its message total
     * spans them.
     */
    final VenueMetrics venueMetrics = new VenueMetrics();
    RecActor actor;
    ActorMetrics metrics;

    /**
     * Replaces the actor and metrics fields, so only the newest sequencer's actor and ActorMetrics
     * stay reachable.
     */
    ActorSequencer newSequencer() {
        actor = new RecActor();
        metrics = new ActorMetrics(ref, ActorStatus.INITIALIZING);
        return new ActorSequencer(new ActorWrapper(actor, ref), metrics, venueMetrics);
    }

    /**
     * Any name other than the four cases falls to terminate(true), which is how "terminate" is
     * reached.
     */
    static void invoke(ActorSequencer s, String op) {
        switch (op) {
            case "start": s.start(ctx(), "u"); break;
            case "onMessage": s.onMessage("m", null); break;
            case "suspend": s.suspend(); break;
            case "resume": s.resume(ctx(), "u"); break;
            default: s.terminate(true);
        }
    }

    @Test
    public void acceptsAndRejectsOperationsPerStatus() {
        String[] ops = {"start", "onMessage", "suspend", "resume", "terminate"};
        // For each status, a fresh sequencer is brought into it by a prefix of calls. start leaves
        // INITIALIZING, then suspend reaches MOVING_OUT or terminate reaches TERMINATED.
        for (ActorStatus st : ActorStatus.values()) {
            for (String op : ops) {
                ActorSequencer s = newSequencer();
                if (st != INITIALIZING) invoke(s, "start");
                if (st == MOVING_OUT) invoke(s, "suspend");
                if (st == TERMINATED) invoke(s, "terminate");
                assertEquals(st, s.getStatus());
                // INITIALIZING accepts start, resume and terminate. RUNNING accepts onMessage,
                // suspend and terminate. Every other status accepts only terminate, so terminate
                // in TERMINATED is expected to reach the actor again.
                boolean accepted = (st == INITIALIZING ? "start resume terminate"
                        : st == RUNNING ? "onMessage suspend terminate" : "terminate").contains(op);
                String what = op + " in " + st;
                int callsBefore = actor.calls.size();
                // An accepted call must reach the actor last and move the status: suspend to
                // MOVING_OUT, terminate to TERMINATED, and anything else to RUNNING (resume in
                // INITIALIZING, for example). A rejected call must throw IllegalStateException and
                // leave both the status and the actor's calls unchanged.
                try {
                    invoke(s, op);
                    assertTrue(what, accepted);
                    assertTrue(what, actor.calls.get(actor.calls.size() - 1).startsWith(op));
                    ActorStatus expected = op.equals("suspend") ? MOVING_OUT : op.equals("terminate") ? TERMINATED : RUNNING;
                    assertEquals(what, expected, s.getStatus());
                } catch (IllegalStateException e) {
                    assertFalse(what, accepted);
                    assertEquals(what, st, s.getStatus());
                    assertEquals(what, callsBefore, actor.calls.size());
                }
                // In both outcomes the status published in ActorMetrics must match the sequencer's
                // own status.
                assertEquals(what, s.getStatus(), metrics.getActorStatus());
            }
        }
    }

    /**
     * Checks that start and resume each call init before their own callback, and that the object
     * returned by suspend is what the actor's resume receives on a new sequencer.
     */
    @Test
    public void initBeforeStartAndResumeAndSuspendStateReachesResume() {
        ActorSequencer s1 = newSequencer();
        s1.start(ctx(), "user");
        s1.onMessage("m1", null);
        s1.onMessage("m2", null);
        assertEquals(2, metrics.getTotalMessagesReceived());
        Object state = s1.suspend();
        assertEquals(List.of("init", "start:user", "onMessage:m1", "onMessage:m2", "suspend"), actor.calls);

        ActorSequencer s2 = newSequencer();
        ActorContext c2 = ctx();
        s2.resume(c2, state);
        assertSame(c2, actor.ctx); // init got the context
        assertEquals(List.of("init", "resume:" + state), actor.calls);
        s2.onMessage("m3", null);
        // metrics now belongs to s2, so it counts only m3. The shared venueMetrics counts m1, m2
        // and m3, giving 3.
        assertEquals(1, metrics.getTotalMessagesReceived());
        assertEquals(3, venueMetrics.getTotalMessagesReceived());
    }

    /**
     * The actor's checked exception comes out wrapped in a RuntimeException as its cause, and the
     * failed message still counts as received. Processing time is at least 25 ms because of the 30
     * ms sleep. It must not grow during the following 60 ms, which shows the timer stopped when
     * the exception escaped.
     */
    @Test
    public void actorExceptionPropagatesAndPausesProcessingTimer() throws Exception {
        ActorSequencer s = newSequencer();
        s.start(ctx(), null);
        Exception failure = actor.toThrow = new Exception("bad message");
        try { s.onMessage("m", null); fail(); } catch (RuntimeException e) { assertSame(failure, e.getCause()); }
        assertEquals(1, metrics.getTotalMessagesReceived());
        long processing = metrics.getProcessingTime();
        assertTrue(processing >= 25);
        Thread.sleep(60);
        assertEquals(processing, metrics.getProcessingTime());
    }
}
