/*
 * Tests ListOfBufferedMessages, fed with Changeover markers wrapped in BufferedMessage. The list
 * is ready to flush only once both the first marker from the new route and the last marker from
 * the old route are set. Its route id comes from whichever marker was set last, and lists sort by
 * that id.
 */
package monterey.actor.impl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import monterey.venue.ControlMessages.Changeover;

import org.junit.Test;

public class ListOfBufferedMessagesTest {

    static BufferedMessage marker(int oldId, int newId) {
        return new BufferedMessage(new Changeover(oldId, newId));
    }

    @Test
    public void readyOnlyWithBothMarkersAndRouteIdFromLastSet() {
        ListOfBufferedMessages a = new ListOfBufferedMessages();
        assertFalse(a.readyToFlush());
        a.setFirstFromNew(marker(1, 2));
        assertFalse(a.readyToFlush());
        assertEquals(1, a.getRouteId());
        a.setLastFromOld(marker(3, 4));
        assertTrue(a.readyToFlush());
        assertEquals(4, a.getRouteId());

        ListOfBufferedMessages b = new ListOfBufferedMessages();
        b.setLastFromOld(marker(3, 4));
        assertFalse(b.readyToFlush());
        assertEquals(4, b.getRouteId());
        b.setFirstFromNew(marker(1, 2));
        assertTrue(b.readyToFlush());
        assertEquals(1, b.getRouteId());
    }

    @Test
    public void sortsByRouteId() {
        List<ListOfBufferedMessages> lists = new ArrayList<>();
        for (int id : new int[] {5, 1, 3}) {
            ListOfBufferedMessages l = new ListOfBufferedMessages();
            l.setFirstFromNew(marker(id, 0));
            lists.add(l);
        }
        Collections.sort(lists);
        for (int i = 0; i < 3; i++) assertEquals(2 * i + 1, lists.get(i).getRouteId());
    }

    @Test
    public void nonChangeoverMarkerThrowsClassCastException() {
        ListOfBufferedMessages l = new ListOfBufferedMessages();
        try { l.setFirstFromNew(new BufferedMessage("x")); fail(); } catch (ClassCastException expected) {}
        try { l.setLastFromOld(new BufferedMessage(42)); fail(); } catch (ClassCastException expected) {}
    }
}
