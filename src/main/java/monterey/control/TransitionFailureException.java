/*
 * The checked exception that Transition.execute throws, either directly or wrapped around any
 * other failure of a transition's work.
 */
package monterey.control;

/**
 * A transition failed; the cause says why.
 */
public class TransitionFailureException extends Exception {

    private static final long serialVersionUID = -2904431867411393316L;

    public TransitionFailureException(String message) {
        super(message);
    }

    public TransitionFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
