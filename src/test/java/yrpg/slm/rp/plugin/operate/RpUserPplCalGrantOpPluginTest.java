/*
 * Runs the yrpg_cal_grant operation on supervisor staffing rows and checks the person subsidies it
 * writes for them. Subsidy 0202 follows the team's summed index and 0203 the headcount stored on
 * the supervisor's row. For each selected supervisor and period the old 0202 and 0203 records are
 * replaced by new ones, while other subsidy items stay. The helpers build audited, enabled master
 * data so only the field under test decides each outcome, and subsidies() reads the result back as
 * comparable strings.
 */
package yrpg.slm.rp.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rp.Records.plain;
import static yrpg.slm.rp.Records.save;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import yrpg.slm.rp.Records;

class RpUserPplCalGrantOpPluginTest {
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject supervisor;
    private DynamicObject supervisorRow;
    private DynamicObject billType;
    private DynamicObject item0202;

    @BeforeEach
    void records() {
        Records.clear();
        org = save("bos_org", "number", "O1");
        period = save("bd_period", "number", "202603", "name", "2026-03");
        supervisor = save("bos_user", "number", "S1", "name", "Sup");
        billType = save("bos_billtype", "number", "yrpg_rp_index_person_BT1", "enable", "1", "status", "C");
        item0202 = save("yrpg_rp_subsidy_item", "number", "0202", "enable", "1", "status", "C");
        save("yrpg_rp_subsidy_item", "number", "0203", "enable", "1", "status", "C");
        // The supervisor's row is not counted in the headcount, yet the first test shows its own
        // index still enters the team sum.
        supervisorRow = staffing(supervisor, "LS-0020", null, false);
    }

    /**
     * Each call saves a fresh yrpg_position with the given number; superior links a member to its
     * supervisor and counted sets yrpg_include_headcount.
     */
    private DynamicObject staffing(DynamicObject user, String position, DynamicObject superior, boolean counted) {
        return save("yrpg_rp_ppl", "createorg", org, "yrpg_period", period, "yrpg_user_no", user, "enable", "1", "status", "C",
            "yrpg_position_no", save("yrpg_position", "number", position), "yrpg_superior_no", superior,
            "yrpg_include_headcount", counted);
    }

    private DynamicObject index(DynamicObject user, String value) {
        return save("yrpg_rp_index_person", "billstatus", "C", "org", org, "yrpg_period", period, "yrpg_bill_type", billType,
            "yrpg_user_no", user, "yrpg_index", value);
    }

    private static OperationResult grant(DynamicObject... rows) {
        return OperationServiceHelper.executeOperate("yrpg_cal_grant", "yrpg_rp_ppl", rows, OperateOption.create());
    }

    /** Subsidy number to "index|headcount|amount" of the supervisor's subsidies. */
    private Map<String, String> subsidies() {
        // Filters by the supervisor alone, not by period; the tests that call it keep all of that
        // supervisor's subsidies in one period.
        DynamicObjectCollection rows = QueryServiceHelper.query("yrpg_rp_person_subsidy",
            "yrpg_subsidy_no.number as item,yrpg_govern_index,yrpg_govern_num,yrpg_subsidy_amount,status",
            new QFilter[] {new QFilter("yrpg_user_no", "=", supervisor.getPkValue())});
        Map<String, String> byItem = new TreeMap<>();
        // plain(null) renders as null, as the expected strings show, so a field the operation
        // leaves empty stays visible in the comparison.
        rows.forEach(r -> byItem.put(r.getString("item"), plain(r.getBigDecimal("yrpg_govern_index")) + "|" + r.getString("yrpg_govern_num")
            + "|" + plain(r.getBigDecimal("yrpg_subsidy_amount")) + "|" + r.getString("status")));
        return byItem;
    }

    @Test
    void replacesTheSupervisorsSubsidiesFromTheTeamsIndexAndHeadcount() {
        DynamicObject member1 = save("bos_user", "number", "M1");
        DynamicObject member2 = save("bos_user", "number", "M2");
        DynamicObject notCounted = save("bos_user", "number", "M3");
        staffing(member1, "LS-0001", supervisor, true);
        staffing(member2, "LS-0001", supervisor, true);
        // M3 is under the supervisor but not counted, and its index of 50 is left out of the sum.
        staffing(notCounted, "LS-0001", supervisor, false);
        index(supervisor, "20");
        index(member1, "30");
        index(member2, "12.5");
        index(notCounted, "50");
        // The headcount comes from this field, not from counting member rows: only two counted
        // members exist here, yet 6 is what the 0203 record shows.
        supervisorRow.set("yrpg_team_headcount", 6);
        SaveServiceHelper.save(new DynamicObject[] {supervisorRow});
        // old0202 must be deleted, not updated, and the 0201 subsidy saved next must survive
        // untouched.
        DynamicObject old0202 = save("yrpg_rp_person_subsidy", "yrpg_user_no", supervisor, "yrpg_period", period, "enable", "1",
            "status", "C", "yrpg_subsidy_no", item0202, "yrpg_subsidy_amount", 9);
        save("yrpg_rp_person_subsidy", "yrpg_user_no", supervisor, "yrpg_period", period, "enable", "1", "status", "C",
            "yrpg_subsidy_no", save("yrpg_rp_subsidy_item", "number", "0201", "enable", "1", "status", "C"), "yrpg_subsidy_amount", 7);

        assertTrue(grant(supervisorRow).isSuccess());

        // the team's index 20 + 30 + 12.5 = 62.5 gives 500 (kept as 625000); a headcount of 6 gives 1000; 0201 stays
        assertEquals(Map.of("0201", "null|null|7|C", "0202", "625000|null|500|C", "0203", "null|6|1000|C"), subsidies());
        assertEquals(0, QueryServiceHelper.query("yrpg_rp_person_subsidy", "id",
            new QFilter[] {new QFilter("id", "=", old0202.getPkValue())}).size());
    }

    @Test
    void keepsTheSubsidiesOfUnselectedSupervisorAndPeriodPairs() {
        DynamicObject otherPeriod = save("bd_period", "number", "202604", "name", "2026-04");
        DynamicObject otherSupervisor = save("bos_user", "number", "S2", "name", "Sup2");
        DynamicObject otherRow = save("yrpg_rp_ppl", "createorg", org, "yrpg_period", otherPeriod, "yrpg_user_no", otherSupervisor,
            "enable", "1", "status", "C", "yrpg_position_no", save("yrpg_position", "number", "LS-0021"));
        DynamicObject unselected = save("yrpg_rp_person_subsidy", "yrpg_user_no", supervisor, "yrpg_period", otherPeriod, "enable", "1",
            "status", "C", "yrpg_subsidy_no", item0202, "yrpg_subsidy_amount", 9);

        // Both rows are granted, yet the supervisor's subsidy in the other period is kept, so
        // deletion covers only the user and period pairs actually selected, not every user crossed
        // with every period. The LS-0021 row passes the supervisor check that rejects LS-0001 in
        // the last test.
        assertTrue(grant(supervisorRow, otherRow).isSuccess());

        assertEquals(1, QueryServiceHelper.query("yrpg_rp_person_subsidy", "id",
            new QFilter[] {new QFilter("id", "=", unselected.getPkValue()), new QFilter("status", "=", "C")}).size());
    }

    @Test
    void subsidyTiersAtTheirEdges() {
        // index sum, headcount, then the 0202 and 0203 amounts they give
        String[][] cases = {{"50", "4", "0", "0"}, {"50.01", "5", "500", "1000"}, {"100", "8", "1000", "1000"},
            {"149.99", "9", "1000", "1500"}, {"150", "12", "1500", "1500"}, {"99.99", "13", "500", "0"}};
        // The supervisor's own bill is the only index and no members exist, so the index sum
        // equals tier[0]. Across the cases, 50 gives 0, 50.01 and 99.99 give 500, 100 and 149.99
        // give 1000, and 150 gives 1500. Headcounts 5 and 8 give 1000, 9 and 12 give 1500, and 4
        // and 13 give 0.
        DynamicObject indexBill = index(supervisor, "0");
        for (String[] tier : cases) {
            indexBill.set("yrpg_index", tier[0]);
            supervisorRow.set("yrpg_team_headcount", tier[1]);
            SaveServiceHelper.save(new DynamicObject[] {indexBill, supervisorRow});

            assertTrue(grant(supervisorRow).isSuccess());

            Map<String, String> subsidies = subsidies();
            // Still two entries after repeated runs: each grant replaces the previous 0202 and
            // 0203 rather than adding to them.
            assertEquals(2, subsidies.size());
            assertEquals(tier[2], subsidies.get("0202").split("\\|")[2], "index " + tier[0]);
            assertEquals(tier[3], subsidies.get("0203").split("\\|")[2], "headcount " + tier[1]);
        }
    }

    @Test
    void aNonSupervisorRowStopsTheWholeSelection() {
        DynamicObject member = save("bos_user", "number", "M1", "name", "Mem");
        DynamicObject memberRow = staffing(member, "LS-0001", supervisor, true);
        save("yrpg_rp_person_subsidy", "yrpg_user_no", supervisor, "yrpg_period", period, "enable", "1", "status", "C",
            "yrpg_subsidy_no", item0202, "yrpg_subsidy_amount", 9);

        // The valid supervisor row is listed first, yet the run fails, and the check below shows
        // its existing 0202 amount of 9 was left in place.
        OperationResult result = grant(supervisorRow, memberRow);

        assertFalse(result.isSuccess());
        // The message names the person and the period, then asks for an audited, enabled staffing
        // row with a retail supervisor position.
        assertEquals("人员Mem在2026-03的岗位不是主管岗位，请重选择已审核、可用、岗位为零售主管的人员定岗表！", result.getMessage());
        assertEquals(Map.of("0202", "null|null|9|C"), subsidies());
    }
}
