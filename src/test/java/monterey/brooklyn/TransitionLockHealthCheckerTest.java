/*
 * Checks that TransitionLockHealthChecker logs the holder of a transition lock that is kept too
 * long, and that it logs nothing once shut down. A logback ListAppender attached to the checker's
 * logger collects the events. The test transition holds the write lock on the registry's venue
 * group manager for 500 ms, which is longer than either value the checker is built with.
 */
package monterey.brooklyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brooklyn.management.internal.LocalManagementContext;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.concurrent.Callable;

import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionLockHealthChecker;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class TransitionLockHealthCheckerTest {

    @Test
    public void reportsALockHeldTooLongUntilShutDown() throws Exception {
        final MontereyEntityRegistry registry = new MontereyEntityRegistry(new LocalManagementContext());
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        // The appender has to be started before events added to it are kept.
        appender.start();
        ((Logger) LoggerFactory.getLogger(TransitionLockHealthChecker.class)).addAppender(appender);
        Transition holding = new Transition() {
            @Override protected void doExecute() throws Exception {
                // Takes the write lock on the venue group manager and sleeps inside it, so the
                // lock is held for 500 ms.
                new TransitionLockExecutor(this).writeLock(registry.getVenueGroupManager()).execute(new Callable<Void>() {
                    @Override public Void call() throws Exception {
                        Thread.sleep(500);
                        return null;
                    }
                });
            }
        };

        TransitionLockHealthChecker checker = new TransitionLockHealthChecker(registry, 50, 200);
        holding.execute();
        // The message is expected to name the lock and the holding transition through its
        // toString. The whole list is the failure message.
        assertTrue(appender.list.toString(), appender.list.toString().contains("TransitionLock(GroupManager(venues)) held by " + holding));

        // After shutdown the list is cleared and the same 500 ms hold is repeated; it must produce
        // no events at all.
        checker.shutdown();
        appender.list.clear();
        holding.execute();
        assertEquals(0, appender.list.size());
    }
}
