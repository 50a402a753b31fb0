/*
 * Checks that PriorityFifoQueue serves the lowest priority value first and first-in-first-out
 * within equal priorities. It also checks that size and isEmpty track additions and removals, and
 * that remove on an empty queue throws NoSuchElementException, both before any add and after
 * clear.
 */
package monterey.util.concurrent;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;

import org.junit.Test;

public class PriorityFifoQueueTest {

    @Test
    public void servesLowestPriorityFirstAndFifoWithinPriority() {
        PriorityFifoQueue<String, Integer> q = new PriorityFifoQueue<>();
        q.add("b1", 2);
        q.add("c1", 3);
        q.add("b2", 2);
        q.add("a1", 1); // a new priority sorting ahead of the current head
        q.add("b3", 2);
        assertEquals(5, q.size());
        StringBuilder order = new StringBuilder();
        while (!q.isEmpty()) order.append(q.remove()).append(' ');
        // Trace: a1 at priority 1 comes first, then b1, b2 and b3 at priority 2 in insertion
        // order, then c1 at priority 3.
        assertEquals("a1 b1 b2 b3 c1 ", order.toString());
        assertEquals(0, q.size());
    }

    @Test
    public void removeOnEmptyThrowsAndClearEmpties() {
        PriorityFifoQueue<String, Integer> q = new PriorityFifoQueue<>();
        assertTrue(q.isEmpty());
        try { q.remove(); fail(); } catch (NoSuchElementException expected) {}
        q.add("x", 1);
        // Priority 0 is accepted as well; clear discards both entries.
        q.add("y", 0);
        q.clear();
        assertTrue(q.isEmpty());
        assertEquals(0, q.size());
        try { q.remove(); fail(); } catch (NoSuchElementException expected) {}
    }
}
