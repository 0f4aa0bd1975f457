// Stand-in for the host's integration flow service (stubs/, not the real service): records each start and returns a
// result that names the flow and its inputs. It runs no flow.
package kd.isc.iscb.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IscFlowService {
    private static final List<Map<String, Object>> STARTS = new ArrayList<>();

    public Map<String, Object> start(String flowNumber, List<Object> inputs) {
        Map<String, Object> start = new LinkedHashMap<>();
        start.put("flow", flowNumber);
        start.put("inputs", inputs);
        STARTS.add(start);
        return start;
    }

    /** The flows started so far, oldest first. */
    public static List<Map<String, Object>> getStarts() {
        return STARTS;
    }
}
