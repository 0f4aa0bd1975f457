/*
 * Checks that clicking the yrpg_src_id link on a data-source list row opens the business-layout
 * list, filtered to rows of the same group. The group is the clicked row's org, goods, flow type,
 * base price, contribution and subsidiary count. The test saves a matching layout, one whose zero
 * amount and zero id are stored as null, and one each that differs in goods, base price,
 * contribution or flow type. It then runs the opened list's filter as a query.
 */
package yrpg.slm.rp.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rp.Records.save;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import yrpg.slm.rp.Records;

/** The link of a data-source row opens the business rows of its group. */
class RpDataSourceHyperLinkListPluginTest {
    @Test
    void linkOpensTheLayoutListOnTheRowsOfTheClickedGroup() {
        Records.clear();
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject goods = save("bd_material", "number", "G1");
        // The source row's group is flow type 1, price 12.5, contribution 0 and subsidiary count
        // 0; yrpg_src_id is the linked field.
        DynamicObject source = save("yrpg_rp_date_src", "createorg", org, "yrpg_goods", goods, "yrpg_flowtype", "1", "yrpg_baseprice", "12.5",
            "yrpg_contribute", "0", "yrpg_subsidiarynum", 0L, "yrpg_key_product", true, "yrpg_src_id", 1L);
        // group values as stored, then a zero amount and a zero id stored as null, then rows of other groups
        Object same = layout(org, goods, "1", "12.5", "0", 0L);
        Object zerosAsNull = layout(org, goods, "1", "12.5", null, null);
        layout(org, save("bd_material", "number", "G2"), "1", "12.5", "0", 0L);
        layout(org, goods, "1", "12.6", "0", 0L);
        layout(org, goods, "1", "12.5", "0.1", 0L);
        layout(org, goods, "2", "12.5", "0", 0L);
        ListView view = new ListView("yrpg_rp_date_src");
        // The clicked row is given to the plug-in as the view's current selection, by the source's
        // key.
        view.setCurrentSelectedRowInfo(new ListSelectedRow(source.getPkValue()));
        RpDataSourceHyperLinkListPlugin plugin = new RpDataSourceHyperLinkListPlugin();
        plugin.setView(view);

        // A click on any other field is not cancelled and shows no form.
        HyperLinkClickArgs other = new HyperLinkClickArgs("number");
        plugin.billListHyperLinkClick(other);
        assertFalse(other.isCancel());
        assertTrue(view.getShownForms().isEmpty());

        HyperLinkClickArgs click = new HyperLinkClickArgs("yrpg_src_id");
        plugin.billListHyperLinkClick(click);

        // The handled click is cancelled and one form is shown: the generic list over the layout
        // bill, in a new main tab.
        assertTrue(click.isCancel());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bos_list", list.getFormId());
        assertEquals("yrpg_re_rebusiness_layout", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        // The shown list's filter is run against the layout rows to see which ones it selects.
        List<Object> found = QueryServiceHelper.query("yrpg_re_rebusiness_layout", "id",
            new QFilter[] {list.getListFilterParameter().getFilter()}).stream().map(r -> r.get("id")).collect(Collectors.toList());
        // Only the matching row and the row with nulls for the zero amount and id are found. Price
        // 12.6, contribution 0.1, flow type 2 and goods G2 are each left out.
        assertEquals(List.of(same, zerosAsNull), found);
    }

    /**
     * Every layout has the same org and key-product flag. Price and contribution are decimal
     * strings, and null contribution or subsidiary values are stored as nulls.
     */
    private static Object layout(DynamicObject org, DynamicObject goods, String flowType, String price, String contribute, Long subsidiary) {
        return save("yrpg_re_rebusiness_layout", "createorg", org, "yrpg_goods", goods, "yrpg_flowtype", flowType,
            "yrpg_baseprice", price, "yrpg_contribute", contribute, "yrpg_subsidiarynum", subsidiary, "yrpg_key_product", true).getPkValue();
    }
}
