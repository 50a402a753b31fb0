/*
 * Holds elements in one FIFO list per priority, with the priorities kept sorted in a TreeSet and
 * the lists kept in a map. The head field caches the list for the first priority in natural order,
 * so remove takes from the smallest priority value first and keeps insertion order within it. For
 * example, add(a,5), add(b,2), add(c,5) removes b, then a, then c. Every mutation locks on the
 * queues map; the atomic size lets size() read without that lock.
 */
package monterey.util.concurrent;

import com.google.common.collect.Iterables;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityFifoQueue<T,P extends Comparable<? extends P>> {

    private final TreeSet<P> priorities;
    private final Map<P,Queue<T>> queues;
    private Queue<T> head;
    private AtomicInteger size;

    public PriorityFifoQueue() {
        priorities = new TreeSet<P>();
        queues = new HashMap<P,Queue<T>>();
        size = new AtomicInteger();
    }

    public boolean isEmpty() {
        synchronized(queues) {
            return queues.isEmpty();
        }
    }

    public void add(T e, P priority) {
        synchronized(queues) {
            Queue<T> q = queues.get(priority);
            if (q==null) {
                q = new LinkedList<T>();
                queues.put(priority, q);
                priorities.add(priority);
                // Head only needs recomputing when a new priority appears, because adding to an
                // existing list cannot change which priority sorts first.
                head = findHighestPriorityQueue();
            }
            q.add(e);
            size.incrementAndGet();
        }
    }

    public T remove() {
        T result;
        synchronized(queues) {
            if (head==null) {
                throw new NoSuchElementException();
            }
            result = head.remove();
            // Drained lists are dropped from both collections, so isEmpty can test the map alone.
            if (head.isEmpty()) {
                // nothing more in this queue
                P priority = Iterables.get(priorities, 0);
                assert queues.get(priority) == head;
                priorities.remove(priority);
                queues.remove(priority);
                head = findHighestPriorityQueue();
            }
            
            size.decrementAndGet();
        }
       
        return result;
    }

    public void clear() {
        synchronized(queues) {
            queues.clear();
            priorities.clear();
            head = null;
            size.set(0);
        }
    }

    public int size() {
        return size.get();
    }

    private Queue<T> findHighestPriorityQueue() {
        assert Thread.holdsLock(queues);
        return queues.isEmpty() ? null : queues.get(Iterables.get(priorities, 0));
    }
}
