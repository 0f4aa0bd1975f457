/*
 * Audits a salary bill through the platform operation and checks what the audit writes onto the
 * staffing rows of the bill's org and period. Each entry line's net salary, absence deduction,
 * holiday benefits and insurance total land on the row of the same user. The conversion rate is
 * then recomputed from those amounts against the row's true wage.
 */
package yrpg.slm.rp.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rp.Records.entry;
import static yrpg.slm.rp.Records.reload;
import static yrpg.slm.rp.Records.save;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import yrpg.slm.rp.Records;

class SapsalaryAuditOpPluginTest {
    @Test
    void auditCopiesTheSalaryToTheStaffingRowsAndSetsTheConversionRate() {
        Records.clear();
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject period = save("bd_period", "number", "202603");
        DynamicObject u1 = save("bos_user", "number", "U1");
        DynamicObject u2 = save("bos_user", "number", "U2");
        DynamicObject u3 = save("bos_user", "number", "U3");
        // Every staffing row starts with rate 0.5, so the rate assertions below prove the audit
        // overwrote it.
        DynamicObject withWage = staffing(org, period, u1, "300");
        DynamicObject withoutWage = staffing(org, period, u2, null);
        DynamicObject zeroNet = staffing(org, period, u3, "300");
        // U1 again, in another period: the audit must not touch it, which the last assertion
        // checks through its standard wage.
        DynamicObject otherPeriod = staffing(org, save("bd_period", "number", "202602"), u1, "300");
        DynamicObject bill = save("yrpg_rp_sapsalary", "org", org, "yrpg_period", period, "billstatus", "A");
        line(bill, u1, "250", "-20", "10");
        line(bill, u2, "250", "0", "0");
        line(bill, u3, "0", "0", "5");

        assertTrue(OperationServiceHelper.executeOperate("audit", "yrpg_rp_sapsalary", new DynamicObject[] {bill}, OperateOption.create()).isSuccess());

        DynamicObject synced = reload(withWage);
        assertEquals(0, new BigDecimal("250").compareTo(synced.getBigDecimal("yrpg_standard_wage")));
        assertEquals(0, new BigDecimal("-20").compareTo(synced.getBigDecimal("yrpg_absence_deduction")));
        assertEquals(0, new BigDecimal("10").compareTo(synced.getBigDecimal("yrpg_leave_benefits")));
        // 99 comes from the five-insurance total that every line carries.
        assertEquals(0, new BigDecimal("99").compareTo(synced.getBigDecimal("yrpg_emp_ssh_contri")));
        // (250 - 20 + 10) / 300 = 0.79999.., four places half up
        assertEquals(0, new BigDecimal("0.8000").compareTo(synced.getBigDecimal("yrpg_conver_rate")));
        // U2 has no true wage, so the rate becomes 0 instead of staying 0.5.
        assertEquals(0, BigDecimal.ZERO.compareTo(reload(withoutWage).getBigDecimal("yrpg_conver_rate")));
        // U3 has a true wage of 300 and holiday benefits of 5, yet a zero net salary leaves the
        // rate empty.
        assertNull(reload(zeroNet).getBigDecimal("yrpg_conver_rate"));
        assertNull(reload(otherPeriod).getBigDecimal("yrpg_standard_wage"));
    }

    private static DynamicObject staffing(DynamicObject org, DynamicObject period, DynamicObject user, String trueWage) {
        return save("yrpg_rp_ppl", "createorg", org, "yrpg_period", period, "yrpg_user_no", user, "yrpg_true_wage", trueWage,
            "yrpg_conver_rate", "0.5");
    }

    private static void line(DynamicObject bill, DynamicObject user, String net, String absence, String holiday) {
        entry(bill, "yrpg_entryentity", "yrpg_user", user, "yrpg_net_salary", net, "yrpg_absenteeism_ded", absence,
            "yrpg_holiday_benefits", holiday, "yrpg_five_ins_fund_total", "99");
    }
}
