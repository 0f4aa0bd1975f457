/*
 * Builds the detail report from yrpg_rp_reach_detail. Organization, period and user selections are
 * read from the report filter and each is turned into an id list. Each non-empty list becomes an
 * "in" condition, while an empty one leaves its filter null. Rows must be audited and carry an
 * assessment number, and three rate columns are formatted as percentage strings inside the query.
 */
package yrpg.slm.rp.plugin.report;

import java.util.ArrayList;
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

public class ExamineDetailReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * 查询报表数据
     *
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
        //获取过滤器中的人员
        DynamicObjectCollection searchUsers = filter.getDynamicObjectCollection("yrpg_user");

        //将 DynamicObjectCollection 解析为 List<Long>
        List<Long> orgList = getDynamicObjectCollectionToList(searchOrg);
        List<Long> periodList = getDynamicObjectCollectionToList(searchPeriods);
        // The user ids collected here are later matched against the yrpg_user_no field of the
        // detail rows.
        List<Long> userList = getDynamicObjectCollectionToList(searchUsers);

        //将解析的数据作为 QFilter 的 Value
        QFilter orgQFilter = null;
        if (!orgList.isEmpty()) {
            orgQFilter = new QFilter("org", "in", orgList);
        }
        QFilter periodQFilter = null;
        if (!periodList.isEmpty()) {
            periodQFilter = new QFilter("yrpg_period", "in", periodList);
        }
        QFilter userQFilter = null;
        if (!userList.isEmpty()) {
            userQFilter = new QFilter("yrpg_user_no", "in", userList);
        }

        //已审核、考核编号不为空
        QFilter billStatusQFilter = new QFilter("billstatus", "=", "C");
        // The assessment reference counts as missing both when it is null and when it holds 0L, so
        // rows with either form of an empty reference are excluded.
        QFilter exmNo = new QFilter("yrpg_assessment_no", "!=", null).and(new QFilter("yrpg_assessment_no", "!=", 0L));

        //业绩达成分析表详情
        DataSet reachDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_rp_reach_detail", "org as yrpg_org_name,yrpg_period as yrpg_period_name,yrpg_user_no,yrpg_position_no" +
                        ",yrpg_assessment_no,yrpg_index,yrpg_actual,CONCAT(ROUND((yrpg_rate*100.0),2),'%') AS yrpg_rate" +
                        ",yrpg_standard_amount,yrpg_coefficient,yrpg_actual_amount" +
                        ",yrpg_index_ori,CONCAT(ROUND((yrpg_rate_ori*100.0),2),'%') AS yrpg_rate_ori" +
                        ",yrpg_teamindex,yrpg_teamactual,CONCAT(ROUND((yrpg_teamrate*100.0),2),'%') AS yrpg_teamrate"
                , new QFilter[]{billStatusQFilter, exmNo, orgQFilter, periodQFilter, userQFilter}, null);

        // yrpg_rate, yrpg_rate_ori and yrpg_teamrate are all formatted the same way: a stored
        // 0.4512 becomes ROUND(45.12,2) and reads "45.12%". The amount, coefficient, index and
        // actual columns are returned as stored.
        return reachDetailDataSet;
    }

    //动态对象集合解析为 List
    private List<Long> getDynamicObjectCollectionToList(DynamicObjectCollection dynamicObjectCollection) {
        // Returns an empty list for a null collection; otherwise maps each selected entry to its
        // "id" as a Long.
        return dynamicObjectCollection == null ? new ArrayList<>() :
                dynamicObjectCollection.stream().map(
                                dynamicObject -> dynamicObject.getLong("id"))
                        .collect(Collectors.toList());
    }
}
