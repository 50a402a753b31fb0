package monterey.brooklyn;

import brooklyn.management.ManagementContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An executor service that runs its tasks in the management context's execution manager, which
 * also owns their threads: shutting this down does nothing.
 */
public class ExecutorServiceDelegator extends AbstractExecutorService {

    private final ManagementContext managementContext;

    public ExecutorServiceDelegator(ManagementContext managementContext) {
        this.managementContext = managementContext;
    }

    @Override
    public void execute(Runnable command) {
        managementContext.getExecutionManager().submit(command);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public List<Runnable> shutdownNow() {
        // No tasks are queued here, so there are none to hand back.
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return managementContext.getExecutionManager().isShutdown();
    }

    @Override
    public boolean isTerminated() {
        // Shutdown follows the execution manager, not this object.
        return isShutdown();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // Returns at once without waiting; the timeout is ignored.
        return isShutdown();
    }
}
