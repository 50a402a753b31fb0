package monterey.control;

/**
 * Manages a group (e.g. of all venues), so transitions that change its membership lock it.
 */
public class GroupManager implements Lockable {

    private final String name;
    /**
     * One lock per group. Its lock order is fixed when the manager is built.
     */
    private final TransitionLock mutex = new TransitionLock(this);

    public GroupManager(String name) {
        this.name = name;
    }

    @Override
    public TransitionLock mutex() {
        return mutex;
    }

    @Override
    public String toString() {
        // This shows in lock names and warnings, for example TransitionLock(GroupManager(venues)).
        return "GroupManager(" + name + ")";
    }
}
