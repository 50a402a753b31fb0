/*
 * Runs a daemon thread that, at a fixed delay, gathers the locks of both group managers and of
 * every venue, broker and actor manager from the adapter. It logs a warning for each lock whose
 * holder has kept it longer than the limit. It only reads lock state and never releases a lock.
 */
package monterey.control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Periodically warns about the transition locks that have been held for too long.
 */
public class TransitionLockHealthChecker {

    private static final Logger LOG = new LoggerFactory().getLogger(TransitionLockHealthChecker.class);

    private final BrooklynAdapter brooklynAdapter;
    private final long maxHoldMillis;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread result = new Thread(r, "transition-lock-health-checker");
            // Being a daemon, this thread does not keep the JVM alive if shutdown is never called.
            result.setDaemon(true);
            return result;
        }
    });

    public TransitionLockHealthChecker(BrooklynAdapter brooklynAdapter) {
        // The defaults check every 10 seconds and warn once a lock has been held for more than 60
        // seconds.
        this(brooklynAdapter, 10 * 1000, 60 * 1000);
    }

    public TransitionLockHealthChecker(BrooklynAdapter brooklynAdapter, long periodMillis, long maxHoldMillis) {
        this.brooklynAdapter = brooklynAdapter;
        this.maxHoldMillis = maxHoldMillis;
        // With a fixed delay, a slow check pushes the next one back instead of overlapping it. The
        // first check runs one period after construction.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() {
                check();
            }
        }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    private void check() {
        try {
            List<Lockable> managers = new ArrayList<Lockable>();
            managers.add(brooklynAdapter.getVenueGroupManager());
            managers.add(brooklynAdapter.getBrokerGroupManager());
            managers.addAll(brooklynAdapter.lookupAllVenueManagers().values());
            managers.addAll(brooklynAdapter.lookupAllBrokerManagers().values());
            managers.addAll(brooklynAdapter.lookupAllActorManagers().values());
            long now = System.currentTimeMillis();
            for (Lockable manager : managers) {
                TransitionLock lock = manager.mutex();
                Transition holder = lock.getHolder();
                // With the defaults, a lock taken at 1000 ms is first reported by a check running
                // after 61000 ms, since the held time must exceed 60000.
                if (holder != null && now - lock.getHeldSince() > maxHoldMillis) {
                    LOG.warn("%s held by %s for %d ms", lock, holder, now - lock.getHeldSince());
                }
            }
        } catch (RuntimeException e) {
            // The failure is logged and swallowed, because an exception escaping the task would
            // cancel every later run of the scheduled executor.
            LOG.warn(e, "Error checking transition locks");
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
