/*
 * Opens a filtered list of yrpg_re_rebusiness_layout rows that share every grouping value of a
 * clicked yrpg_rp_date_src row. A click on the yrpg_src_id link calls showCustomList and then
 * cancels the default handling. showCustomList reads the current row's key, queries that row's
 * group fields and passes them to buildFilterByGroupByFields. The resulting AND of per-field
 * equality filters is set on a list opened in a new main tab.
 */
package yrpg.slm.rp.plugin.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 处理零售奖金数据源超链接列表插件
 */
public class RpDataSourceHyperLinkListPlugin extends AbstractListPlugin  implements Plugin {

    /**
     * The source query selects exactly these keys and the filter compares on each of them. Adding
     * a key widens both, so the key must exist on the source form and on the target list.
     */
    private final static String[] groupFields  = {"createorg",
            "yrpg_period",
            "yrpg_flowlabel",
            "yrpg_upcustomer",
            "yrpg_downcustomer",
            "yrpg_goods",
            "yrpg_biztype",
            "yrpg_sourcedata",
            "yrpg_flowtype",
            "yrpg_firstsalesteam",
            "yrpg_secsalesteam",
            "yrpg_oneperson",
            "yrpg_secperson",
            "yrpg_headperson",
            "yrpg_disperson",
            "yrpg_terminalperson",
            "yrpg_outboundprice",
            "yrpg_baseprice",
            "yrpg_examineprice",
            "yrpg_openprice",
            "yrpg_key_product",
            "yrpg_contribute",
            "yrpg_flowbillnamesou",
            "yrpg_is_scale_store",
            "yrpg_subsidiarynum",
            "yrpg_orgdept",
            "yrpg_branchofficenum" };

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //显示列表界面
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("yrpg_src_id".equals(fieldName)) {
            //获取对应的零售奖金数据源表体
            this.showCustomList();
            // Cancelling stops the platform's own handling of this link click once the custom list
            // has been requested.
            args.setCancel(true);
        }
    }

    private void showCustomList() {
        ListSelectedRow currentRow = ((ListView)this.getView()).getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        //查出所有的过滤字段
        String selectFields = Arrays.stream(groupFields).collect(Collectors.joining(","));
        // The query goes by the clicked row's primary key. With no match, dynamicObject is null
        // and the filter built below is null too.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("yrpg_rp_date_src", selectFields, new QFilter[] {new QFilter("id", "=", primaryKeyValue)});
        //根据当前选择的数据源查询出组合过滤条件
        QFilter qFilter = this.buildFilterByGroupByFields(dynamicObject);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("yrpg_re_rebusiness_layout");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(qFilter);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }

    private QFilter buildFilterByGroupByFields(DynamicObject dynamicObject) {
        QFilter qFilter = null;
        if (dynamicObject != null) {
            for (String key : groupFields) {
                // Each key starts as an equality on its loaded value.
                QFilter tempFilter = new QFilter(key, "=", dynamicObject.get(key));
                // A zero Long also matches null, for example createorg 0 gives (createorg = 0 or
                // createorg is null). A zero BigDecimal of any scale, such as 0.00, is compared
                // against BigDecimal.ZERO and likewise also matches null.
                if (dynamicObject.get(key) instanceof Long && dynamicObject.getLong(key) == 0L) {
                    tempFilter.or(new QFilter(key, "=", null));
                } else if (dynamicObject.get(key) instanceof BigDecimal && BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal(key)) == 0) {
                    tempFilter = new QFilter(key, "=", BigDecimal.ZERO);
                    tempFilter.or(new QFilter(key, "=", null));
                }

                // The first key's filter becomes the root and each later one is joined onto it
                // with and. This gives one conjunction over all 27 keys.
                if (qFilter == null) {
                    qFilter = tempFilter;
                } else {
                    qFilter.and(tempFilter);
                }
            }
        }

        return qFilter;
    }

}
