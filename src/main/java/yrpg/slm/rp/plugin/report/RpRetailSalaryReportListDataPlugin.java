/*
 * Builds a salary summary report with one row per person and period for the selected organisations
 * and periods, using the kd.bos report and Algo DataSet APIs. query first refreshes the
 * appraisal-item lists through getPreData. It then loads people from yrpg_rp_ppl and pivots
 * reach-detail salary amounts into ten fixed item columns with buildItemsDataSet, summing them per
 * person. Each person row also gets remarks for amounts borne by other orgs, the previous period's
 * conversion rate and adjust remarks, and the method appends one total row per org and period.
 * Last, it joins three pivoted columns per appraisal item from buildAppraisalItemsDataSet.
 * getColumns adds the matching column groups, and both derive field keys from the same item
 * numbers.
 */
package yrpg.slm.rp.plugin.report;

import com.alibaba.druid.util.StringUtils;
import com.drew.lang.annotations.NotNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.report.ReportColumnFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rp.common.util.CommonUtils;

/**
 * 薪酬汇总表
 */
public class RpRetailSalaryReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin
{
    /**
     * Numbers of appraisal items flagged with yrpg_checkreport. getPreData replaces this list on
     * each query, and its order fixes the order of the pivoted appraisal fields.
     */
    private List<String> appraisalItemsList = new ArrayList<>();
    private List<String> subsidyItemsList = new ArrayList<>();
    /**
     * Map keys for buildAppraisalItemsDataSet: each item number with "_1", "_2" and "_3" appended,
     * in the same order as appraisalItemsList. getPreData appends to it.
     */
    private List<String> appraisalItemsSonList = new ArrayList<>();
    /**
     * Output field names that pair one to one with appraisalItemsSonList, for example
     * "yrpg_ls_0099_1". They form the tail of the select list that widens the report with
     * appraisal columns.
     */
    private List<String> appraisalItemsDatasetFieldList = new ArrayList<>();
    private List<String> subsidyItemsDatasetFieldList = new ArrayList<>();

    /**
     * Cache from a period id to the id of the period before it. buildLastPeriodDataSet fills it so
     * that getLastPeriod queries each distinct period once for the life of this instance.
     */
    private Map<Long, Long> lastPeriodMap = new HashMap<>();

    /**
     * Reads the filter fields yrpg_org and yrpg_period, which are multi-selects, and the flags
     * yrpg_isnot_virtual and yrpg_isnot_sum. Returns the person rows unioned with the total rows,
     * both widened by the appraisal columns.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable
    {/*****************查出预置字段********************/
        // Has to run before buildAppraisalItemsDataSet and the merged select near the end, because
        // both read the lists it fills.
        getPreData();

        /*****************查过滤条件********************/
        FilterInfo filter = reportQueryParam.getFilter();
        // 组织参数
        DynamicObjectCollection searchOrgs = filter.getDynamicObjectCollection("yrpg_org");
        // Only the id of each selected object is used, through getDynamicObjectCollectionToList.
        DynamicObjectCollection searchPeriods = filter.getDynamicObjectCollection("yrpg_period");

        // 组织id列表
        List<Long> orgList = getDynamicObjectCollectionToList(searchOrgs);
        // 期间id列表
        List<Long> periodList = getDynamicObjectCollectionToList(searchPeriods);

        // The enable and status filters are reused for the conversion-rate query further down, so
        // both ppl queries see the same set of records.
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        // 在组织动态对象集合里查找字段是creatorg的值在orgList里的数据
        QFilter createOrgQFilter = new QFilter("createorg", "in", orgList);
        // People are limited by their creating org and their own period here. Reach details are
        // limited by calculation period instead.
        QFilter periodQFilter = new QFilter("yrpg_period", "in", periodList);


        /*****************查出下面dataset********************/
        DataSet bottomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_rp_ppl",
                "createorg as yrpg_org_name,yrpg_period as yrpg_period_name,yrpg_user_no.number as yrpg_ppl_number,yrpg_user_no,yrpg_office_no,yrpg_area_no,id as yrpg_user_ppl",
                new QFilter[]{enableQFilter, statusQFilter, createOrgQFilter, periodQFilter}, null);

        // yrpg_userop joins period id and user id into one string key. For example, period 1001
        // and user 55 give "100155". Every later per-person join uses this key.
        bottomDataSet= bottomDataSet.select("yrpg_org_name,yrpg_period_name,yrpg_user_ppl,yrpg_ppl_number,yrpg_user_no,yrpg_office_no,yrpg_area_no,CONCAT(yrpg_period_name,yrpg_user_no) as yrpg_userop");

        // The distinct org and period pairs are taken before the MR filter, so the previous-period
        // lookup covers every pair found. copy() keeps bottomDataSet readable for the steps after
        // it.
        DataSet orgPeriodDataSet = bottomDataSet.copy().groupBy(new String[]{"yrpg_org_name", "yrpg_period_name"}).finish();
        // Each pair gains the id of its previous period, which the conversion-rate join uses
        // further down.
        DataSet lastPeriodDataSet = buildLastPeriodDataSet(orgPeriodDataSet);

        // When the flag is unchecked, people whose number contains "MR" are dropped from the
        // person rows and from the totals built from them.
        boolean yrpg_isnot_virtual = filter.getBoolean("yrpg_isnot_virtual");
        if ( ! yrpg_isnot_virtual ) {
            bottomDataSet = bottomDataSet.filter("yrpg_ppl_number not like '%MR%'");
        }

        /*****************查reachDetail对应的dataset********************/
        QFilter orgQFilter = new QFilter("org", "in", orgList);
        // Reach details are matched by calculation period, renamed yrpg_period so that the key is
        // built the same way as yrpg_userop on the people side.
        QFilter calPeriodQFilter = new QFilter("yrpg_period_cal", "in", periodList);
        QFilter billStatusQFilter = new QFilter("billstatus", "=", "C");
        // This query filters only by bill status and calculation period, not by org. A person's
        // amounts recorded under another org therefore come back too, and they are split out into
        // remarks below.
        DataSet reachDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_rp_reach_detail",
                "org,yrpg_period_cal as yrpg_period,yrpg_rp_salary_item_no.number as salary_item_no,yrpg_assessment_no.number as yrpg_assessment_no,yrpg_actual_amount,yrpg_coefficient,yrpg_user_no",
                new QFilter[]{billStatusQFilter, calPeriodQFilter}, null);
        // The key is rebuilt from the calculation period and user, so it lines up with
        // bottomDataSet's yrpg_userop.
        reachDetailDataSet = reachDetailDataSet.select("org,yrpg_period,yrpg_user_no,salary_item_no,yrpg_assessment_no,yrpg_actual_amount,yrpg_coefficient,CONCAT(yrpg_period,yrpg_user_no) as yrpg_userop");
        // Keeps only the coefficient of reach-detail rows whose assessment number is exactly
        // 'LS-0099', one row per yrpg_userop for the later join.
        DataSet filterReachDetailDataSet = reachDetailDataSet.copy().filter("yrpg_assessment_no = 'LS-0099'").select("yrpg_userop,yrpg_coefficient")
                .groupBy(new String[]{"yrpg_userop"}).max("yrpg_coefficient").finish();
        // Pivot result: one row per person key and paying org, with ten item columns defaulted to
        // 0.00.
        DataSet rows = buildItemsDataSet(reachDetailDataSet);

        // 合并字段
        DataSet rowsDataSet = bottomDataSet.leftJoin(rows).on("yrpg_userop", "yrpg_user_op")
                .select(new String[]{"yrpg_org_name", "yrpg_period_name", "yrpg_user_ppl", "yrpg_ppl_number", "yrpg_office_no", "yrpg_area_no","yrpg_userop", "org",
                        "yrpg_01", "yrpg_0201", "yrpg_0202", "yrpg_0203", "yrpg_05", "yrpg_06", "yrpg_03", "yrpg_04", "yrpg_98", "yrpg_99"}).finish();

        // Keeps the pivot rows whose paying org differs from the person's creating org. These
        // become the "borne by" remarks on person rows and total rows.
        DataSet otherOrgDataSet = rowsDataSet.copy().filter("yrpg_org_name != org")
               .select("yrpg_org_name,yrpg_period_name,yrpg_office_no,yrpg_area_no,yrpg_userop,org,yrpg_01,yrpg_0201,yrpg_0202,yrpg_0203, yrpg_05, yrpg_06, yrpg_03, yrpg_04, yrpg_98,yrpg_99");

        // One amount per row. For example, 100.00 in yrpg_01, 20.00 in yrpg_0201 and 0.00
        // elsewhere give yrpg_amount 120.00.
        otherOrgDataSet = otherOrgDataSet.select("yrpg_org_name,yrpg_period_name,yrpg_office_no,yrpg_area_no,yrpg_userop,org,yrpg_01+yrpg_0201+yrpg_0202+yrpg_0203+yrpg_05+yrpg_06+yrpg_03+yrpg_04+yrpg_98+yrpg_99 as yrpg_amount");

        // Folds a person's pivot rows from several paying orgs into a single row per person and
        // period. Amounts borne by other orgs stay in these sums.
        DataSet userSumDataSet = rowsDataSet.groupBy(new String[]{"yrpg_org_name", "yrpg_period_name", "yrpg_user_ppl", "yrpg_ppl_number", "yrpg_office_no", "yrpg_area_no","yrpg_userop"}).sum("yrpg_01").sum("yrpg_0201").sum("yrpg_0202")
                .sum("yrpg_0203").sum("yrpg_05").sum("yrpg_06").sum("yrpg_03").sum("yrpg_04").sum("yrpg_98").sum("yrpg_99").finish();

        // Attaches the LS-0099 coefficient per person. The rename that follows does not carry
        // yrpg_coefficient forward.
        DataSet resultDataSet = userSumDataSet.leftJoin(filterReachDetailDataSet).on("yrpg_userop","yrpg_userop").select(new String[]{"yrpg_org_name","yrpg_period_name","yrpg_user_ppl","yrpg_ppl_number","yrpg_office_no","yrpg_area_no","yrpg_userop",
                "yrpg_01","yrpg_0201","yrpg_0202","yrpg_0203","yrpg_05","yrpg_06","yrpg_03","yrpg_04","yrpg_98","yrpg_99","yrpg_coefficient"}).finish();

        // The renaming follows the item order of getSalaryTypeNumberList, mapping each item-number
        // column to its report field.
        resultDataSet = resultDataSet.select("yrpg_org_name,yrpg_period_name,yrpg_user_ppl,yrpg_ppl_number,yrpg_office_no,yrpg_area_no,yrpg_userop,"
                + "yrpg_01 as yrpg_position_salary,"
                + "yrpg_0201 as yrpg_transport_sub,"
                + "yrpg_0202 as yrpg_task_subsidy," +
                "yrpg_0203 as yrpg_people_subsidy,"
                + "yrpg_05 as yrpg_skills_wages,"
                + "yrpg_06 as yrpg_dailybehavior,"
                + "yrpg_03 as yrpg_evaluate_wages," +
                "yrpg_04 as yrpg_projectaward,"
                + "yrpg_98 as yrpg_buckle_amount," +
                "yrpg_99 as yrpg_adjust_amount");
        // yrpg_salary_sum is the plain sum of all ten columns, buckle and adjust amounts included
        // as stored. For example, 3000.00 + 200.00 + -50.00 with the rest 0.00 gives 3150.00.
        resultDataSet = resultDataSet.select("yrpg_org_name," +
                "yrpg_period_name," +
                "yrpg_user_ppl," +
                "yrpg_ppl_number,yrpg_office_no,yrpg_area_no,yrpg_userop," +
                "yrpg_position_salary,yrpg_transport_sub,yrpg_task_subsidy,yrpg_people_subsidy,yrpg_skills_wages,yrpg_dailybehavior,yrpg_evaluate_wages," +
                "yrpg_projectaward,yrpg_buckle_amount,yrpg_adjust_amount," +
                "(yrpg_position_salary+yrpg_transport_sub+yrpg_task_subsidy+yrpg_people_subsidy" +
                "+yrpg_skills_wages+yrpg_dailybehavior+yrpg_evaluate_wages+yrpg_projectaward+yrpg_buckle_amount+yrpg_adjust_amount) as yrpg_salary_sum");

        // 处理合计行等 Hj:合计
        DataSet hjCopyDataSet = otherOrgDataSet.copy();
        // Every bos_org row is loaded with no filter so that paying-org ids in the person remarks
        // can be turned into names.
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bos_org",
                "id,name",
                null, null);
        // Org ids are turned into org names. Each later select builds the remark text step by
        // step, for example "<org name>承担120.00元"; a person borne by several orgs then gets one
        // row whose remarks are joined with "，".
        otherOrgDataSet = otherOrgDataSet.leftJoin(orgDataSet).on("org","id").select(new String[]{"yrpg_userop","name","yrpg_amount"}).finish();
        otherOrgDataSet = otherOrgDataSet.select("yrpg_userop,concat(name,'承担') as name,yrpg_amount");
        otherOrgDataSet = otherOrgDataSet.select("yrpg_userop,concat(name,yrpg_amount) as remark");
        otherOrgDataSet = otherOrgDataSet.select("yrpg_userop,concat(remark,'元') as yrpg_remark");
        otherOrgDataSet = CommonUtils.buildUserRemarkDataSet(otherOrgDataSet, this.getClass().getName(), "，");

        // People with no amounts borne by another org get a null yrpg_remark.
        resultDataSet = resultDataSet.leftJoin(otherOrgDataSet).on("yrpg_userop","yrpg_userop").select(new String[]{"yrpg_org_name","yrpg_period_name","yrpg_user_ppl","yrpg_ppl_number","yrpg_office_no","yrpg_area_no","yrpg_userop",
                "yrpg_position_salary","yrpg_transport_sub","yrpg_task_subsidy","yrpg_people_subsidy","yrpg_skills_wages","yrpg_dailybehavior","yrpg_evaluate_wages","yrpg_projectaward","yrpg_buckle_amount","yrpg_adjust_amount",
                "yrpg_salary_sum","yrpg_remark"}).finish();

        // The rate becomes percent text. For example, 0.8567 gives ROUND(85.67,2) and then
        // "85.67%". No period filter is used, so earlier periods are available for the
        // previous-period join.
        DataSet rpPplDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_rp_ppl",
                "createorg,yrpg_period,yrpg_user_no.number as userNumber,concat(ROUND(yrpg_conver_rate*100,2),'%') as yrpg_conver_rate",
                new QFilter[]{enableQFilter, statusQFilter,createOrgQFilter}, null);
        // Adjust bills are limited by bill status C and the selected orgs, and are joined by org,
        // period and person number.
        DataSet rpAdjustDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_rp_adjust",
                "org,yrpg_period,yrpg_user_no.number as userNumber,yrpg_remark as yrpg_adjust_remarks",
                new QFilter[]{billStatusQFilter,orgQFilter}, null);
        // Joins each ppl row onto the report period whose previous period equals that row's
        // period. The conversion rate shown for a period therefore comes from the period before
        // it. The output renames the match to yrpg_period_name.
        rpPplDataSet = rpPplDataSet.leftJoin(lastPeriodDataSet).on("createorg","yrpg_org_name").on("yrpg_period","yrpg_last_period").select(new String[]{"createorg","yrpg_period_name","userNumber","yrpg_conver_rate"}).finish();
        // The adjust remarks are those of the report period itself.
        rpPplDataSet = rpPplDataSet.leftJoin(rpAdjustDataSet).on("createorg","org").on("yrpg_period_name","yrpg_period").on("userNumber","userNumber").select(new String[]{"createorg","yrpg_period_name","userNumber","yrpg_conver_rate","yrpg_adjust_remarks"}).finish();
        // Rates and adjust remarks are matched to person rows on person number and report period.
        resultDataSet = resultDataSet.leftJoin(rpPplDataSet).on("yrpg_ppl_number","userNumber").on("yrpg_period_name","yrpg_period_name").select(new String[]{"yrpg_org_name","yrpg_period_name",
                "yrpg_user_ppl","yrpg_conver_rate","yrpg_ppl_number","yrpg_office_no","yrpg_area_no","yrpg_userop","yrpg_position_salary","yrpg_transport_sub","yrpg_task_subsidy","yrpg_people_subsidy",
                "yrpg_skills_wages","yrpg_dailybehavior","yrpg_evaluate_wages","yrpg_projectaward","yrpg_buckle_amount","yrpg_adjust_amount","yrpg_adjust_remarks","yrpg_salary_sum","yrpg_remark"}).finish();

        // Adjust remarks are shown only when the adjust amount is non-zero. A zero or null amount
        // blanks the remark.
        resultDataSet = resultDataSet.select("yrpg_org_name, yrpg_period_name, yrpg_user_ppl,yrpg_conver_rate, yrpg_ppl_number,yrpg_office_no,yrpg_area_no,yrpg_userop, yrpg_position_salary, yrpg_transport_sub, yrpg_task_subsidy," +
                " yrpg_people_subsidy, yrpg_skills_wages, yrpg_dailybehavior, yrpg_evaluate_wages, yrpg_projectaward,yrpg_buckle_amount,yrpg_adjust_amount, " +
                "(case when yrpg_adjust_amount = null then null when yrpg_adjust_amount = 0 then null else yrpg_adjust_remarks end) as yrpg_adjust_remarks, yrpg_salary_sum, yrpg_remark");

        // Totals are summed over the person rows of each org and period after the MR filter, one
        // row per pair.
        DataSet sumGroupDataSet = resultDataSet.copy().groupBy(new String[]{"yrpg_org_name", "yrpg_period_name" }).sum("yrpg_position_salary")
                .sum("yrpg_transport_sub").sum("yrpg_task_subsidy").sum("yrpg_people_subsidy").sum("yrpg_skills_wages").sum("yrpg_dailybehavior")
                .sum("yrpg_evaluate_wages").sum("yrpg_projectaward").sum("yrpg_buckle_amount").sum("yrpg_adjust_amount").sum("yrpg_salary_sum")
                .finish();

        // Placeholder values give the total rows the same columns as the person rows. '合计' in
        // yrpg_ppl_number marks a total row, and the yrpg_isnot_sum filter at the end relies on
        // it.
        String groupByString = "yrpg_org_name, yrpg_period_name,0 as yrpg_user_ppl,null as yrpg_conver_rate,'合计' as yrpg_ppl_number,0 as yrpg_office_no,0 as yrpg_area_no,'' as yrpg_userop," +
                "yrpg_position_salary,yrpg_transport_sub,yrpg_task_subsidy,yrpg_people_subsidy,yrpg_skills_wages,yrpg_dailybehavior,yrpg_evaluate_wages,yrpg_projectaward,yrpg_buckle_amount,yrpg_adjust_amount,null as yrpg_adjust_remarks,yrpg_salary_sum";

        // The total rows have no yrpg_remark yet. It is joined in from hjRemarkDataSet below.
        sumGroupDataSet = sumGroupDataSet.select(groupByString);

        // Loads every org. The id-string map is used by buildSumRemarkDataSet to look up names.
        DynamicObject[] orgLoad = BusinessDataServiceHelper.load("bos_org", "id,number,name", new QFilter[]{null});
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each id string must
        // occur once.
        Map<String, DynamicObject> orgIdValue = Arrays.stream(orgLoad).collect(Collectors.toMap(x -> x.getString("id"), y -> y));
        // hjCopyDataSet was copied before the remark reshaping, so it still holds org ids and
        // yrpg_amount per row.
        DataSet hjRemarkDataSet = buildSumRemarkDataSet(hjCopyDataSet,orgIdValue);
        // org_period joins org id and period id, matching the key that buildSumRemarkDataSet
        // builds from the same two columns.
        sumGroupDataSet = sumGroupDataSet.select("concat(yrpg_org_name,yrpg_period_name) as org_period,"+groupByString);
        // The final base column order. The union needs both sides in this exact order, and the
        // appraisal select starts with it.
        String[] bottomStrings=new String[]{"yrpg_org_name", "yrpg_period_name", "yrpg_user_ppl","yrpg_conver_rate","yrpg_ppl_number","yrpg_office_no","yrpg_area_no","yrpg_userop","yrpg_position_salary","yrpg_transport_sub","yrpg_task_subsidy","yrpg_people_subsidy",
                "yrpg_skills_wages","yrpg_dailybehavior","yrpg_evaluate_wages","yrpg_projectaward","yrpg_buckle_amount","yrpg_adjust_amount","yrpg_adjust_remarks","yrpg_salary_sum","yrpg_remark"};
        sumGroupDataSet = sumGroupDataSet.leftJoin(hjRemarkDataSet).on("org_period","org_period").select(bottomStrings).finish();
        // Person rows and total rows share the bottomStrings layout, which the union needs.
        DataSet unionResultDataSet = resultDataSet.union(sumGroupDataSet);

        /********************hs考核指标***********************/
        QFilter exmNo = new QFilter("yrpg_assessment_no", "!=", null).or(new QFilter("yrpg_assessment_no", "=", 0L));
        // Only items currently flagged for the report are read, which matches the fields that
        // getPreData prepared.
        QFilter assessmentQFilter = new QFilter("yrpg_assessment_no.number", "in", appraisalItemsList);
        // A null rate gives "0%". Otherwise the rate is scaled and formatted, for example 0.9
        // becomes "90.0%" after ROUND. Unlike the earlier reach-detail query, this one also
        // filters by org.
        DataSet reachDetailDataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_rp_reach_detail",
                "yrpg_period_cal as yrpg_period,yrpg_user_no,yrpg_assessment_no.number as yrpg_assessment_no,yrpg_index," +
                        "yrpg_actual,CASE WHEN yrpg_rate = null THEN CONCAT(0,'%') ELSE CONCAT(round(yrpg_rate*100,2),'%') END AS yrpg_rate",
                new QFilter[]{billStatusQFilter,exmNo, orgQFilter, calPeriodQFilter,assessmentQFilter}, null);
        // userOp is built from period and user exactly like yrpg_userop, so the appraisal join
        // matches it.
        reachDetailDataSet2 = reachDetailDataSet2.select("concat(yrpg_period,yrpg_user_no) as userOp," +
                "yrpg_assessment_no,yrpg_index,yrpg_actual,yrpg_rate");

        // 考核指标参数生成动态数据集
        DataSet rows2 = buildAppraisalItemsDataSet(reachDetailDataSet2);
        // 合并 hs
        String[] mergeArraysDataSetFields2 = mergeArrays(bottomStrings, appraisalItemsDatasetFieldList.toArray(new String[0]));
        // Adds three columns per appraisal item, matched by userOp. The field list order follows
        // appraisalItemsList, the same order used for the pivot and the column groups.
        unionResultDataSet = unionResultDataSet.leftJoin(rows2).on("yrpg_userop", "userOp").select(mergeArraysDataSetFields2).finish();
        // When checked, only the total rows marked '合计' are returned.
        boolean yrpg_isnot_sum = filter.getBoolean("yrpg_isnot_sum");
        if ( yrpg_isnot_sum ) {
            unionResultDataSet = unionResultDataSet.filter("yrpg_ppl_number = '合计'");
        }
        return unionResultDataSet;
    }

    /**
     * Keeps the selection order and takes each object's "id" as a Long.
     */
    private List<Long> getDynamicObjectCollectionToList(DynamicObjectCollection dynamicObjectCollection) {
        return dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Pivots reach-detail amounts, accumulating them by the key "userop=org", for example
     * "100155=2001", and then by salary item number. Items outside the ten fixed numbers are
     * accumulated but never written. Each output amount is rounded HALF_UP to two places, for
     * example 12.345 becomes 12.35, and a missing item becomes 0.00.
     */
    @NotNull
    private DataSet buildItemsDataSet(DataSet salaryDataSet) {
        List<String> salaryTypeNumberList  = getSalaryTypeNumberList();

        // Iterates over a copy, so the dataset passed in is not consumed.
        Iterator<Row> salaryIterator = salaryDataSet.copy().iterator();

        //构造新数据集
        List<Field> datasetFieldList = getDatasetFieldList();

        Map<String, Map<String, BigDecimal>> userPrizeMap = new HashMap<>();

        while (salaryIterator.hasNext()) {
            Row row = salaryIterator.next();
            Long org = row.getLong("org");
            String userOp = row.getString("yrpg_userop");
            // The split below relies on "=" appearing only as this separator. The key is built
            // from two id values.
            String key = userOp + "=" + org;
            String itemsNumber = row.getString("salary_item_no");
            // Rows without a salary item are skipped, so a person who has only assessment rows
            // gets no pivot row and null amounts after the left join.
            if (StringUtils.isEmpty(itemsNumber)) {
                continue;
            }
            if (userPrizeMap.containsKey(key)) {
                Map<String, BigDecimal> prizeMap = userPrizeMap.get(key);
                if (prizeMap.containsKey(itemsNumber)) {//存在条目
                    BigDecimal bigDecimal = prizeMap.get(itemsNumber);
                    BigDecimal yrpg_actual_amount = row.getBigDecimal("yrpg_actual_amount");
                    // A null amount leaves the stored value as it is, and a stored null takes the
                    // new amount.
                    if (yrpg_actual_amount != null) {
                        prizeMap.put(itemsNumber, bigDecimal == null ? yrpg_actual_amount : bigDecimal.add(yrpg_actual_amount));
                    }
                } else {
                    // The first amount for an item may be null. It stays null until a non-null
                    // amount arrives, which the branch above then takes as is.
                    prizeMap.put(itemsNumber, row.getBigDecimal("yrpg_actual_amount"));
                }
            } else {
                HashMap<String, BigDecimal> prizeMap = new HashMap<>();
                prizeMap.put(itemsNumber, row.getBigDecimal("yrpg_actual_amount"));
                userPrizeMap.put(key, prizeMap);
            }
        }

        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(datasetFieldList.toArray(new Field[0])));

        for (String key : userPrizeMap.keySet()) {
            List<Object> valueList = new ArrayList<>();
            // split[1] has to parse as a long, because the org column is typed LongType.
            String[] split = key.split("=");
            valueList.add(split[0]);
            valueList.add(Long.valueOf(split[1]));
            Map<String, BigDecimal> prizeMap = userPrizeMap.get(key);
            // Values are appended in getSalaryTypeNumberList order, which has to match the decimal
            // fields of getDatasetFieldList after the two key fields.
            for (String awardTypeNumber : salaryTypeNumberList) {
                BigDecimal prizeValue = prizeMap.get(awardTypeNumber);
                if (prizeValue == null) {
                    valueList.add(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
                } else {
                    valueList.add(prizeValue.setScale(2, RoundingMode.HALF_UP));
                }
            }
            // Each row has twelve values: key, org and ten amounts, matching the RowMeta.
            dataSetBuilder.append(valueList.toArray());
        }
        return dataSetBuilder.build();
    }

    /**
     * Pairs one to one with the yrpg_ fields in getDatasetFieldList. Changing one list means
     * changing the other and the rename select in query.
     */
    private List<String> getSalaryTypeNumberList() {
        List<String> salaryTypeNumberList  = new ArrayList<>();
        salaryTypeNumberList.add("01");
        salaryTypeNumberList.add("0201");
        salaryTypeNumberList.add("0202");
        salaryTypeNumberList.add("0203");
        salaryTypeNumberList.add("05");
        salaryTypeNumberList.add("06");
        salaryTypeNumberList.add("03");
        salaryTypeNumberList.add("04");
        salaryTypeNumberList.add("98");
        salaryTypeNumberList.add("99");
        return salaryTypeNumberList;
    }

    /**
     * Schema of the salary pivot. The left join and select in query refer to these names.
     */
    private List<Field> getDatasetFieldList() {
        List<Field> datasetFieldList = new ArrayList<>();
        datasetFieldList.add(new Field("yrpg_user_op", DataType.StringType));
        datasetFieldList.add(new Field("org", DataType.LongType));
        datasetFieldList.add(new Field("yrpg_01", DataType.BigDecimalType));
        datasetFieldList.add(new Field("yrpg_0201", DataType.BigDecimalType));
        datasetFieldList.add(new Field("yrpg_0202", DataType.BigDecimalType));
        datasetFieldList.add(new Field("yrpg_0203", DataType.BigDecimalType));
        datasetFieldList.add(new Field("yrpg_05", DataType.BigDecimalType));
        datasetFieldList.add(new Field("yrpg_06", DataType.BigDecimalType));
        datasetFieldList.add(new Field("yrpg_03", DataType.BigDecimalType));
        datasetFieldList.add(new Field("yrpg_04", DataType.BigDecimalType));
        datasetFieldList.add(new Field("yrpg_98", DataType.BigDecimalType));
        datasetFieldList.add(new Field("yrpg_99", DataType.BigDecimalType));
        return datasetFieldList;
    }

    /**
     * Three fields per item: target and actual as decimals, and the rate as text. Item numbers map
     * "-" to "_" and "LS" to "ls", so "LS-0099" gives yrpg_ls_0099_1, _2 and _3. getColumns and
     * getPreData use the same transform.
     */
    private List<Field> getAppraisalDatasetFieldList(List<String> assessmentTypeNumberList) {
        List<Field> datasetFieldList = new ArrayList<>();
        datasetFieldList.add(new Field("userOp", DataType.StringType));
        for (String s : assessmentTypeNumberList) {
            datasetFieldList.add(new Field("yrpg_" + s.replace("-","_").replace("LS","ls") + "_1", DataType.BigDecimalType));
            datasetFieldList.add(new Field("yrpg_" + s.replace("-","_").replace("LS","ls")+ "_2", DataType.BigDecimalType));
            datasetFieldList.add(new Field("yrpg_" + s.replace("-","_").replace("LS","ls")+ "_3", DataType.StringType));
        }
        return datasetFieldList;
    }

    /**
     * Produces one row per userOp. For the same person and item, each later reach-detail row
     * overwrites the earlier one, so the last row read wins and nothing is summed. A missing
     * target or actual becomes 0.00 and a missing rate stays null.
     */
    @NotNull
    private DataSet buildAppraisalItemsDataSet(DataSet wagesDataSet) {
        Iterator<Row> salaryIterator = wagesDataSet.copy().iterator();

        //构造新数据集
        List<Field> datasetFieldList = getAppraisalDatasetFieldList(appraisalItemsList);

        Map<String, Map<String, Object>> userPrizeMap = new HashMap<>();

        while (salaryIterator.hasNext()) {
            Row row = salaryIterator.next();
            String key = row.getString("userOp");
            String itemsNumber = row.getString("yrpg_assessment_no");
            if (StringUtils.isEmpty(itemsNumber)) {
                continue;
            }
            if (userPrizeMap.containsKey(key)) {
                Map<String, Object> prizeMap = userPrizeMap.get(key);
                // put replaces any earlier value for this item and suffix, which gives the
                // last-row-wins rule.
                prizeMap.put(itemsNumber+"_1", row.getBigDecimal("yrpg_index"));
                prizeMap.put(itemsNumber+"_2", row.getBigDecimal("yrpg_actual"));
                prizeMap.put(itemsNumber+"_3", row.getString("yrpg_rate"));
            } else {
                HashMap<String, Object> prizeMap = new HashMap<>();
                prizeMap.put(itemsNumber+"_1", row.getBigDecimal("yrpg_index"));
                prizeMap.put(itemsNumber+"_2", row.getBigDecimal("yrpg_actual"));
                prizeMap.put(itemsNumber+"_3", row.getString("yrpg_rate"));
                userPrizeMap.put(key, prizeMap);
            }
        }

        // Row width must equal the field count, one key plus three per item in appraisalItemsList,
        // while the values are taken from appraisalItemsSonList.
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(datasetFieldList.toArray(new Field[0])));

        for (String key : userPrizeMap.keySet()) {
            List<Object> valueList = new ArrayList<>();
            valueList.add(key);
            Map<String, Object> prizeMap = userPrizeMap.get(key);
            // appraisalItemsSonList is built in the same item order, with the same _1/_2/_3
            // suffixes, as the fields, so the values line up positionally. The suffix after the
            // last "_" tells the rate text (_3) apart from the numeric values.
            for (String awardTypeNumber : appraisalItemsSonList) {
                Object prizeValue = prizeMap.get(awardTypeNumber);
                String[] split = awardTypeNumber.split("_");
                // "LS-0099_3" splits on "_" into "LS-0099" and "3", so the suffix picks the rate
                // text. Item numbers themselves use "-" rather than "_" in this example.
                String s = split[split.length - 1];
                if("3".equals(s)){
                    valueList.add(prizeValue);
                }else {
                    if (prizeValue == null) {
                        valueList.add(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
                    } else {
                        // The number passes through double before HALF_UP rounding to two places.
                        BigDecimal bigDecimal = BigDecimal.valueOf(((Number) prizeValue).doubleValue());
                        valueList.add(bigDecimal.setScale(2, RoundingMode.HALF_UP));
                    }
                }
            }
            dataSetBuilder.append(valueList.toArray());
        }
        return dataSetBuilder.build();
    }

    /**
     * Appends, after the designed columns, one group per flagged appraisal item and then the
     * remark column last. Group order follows this query's result order. The field keys have to
     * equal those produced by getAppraisalDatasetFieldList, or the columns show no data.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable
    {
        // The columns defined in the report design come first.
        List<AbstractReportColumn> reportColumnList = super.getColumns(columns);
        // 查询考核指标数据
        DynamicObjectCollection appraisalItems = QueryServiceHelper.query("yrpg_appraisal_item", "number,name", new QFilter[]{
                new QFilter("status", "in", "C"),
                new QFilter("enable", "in", "1"),
                new QFilter("yrpg_checkreport", "in", "1")
        });

        appraisalItems.forEach(dynamicObject ->
        {
            String appraisalItemNumber = dynamicObject.getString("number");
            // The group key is the transformed item number, for example yrpg_ls_0099, and its
            // children add _1, _2 and _3.
            ReportColumnGroup columnGroup = createColumnGroup(new LocaleString(dynamicObject.getString("name")), "yrpg_" + appraisalItemNumber.replace("-","_").replace("LS","ls"));

            // The _1 child shows the target value with two decimals.
            ReportColumn decimalColumn1 = ReportColumnFactory.createDecimalColumn(new LocaleString("考核指标"), "yrpg_" + appraisalItemNumber.replace("-","_").replace("LS","ls") + "_1", 2);
            decimalColumn1.setWidth(new LocaleString("50"));
            decimalColumn1.setFieldType("decimal");
            decimalColumn1.setScale(2);

            // The _2 child shows the actual value with two decimals.
            ReportColumn decimalColumn2 = ReportColumnFactory.createDecimalColumn(new LocaleString("实际完成"), "yrpg_" + appraisalItemNumber.replace("-","_").replace("LS","ls") + "_2", 2);
            decimalColumn2.setWidth(new LocaleString("50"));
            decimalColumn2.setFieldType("decimal");
            decimalColumn2.setScale(2);

            // A text column, because _3 holds the formatted rate string such as "85.67%".
            ReportColumn decimalColumn3 = ReportColumnFactory.createTextColumn(new LocaleString("完成率"), "yrpg_" + appraisalItemNumber.replace("-","_").replace("LS","ls") + "_3");
            decimalColumn3.setWidth(new LocaleString("50"));
            decimalColumn3.setFieldType("text");
            decimalColumn3.setScale(10);

            columnGroup.getChildren().add(decimalColumn1);
            columnGroup.getChildren().add(decimalColumn2);
            columnGroup.getChildren().add(decimalColumn3);
            reportColumnList.add(columnGroup);
        });

        // Shows yrpg_remark, which holds the other-org remarks on person rows and the per-org
        // summary on total rows.
        reportColumnList.add(ReportColumnFactory.createTextColumn(new LocaleString("备注"), "yrpg_remark"));

        return reportColumnList;
    }


    /**
     * Builds an empty group with a caption and key. The caller adds the child columns.
     */
    protected ReportColumnGroup createColumnGroup(LocaleString caption, String fieldKey)
    {
        ReportColumnGroup columnGroup = new ReportColumnGroup();
        columnGroup.setCaption(caption);
        columnGroup.setFieldKey(fieldKey);
        return columnGroup;
    }

    /**
     * Builds the remarks for the total rows. It sums other-org amounts per org-period key and
     * paying org, then writes one text per key. For example, rows of 100.00 and 20.00 from one org
     * give "<name>承担120.00元", and several orgs are joined with "，". It reads the dataset passed in
     * directly, consuming it.
     */
    @NotNull
    private DataSet buildSumRemarkDataSet(DataSet dataSet, Map<String, DynamicObject> orgIdValue) {

        //构造新数据集
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("org_period", DataType.StringType));
        fields.add(new Field("yrpg_remark", DataType.StringType));

        Map<String, Map<String, BigDecimal>> map = new HashMap<>();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // This key matches the org_period column built for the total rows in query.
            String key = row.getString("yrpg_org_name") + row.getString("yrpg_period_name");
            String org = row.getString("org");
            BigDecimal amount = row.getBigDecimal("yrpg_amount");
            // Rows without a paying org are skipped.
            if (StringUtils.isEmpty(org)) {
                continue;
            }
            if (map.containsKey(key)) {
                Map<String, BigDecimal> prizeMap = map.get(key);
                if (prizeMap.containsKey(org)) {//存在条目
                    BigDecimal bigDecimal = prizeMap.get(org);
                    // A stored null is never added to, so it stays null and is printed as 0 below.
                    if(bigDecimal != null){
                        prizeMap.put(org, bigDecimal.add(amount));
                    }
                } else {
                    prizeMap.put(org, amount);
                }
            } else {
                HashMap<String, BigDecimal> prizeMap = new HashMap<>();
                prizeMap.put(org, amount);
                map.put(key, prizeMap);
            }
        }

        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));

        for (Map.Entry<String, Map<String, BigDecimal>> entry : map.entrySet()) {
            List<Object> values = new ArrayList<>();
            String key = entry.getKey();
            values.add(key);
            Map<String, BigDecimal> value = entry.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            for (String org : value.keySet()) {
                BigDecimal bigDecimal = value.get(org);
                // Each paying-org id has to be present in orgIdValue, otherwise getString is
                // called on null.
                String name = orgIdValue.get(org).getString("name");
                // Each part ends in "，", so the final separator is cut off below.
                stringBuilder.append(name).append("承担").append(bigDecimal == null ? BigDecimal.ZERO: bigDecimal).append("元，");
            }
            // Removes the one trailing "，". Every key has at least one org, so the builder is
            // never empty here.
            values.add(stringBuilder.substring(0, stringBuilder.length() - 1));
            dataSetBuilder.append(values.toArray());
        }
        return dataSetBuilder.build();
    }


    /**
     * For each org and period pair, emits the id of the previous period, using lastPeriodMap to
     * avoid repeat queries. The fields are LongType because they carry ids rather than names.
     */
    @NotNull
    private DataSet buildLastPeriodDataSet(DataSet dataSet) {

        //构造新数据集
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("yrpg_org_name", DataType.LongType));
        fields.add(new Field("yrpg_period_name", DataType.LongType));
        fields.add(new Field("yrpg_last_period", DataType.LongType));

        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));

        for (Row next : dataSet) {
            List<Object> values = new ArrayList<>();
            Long period = next.getLong("yrpg_period_name");
            values.add(next.getLong("yrpg_org_name"));
            values.add(period);
            // Pairs that share a period trigger only one getLastPeriod query.
            if (!lastPeriodMap.containsKey(period)) {
                lastPeriodMap.put(period, getLastPeriod(period));
            }
            values.add(lastPeriodMap.get(period));
            dataSetBuilder.append(values.toArray());
        }

        return dataSetBuilder.build();
    }

    /**
     * "Previous" means the highest bd_period id below the given one with period type YXQJ that is
     * not an adjusting period, so it depends on id order rather than dates. When none exists, it
     * throws KDBizException and the report stops.
     */
    public long getLastPeriod(long period) {
        QFilter periodTypeQf = new QFilter("periodtype.number", "=", "YXQJ");
        QFilter isAdjustQf = new QFilter("isadjustperiod", "=", "0");
        QFilter idQf = new QFilter("id", "<", period);
        // Sorting "id desc" with a limit of 1 returns only the closest lower id.
        // try-with-resources closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id"
                , new QFilter[]{periodTypeQf, isAdjustQf, idQf}, "id desc", 1)) {

            if (ds.isEmpty())
                throw new KDBizException("获取上一期间失败，请检查会计期间");

            return ds.next().getLong("id");
        }
    }

    /**
     * Returns a new array with first's elements followed by second's. query uses it to put the
     * base columns before the appraisal fields.
     */
    public String[] mergeArrays (String[] first, String[] second) {
        int newSize = first.length + second.length;
        // 创建一个新数组，用于存储合并后的结果
        String[] merged = new String[newSize];
        // 将第一个数组的元素复制到新数组中
        System.arraycopy(first, 0, merged, 0, first.length);
        // 将第二个数组的元素复制到新数组中
        System.arraycopy(second, 0, merged, first.length, second.length);

        return merged;
    }

    /**
     * Refreshes the item lists from master data on each query. The sub-key and field lists are
     * appended to here, in the same item order as appraisalItemsList.
     */
    private void getPreData() {
        // 考核指标
        DynamicObjectCollection appraisalItems = QueryServiceHelper.query("yrpg_appraisal_item","number", new QFilter[]{
                new QFilter("status", "in", "C"),
                new QFilter("enable", "in", "1"),
                new QFilter("yrpg_checkreport", "in", "1")
        });
        // The order of the query result sets the order of the appraisal fields and the pivot
        // columns.
        appraisalItemsList = appraisalItems.stream().map(x -> x.getString("number")).collect(Collectors.toList());
        // For "LS-0099", this adds "LS-0099_1", "LS-0099_2" and "LS-0099_3" as map keys, and
        // "yrpg_ls_0099_1" through "_3" as field names.
        for (String i : appraisalItemsList) {
            appraisalItemsSonList.add(i + "_1");
            appraisalItemsDatasetFieldList.add("yrpg_" + i.replace("-","_").replace("LS","ls") + "_1");
            appraisalItemsSonList.add(i + "_2");
            appraisalItemsDatasetFieldList.add("yrpg_" + i.replace("-","_").replace("LS","ls") + "_2");
            appraisalItemsSonList.add(i + "_3");
            appraisalItemsDatasetFieldList.add("yrpg_" + i.replace("-","_").replace("LS","ls") + "_3");
        }
        // 津贴项目
        DynamicObjectCollection subsidyItemDynamicObjectCollection = QueryServiceHelper.query("yrpg_rp_subsidy_item", "number",new QFilter[]{
                new QFilter("status", "in", "C"),
                new QFilter("enable", "in", "1")
        });
        // Subsidy item numbers, each turned into a "yrpg_" field name in
        // subsidyItemsDatasetFieldList.
        subsidyItemsList = subsidyItemDynamicObjectCollection
                .stream().map(x->x.getString("number")).collect(Collectors.toList());
        subsidyItemsList.stream().forEach(s->subsidyItemsDatasetFieldList.add("yrpg_"+s));
    }

}
