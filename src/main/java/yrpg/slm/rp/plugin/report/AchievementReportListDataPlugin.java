/*
 * Builds the report data from yrpg_rp_reach_detail. Organization and period selections are read
 * from the report filter and turned into id lists, and the query returns audited rows whose
 * assessment number is one of four fixed numbers. When a list is empty, its filter stays null
 * instead of becoming a condition. The rate column is turned into a percentage string inside the
 * query itself.
 */
package yrpg.slm.rp.plugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class AchievementReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * 查询报表数据
     * @param reportQueryParam 报表查询参数
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //从过滤器中获取筛选条件
        FilterInfo filter = reportQueryParam.getFilter();
        //获取过滤器中的组织
        DynamicObjectCollection searchOrg = filter.getDynamicObjectCollection("yrpg_org");
        //获取过滤器中的期间
        DynamicObjectCollection searchPeriods = filter.getDynamicObjectCollection("yrpg_period");

        //将 DynamicObjectCollection 解析为 List<Long>
        List<Long> orgList = getDynamicObjectCollectionToList(searchOrg);
        List<Long> periodList = getDynamicObjectCollectionToList(searchPeriods);

        //将解析的数据作为 QFilter 的 Value
        QFilter orgQFilter = null;
        // An empty selection leaves orgQFilter null, so no "org in" condition is built from an
        // empty list; the period filter below follows the same rule.
        if (!orgList.isEmpty()){
            orgQFilter = new QFilter("org", "in", orgList);
        }
        QFilter periodQFilter = null;
        if (!periodList.isEmpty()){
            periodQFilter = new QFilter("yrpg_period", "in", periodList);
        }

        //已审核、指定考核编号
        QFilter billStatusQFilter = new QFilter("billstatus","=","C");
        // Matching goes through the assessment record's number field, and only these four numbers
        // are included; any other assessment number is left out of the report.
        QFilter exmNo = new QFilter("yrpg_assessment_no.number", "in",Arrays.asList("LS-0002","LS-0004","LS-0005","LS-0099"));

        //业绩达成分析表详情
        DataSet reachDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_rp_reach_detail", "org as yrpg_org_name,yrpg_period as yrpg_period_name,yrpg_user_no,yrpg_position_no,yrpg_assessment_no,yrpg_index,yrpg_actual,CONCAT(ROUND((yrpg_rate*100.0),2),'%') AS yrpg_rate"
                , new QFilter[]{billStatusQFilter,exmNo, orgQFilter, periodQFilter}, null);

        // The DataSet returns org and period under the aliases yrpg_org_name and yrpg_period_name,
        // and yrpg_rate as text: a stored 0.8567 becomes ROUND(85.67,2) and reads "85.67%".
        return reachDetailDataSet;
    }

    //动态对象集合解析为 List
    private List<Long> getDynamicObjectCollectionToList(DynamicObjectCollection dynamicObjectCollection) {
        // A null collection, meaning the filter field was not set, gives an empty list that the
        // caller treats as no selection. Otherwise each selected object's "id" is collected as a
        // Long in selection order.
        return dynamicObjectCollection == null ? new ArrayList<>() :
                dynamicObjectCollection.stream().map(
                                dynamicObject -> dynamicObject.getLong("id"))
                        .collect(Collectors.toList());
    }
}
