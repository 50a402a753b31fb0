package monterey.control;

import java.util.concurrent.atomic.AtomicInteger;

import monterey.util.IdGenerator;

/**
 * A change to the network, run under the locks of the managers it touches (see
 * {@link TransitionLockExecutor}). A sub-transition runs on behalf of its parent, and re-enters the
 * locks its parent holds.
 */
public abstract class Transition {

    /**
     * Must be set before execute, because the transitions shown dereference it directly.
     */
    protected BrooklynAdapter brooklynAdapter;
    private final Transition parent;
    private final String transitionId;
    private final AtomicInteger subTransitionCount = new AtomicInteger();

    public Transition() {
        // A top-level transition with a random id.
        this(null, null);
    }

    /** a sub-transition of the given parent; a null id gets a random one */
    public Transition(Transition parent, String transitionId) {
        this.parent = parent;
        this.transitionId = (transitionId != null) ? transitionId : IdGenerator.makeRandomId(8);
    }

    public void setBrooklynAdapter(BrooklynAdapter brooklynAdapter) {
        this.brooklynAdapter = brooklynAdapter;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public Transition getParent() {
        return parent;
    }

    protected String newSubTransitionId() {
        // Parent id abc gives abc.1, abc.2 and so on in call order. The atomic counter keeps these
        // unique across threads.
        return transitionId + "." + subTransitionCount.incrementAndGet();
    }

    /**
     * Runs {@link #doExecute()}; any failure other than a TransitionFailureException is wrapped in
     * one.
     */
    public void execute() throws TransitionFailureException {
        try {
            doExecute();
        } catch (TransitionFailureException e) {
            // Rethrown as is, so a TransitionUnsatisfiableException keeps its type.
            throw e;
        } catch (Exception e) {
            throw new TransitionFailureException("Failed to execute " + this + ": " + e, e);
        }
    }

    protected abstract void doExecute() throws Exception;

    /**
     * Whether the given transition may take the lock after this one, which held it last. By
     * default anything may follow.
     */
    public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
        // Called against the current holder, to refuse before waiting, and against the last
        // holder, before a free lock is taken.
        return true;
    }

    @Override
    public String toString() {
        return String.format("%s(id=%s)", getClass().getSimpleName(), transitionId);
    }
}
