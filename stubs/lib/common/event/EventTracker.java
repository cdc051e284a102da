// Stand-in for the analytics library's event helper: only its parameter map is used.
package lib.common.event;

import java.util.LinkedHashMap;

public class EventTracker {

    /** Event parameters by name, in the order they were put. */
    public static class ParamMap extends LinkedHashMap<String, String> {
    }
}
