// Stand-in for the host platform's form view (stubs/, not the real host): holds what the host would (entity,
// controls, show parameter, model) and records the tips, forms and refreshes it was asked for.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private final String entityId;
    private final Map<String, Control> controls = new HashMap<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private IDataModel model;
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();

    public FormView(String entityId) {
        this.entityId = entityId;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
