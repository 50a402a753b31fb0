package monterey.util;

import brooklyn.util.text.Identifiers;

public class IdGenerator {

    /** a random id of the given length, of letters and digits */
    public static String makeRandomId(int length) {
        // Venue uses this to give an id of length 8 to an actor spec that has none.
        return Identifiers.makeRandomId(length);
    }
}
