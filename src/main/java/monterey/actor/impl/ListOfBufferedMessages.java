/*
 * Holds a list of buffered messages plus two Changeover markers: the first message from the new
 * route and the last one from the old route. Once both markers are set, the list is ready to
 * flush. Lists sort by a route id taken from whichever marker was set last.
 */
package monterey.actor.impl;

import java.util.ArrayList;

import monterey.venue.ControlMessages;

public class ListOfBufferedMessages extends ArrayList<BufferedMessage> implements Comparable<ListOfBufferedMessages> {

    private static final long serialVersionUID = 5916045017249627322L;
    private BufferedMessage firstFromNew;
    private BufferedMessage lastFromOld;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int nextRouteId = 0;
    private int routeId = 0;

    public ListOfBufferedMessages() {
    }

    public int getRouteId() {
        return routeId;
    }

    public int getNextRouteId() {
        return nextRouteId;
    }

    public void setNextRouteId(int nextRouteId) {
        this.nextRouteId = nextRouteId;
    }

    public boolean readyToFlush() {
        return firstFromNew != null && lastFromOld != null;
    }

    public BufferedMessage getLastFromOld() {
        return lastFromOld;
    }

    public BufferedMessage getFirstFromNew() {
        return firstFromNew;
    }

    /**
     * The field is assigned before the cast. A payload that is not a Changeover leaves the marker
     * set and then throws ClassCastException. On success, routeId becomes the changeover's old
     * route id.
     */
    public void setFirstFromNew(BufferedMessage firstFromNew) {
        this.firstFromNew = firstFromNew;
        ControlMessages.Changeover changeover =
                (ControlMessages.Changeover) firstFromNew.getPayload();
        routeId = changeover.getOldRouteId();
    }

    /**
     * Works like setFirstFromNew but takes the new route id, so routeId reflects whichever marker
     * was set most recently.
     */
    public void setLastFromOld(BufferedMessage lastFromOld) {
        this.lastFromOld = lastFromOld;
        ControlMessages.Changeover changeover =
                (ControlMessages.Changeover) lastFromOld.getPayload();
        routeId = changeover.getNewRouteId();
    }

    @Override
    public int compareTo(ListOfBufferedMessages b) {

        // Sorts ascending by route id. For example, route 3 against route 5 gives -2, so 3 sorts
        // first.
        return this.getRouteId() - b.getRouteId();

    }
}
