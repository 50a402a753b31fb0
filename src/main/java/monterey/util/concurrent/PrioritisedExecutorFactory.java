package monterey.util.concurrent;

import java.util.concurrent.TimeUnit;

/** returns {@link PrioritisedExecutorService} instances, 
 * and allows for shutting down, shutting down now,
 * and awaiting termination of all such instances
 */
public interface PrioritisedExecutorFactory<P extends Comparable<? extends P>> {
    // TODO should accept a ThreadFactory to create
    // the threads
    public PrioritisedExecutorService<P> newExecutor(String name);
    
    /**
     * Number of tasks still waiting, counted across the executors this factory returned.
     */
    public int getQueueSize();
    
    /**
     * Affects every executor this factory has handed out, not just one.
     */
    public void shutdownAllNow();
    public void shutdownAll();
    public boolean awaitTermination(long wait, TimeUnit units) throws InterruptedException;

}
