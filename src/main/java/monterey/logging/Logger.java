/*
 * Wraps an slf4j logger with printf-style messages. Debug and info test the level first, so
 * arguments are formatted only when the message will be logged. Warn and error always format. The
 * overloads that take a Throwable first pass it to slf4j as the exception, so its stack trace is
 * logged.
 */
package monterey.logging;

/**
 * A logger whose messages are formatted with {@link String#format(String, Object...)}, optionally
 * with a throwable first.
 */
public class Logger {

    private final org.slf4j.Logger delegate;

    /**
     * Package-private, so instances come from LoggerFactory.
     */
    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public void debug(String msg, Object... args) {
        if (delegate.isDebugEnabled()) delegate.debug(format(msg, args));
    }

    public void info(String msg, Object... args) {
        if (delegate.isInfoEnabled()) delegate.info(format(msg, args));
    }

    public void warn(String msg, Object... args) {
        delegate.warn(format(msg, args));
    }

    /**
     * The throwable comes first so that the varargs cannot absorb it as a format argument.
     */
    public void warn(Throwable t, String msg, Object... args) {
        delegate.warn(format(msg, args), t);
    }

    public void error(String msg, Object... args) {
        delegate.error(format(msg, args));
    }

    public void error(Throwable t, String msg, Object... args) {
        delegate.error(format(msg, args), t);
    }

    /**
     * With no arguments the message is returned unformatted. For example, "50% done" is logged as
     * it is, whereas String.format would throw because "% d" reads as a conversion with a missing
     * argument.
     */
    private static String format(String msg, Object... args) {
        return (args.length == 0) ? msg : String.format(msg, args);
    }
}
