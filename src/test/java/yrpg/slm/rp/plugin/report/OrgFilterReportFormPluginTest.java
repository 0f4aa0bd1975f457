/*
 * Opens the org picker of the salary report the way its form does and runs the list filter the
 * plug-in sets against bos_org. Only orgs the current user holds in perm_userpermorg for this app
 * and report appear. With no such rows the list is empty, not every org.
 */
package yrpg.slm.rp.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.slm.rp.Records.save;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import yrpg.slm.rp.Records;

/** The org picker of a report limited to the orgs the user is permitted. */
class OrgFilterReportFormPluginTest {
    private static final String REPORT = "yrpg_rp_salary_rpt";

    private static ListShowParameter openPicker() {
        FormView view = new FormView(REPORT);
        BasedataEdit orgField = new BasedataEdit("yrpg_org");
        view.addControl(orgField);
        OrgFilterReportFormPlugin plugin = new OrgFilterReportFormPlugin();
        plugin.setView(view);
        // Registering listeners hooks the plug-in onto the org field, so firing the before-F7
        // event below reaches it and it can set the picker's filter.
        plugin.registerListener(null);
        ListShowParameter picker = new ListShowParameter();
        orgField.fireBeforeF7Select(new BeforeF7SelectEvent(new DynamicObjectType(REPORT).addProperty("yrpg_org", "ref", "bos_org", null), picker));
        return picker;
    }

    private static List<String> listed() {
        // The filter is read back from the picker parameter that the event handler received.
        QFilter filter = openPicker().getListFilterParameter().getFilter();
        return QueryServiceHelper.query("bos_org", "number", new QFilter[] {filter}).stream()
            .map(org -> org.getString("number")).collect(Collectors.toList());
    }

    @Test
    void pickerListsJustThePermittedOrgsAndNoneWithoutAny() {
        Records.clear();
        DynamicObject item = save("perm_permitem", "number", "QXX0001");
        DynamicObject org1 = save("bos_org", "number", "O1");
        save("bos_org", "number", "O2");
        DynamicObject org3 = save("bos_org", "number", "O3");
        // No permission rows yet: the filter must exclude all three orgs.
        assertEquals(List.of(), listed());

        long user = RequestContext.get().getCurrUserId();
        for (DynamicObject org : new DynamicObject[] {org1, org3}) {
            save("perm_userpermorg", "user", user, "org", org, "appid", "yrpg_rp", "entitynum", REPORT, "permitem", item);
        }
        // This grant on O4 belongs to another user id and must not show up.
        save("perm_userpermorg", "user", user + 1, "org", save("bos_org", "number", "O4"), "appid", "yrpg_rp", "entitynum", REPORT, "permitem", item);

        assertEquals(List.of("O1", "O3"), listed());
    }
}
