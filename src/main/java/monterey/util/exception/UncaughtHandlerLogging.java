package monterey.util.exception;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.annotation.NonNull;
import monterey.util.annotation.Nullable;

/** logs exceptions to a (static) associated {@link Logger},
 * then passes them on to an optional chained handler.
 * <p>
 * can also <i>remember</i> a map of exceptions with threads (not groups);
 * this is optional, but can be useful for diagnosing issues
 */
public class UncaughtHandlerLogging implements Thread.UncaughtExceptionHandler {

    /**
     * A single static logger is shared by all handler instances.
     */
    private static final Logger LOG = new LoggerFactory().getLogger(UncaughtHandlerLogging.class);

    public static class Factory implements UncaughtHandlerFactory {
        /**
         * May be null, in which case exceptions are not remembered. When it is not null, the same
         * map is shared by every handler this factory applies.
         */
        private final Map<Thread, Throwable> record;
        
        public Factory(Map<Thread, Throwable> optionalUncaughtExceptionsRecord) {
            this.record = optionalUncaughtExceptionsRecord;
        }
        
        public Factory(boolean rememberUncaughtExceptions) {
            this(rememberUncaughtExceptions ? new ConcurrentHashMap<Thread, Throwable>() : null);
        }
        
        public Map<Thread, Throwable> getUncaughtExceptionsRecord() { return record; }

        public void applyUncaughtExceptionHandler(Thread t) {
            // Captures the existing handler before replacing it, so that it runs after this one.
            // When the thread has no handler of its own, this is the thread's group.
            Thread.UncaughtExceptionHandler chain = t.getUncaughtExceptionHandler();
            t.setUncaughtExceptionHandler(new UncaughtHandlerLogging(record, chain));
        }
    }
    
    private final Map<Thread, Throwable> uncaughtExceptionsRecord;
    private final Thread.UncaughtExceptionHandler chainedHandler;
    
    public UncaughtHandlerLogging(Map<Thread,Throwable> rec, Thread.UncaughtExceptionHandler chainedHandler) {
        this.uncaughtExceptionsRecord = rec;
        this.chainedHandler = chainedHandler;
    }
        
    public UncaughtHandlerLogging(boolean rememberExceptions, Thread.UncaughtExceptionHandler parent) {
        this(rememberExceptions ? new ConcurrentHashMap<Thread, Throwable>() : null, parent);
    }
    
    /**
     * The map holds only the latest exception for each thread; a later exception from the same
     * thread replaces the earlier one.
     */
    @Nullable("iff rememberExceptions is false")
    public Map<Thread, Throwable> getUncaughtExceptions() {
        if (uncaughtExceptionsRecord==null) return null;
        // A copy taken under the lock that uncaughtException holds, so callers never see a write
        // in progress.
        synchronized (uncaughtExceptionsRecord) {
            return new HashMap<Thread, Throwable>(uncaughtExceptionsRecord);
        }
    }

    @Override
    public void uncaughtException(Thread t, @NonNull Throwable e) {
        if (uncaughtExceptionsRecord!=null) {
            // if storing the exception, might be called in multi-threaded context
            synchronized (uncaughtExceptionsRecord) {
                uncaughtExceptionsRecord.put(t, e);
            }
        }
        // user-friendly messages are logged without a stack trace
        String msg;
        Throwable logged = e;
        // Both the message and the stack trace are omitted for these; only the message is logged,
        // with the thread name.
        if (e instanceof UserFriendlyMessage) {
            msg = e.getMessage() + " (unhandled in thread '"+t.getName()+"')";  
            logged = null;
        } else {
            msg = "Uncaught exception in " + t.getName() + ": " + e;
        }
        LOG.error(logged, msg );        
        
        // A ThreadGroup is called only when a default handler exists. Without one,
        // ThreadGroup.uncaughtException would print the stack trace to stderr a second time after
        // this log.
        if (chainedHandler!=null && 
                (!(chainedHandler instanceof ThreadGroup) || Thread.getDefaultUncaughtExceptionHandler()!=null) )
            chainedHandler.uncaughtException(t, e);
    }
    
}
