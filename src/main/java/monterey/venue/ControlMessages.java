package monterey.venue;

import java.io.Serializable;

/**
 * Payloads of the messages by which venues coordinate among themselves.
 */
public class ControlMessages {

    /** marks the change of an actor's route, from the old route id to the new */
    public static class Changeover implements Serializable {
        /**
         * A fixed serialVersionUID keeps serialized instances readable across changes to the
         * class.
         */
        private static final long serialVersionUID = -2181470312954478935L;

        /**
         * Route ids are carried as given; nothing relates the old id to the new or checks that
         * they differ.
         */
        private final int oldRouteId;
        private final int newRouteId;

        public Changeover(int oldRouteId, int newRouteId) {
            this.oldRouteId = oldRouteId;
            this.newRouteId = newRouteId;
        }

        public int getOldRouteId() {
            return oldRouteId;
        }

        public int getNewRouteId() {
            return newRouteId;
        }
    }
}
