package monterey.actor.trait;

import com.google.common.annotations.Beta;

import java.io.Serializable;

import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PostStart;
import monterey.actor.annotation.PreSuspend;

/**
 * Implemented by an Actor that wishes to be able to be moved between venues.
 * <ul>
 * <li> suspend : to suspend the actor </li>
 * <li> resume : to resume the actor </li>
 * </ul>
 */
public interface Suspendable {

    /**
     * Starts the actor for the first time
     *
     * @param userData data supplied when the actor is started
     * @throws Exception
     */
    @PostStart
    @Beta
    void start(Object userData) throws Exception;

    /**
     * Suspends the actor in it's current state, so it can be resumed elsewhere at a later time.
     * <p/>
     * Once the actor is suspended, no further messages will be passed to the actor until it is resumed.
     *
     * @return a final piece of state from the actor to transfer to the new venue
     */
    @PreSuspend
    @Beta
    Serializable suspend() throws Exception;

    /**
     * Resumes an actor that was previously suspended, with a final piece of state from the suspended actor (which the new actor will need to apply).
     * <p/>
     * The resumed actor will resume execution from the same state as when the actor was suspend.
     *
     * @param userData the state handed over from the suspended actor
     * @throws Exception
     */
    @PostResume
    @Beta
    void resume(Object userData) throws Exception;

}
