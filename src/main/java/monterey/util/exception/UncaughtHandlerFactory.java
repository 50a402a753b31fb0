package monterey.util.exception;

/** indicates a means of associating (and probably chaining) an {@link Thread.UncaughtExceptionHandler},
 * when called to apply itself to a thread 
 */
public interface UncaughtHandlerFactory {

    /**
     * Implementations are expected to keep any handler already set on the thread.
     */
    void applyUncaughtExceptionHandler(Thread t);
}
