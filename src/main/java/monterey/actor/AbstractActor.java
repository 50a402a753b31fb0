package monterey.actor;

/**
 * Base class to simplify implementing an {@link Actor}.
 */
public abstract class AbstractActor implements Actor {

    protected ActorContext context;

    /** Stores the context, then delegates to {@link #onInit()}. */
    @Override
    public final void init(ActorContext context) throws Exception {
        // The context is stored before onInit runs, so subclasses can already use it there, e.g.
        // to subscribe.
        this.context = context;
        onInit();
    }

    /** Called when the actor is created, to set up initial state (such as its subscriptions). */
    protected void onInit() throws Exception {
    }

}
