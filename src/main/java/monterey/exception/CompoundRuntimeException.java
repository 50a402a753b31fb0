package monterey.exception;

import java.util.List;

/**
 * A failure made of several; the message lists them all and the first is the cause.
 */
public class CompoundRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 6110995537064639587L;

    public CompoundRuntimeException(String message, List<? extends Throwable> causes) {
        // An empty list gives no cause. The message appends the list's toString, e.g. "failed:
        // [e1, e2]".
        super(message + ": " + causes, causes.isEmpty() ? null : causes.get(0));
    }
}
