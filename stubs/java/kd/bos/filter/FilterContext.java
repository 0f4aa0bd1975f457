// Stand-in for the host platform's filter context (stubs/, not the real host).
package kd.bos.filter;

import kd.bos.entity.filter.ControlFilters;

public class FilterContext {
    private final ControlFilters controlFilters = new ControlFilters();

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
