/*
 * Checks the mobile salary-detail plug-in on the record bound to the model. In view status it
 * sorts the salary-item entry and the assessment entry by item number and refreshes both. In
 * add-new status it keeps the order as entered. bind wraps the record in a bill model and form
 * view, calls beforeBindData, reads the item numbers straight from the record and then appends the
 * keys the view refreshed.
 */
package yrpg.slm.rp.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.slm.rp.Records.entry;
import static yrpg.slm.rp.Records.save;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import yrpg.slm.rp.Records;
import yrpg.slm.rp.plugin.form.mob.RpSalaryDetailMobBillPlugin;

/** A viewed salary detail shows its entries sorted by item number. */
class RpSalaryDetailMobBillPluginTest {
    @Test
    void viewedDetailSortsBothEntriesAndANewOneIsLeftAsItIs() {
        Records.clear();
        DynamicObject detail = save("yrpg_rp_salary_detail", "billstatus", "C");
        // The numbers are entered out of order; as text, 0201 sorts between 01 and 03.
        for (String number : new String[] {"03", "01", "99", "0201"}) {
            entry(detail, "yrpg_salary_detail_e", "yrpg_salary_item_no", save("yrpg_rp_subsidy_item", "number", number));
        }
        for (String number : new String[] {"LS-0099", "LS-0005", "LS-0001"}) {
            entry(detail, "yrpg_assess_detail_e", "yrpg_rp_assessment_no", save("yrpg_appraisal_item", "number", number));
        }

        // subList(0, 7) checks only the seven numbers in entry order, not which keys were
        // refreshed.
        assertEquals(List.of("03", "01", "99", "0201", "LS-0099", "LS-0005", "LS-0001"), bind(detail, OperationStatus.ADDNEW).subList(0, 7));
        // The sort is by number text: 01, 0201, 03, 99, then LS-0001, LS-0005, LS-0099, then the
        // two refreshed entries.
        assertEquals(List.of("01", "0201", "03", "99", "LS-0001", "LS-0005", "LS-0099", "yrpg_salary_detail_e", "yrpg_assess_detail_e"),
            bind(detail, OperationStatus.VIEW));
    }

    /** The item numbers of both entries after binding, then the entries the view refreshed. */
    private static List<String> bind(DynamicObject detail, OperationStatus status) {
        FormView view = new FormView("yrpg_rp_salary_detail");
        view.setModel(new BillModel(detail));
        view.getFormShowParameter().setStatus(status);
        RpSalaryDetailMobBillPlugin plugin = new RpSalaryDetailMobBillPlugin();
        plugin.setView(view);
        plugin.beforeBindData(null);
        // This reads the record itself, so any reordering seen here was done in place on the
        // model's data.
        List<String> shown = detail.getDynamicObjectCollection("yrpg_salary_detail_e").stream()
            .map(row -> row.getString("yrpg_salary_item_no.number")).collect(Collectors.toList());
        detail.getDynamicObjectCollection("yrpg_assess_detail_e").forEach(row -> shown.add(row.getString("yrpg_rp_assessment_no.number")));
        shown.addAll(view.getUpdatedKeys());
        return shown;
    }
}
