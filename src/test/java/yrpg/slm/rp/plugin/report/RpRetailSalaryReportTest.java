/*
 * Checks the retail salary summary report and its query form on one org and period. Setup gives U1
 * reach amounts in two orgs and two salary items, a staffing row with a conversion rate in the
 * earlier period, adjust remarks in both periods, and one appraisal item flagged for the report.
 * U2 and MR01 carry one amount each. query() joins each report row's checked columns with pipes
 * and sorts them, so the CJK-labelled total row sorts after the person numbers.
 */
package yrpg.slm.rp.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rp.Records.plain;
import static yrpg.slm.rp.Records.save;
import static yrpg.slm.rp.Records.selection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.form.FormView;
import yrpg.slm.rp.Records;

/** The retail salary summary. */
class RpRetailSalaryReportTest {
    private DynamicObject org1;
    private DynamicObject period;
    private DynamicObject user1;
    private DynamicObject item01;
    private DynamicObject appraisal;

    @BeforeEach
    void records() {
        Records.clear();
        org1 = save("bos_org", "number", "O1", "name", "Org1");
        DynamicObject org2 = save("bos_org", "number", "O2", "name", "Org2");
        DynamicObject periodType = save("bd_periodtype", "number", "YXQJ");
        DynamicObject lastPeriod = save("bd_period", "number", "202602", "periodtype", periodType, "isadjustperiod", false);
        period = save("bd_period", "number", "202603", "periodtype", periodType, "isadjustperiod", false);
        user1 = person("U1", period, null);
        DynamicObject user2 = person("U2", period, null);
        DynamicObject virtual = person("MR01", period, null);
        // Only the earlier period's staffing row carries a rate; the report shows it as U1's
        // conversion rate, 0.8512 as 85.12%.
        person(user1, lastPeriod, "0.8512");
        // The expected rows show the remark of the current period's adjust record, not of this
        // earlier one.
        save("yrpg_rp_adjust", "org", org1, "yrpg_period", lastPeriod, "yrpg_user_no", user1, "yrpg_remark", "上期补发", "billstatus", "C");
        save("yrpg_rp_adjust", "org", org1, "yrpg_period", period, "yrpg_user_no", user1, "yrpg_remark", "补发", "billstatus", "C");
        item01 = save("yrpg_rp_subsidy_item", "number", "01", "status", "C", "enable", "1");
        reach(org1, user1, item01, "1000");
        // Item 99's 50 counts in the salary sum but not in the position salary: U1's 1000 + 300 of
        // item 01 give 1300, and adding 50 gives 1350.
        reach(org1, user1, save("yrpg_rp_subsidy_item", "number", "99", "status", "C", "enable", "1"), "50");
        // The 300 from Org2 still counts toward U1's totals and also yields the remark that Org2
        // bears 300.00.
        reach(org2, user1, item01, "300");
        reach(org1, user2, item01, "500");
        reach(org1, virtual, item01, "10");
        // With yrpg_checkreport set, this item gets a column group keyed yrpg_ls_0099, built from
        // its number.
        appraisal = save("yrpg_appraisal_item", "number", "LS-0099", "name", "考核", "status", "C", "enable", "1", "yrpg_checkreport", true);
        // Actual 90 and rate 0.9 show in columns _2 and _3 as 90 and 90.00%.
        save("yrpg_rp_reach_detail", "org", org1, "yrpg_period_cal", period, "yrpg_user_no", user1, "billstatus", "C", "yrpg_index", "100",
            "yrpg_actual", "90", "yrpg_rate", "0.9", "yrpg_assessment_no", appraisal);
    }

    private DynamicObject person(Object user, DynamicObject inPeriod, String rate) {
        // Accepts either an existing user or a number, so U1 can get a second staffing row in
        // another period.
        DynamicObject person = user instanceof DynamicObject ? (DynamicObject) user : save("bos_user", "number", user);
        save("yrpg_rp_ppl", "createorg", org1, "yrpg_period", inPeriod, "yrpg_user_no", person, "enable", "1", "status", "C",
            "yrpg_conver_rate", rate);
        return person;
    }

    private void reach(DynamicObject org, DynamicObject user, DynamicObject item, String amount) {
        save("yrpg_rp_reach_detail", "org", org, "yrpg_period_cal", period, "yrpg_user_no", user, "billstatus", "C",
            "yrpg_rp_salary_item_no", item, "yrpg_actual_amount", amount);
    }

    private List<String> query(boolean virtual, boolean totalsOnly) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("yrpg_org", selection(org1));
        param.getFilter().addFilterItem("yrpg_period", selection(period));
        param.getFilter().addFilterItem("yrpg_isnot_virtual", virtual);
        param.getFilter().addFilterItem("yrpg_isnot_sum", totalsOnly);
        List<String> rows = new ArrayList<>();
        for (Row row : new RpRetailSalaryReportListDataPlugin().query(param, null)) {
            rows.add(row.getString("yrpg_ppl_number") + "|" + plain(row.getBigDecimal("yrpg_position_salary")) + "|"
                + plain(row.getBigDecimal("yrpg_salary_sum")) + "|" + row.getString("yrpg_remark") + "|" + row.getString("yrpg_conver_rate")
                + "|" + row.getString("yrpg_adjust_remarks") + "|" + plain(row.getBigDecimal("yrpg_ls_0099_2")) + "|" + row.getString("yrpg_ls_0099_3"));
        }
        rows.sort(null);
        return rows;
    }

    @Test
    void formAsksForAnOrgThenAPeriod() {
        RpRetailSalaryReportFormPlugin form = new RpRetailSalaryReportFormPlugin();
        FormView view = new FormView("yrpg_rp_salary_rpt");
        form.setView(view);
        ReportQueryParam param = new ReportQueryParam();
        // verifyQuery fails without an org, then without a period, adding one tip each time, and
        // passes once both are set; the tips arrive in that order.
        assertFalse(form.verifyQuery(param));
        param.getFilter().addFilterItem("yrpg_org", selection(org1));
        assertFalse(form.verifyQuery(param));
        param.getFilter().addFilterItem("yrpg_period", selection(period));
        assertTrue(form.verifyQuery(param));
        assertEquals(List.of("请先选择组织", "请先选择期间"), view.getTips());
    }

    /**
     * The total row sums 1300 + 500 = 1800 and 1350 + 500 = 1850, keeps the org remark and leaves
     * the per-person columns empty.
     */
    @Test
    void personRowsAndTheTotalRowWithRemarksRatesAndAppraisalColumns() throws Throwable {
        // number|position salary|salary sum|remark|conversion rate of the last period|adjust remark|LS-0099 actual|rate
        assertEquals(List.of("U1|1300|1350|Org2承担300.00元|85.12%|补发|90|90.00%", "U2|500|500|null|null|null|null|null",
            "合计|1800|1850|Org2承担300.00元|null|null|null|null"), query(false, false));
    }

    @Test
    void aPersonBorneByTwoOtherOrgsStandsOnceAndANullFirstAmountBlocksNoLaterOne() throws Throwable {
        // Org3 bears another 100, raising U1 to 1400 and 1450, and the two org remarks are joined
        // by a full-width comma in no fixed order.
        reach(save("bos_org", "number", "O3", "name", "Org3"), user1, item01, "100");
        // An O4 row holding only an appraisal coefficient must not give U1 a second row, hence
        // four rows in all.
        save("yrpg_rp_reach_detail", "org", save("bos_org", "number", "O4"), "yrpg_period_cal", period, "yrpg_user_no", user1,
            "billstatus", "C", "yrpg_assessment_no", appraisal, "yrpg_coefficient", "1.2");
        DynamicObject user3 = person("U3", period, null);
        // U3's first amount is null; the later 40 still counts, so U3 shows 40 and the total
        // becomes 1400 + 500 + 40 = 1940.
        reach(org1, user3, item01, null);
        reach(org1, user3, item01, "40");

        List<String> rows = query(false, false);
        assertEquals(4, rows.size(), rows.toString());
        assertTrue(rows.get(0).startsWith("U1|1400|1450|"), rows.get(0));
        assertEquals(Set.of("Org2承担300.00元", "Org3承担100.00元"), Set.of(rows.get(0).split("\\|")[3].split("，")));
        assertEquals("U3|40|40|null|null|null|null|null", rows.get(2));
        assertTrue(rows.get(3).startsWith("合计|1940|1990|"), rows.get(3));
    }

    @Test
    void virtualPeopleAndTotalsOnlySwitches() throws Throwable {
        List<String> withVirtual = query(true, false);
        assertEquals(4, withVirtual.size());
        // MR01 appears only when the virtual switch is on, and its 10 raises the totals to 1810
        // and 1860.
        assertTrue(withVirtual.contains("MR01|10|10|null|null|null|null|null"));
        assertTrue(withVirtual.contains("合计|1810|1860|Org2承担300.00元|null|null|null|null"));
        // The totals-only switch leaves just the total row.
        assertEquals(List.of("合计|1800|1850|Org2承担300.00元|null|null|null|null"), query(false, true));
    }

    @Test
    void columnsAddAGroupPerAppraisalItemThenTheRemark() throws Throwable {
        // From an empty column list, the plug-in adds one group for the flagged appraisal item,
        // captioned by its name with children _1 to _3, then the remark column.
        List<AbstractReportColumn> columns = new RpRetailSalaryReportListDataPlugin().getColumns(new ArrayList<>());

        assertEquals(List.of("yrpg_ls_0099", "yrpg_remark"), columns.stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList()));
        ReportColumnGroup group = (ReportColumnGroup) columns.get(0);
        assertEquals("考核", group.getCaption().toString());
        assertEquals(List.of("yrpg_ls_0099_1", "yrpg_ls_0099_2", "yrpg_ls_0099_3"),
            group.getChildren().stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList()));
    }
}
