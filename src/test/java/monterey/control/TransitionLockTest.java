/*
 * Exercises transition locking on a single GroupManager. Each Locking transition takes the group's
 * write lock through TransitionLockExecutor and runs its body while holding it. Transitions are
 * run on a cached thread pool so that one can block holding the lock while another tries for it,
 * with latches making the order deterministic. The tests cover waiting for another holder, reentry
 * by a sub-transition whose parent holds the lock, a holder's refusal via canBeFollowedBy
 * surfacing as TransitionUnsatisfiableException, and a failing body wrapped in
 * TransitionFailureException. Each test checks that the mutex has no holder at the end.
 */
package monterey.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class TransitionLockTest {

    private final GroupManager group = new GroupManager("group");
    /**
     * A cached pool lets a body submit a nested transition without starving for threads.
     * shutdownNow in tearDown interrupts anything still blocked.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** locks the group and runs the body */
    private class Locking extends Transition {
        private final Callable<Void> body;
        /**
         * Returned by canBeFollowedBy for every lock and transition, so false makes the holder
         * refuse any follower.
         */
        private final boolean followable;

        Locking(Transition parent, Callable<Void> body, boolean followable) {
            // A null parent makes a top-level transition; a non-null one makes a sub-transition of
            // that parent.
            super(parent, null);
            this.body = body;
            this.followable = followable;
        }

        @Override
        protected void doExecute() throws Exception {
            new TransitionLockExecutor(this).writeLock(group).execute(body);
        }

        @Override
        public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
            return followable;
        }
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    @Test
    public void transitionWaitsForALockAnotherHolds() throws Exception {
        final CountDownLatch holding = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Future<?> first = execute(new Locking(null, new Callable<Void>() {
            @Override public Void call() throws Exception {
                holding.countDown();
                release.await();
                return null;
            }
        }, true));
        // Waiting here guarantees the first transition owns the lock before the second starts;
        // otherwise the second could take it first.
        holding.await();
        final CountDownLatch secondRan = new CountDownLatch(1);
        Future<?> second = execute(new Locking(null, new Callable<Void>() {
            @Override public Void call() {
                secondRan.countDown();
                return null;
            }
        }, true));
        // The second body must not run within 300 ms while the first still holds the lock.
        assertFalse(secondRan.await(300, TimeUnit.MILLISECONDS));
        release.countDown();
        first.get();
        second.get();
        // Both transitions have completed, so the lock must have been released.
        assertNull(group.mutex().getHolder());
    }

    @Test
    public void subTransitionReentersItsParentsLocks() throws Exception {
        // A one-element array lets the anonymous body refer to the transition that is still being
        // constructed.
        final Transition[] parent = new Transition[1];
        parent[0] = new Locking(null, new Callable<Void>() {
            @Override public Void call() throws Exception {
                // The child runs on another thread with parent[0] as its parent. It must enter the
                // lock its parent holds rather than wait for it, or this get fails after 5 s.
                execute(new Locking(parent[0], new Callable<Void>() {
                    @Override public Void call() {
                        return null;
                    }
                }, true)).get(5, TimeUnit.SECONDS);
                // When the child exits, the parent must still be the holder, so the child's
                // release did not end the parent's hold.
                assertSame(parent[0], group.mutex().getHolder());
                return null;
            }
        }, true);
        parent[0].execute();
        assertNull(group.mutex().getHolder());
    }

    @Test
    public void refusalToBeFollowedIsUnsatisfiable() throws Exception {
        // This holder refuses all followers. A transition trying for the lock while it is held
        // must fail as unsatisfiable instead of waiting.
        new Locking(null, new Callable<Void>() {
            @Override public Void call() throws Exception {
                try {
                    execute(new Locking(null, noop(), true)).get(5, TimeUnit.SECONDS);
                    fail("waited for a holder it could never follow");
                } catch (ExecutionException e) {
                    // An exception from the pooled thread arrives as the cause of the
                    // ExecutionException.
                    assertTrue(e.getCause().toString(), e.getCause() instanceof TransitionUnsatisfiableException);
                }
                return null;
            }
        }, false).execute();
        try {
            // Even after the refusing transition has finished, a new top-level transition is still
            // refused, with a message containing "cannot follow". The mutex nevertheless has no
            // holder, as the check below shows.
            new Locking(null, noop(), true).execute();
            fail();
        } catch (TransitionUnsatisfiableException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cannot follow"));
        }
        assertNull(group.mutex().getHolder());
    }

    @Test
    public void failureInDoExecuteIsATransitionFailureAndReleasesTheLocks() throws Exception {
        try {
            new Locking(null, new Callable<Void>() {
                @Override public Void call() throws Exception {
                    throw new IOException("broken");
                }
            }, true).execute();
            fail();
        } catch (TransitionFailureException e) {
            // The cause must be the original checked IOException, not a wrapper of it.
            assertEquals(IOException.class, e.getCause().getClass());
        }
        assertNull(group.mutex().getHolder());
        // A fresh transition can still take the lock, showing that the failure released it.
        new Locking(null, noop(), true).execute();
    }

    /**
     * Runs the transition on the pool, so a failure reaches the caller of get as the cause of an
     * ExecutionException.
     */
    private Future<?> execute(final Transition transition) {
        return executor.submit(new Callable<Void>() {
            @Override public Void call() throws Exception {
                transition.execute();
                return null;
            }
        });
    }

    private static Callable<Void> noop() {
        return new Callable<Void>() {
            @Override public Void call() {
                return null;
            }
        };
    }
}
