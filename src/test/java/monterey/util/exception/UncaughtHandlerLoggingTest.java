/*
 * Tests UncaughtHandlerLogging by calling uncaughtException directly instead of letting threads
 * die. A logback ListAppender on the handler's logger captures the output. Because the JVM default
 * handler and the logger are global, setUp clears the default handler and turns off additivity,
 * and tearDown restores both. The tests cover per-thread recording, chaining to a delegate
 * handler, message-only logging for UserFriendlyMessage exceptions, forwarding to a ThreadGroup
 * only when a default handler exists, and the Factory chaining a thread's previous handler.
 */
package monterey.util.exception;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class UncaughtHandlerLoggingTest {

    /**
     * Implementing UserFriendlyMessage is what the second test relies on to have the exception
     * logged without a stack trace.
     */
    static class FriendlyException extends RuntimeException implements UserFriendlyMessage {
        FriendlyException(String msg) { super(msg); }
    }

    /**
     * Filled by the chained handler, and by the ThreadGroup in one test, in call order.
     */
    private final List<Throwable> chainedSaw = new ArrayList<>();
    private final Thread.UncaughtExceptionHandler chained = (t, e) -> chainedSaw.add(e);
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();
    /**
     * The name is given as a string, so it must match the logger the handler writes to or the
     * appender sees nothing.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger("monterey.util.exception.UncaughtHandlerLogging");
    private Thread.UncaughtExceptionHandler oldDefault;

    @Before
    public void setUp() {
        oldDefault = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so that the ThreadGroup test begins with no default handler; tearDown puts back
        // whatever was there.
        Thread.setDefaultUncaughtExceptionHandler(null);
        appender.start();
        logger.addAppender(appender);
        logger.setAdditive(false); // keep the expected errors off the console
    }

    @After
    public void tearDown() {
        logger.detachAppender(appender);
        logger.setAdditive(true);
        Thread.setDefaultUncaughtExceptionHandler(oldDefault);
    }

    @Test
    public void recordsPerThreadLogsWithStackTraceAndChains() {
        UncaughtHandlerLogging h = new UncaughtHandlerLogging(true, chained);
        Thread t1 = new Thread(), t2 = new Thread();
        RuntimeException e1 = new RuntimeException("one"), e2 = new IllegalStateException("two");
        h.uncaughtException(t1, e1);
        h.uncaughtException(t2, e2);
        Map<Thread, Throwable> rec = h.getUncaughtExceptions();
        // One entry per thread, mapping each thread to the exact throwable it received.
        assertEquals(2, rec.size());
        assertSame(e1, rec.get(t1));
        assertSame(e2, rec.get(t2));
        // The delegate received both exceptions in call order.
        assertEquals(List.of(e1, e2), chainedSaw);
        assertEquals(2, appender.list.size());
        // A throwable proxy on the event means the stack trace was logged with it.
        assertNotNull(appender.list.get(0).getThrowableProxy());
    }

    @Test
    public void userFriendlyMessageLoggedWithoutStackTrace() {
        new UncaughtHandlerLogging(false, null).uncaughtException(new Thread(), new FriendlyException("disk full"));
        assertEquals(1, appender.list.size());
        // With no throwable proxy, only the message is logged, and it begins with the exception's
        // own message.
        assertNull(appender.list.get(0).getThrowableProxy());
        assertTrue(appender.list.get(0).getFormattedMessage().startsWith("disk full"));
    }

    @Test
    public void threadGroupChainedOnlyWhenDefaultHandlerSet() {
        // Overrides the group's handler to record the exception instead of handling it the default
        // way.
        ThreadGroup group = new ThreadGroup("g") {
            @Override public void uncaughtException(Thread t, Throwable e) { chainedSaw.add(e); }
        };
        Thread t = new Thread(group, "in-group");
        UncaughtHandlerLogging h = new UncaughtHandlerLogging(false, group);
        RuntimeException e = new RuntimeException("x");
        h.uncaughtException(t, e);
        // With no JVM default handler set, the group is not called.
        assertTrue(chainedSaw.isEmpty());
        // Once any default handler exists, the same call is forwarded to the group.
        Thread.setDefaultUncaughtExceptionHandler((th, ex) -> {});
        h.uncaughtException(t, e);
        assertEquals(List.of(e), chainedSaw);
    }

    @Test
    public void factoryChainsPreviousHandlerAndSharesRecord() {
        // A map supplied by the caller, so the test can read what the factory's handler records.
        Map<Thread, Throwable> record = new ConcurrentHashMap<>();
        Thread t = new Thread();
        // Set before the factory is applied, so the factory's handler must chain to it.
        t.setUncaughtExceptionHandler(chained);
        new UncaughtHandlerLogging.Factory(record).applyUncaughtExceptionHandler(t);
        RuntimeException e = new RuntimeException("boom");
        // Invokes whatever handler the factory installed on t.
        t.getUncaughtExceptionHandler().uncaughtException(t, e);
        assertEquals(List.of(e), chainedSaw);
        assertSame(e, record.get(t));
    }
}
