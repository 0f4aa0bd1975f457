// Stand-in for the host platform's base-data field control (stubs/, not the real host): opening its picker raises
// the before-select event to the registered listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** What the host does when the user opens the picker. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        listeners.forEach(listener -> listener.beforeF7Select(event));
    }
}
