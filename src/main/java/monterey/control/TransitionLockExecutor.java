/*
 * Collects the locks of the managers a transition needs, takes them all before running a callable,
 * and releases them afterwards. The set is sorted by each lock's creation order, so every executor
 * takes shared locks in the same sequence. That way no two transitions can each hold a lock the
 * other is waiting for.
 */
package monterey.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * Runs a callable for a transition while holding the write locks of the given managers. The locks
 * are taken in a fixed order and released afterwards, whatever happens.
 */
public class TransitionLockExecutor {

    private final Transition transition;
    /**
     * Sorting by order also drops duplicates, so a manager named twice is locked only once.
     */
    private final TreeSet<TransitionLock> locks = new TreeSet<TransitionLock>(new Comparator<TransitionLock>() {
        @Override public int compare(TransitionLock a, TransitionLock b) {
            return Long.compare(a.order, b.order);
        }
    });

    public TransitionLockExecutor(Transition transition) {
        this.transition = transition;
    }

    public TransitionLockExecutor writeLock(Lockable... managers) {
        return writeLock(Arrays.asList(managers));
    }

    public TransitionLockExecutor writeLock(Collection<? extends Lockable> managers) {
        for (Lockable manager : managers) {
            locks.add(manager.mutex());
        }
        return this;
    }

    public <T> T execute(Callable<T> callable) throws Exception {
        List<TransitionLock> acquired = new ArrayList<TransitionLock>();
        try {
            for (TransitionLock lock : locks) {
                lock.acquire(transition);
                // Only locks actually taken are recorded. If an acquire throws, the finally block
                // releases just those, in reverse order.
                acquired.add(lock);
            }
            return callable.call();
        } finally {
            Collections.reverse(acquired);
            for (TransitionLock lock : acquired) {
                lock.release();
            }
        }
    }
}
