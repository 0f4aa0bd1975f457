/*
 * Presets a list's period filter from the org chosen in its common filter. The first column named
 * useorg.id, org.id or yrpg_org_cal.id supplies org ids. A value held by the filter control is
 * used first, and the column's defaults otherwise. Those ids look up one yrpg_rb_periodinitial_pc
 * record, and its period id becomes the default of each period column. With no org column or no
 * record, the filters are left as they are.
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
 * 列表过滤按组织设置期间默认值插件
 */
public class PcSetDefaultValueListPlugin extends AbstractListPlugin  implements Plugin {
    
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        FilterColumn orgCommon = null;
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            // The loop stops at the first matching column, so column order decides which org field
            // is read when several are present.
            if(fieldName.equals("useorg.id") || fieldName.equals("org.id") || fieldName.equals("yrpg_org_cal.id")) {
                orgCommon = filterColumn;
                break;
            }
        }
        DynamicObject dynamicObject = null;
		if(orgCommon != null) {
            List<Object> value = orgCommon.getDefaultValues();
		// A value already set in the filter control takes priority over the column's configured
		// defaults.
		if(orgCommon.getContext() != null && orgCommon.getContext().getControlFilters() != null &&
                orgCommon.getContext().getControlFilters().getFilters() != null && orgCommon.getContext().getControlFilters().getFilters().containsKey(orgCommon.getFieldName())) {
                value = ((ControlFilter) orgCommon.getContext().getControlFilters().getFilters().get(orgCommon.getFieldName())).getValue();
            }
            // Each value is parsed from its string form, so "100" becomes 100L, and a non-numeric
            // value throws NumberFormatException.
            List<Long> collect = value.stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toList());
		    //根据组织过滤，查出是否设置了默认值
            dynamicObject = QueryServiceHelper.queryOne("yrpg_rb_periodinitial_pc", "yrpg_period.id", new QFilter[]{new QFilter("org.id", "in", collect)});
        }
        // queryOne yields a single row, so with several orgs selected only one record's period is
        // applied.
        if(dynamicObject != null) {
            // 如果设置了默认值，就以该值作为期间的默认值
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
                // Any field name containing yrpg_period, including yrpg_period_cal fields,
                // receives the id as its single default value.
                if(fieldName.contains("yrpg_period") || fieldName.contains("yrpg_period_cal")) {
                    commonFilterColumn.setDefaultValues(new Object[]{dynamicObject.getString("yrpg_period.id")});
            }
        }
    }
    }
}
