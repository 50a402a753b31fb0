package monterey.control;

/**
 * A transition cannot run in the network's current state, e.g. a manager it needs is missing or
 * the transition that last held a lock may not be followed by it.
 */
public class TransitionUnsatisfiableException extends TransitionFailureException {

    private static final long serialVersionUID = 1707938306325046475L;

    /**
     * As a subclass of TransitionFailureException, execute passes it on without wrapping it.
     */
    public TransitionUnsatisfiableException(String message) {
        super(message);
    }
}
