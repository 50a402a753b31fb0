/*
 * Extends a listening executor service with execute and submit variants that take a priority of
 * comparable type P, plus a query for queued task count.
 */
package monterey.util.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.Callable;

public interface PrioritisedExecutorService<P extends Comparable<? extends P>> extends ListeningExecutorService {
    public void execute(Runnable command, P priority);
    public <T> ListenableFuture<T> submit(Callable<T> task, P priority);
    public ListenableFuture<?> submit(Runnable task, P priority);
    public int getQueueSize();
}
