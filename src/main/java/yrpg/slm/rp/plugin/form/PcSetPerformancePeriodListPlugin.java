/*
 * Sets a list's period filter default to the previous period recorded for the org chosen in its
 * common filter. The first column named useorg.id or org.id supplies the org ids. A value held by
 * the filter control is preferred over the column's defaults. Those ids fetch one
 * yrpg_rb_periodinitial_pc record. Its yrpg_last_period id is written as the single default of
 * each period column. With no org column or no record, the filters stay unchanged.
 */
package yrpg.slm.rp.plugin.form;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 列表过滤按组织设置上一期间为期间默认值插件
 */
public class PcSetPerformancePeriodListPlugin extends AbstractListPlugin   implements Plugin {
    
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        FilterColumn orgCommon = null;
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            // The loop stops at the first org column, so its position decides which org ids are
            // read.
            if(fieldName.equals("useorg.id") ||fieldName.equals("org.id")) {
                orgCommon = filterColumn;
                break;
            }
        }
        DynamicObject dynamicObject = null;
        //区分是哪个组织在过滤数据，需要更新对应组织的当前期间为上一期间
		if(orgCommon != null) {
            List<Object> value = orgCommon.getDefaultValues();
		    // A value already chosen in the filter control replaces the column's configured
		    // defaults.
		    if(orgCommon.getContext() != null && orgCommon.getContext().getControlFilters() != null &&
                orgCommon.getContext().getControlFilters().getFilters() != null &&orgCommon.getContext().getControlFilters().getFilters().containsKey(orgCommon.getFieldName())) {
                value = ((ControlFilter) orgCommon.getContext().getControlFilters().getFilters().get(orgCommon.getFieldName())).getValue();
            }
            // Values are parsed through toString, so "100" becomes 100L, and a non-numeric value
            // throws NumberFormatException.
            List<Long> collect = value.stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toList());
            //获取当前期间为上一期间
            dynamicObject = QueryServiceHelper.queryOne("yrpg_rb_periodinitial_pc", "yrpg_last_period.id ", new QFilter[]{new QFilter("org.id", "in", collect)});
        }
        // Only one row comes back from queryOne, so with several orgs selected only one last
        // period is applied.
        if(dynamicObject != null) {
            //当前期间为上一期间
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                // Any field whose name contains yrpg_period gets the last period id as its only
                // default.
                if(fieldName.contains("yrpg_period") ) {
                    commonFilterColumn.setDefaultValues(new Object[]{dynamicObject.getString("yrpg_last_period.id")});
                }
            }
        }
    }
}
