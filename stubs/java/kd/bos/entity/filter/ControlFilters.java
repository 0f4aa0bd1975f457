// Stand-in for the host platform's saved control filters (stubs/, not the real host).
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new HashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
