/*
 * Checks CommonUtils's helpers against entity metadata and stored records, and every test starts
 * from an emptied store. The field lists built for load, query and data-set reads are checked, and
 * each list is fed back to a query to show it works. Other tests find the period that holds a
 * date, split a set into batches whose size comes from a system property, and check what isNull
 * treats as empty. The expected strings fix both the field names and their order.
 */
package yrpg.slm.rp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rp.Records.date;
import static yrpg.slm.rp.Records.entry;
import static yrpg.slm.rp.Records.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import yrpg.slm.rp.Records;

class CommonUtilsTest {
    @BeforeEach
    void clear() {
        // Each test saves its own records, so rows left by another test would change the query row
        // counts.
        Records.clear();
    }

    @Test
    void fieldListsOfAnEntity() {
        // The set holds the header fields of yrpg_rp_adjust plus id. The load list is the same
        // names joined by commas in declared order, with id last.
        assertEquals(Set.of("billstatus", "org", "yrpg_period", "yrpg_user_no", "yrpg_remark", "id"),
            CommonUtils.getAllFieldSet("yrpg_rp_adjust"));
        assertEquals("billstatus,org,yrpg_period,yrpg_user_no,yrpg_remark,id", CommonUtils.getAllFields4Load("yrpg_rp_adjust"));

        // Each entry field is aliased to its bare name, so rows read yrpg_material_number
        // directly. The header id and the entry id are added at the end.
        String query = CommonUtils.getAllFields4Query("yrpg_retail_product", "yrpg_retail_pro_entity");
        assertEquals("number,name,yrpg_retail_pro_entity.yrpg_material_number as yrpg_material_number,id,yrpg_retail_pro_entity.id", query);
        // A null entry gives only the header fields and id.
        assertEquals("number,name,id", CommonUtils.getAllFields4Query("yrpg_retail_product", null));
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject product = save("yrpg_retail_product", "number", "RP1");
        entry(product, "yrpg_retail_pro_entity", "yrpg_material_number", material);
        entry(product, "yrpg_retail_pro_entity", "yrpg_material_number", save("bd_material", "number", "M2"));
        // The query gives one row per entry row, two here, and repeats the header fields on each.
        // A base-data field reads as its primary key.
        DynamicObjectCollection rows = QueryServiceHelper.query("yrpg_retail_product", query, null);
        assertEquals(2, rows.size());
        assertEquals(material.getPkValue(), rows.get(0).get("yrpg_material_number"));
        assertEquals("RP1", rows.get(1).getString("number"));

        String dataSetFields = CommonUtils.getAllFields4DataSet("yrpg_rp_adjust");
        // For data sets each base-data field is followed by its number and name. The period field
        // also brings its dates, year, number, type and adjust flag, so the row below can read
        // org.name.
        assertEquals("billstatus,org,org.number,org.name,yrpg_period,yrpg_period.number,yrpg_period.name,yrpg_period.beginDate,"
            + "yrpg_period.enddate,yrpg_period.periodyear,yrpg_period.periodnumber,yrpg_period.periodtype,yrpg_period.isadjustperiod,"
            + "yrpg_user_no,yrpg_user_no.number,yrpg_user_no.name,yrpg_remark,id", dataSetFields);
        save("yrpg_rp_adjust", "org", save("bos_org", "number", "O1", "name", "Org1"), "yrpg_remark", "r1");
        // next() takes the only row, from the one adjust record saved just above.
        Row row = QueryServiceHelper.queryDataSet("test", "yrpg_rp_adjust", dataSetFields, null, null).next();
        assertEquals("Org1", row.getString("org.name"));
        assertEquals("r1", row.getString("yrpg_remark"));
    }

    @Test
    void periodOfADate() {
        // There are four periods: January and March of the wanted type, an adjustment period
        // covering March, and a March period of another type.
        DynamicObject type = save("bd_periodtype", "number", "YXQJ");
        DynamicObject otherType = save("bd_periodtype", "number", "OTHER");
        save("bd_period", "number", "202601", "name", "2026-01", "periodtype", type, "isadjustperiod", false,
            "beginDate", date("2026-01-01"), "enddate", date("2026-01-31"));
        // March is saved under begindate while the others use beginDate. The reads below check
        // that both spellings give the same date.
        DynamicObject march = save("bd_period", "number", "202603", "name", "2026-03", "periodtype", type, "isadjustperiod", false,
            "begindate", date("2026-03-01"), "enddate", date("2026-03-31"), "periodyear", 2026, "periodnumber", 3);
        save("bd_period", "number", "202603A", "periodtype", type, "isadjustperiod", true,
            "beginDate", date("2026-03-01"), "enddate", date("2026-03-31"));
        save("bd_period", "number", "O202603", "periodtype", otherType, "isadjustperiod", false,
            "beginDate", date("2026-03-01"), "enddate", date("2026-03-31"));

        // 15 March falls inside the range of the last three periods. The adjustment period and the
        // other-type period are excluded, which leaves March. A null field list still returns
        // fields such as periodnumber.
        DynamicObject found = CommonUtils.getPeriodByDate(date("2026-03-15"), null, type.getLong("id"));
        assertEquals(march.getPkValue(), found.getPkValue());
        assertEquals("202603", found.getString("number"));
        assertEquals(date("2026-03-01"), found.getDate("beginDate"));
        assertEquals(date("2026-03-01"), found.getDate("begindate"));
        assertEquals(3, found.getInt("periodnumber"));
        // The end date counts as inside the period: 31 March at midnight equals the stored end
        // date and still matches. The given field list is used for the returned record.
        assertEquals("2026-03", CommonUtils.getPeriodByDate(date("2026-03-31"), "id,name", type.getLong("id")).getString("name"));
        // No period of this type covers February, so the result is null.
        assertNull(CommonUtils.getPeriodByDate(date("2026-02-10"), null, type.getLong("id")));
    }

    @Test
    void batchesOfASet() {
        Set<DynamicObject> five = new LinkedHashSet<>();
        for (int i = 0; i < 5; i++) {
            five.add(save("bos_user", "number", "U" + i));
        }
        // The batch size comes from this property. With 2, five users split into 2, 2 and 1, and
        // the finally block clears the property so other tests see the default.
        System.setProperty("yrpg.slm.exp.batchnum", "2");
        try {
            List<Set<DynamicObject>> batches = CommonUtils.getSplitDynList(five);
            assertEquals(List.of(2, 2, 1), batches.stream().map(Set::size).collect(Collectors.toList()));
            // Together the batches hold exactly the original users; since the sizes add up to
            // five, none is repeated.
            assertEquals(five, batches.stream().flatMap(Set::stream).collect(Collectors.toSet()));
            // An empty input gives one empty batch, not an empty list.
            List<Set<DynamicObject>> none = CommonUtils.getSplitDynList(new LinkedHashSet<>());
            assertEquals(1, none.size());
            assertTrue(none.get(0).isEmpty());
        } finally {
            System.clearProperty("yrpg.slm.exp.batchnum");
        }
    }

    @Test
    void isNullOrEmptyValues() {
        // Null counts as empty, and so do empty strings, string buffers, collections, arrays and
        // maps.
        assertTrue(CommonUtils.isNull(null));
        assertTrue(CommonUtils.isNull(""));
        assertTrue(CommonUtils.isNull(new StringBuffer()));
        assertTrue(CommonUtils.isNull(new ArrayList<>()));
        assertTrue(CommonUtils.isNull(new Object[0]));
        assertTrue(CommonUtils.isNull(new HashMap<>()));
        // A blank string is not trimmed, so it is not empty. A non-empty list and the number 0 are
        // not empty either.
        assertFalse(CommonUtils.isNull(" "));
        assertFalse(CommonUtils.isNull(List.of(1)));
        assertFalse(CommonUtils.isNull(0));
    }
}
