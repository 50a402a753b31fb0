package monterey.util;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

public class Throwables2 {

    /** the first throwable of the given type in the cause chain (starting with t itself), or null */
    public static <T extends Throwable> T getFirstThrowableOfType(Throwable t, Class<T> type) {
        // The causal chain starts with t itself. The filter is an instance check, so subclasses of
        // type also match.
        return Iterables.getFirst(Iterables.filter(Throwables.getCausalChain(t), type), null);
    }
}
