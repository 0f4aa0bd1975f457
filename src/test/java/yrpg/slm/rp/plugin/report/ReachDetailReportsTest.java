/*
 * Runs the achievement and examine-detail report queries over a fixed set of reach details that
 * differ in org, period, user, status and assessment item. Each result row is turned back into its
 * assessment number and formatted rate. The list is then sorted, so the assertions don't rely on
 * row order.
 */
package yrpg.slm.rp.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.slm.rp.Records.save;
import static yrpg.slm.rp.Records.selection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import yrpg.slm.rp.Records;

/** The achievement and the examine-detail reports over reach details. */
class ReachDetailReportsTest {
    private DynamicObject org1;
    private DynamicObject period1;
    private DynamicObject user1;
    /**
     * Maps each appraisal item's id to its number so report rows, which carry the id, can be
     * compared by number.
     */
    private final Map<Object, String> assessments = new HashMap<>();

    @BeforeEach
    void records() {
        Records.clear();
        org1 = save("bos_org", "number", "O1");
        DynamicObject org2 = save("bos_org", "number", "O2");
        period1 = save("bd_period", "number", "202603");
        DynamicObject period2 = save("bd_period", "number", "202604");
        user1 = save("bos_user", "number", "U1");
        DynamicObject user2 = save("bos_user", "number", "U2");
        reach(org1, period1, user1, "LS-0002", "C", "0.12345");
        reach(org1, period1, user1, "LS-0003", "C", "0.5");
        reach(org1, period1, user1, "LS-0099", "A", "0.5");
        reach(org2, period1, user1, "LS-0004", "C", "0.5");
        reach(org1, period2, user1, "LS-0005", "C", "0.5");
        reach(org1, period1, user2, "LS-0099", "C", "1");
        // This row has no assessment item; neither report lists it, as the results below show.
        reach(org1, period1, user1, null, "C", "0.5");
    }

    private void reach(DynamicObject org, DynamicObject period, DynamicObject user, String assessment, String status, String rate) {
        DynamicObject item = assessment == null ? null : save("yrpg_appraisal_item", "number", assessment);
        if (item != null) {
            assessments.put(item.getPkValue(), assessment);
        }
        save("yrpg_rp_reach_detail", "org", org, "yrpg_period", period, "yrpg_user_no", user, "billstatus", status, "yrpg_rate", rate,
            "yrpg_rate_ori", rate, "yrpg_assessment_no", item);
    }

    private List<String> query(AbstractReportListDataPlugin plugin, boolean filtered) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        if (filtered) {
            param.getFilter().addFilterItem("yrpg_org", selection(org1));
            param.getFilter().addFilterItem("yrpg_period", selection(period1));
            param.getFilter().addFilterItem("yrpg_user", selection(user1));
        }
        DataSet rows = plugin.query(param, null);
        List<String> found = new ArrayList<>();
        for (Row row : rows) {
            // A rate of 0.12345 shows as 12.35%: scaled by 100 and given two decimals.
            found.add(assessments.get(row.getLong("yrpg_assessment_no")) + "|" + row.getString("yrpg_rate"));
        }
        found.sort(null);
        return found;
    }

    @Test
    void achievementReportListsAuditedRowsOfItsFourAssessments() throws Throwable {
        // LS-0003 never appears and U1's unaudited LS-0099 row is left out; the 100.00% LS-0099
        // row is U2's audited one, listed even under the U1 filter.
        assertEquals(List.of("LS-0002|12.35%", "LS-0099|100.00%"), query(new AchievementReportListDataPlugin(), true));
        assertEquals(List.of("LS-0002|12.35%", "LS-0004|50.00%", "LS-0005|50.00%", "LS-0099|100.00%"),
            query(new AchievementReportListDataPlugin(), false));
    }

    @Test
    void examineDetailReportListsAuditedRowsWithAnyAssessment() throws Throwable {
        // Here U2's LS-0099 row is gone under the U1 filter, while LS-0003, which the achievement
        // report never lists, appears.
        assertEquals(List.of("LS-0002|12.35%", "LS-0003|50.00%"), query(new ExamineDetailReportListDataPlugin(), true));
        // Five audited rows carry an assessment: LS-0002, LS-0003, LS-0004, LS-0005 and U2's
        // LS-0099.
        assertEquals(5, query(new ExamineDetailReportListDataPlugin(), false).size());
    }
}
