// Stand-in for the host platform's list view (stubs/, not the real host).
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    private ListSelectedRow currentSelectedRowInfo;

    public ListView(String entityId) {
        super(entityId);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
        this.currentSelectedRowInfo = currentSelectedRowInfo;
    }
}
