/*
 * Wraps an slf4j logger, looked up by class or by name, in this package's Logger; each call
 * returns a new wrapper.
 */
package monterey.logging;

/**
 * Makes {@link Logger}s over slf4j.
 */
public class LoggerFactory {

    public Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }

    public Logger getLogger(String name) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(name));
    }
}
