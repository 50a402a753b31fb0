package monterey.util;

public class Throwables2 {

    /** the first throwable of the given type in the cause chain (starting with t itself), or null */
    public static <T extends Throwable> T getFirstThrowableOfType(Throwable t, Class<T> type) {
        for (Throwable current = t; current != null; current = current.getCause()) {
            if (type.isInstance(current)) return type.cast(current);
        }
        return null;
    }
}
