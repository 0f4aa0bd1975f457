/*
 * Runs the main payroll path from start to end on an emptied record set and prints each result. It
 * saves an org, two periods, three appraisal items and a salary item "01", and for each of two
 * people a user, a staffing record, an item-01 amount and an audited salary detail. The two
 * details feed the payroll generation operation. The payroll is then loaded, printed, audited and
 * confirmed, and each detail is reloaded to show its viewed flag. Last, the retail salary report
 * checks and runs a query filtered on the same org and period.
 */
package yrpg.slm.rp.example;

import static yrpg.slm.rp.Records.reload;
import static yrpg.slm.rp.Records.save;
import static yrpg.slm.rp.Records.selection;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import yrpg.slm.rp.Records;
import yrpg.slm.rp.plugin.report.RpRetailSalaryReportFormPlugin;
import yrpg.slm.rp.plugin.report.RpRetailSalaryReportListDataPlugin;

/**
 * Plays the host for the main path on a small data set in the stand-in store: a payroll is generated from two salary
 * details, audited and confirmed, and the retail salary summary is opened on it.
 */
public class PayrollExample {
    public static void main(String[] args) throws Throwable {
        // Clearing first means the unfiltered payroll load below can find only the payroll
        // generated here.
        Records.clear();
        DynamicObject org = save("bos_org", "number", "S01", "name", "Store 1");
        DynamicObject periodType = save("bd_periodtype", "number", "YXQJ");
        save("bd_period", "number", "202602", "name", "2026-02", "periodtype", periodType, "isadjustperiod", false);
        DynamicObject period = save("bd_period", "number", "202603", "name", "2026-03", "periodtype", periodType, "isadjustperiod", false);
        // The payroll's entries hold columns for these appraisal items, so the items are saved
        // enabled and audited before generation.
        for (String appraisal : new String[] {"LS-0004", "LS-0005", "LS-0099"}) {
            save("yrpg_appraisal_item", "number", appraisal, "name", appraisal, "status", "C", "enable", "1", "yrpg_checkreport", true);
        }
        // Item-01 amounts add into each person's position salary and salary total, as the payroll
        // test shows. Each person here has only that one amount, so U1's total is 6000 and the two
        // totals sum to 11500.
        DynamicObject positionSalary = save("yrpg_rp_subsidy_item", "number", "01", "status", "C", "enable", "1");
        List<DynamicObject> details = new ArrayList<>();
        // Each row is a user number, a name and an item-01 amount. The amount stays a string and
        // is set as such on the reach detail.
        for (String[] person : new String[][] {{"U1", "Li Lei", "6000"}, {"U2", "Han Mei", "5500"}}) {
            DynamicObject user = save("bos_user", "number", person[0], "name", person[1]);
            save("yrpg_rp_ppl", "number", person[0], "name", person[1], "createorg", org, "yrpg_period", period, "yrpg_user_no", user,
                "enable", "1", "status", "C");
            save("yrpg_rp_reach_detail", "org", org, "yrpg_period_cal", period, "yrpg_user_no", user, "billstatus", "C",
                "yrpg_rp_salary_item_no", positionSalary, "yrpg_actual_amount", person[2]);
            // Only the salary details go into the operation. Status C marks them audited, which
            // generation requires of every selected detail.
            details.add(save("yrpg_rp_salary_detail", "org", org, "yrpg_period", period, "yrpg_user_no", user, "billstatus", "C"));
        }

        // The operation result is printed as returned. The operation refuses mixed orgs or
        // periods, and people already on a payroll for that org and period.
        System.out.println("generate payroll: " + OperationServiceHelper.executeOperate("yrpg_gen_payroll", "yrpg_rp_salary_detail",
            details.toArray(new DynamicObject[0]), OperateOption.create()));
        // With no filter the load returns every payroll, and [0] takes the first, the only one
        // after the clear above. Entry fields are named with the entryentity prefix so the lines
        // load too.
        DynamicObject payroll = BusinessDataServiceHelper.load("yrpg_rp_payroll", "billno,org,yrpg_period,yrpg_payroll_num,"
            + "yrpg_payroll_amount,entryentity.yrpg_ppl_number,entryentity.yrpg_user_ppl,entryentity.yrpg_salary_sum", null)[0];
        // stripTrailingZeros().toPlainString() prints 11500.00 as 11500; toString after
        // stripTrailingZeros alone would give 1.15E+4.
        System.out.println("payroll " + payroll.getString("billno") + " of " + payroll.getString("org.name") + " " + payroll.getString("yrpg_period.name")
            + ": " + payroll.getInt("yrpg_payroll_num") + " people, " + payroll.getBigDecimal("yrpg_payroll_amount").stripTrailingZeros().toPlainString());
        for (DynamicObject line : payroll.getDynamicObjectCollection("entryentity")) {
            System.out.println("  " + line.getString("yrpg_ppl_number") + " " + line.getString("yrpg_user_ppl.name") + ": "
                + line.getBigDecimal("yrpg_salary_sum").stripTrailingZeros().toPlainString());
        }

        // Audit gets a null option and confirm a fresh one; the payroll is audited before its
        // payslips are confirmed.
        System.out.println("audit: " + OperationServiceHelper.executeOperate("audit", "yrpg_rp_payroll", new DynamicObject[] {payroll}, null));
        System.out.println("confirm payslips: " + OperationServiceHelper.executeOperate("yrpg_confirm", "yrpg_rp_payroll",
            new DynamicObject[] {payroll}, OperateOption.create()));
        // The objects in the list are the ones saved before generation, so each is reloaded to
        // read yrpg_isnotview as stored after confirmation.
        for (DynamicObject detail : details) {
            System.out.println("  salary detail of " + detail.getString("yrpg_user_no.number") + " shown: " + reload(detail).getString("yrpg_isnotview"));
        }

        // The report filter takes the org and the period as multi-select selections.
        ReportQueryParam query = new ReportQueryParam();
        query.getFilter().addFilterItem("yrpg_org", selection(org));
        query.getFilter().addFilterItem("yrpg_period", selection(period));
        RpRetailSalaryReportFormPlugin form = new RpRetailSalaryReportFormPlugin();
        // The form plug-in is given a view of the report form before verifyQuery checks the
        // filter.
        form.setView(new FormView("yrpg_rp_salary_rpt"));
        System.out.println("retail salary summary (query accepted: " + form.verifyQuery(query) + ")");
        // The list plug-in is queried directly with the same filter and a null second argument.
        // Each row prints the person's number, position salary and total as strings.
        for (Row row : new RpRetailSalaryReportListDataPlugin().query(query, null)) {
            System.out.println("  " + row.getString("yrpg_ppl_number") + ": position salary " + row.getString("yrpg_position_salary")
                + ", total " + row.getString("yrpg_salary_sum"));
        }
    }
}
