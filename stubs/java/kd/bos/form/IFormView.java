// Stand-in for the host platform's form view (stubs/, not the real host).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    <T extends Control> T getControl(String key);

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    void updateView(String key);
}
