package monterey.control;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The write lock of one manager. It is held by a transition (not a thread), re-entered by that
 * transition's sub-transitions, and remembers the transition that last held it: another
 * transition gets it only if that one {@link Transition#canBeFollowedBy(TransitionLock, Transition)
 * can be followed by} it.
 */
public class TransitionLock {

    /**
     * Shared by all locks, so every lock gets a distinct order number, starting at 1.
     */
    private static final AtomicLong COUNTER = new AtomicLong();

    /** locks are always taken in this order, to avoid deadlocks */
    final long order = COUNTER.incrementAndGet();
    private final Object owner;
    /**
     * holder, holdCount, heldSince and lastHolder are guarded by this object's monitor.
     */
    private Transition holder;
    private int holdCount;
    private long heldSince;
    private Transition lastHolder;

    public TransitionLock(Object owner) {
        this.owner = owner;
    }

    /**
     * Waits until the lock is free (or held by an ancestor of the transition), then takes it. A
     * transition that could never follow the holder does not wait for it.
     */
    synchronized void acquire(Transition transition) throws InterruptedException, TransitionUnsatisfiableException {
        // A loop, because notifyAll wakes every waiter and the lock may already have gone to
        // another.
        while (holder != null && !isSelfOrAncestor(holder, transition)) {
            if (!holder.canBeFollowedBy(this, transition)) {
                throw new TransitionUnsatisfiableException(transition + " cannot follow " + holder + " on " + this);
            }
            wait();
        }
        // Only the first acquire sets holder and heldSince. Re-entries by the holder or its
        // descendants only add to the count.
        if (holder == null) {
            // After a release, the last holder still decides who may come next.
            if (lastHolder != null && !lastHolder.canBeFollowedBy(this, transition)) {
                throw new TransitionUnsatisfiableException(transition + " cannot follow " + lastHolder + " on " + this);
            }
            holder = transition;
            heldSince = System.currentTimeMillis();
        }
        // For example, a parent and its sub-transition acquiring once each give a count of 2. The
        // lock frees only when both have released.
        holdCount++;
    }

    synchronized void release() {
        // Each acquire must be matched by exactly one release.
        if (--holdCount == 0) {
            // The last holder is remembered past release, so it can vet the next acquirer.
            lastHolder = holder;
            holder = null;
            notifyAll();
        }
    }

    /** the transition holding the lock, or null if it is free */
    public synchronized Transition getHolder() {
        return holder;
    }

    /** when the current holder took the lock */
    public synchronized long getHeldSince() {
        return heldSince;
    }

    private static boolean isSelfOrAncestor(Transition candidate, Transition transition) {
        for (Transition t = transition; t != null; t = t.getParent()) {
            if (t == candidate) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "TransitionLock(" + owner + ")";
    }
}
