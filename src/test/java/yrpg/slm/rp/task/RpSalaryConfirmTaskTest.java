/*
 * Tests the salary confirm job, dispatched with empty params. Only the salary detail that passes
 * every condition is expected to get yrpg_isnotview "1". It must be in billstatus C, its user's
 * number must be on a payroll in status C of the same org and period, and that org's period
 * initial must be in status C. Each of the other four details fails exactly one of these and must
 * stay null.
 */
package yrpg.slm.rp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static yrpg.slm.rp.Records.entry;
import static yrpg.slm.rp.Records.reload;
import static yrpg.slm.rp.Records.save;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import yrpg.slm.rp.Records;

class RpSalaryConfirmTaskTest {
    @Test
    void confirmsAuditedDetailsOfPeopleOnAuditedPayrollsOfAuditedPeriodInitials() {
        Records.clear();
        DynamicObject org1 = save("bos_org", "number", "O1", "name", "Org1");
        DynamicObject org2 = save("bos_org", "number", "O2", "name", "Org2");
        DynamicObject period = save("bd_period", "number", "202603", "name", "2026-03");
        DynamicObject user1 = save("bos_user", "number", "U1", "name", "User1");
        DynamicObject user2 = save("bos_user", "number", "U2", "name", "User2");
        DynamicObject user3 = save("bos_user", "number", "U3", "name", "User3");
        // Org1's period initial is in status C and org2's is in status A, so no detail of org2 is
        // confirmed.
        save("yrpg_rb_periodinitial_pc", "org", org1, "yrpg_period", period, "billstatus", "C");
        save("yrpg_rb_periodinitial_pc", "org", org2, "yrpg_period", period, "billstatus", "A");
        // Payroll entries name people by the user number as text, not by the user record.
        entry(save("yrpg_rp_payroll", "org", org1, "yrpg_period", period, "billstatus", "C"), "entryentity", "yrpg_ppl_number", "U1");
        // U2 appears only on org1's payroll in status A.
        entry(save("yrpg_rp_payroll", "org", org1, "yrpg_period", period, "billstatus", "A"), "entryentity", "yrpg_ppl_number", "U2");
        // U1 is on org2's payroll in status C, but org2's initial is in status A.
        entry(save("yrpg_rp_payroll", "org", org2, "yrpg_period", period, "billstatus", "C"), "entryentity", "yrpg_ppl_number", "U1");
        DynamicObject confirmed = detail(org1, period, user1, "C");
        // Same org, period and user as the confirmed detail, but in status A.
        DynamicObject unaudited = detail(org1, period, user1, "A");
        DynamicObject onUnauditedPayroll = detail(org1, period, user2, "C");
        // U3 is on no payroll at all.
        DynamicObject onNoPayroll = detail(org1, period, user3, "C");
        DynamicObject ofUnauditedInitial = detail(org2, period, user1, "C");

        JobInfo job = new JobInfo();
        job.setTaskClassname(RpSalaryConfirmTask.class.getName());
        job.setParams(new HashMap<>());
        JobClient.dispatch(job);

        // The confirmed detail keeps its user after the job updates it.
        assertEquals("1", reload(confirmed).getString("yrpg_isnotview"));
        assertEquals(user1.getPkValue(), reload(confirmed).getDynamicObject("yrpg_user_no").getPkValue());
        for (DynamicObject untouched : new DynamicObject[] {unaudited, onUnauditedPayroll, onNoPayroll, ofUnauditedInitial}) {
            assertNull(reload(untouched).getString("yrpg_isnotview"));
        }
    }

    /**
     * Saves one salary detail for the given org, period and user in the given bill status.
     */
    private static DynamicObject detail(DynamicObject org, DynamicObject period, DynamicObject user, String status) {
        return save("yrpg_rp_salary_detail", "org", org, "yrpg_period", period, "yrpg_user_no", user, "billstatus", status);
    }
}
