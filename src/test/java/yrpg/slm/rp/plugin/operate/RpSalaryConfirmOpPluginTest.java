/*
 * Runs the yrpg_confirm and yrpg_abolition operations on payroll bills and reads back the
 * yrpg_isnotview flag of salary details. Setup gives one audited payroll whose entry lists person
 * number U1. It also makes three details for the same org and period: U1 audited, U1 unaudited and
 * U2 audited, so each detail isolates one condition. Every test starts from Records.clear(), so no
 * record carries over from an earlier test.
 */
package yrpg.slm.rp.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rp.Records.entry;
import static yrpg.slm.rp.Records.reload;
import static yrpg.slm.rp.Records.save;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import yrpg.slm.rp.Records;

class RpSalaryConfirmOpPluginTest {
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject onPayroll;
    private DynamicObject unauditedOnPayroll;
    private DynamicObject notOnPayroll;
    private DynamicObject auditedPayroll;

    @BeforeEach
    void records() {
        Records.clear();
        org = save("bos_org", "number", "O1", "name", "Org1");
        period = save("bd_period", "number", "202603", "name", "2026-03");
        DynamicObject user1 = save("bos_user", "number", "U1");
        DynamicObject user2 = save("bos_user", "number", "U2");
        // The payroll entry names the person by number string, while the details below refer to
        // the bos_user record with that number.
        auditedPayroll = save("yrpg_rp_payroll", "org", org, "yrpg_period", period, "billstatus", "C");
        entry(auditedPayroll, "entryentity", "yrpg_ppl_number", "U1");
        onPayroll = detail(user1, "C");
        unauditedOnPayroll = detail(user1, "A");
        notOnPayroll = detail(user2, "C");
    }

    private DynamicObject detail(DynamicObject user, String status) {
        return save("yrpg_rp_salary_detail", "org", org, "yrpg_period", period, "yrpg_user_no", user, "billstatus", status);
    }

    /**
     * Runs the named operation on the given payroll bills through OperationServiceHelper with
     * default options.
     */
    private static OperationResult run(String key, DynamicObject... payrolls) {
        return OperationServiceHelper.executeOperate(key, "yrpg_rp_payroll", payrolls, OperateOption.create());
    }

    @Test
    void confirmThenAbolishStampsTheAuditedDetailsOfThePeopleOnThePayroll() {
        assertTrue(run("yrpg_confirm", auditedPayroll).isSuccess());
        assertEquals("1", reload(onPayroll).getString("yrpg_isnotview"));
        assertNull(reload(unauditedOnPayroll).getString("yrpg_isnotview"));
        assertNull(reload(notOnPayroll).getString("yrpg_isnotview"));

        assertTrue(run("yrpg_abolition", auditedPayroll).isSuccess());
        // Abolition writes 0 rather than clearing the flag, so a detail it touched differs from
        // one it never touched.
        assertEquals("0", reload(onPayroll).getString("yrpg_isnotview"));
        assertNull(reload(notOnPayroll).getString("yrpg_isnotview"));
    }

    @Test
    void oneUnauditedPayrollStopsTheWholeOperation() {
        DynamicObject otherOrg = save("bos_org", "number", "O2", "name", "Org2");
        DynamicObject unaudited = save("yrpg_rp_payroll", "org", otherOrg, "yrpg_period", period, "billstatus", "A");

        OperationResult result = run("yrpg_confirm", auditedPayroll, unaudited);

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("2026-03Org2单据未审核！"), result.getMessage());
        // The audited payroll came first in the selection, yet its detail is still unstamped: one
        // unaudited bill blocks the whole selection.
        assertNull(reload(onPayroll).getString("yrpg_isnotview"));
    }
}
