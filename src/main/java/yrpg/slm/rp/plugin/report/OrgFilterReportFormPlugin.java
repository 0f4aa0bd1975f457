/*
 * Restricts the organization picker on a report's filter form to the organizations for which the
 * current user holds a given permission item. registerListener attaches this class to the yrpg_org
 * base-data field. Each time that field's selection list opens, beforeF7Select looks up the
 * permission item's id and asks the permission service for the user's permitted organizations in
 * the yrpg_rp app for this form's entity. It then installs an id filter on the list.
 */
package yrpg.slm.rp.plugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.plugin.Plugin;

public class OrgFilterReportFormPlugin extends AbstractReportFormPlugin implements Plugin, BeforeF7SelectListener {
    /**
     * Must equal the property name of the organization field, because beforeF7Select compares the
     * opened property's name against it before applying any filter.
     */
    private final String KEY_ORG = "yrpg_org";
    private final String PERM_ITEM_NUM = "QXX0001";
    private final String APP_ID = "yrpg_rp";
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void registerListener(EventObject e){
        //注册基础资料按钮监听事件
        BasedataEdit org = this.getView().getControl(KEY_ORG);
        // Without this registration, beforeF7Select is never called for the organization field and
        // its list gets no permission filter.
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if(KEY_ORG.equals(name)){
            long userId = RequestContext.get().getCurrUserId();
            String entityNum = this.getView().getEntityId();
            // The permission item is located by its number, and its id is read as a string because
            // that is how it is passed to getAllPermOrgs.
            String permItemId = BusinessDataServiceHelper.loadSingle("perm_permitem","id", new QFilter("number", "=", PERM_ITEM_NUM).toArray()).getString("id");
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "01", APP_ID, entityNum, permItemId,true);
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            // 只允许选择有权限的组织；一个也没有时，不可选任何组织
            QFilter qFilter = new QFilter("id", "in", hasPermOrgs != null ? hasPermOrgs : new ArrayList<Long>());
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }
}
