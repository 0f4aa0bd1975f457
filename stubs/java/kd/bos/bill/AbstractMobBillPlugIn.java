// Stand-in for the host platform's mobile bill plug-in base (stubs/, not the real host).
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractMobBillPlugIn extends AbstractFormPlugin {
    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }
}
