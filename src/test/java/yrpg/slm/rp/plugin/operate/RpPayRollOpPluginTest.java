/*
 * Runs the payroll generation operation on salary details and checks either the payroll it saves
 * or the message it refuses with. Setup saves two orgs, a current and a last period, and two users
 * staffed in org1. It adds adjust records for both periods, item amounts for user1 in org1 and
 * org2 and for user2 in org1, three checked appraisal items and one appraisal result for user1.
 * detail saves a salary detail for an org, user and status, and generate runs the operation on
 * those details. payrolls loads every payroll with the header, salary-entry and appraisal-entry
 * fields the assertions read.
 */
package yrpg.slm.rp.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rp.Records.save;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import yrpg.slm.rp.Records;

class RpPayRollOpPluginTest {
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject period;
    private DynamicObject user1;
    private DynamicObject user2;
    private DynamicObject appraisal;

    @BeforeEach
    void records() {
        Records.clear();
        org1 = save("bos_org", "number", "O1", "name", "Org1");
        org2 = save("bos_org", "number", "O2", "name", "Org2");
        DynamicObject periodType = save("bd_periodtype", "number", "YXQJ");
        DynamicObject lastPeriod = save("bd_period", "number", "202602", "name", "2026-02", "periodtype", periodType, "isadjustperiod", false);
        period = save("bd_period", "number", "202603", "name", "2026-03", "periodtype", periodType, "isadjustperiod", false);
        user1 = save("bos_user", "number", "U1", "name", "User1");
        user2 = save("bos_user", "number", "U2", "name", "User2");
        DynamicObject office = save("yrpg_office", "number", "OF1");
        // Both users are staffed for the current period without a rate. user1's last-period record
        // carries 0.8512, the only rate saved, and the payroll shows it as 85.12%.
        staffing(user1, period, office, null);
        staffing(user2, period, office, null);
        staffing(user1, lastPeriod, office, "0.8512");
        // The two adjust records have different remarks, so the checks below show that only the
        // current period's remark reaches the payroll.
        save("yrpg_rp_adjust", "org", org1, "yrpg_period", lastPeriod, "yrpg_user_no", user1, "yrpg_remark", "上期补发", "billstatus", "C");
        save("yrpg_rp_adjust", "org", org1, "yrpg_period", period, "yrpg_user_no", user1, "yrpg_remark", "补发", "billstatus", "C");
        // In the first test's expectations, items 01, 0201 and 99 fill position salary, transport
        // subsidy and adjust amount.
        DynamicObject[] items = {item("01"), item("0201"), item("99")};
        // user1 has 1000, 200 and 50 in org1, plus 300 under item 01 in org2; user2 has 500 in
        // org1.
        reach(org1, user1, items[0], "1000");
        reach(org1, user1, items[1], "200");
        reach(org1, user1, items[2], "50");
        reach(org2, user1, items[0], "300");
        reach(org1, user2, items[0], "500");
        // the payroll's entries hold the columns of these three appraisal items
        save("yrpg_appraisal_item", "number", "LS-0004", "status", "C", "enable", "1", "yrpg_checkreport", true);
        save("yrpg_appraisal_item", "number", "LS-0005", "status", "C", "enable", "1", "yrpg_checkreport", true);
        appraisal = save("yrpg_appraisal_item", "number", "LS-0099", "name", "考核", "status", "C", "enable", "1",
            "yrpg_checkreport", true);
        // user1's LS-0099 result: index 100 and rate 0.9 fill the entry columns yrpg_ls_0099_1 and
        // yrpg_ls_0099_rate. Team index 7 and team rate 0.857 fill the appraisal entry.
        save("yrpg_rp_reach_detail", "org", org1, "yrpg_period_cal", period, "yrpg_period", period, "yrpg_user_no", user1,
            "billstatus", "C", "yrpg_assessment_no", appraisal, "yrpg_index", "100", "yrpg_actual", "90", "yrpg_rate", "0.9",
            "yrpg_coefficient", "1.1", "yrpg_teamindex", 7, "yrpg_teamactual", 6, "yrpg_teamrate", "0.857");
    }

    private void staffing(DynamicObject user, DynamicObject inPeriod, DynamicObject office, String rate) {
        save("yrpg_rp_ppl", "number", user.getString("number"), "name", user.getString("name"), "createorg", org1,
            "yrpg_period", inPeriod, "yrpg_user_no", user, "yrpg_office_no", office, "yrpg_conver_rate", rate, "enable", "1", "status", "C");
    }

    private static DynamicObject item(String number) {
        return save("yrpg_rp_subsidy_item", "number", number, "status", "C", "enable", "1");
    }

    private void reach(DynamicObject org, DynamicObject user, DynamicObject item, String amount) {
        save("yrpg_rp_reach_detail", "org", org, "yrpg_period_cal", period, "yrpg_user_no", user, "billstatus", "C",
            "yrpg_rp_salary_item_no", item, "yrpg_actual_amount", amount);
    }

    /**
     * The status is passed on each call so a test can mix audited (C) and unaudited (A) details.
     */
    private DynamicObject detail(DynamicObject org, DynamicObject user, String status) {
        return save("yrpg_rp_salary_detail", "org", org, "yrpg_period", period, "yrpg_user_no", user, "billstatus", status);
    }

    private static OperationResult generate(DynamicObject... details) {
        return OperationServiceHelper.executeOperate("yrpg_gen_payroll", "yrpg_rp_salary_detail", details, OperateOption.create());
    }

    /**
     * With no filter every payroll is returned, so the array length counts how many were
     * generated.
     */
    private static DynamicObject[] payrolls() {
        return BusinessDataServiceHelper.load("yrpg_rp_payroll", "billno,billstatus,org,yrpg_period,creator,yrpg_payroll_amount,"
            + "yrpg_payroll_num,yrpg_sum_remark,entryentity.yrpg_ppl_number,entryentity.yrpg_user_ppl,entryentity.yrpg_office_no,"
            + "entryentity.yrpg_position_salary,entryentity.yrpg_transport_sub,entryentity.yrpg_adjust_amount,entryentity.yrpg_salary_sum,"
            + "entryentity.yrpg_remark,entryentity.yrpg_conver_rate,entryentity.yrpg_adjust_remarks,entryentity.yrpg_ls_0099_1,"
            + "entryentity.yrpg_ls_0099_rate,yrpg_entryentity.yrpg_user_no,yrpg_entryentity.yrpg_assessment_no,yrpg_entryentity.yrpg_rate,"
            + "yrpg_entryentity.yrpg_teamindex,yrpg_entryentity.yrpg_teamrate", null);
    }

    @Test
    void generatesOnePayrollFromTheSelectedDetails() {
        OperationResult result = generate(detail(org1, user1, "C"), detail(org1, user2, "C"));

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject payroll = payrolls()[0];
        assertTrue(payroll.getString("billno").startsWith("PR"));
        assertEquals("A", payroll.getString("billstatus"));
        assertEquals("Org1", payroll.getString("org.name"));
        assertEquals(period.getPkValue(), payroll.getDynamicObject("yrpg_period").getPkValue());
        assertEquals(RequestContext.get().getCurrUserId(), payroll.getLong("creator_id"));
        // The total is 2050: user1's 1550 plus user2's 500. compareTo ignores scale, so 2050.00
        // also passes.
        assertEquals(0, new BigDecimal("2050").compareTo(payroll.getBigDecimal("yrpg_payroll_amount")));
        assertEquals(2, payroll.getInt("yrpg_payroll_num"));
        // The 300 that org2 holds for user1 is named on both the header and user1's line, with two
        // decimals.
        assertEquals("Org2承担300.00元", payroll.getString("yrpg_sum_remark"));

        DynamicObjectCollection salary = payroll.getDynamicObjectCollection("entryentity");
        DynamicObject first = salary.stream().filter(r -> "U1".equals(r.getString("yrpg_ppl_number"))).findFirst().get();
        assertEquals("User1", first.getString("yrpg_user_ppl.name"));
        assertEquals("OF1", first.getString("yrpg_office_no.number"));
        // Position salary 1300 is org1's 1000 plus org2's 300 under item 01. The sum 1550 adds
        // transport 200 and adjust 50.
        assertEquals(0, new BigDecimal("1300").compareTo(first.getBigDecimal("yrpg_position_salary")));
        assertEquals(0, new BigDecimal("200").compareTo(first.getBigDecimal("yrpg_transport_sub")));
        assertEquals(0, new BigDecimal("50").compareTo(first.getBigDecimal("yrpg_adjust_amount")));
        assertEquals(0, new BigDecimal("1550").compareTo(first.getBigDecimal("yrpg_salary_sum")));
        assertEquals("Org2承担300.00元", first.getString("yrpg_remark"));
        // Rates come out as percentages with two decimals: 0.8512 gives 85.12%, 0.9 gives 90.00%
        // and team rate 0.857 gives 85.70%.
        assertEquals("85.12%", first.getString("yrpg_conver_rate"));
        // This is the current-period adjust remark, not the last period's.
        assertEquals("补发", first.getString("yrpg_adjust_remarks"));
        assertEquals(0, new BigDecimal("100").compareTo(first.getBigDecimal("yrpg_ls_0099_1")));
        assertEquals("90.00%", first.getString("yrpg_ls_0099_rate"));

        List<String> performance = payroll.getDynamicObjectCollection("yrpg_entryentity").stream()
            .map(r -> r.getString("yrpg_user_no.name") + "|" + r.getString("yrpg_assessment_no.number") + "|" + r.getString("yrpg_rate")
                + "|" + r.getInt("yrpg_teamindex") + "|" + r.getString("yrpg_teamrate"))
            .collect(Collectors.toList());
        // Only user1 has an appraisal result, so the appraisal entry has a single row.
        assertEquals(List.of("User1|LS-0099|90.00%|7|85.70%"), performance);
    }

    @Test
    void anEmployeeBorneByTwoOtherOrgsStandsOnce() {
        // user1 now also has 100 under item 0201 in a third org, and an appraisal row in org2.
        reach(save("bos_org", "number", "O3", "name", "Org3"), user1, item("0201"), "100");
        save("yrpg_rp_reach_detail", "org", org2, "yrpg_period_cal", period, "yrpg_user_no", user1, "billstatus", "C",
            "yrpg_assessment_no", appraisal, "yrpg_coefficient", "1.2");

        assertTrue(generate(detail(org1, user1, "C"), detail(org1, user2, "C")).isSuccess());

        DynamicObject payroll = payrolls()[0];
        // user1 still has one line, and the total grows by org3's 100 to 2150.
        assertEquals(2, payroll.getInt("yrpg_payroll_num"));
        assertEquals(0, new BigDecimal("2150").compareTo(payroll.getBigDecimal("yrpg_payroll_amount")));
        Set<String> remarks = Set.of("Org2承担300.00元", "Org3承担100.00元");
        // The remarks are joined by commas in no fixed order, so they are compared as sets.
        assertEquals(remarks, Set.of(payroll.getString("yrpg_sum_remark").split(",")));
        DynamicObject first = payroll.getDynamicObjectCollection("entryentity").stream().filter(r -> "U1".equals(r.getString("yrpg_ppl_number"))).findFirst().get();
        assertEquals(remarks, Set.of(first.getString("yrpg_remark").split(",")));
    }

    @Test
    void refusesUnauditedMixedOrRepeatedSelections() {
        // A detail in status A, or details from two orgs, make the whole selection refused, and no
        // payroll is saved.
        assertRefused(generate(detail(org1, user1, "C"), detail(org1, user2, "A")), "请选择已审核的薪资明细数据！");
        assertRefused(generate(detail(org1, user1, "C"), detail(org2, user2, "C")), "请选择相同组织相同期间的薪资明细！");
        assertEquals(0, payrolls().length);

        // Once a payroll exists, generating again for either person in the same org and period is
        // refused, and still only one payroll exists.
        assertTrue(generate(detail(org1, user1, "C"), detail(org1, user2, "C")).isSuccess());
        assertRefused(generate(detail(org1, user1, "C")),
            "该期间该组织User1人员已在薪资发放单薪资明细分录已存在，User1人员在薪资发放单达成明细分录已存在，请勿重复生成！");
        // User2 has no appraisal results, so stands on the salary entry only
        assertRefused(generate(detail(org1, user2, "C")), "该期间该组织User2人员已在薪资发放单薪资明细分录已存在，人员在薪资发放单达成明细分录已存在，请勿重复生成！");
        assertEquals(1, payrolls().length);
    }

    /**
     * Both the failure and the exact message text are checked.
     */
    private static void assertRefused(OperationResult result, String message) {
        assertFalse(result.isSuccess());
        assertEquals(message, result.getMessage());
    }
}
