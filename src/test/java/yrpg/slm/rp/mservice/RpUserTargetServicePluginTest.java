/*
 * Drives the target service's event handler and checks the salesman targets it writes. Setup saves
 * an org, a March period, a second-level team and a sales team (both numbered ST1), a customer and
 * a trigger row for that org and period. Helpers add salesmen with staffing areas, customer-goods
 * assignments and customer-goods targets. handle sends the event as a JSON array naming the org,
 * the period, a zero first team and the second team. The tests read the detail and summed target
 * rows, the bill numbers and the trigger row's status.
 */
package yrpg.slm.rp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static yrpg.slm.rp.Records.date;
import static yrpg.slm.rp.Records.entry;
import static yrpg.slm.rp.Records.reload;
import static yrpg.slm.rp.Records.save;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import yrpg.slm.rp.Records;

class RpUserTargetServicePluginTest {
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject secondTeam;
    private DynamicObject salesTeam;
    private DynamicObject customer;
    /**
     * The handler reports complete or error in this trigger row's yrpg_index_status.
     */
    private DynamicObject trigger;

    @BeforeEach
    void records() {
        Records.clear();
        org = save("bos_org", "number", "O1");
        period = save("bd_period", "number", "202603", "beginDate", date("2026-03-01"), "enddate", date("2026-03-31"));
        secondTeam = save("yrpg_2nd_saleteam", "number", "ST1", "enable", "1", "status", "C");
        salesTeam = save("yrpg_sales_team", "number", "ST1", "enable", "1", "status", "C");
        customer = save("bd_customer", "number", "C1");
        trigger = save("yrpg_rb_triggerbase_pc", "org", org, "yrpg_period_pay", period);
    }

    /**
     * A salesman is a user plus an enabled, audited staffing record under the org. The record's
     * area becomes the area on that salesman's target rows.
     */
    private DynamicObject salesman(String number, String area) {
        DynamicObject user = save("bos_user", "number", number);
        save("yrpg_pc_ppl", "yrpg_userid", user, "createorg", org, "enable", "1", "status", "C",
            "yrpg_area_no", save("yrpg_area", "number", area));
        return user;
    }

    /**
     * Assigns the goods at the test customer to the salesman for all of 2026, which covers the
     * March period.
     */
    private void assignment(DynamicObject goods, DynamicObject salesman) {
        save("rm_mkt_sales_area_manage", "customer_id", customer, "goods_id", goods, "salesman_id", salesman, "enable", "1",
            "billstatus", "C", "start_date", date("2026-01-01"), "end_date", date("2026-12-31"));
    }

    /**
     * allGoods sets yrpg_alltype and bySalesman sets yrpg_multiple. The amount is a decimal
     * string, and the detail rows carry the sales team set here.
     */
    private DynamicObject target(DynamicObject goods, boolean allGoods, boolean bySalesman, String amount) {
        return save("yrpg_custgoodstarget", "createorg", org, "yrpg_period", period, "yrpg_customer", customer, "yrpg_goods", goods,
            "yrpg_alltype", allGoods, "yrpg_multiple", bySalesman, "yrpg_target", amount, "yrpg_saleteam", salesTeam,
            "enable", "1", "status", "C", "yrpg_start_date", date("2026-01-01"), "yrpg_end_date", date("2026-03-31"));
    }

    /**
     * The ids go into the JSON as strings; passing an empty orgId gives an event whose org is
     * blank.
     */
    private Object handle(Object orgId) {
        String source = "[{\"org\":\"" + orgId + "\",\"yrpg_period\":\"" + period.getPkValue() + "\",\"yrpg_firstteam\":\"0\","
            + "\"yrpg_secondteam\":\"" + secondTeam.getPkValue() + "\"}]";
        return new RpUserTargetServicePlugin().handleEvent(new KDBizEvent(source));
    }

    /**
     * Each row is flattened to number|amount|area with trailing zeros stripped. The list is sorted
     * so the comparison ignores save order; the sort is by text, so S1|100 comes before S1|20.
     */
    private static List<String> rows(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, null).stream()
            .map(r -> r.getString("who") + "|" + r.getBigDecimal("yrpg_target").stripTrailingZeros().toPlainString() + "|" + r.getString("area"))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void buildsDetailAndSummedTargetsOfTheThreeKinds() {
        DynamicObject s1 = salesman("S1", "A1");
        DynamicObject s2 = salesman("S2", "A2");
        DynamicObject s3 = salesman("S3", "A3");
        DynamicObject goods1 = save("bd_material", "number", "G1");
        DynamicObject goods2 = save("bd_material", "number", "G2");
        assignment(goods1, s1);
        assignment(goods2, s2);
        // Three targets: one for all goods, one for goods1, and one for goods2 split by salesman
        // whose header amount is 0.
        target(null, true, false, "100");
        target(goods1, false, false, "50");
        DynamicObject bySalesman = target(goods2, false, true, "0");
        entry(bySalesman, "yrpg_entryentity", "yrpg_salesman", s3, "yrpg_employeetarget", "30");
        entry(bySalesman, "yrpg_entryentity", "yrpg_salesman", s1, "yrpg_employeetarget", "20");

        // Trace: S1 gets 100 as a salesman of the customer, 50 as goods1's salesman and 20 from
        // its own entry, so 170. S2 gets only the 100, because the goods2 target goes to its
        // entries. S3 has no assignment and gets only its entry's 30.
        handle(org.getPkValue());

        // all goods: each salesman of the customer; single goods: the salesman of that goods; by salesman: the entries
        assertEquals(List.of("S1|100|A1", "S1|20|A1", "S1|50|A1", "S2|100|A2", "S3|30|A3"),
            rows("yrpg_detailtarget", "yrpg_salesman.number as who,yrpg_target,yrpg_area.number as area"));
        assertEquals(List.of("S1|170|A1", "S2|100|A2", "S3|30|A3"),
            rows("yrpg_sumtarget", "yrpg_salesman.number as who,yrpg_target,yrpg_area.number as area"));
        DynamicObject detail = QueryServiceHelper.queryOne("yrpg_detailtarget", "billno,billstatus,yrpg_saleteam.number as team", null);
        // The first ten characters join MX, the org number O1 and the period number 202603; the
        // rest is not checked.
        assertEquals("MXO1202603", detail.getString("billno").substring(0, 10));
        assertEquals("ST1", detail.getString("team"));
        assertEquals("complete", reload(trigger).getString("yrpg_index_status"));

        // a rerun numbers its bills after the saved ones
        handle(org.getPkValue());
        // After two runs every bill number of each entity must be distinct; the message lists the
        // numbers if not.
        for (String entity : new String[] {"yrpg_detailtarget", "yrpg_sumtarget"}) {
            List<String> numbers = QueryServiceHelper.query(entity, "billno", null).stream().map(r -> r.getString("billno")).collect(Collectors.toList());
            assertEquals(numbers.size(), new HashSet<>(numbers).size(), numbers.toString());
        }
    }

    @Test
    void noTargetMarksTheTriggerRowsAsErrorAndAnEmptyOrgLeavesThem() {
        // With an empty org the trigger row is left untouched, so its status stays null.
        handle("");
        assertNull(reload(trigger).getString("yrpg_index_status"));

        // With the org set but no targets saved, the trigger row is marked error and no detail
        // target is written.
        handle(org.getPkValue());
        assertEquals("error", reload(trigger).getString("yrpg_index_status"));
        assertEquals(0, QueryServiceHelper.query("yrpg_detailtarget", "id", null).size());
    }
}
