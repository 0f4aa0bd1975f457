/*
 * Builds and saves one employee payroll bill from the selected salary-detail records when the
 * operation's transaction begins. calSubsidy checks the selection: all audited, one organization
 * and one period, and none of the people already on a payroll bill for that organization and
 * period. It then gets one wide row per person from getRetailSalaryDetailDataSet and the
 * performance rows from getExamineDetailDataSet, copies both into the bill's two entry collections
 * and saves the bill. The wide rows start from person records left-joined with achievement
 * details, which buildItemsDataSet pivots into ten salary columns. Other-organization remarks, the
 * previous period's conversion rate, adjustment remarks and the appraisal columns from
 * buildAppraisalItemsDataSet are then joined on. Instance fields carry state between steps:
 * getPreData must fill the appraisal lists before they are used, and setRowValueRetail fills
 * remarkMap, which calSubsidy reads afterwards.
 */
package yrpg.slm.rp.plugin.operate;

import com.alibaba.druid.util.StringUtils;
import com.drew.lang.annotations.NotNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rp.common.util.CommonUtils;

public class RpPayRollOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Numbers of the appraisal items loaded by getPreData. They serve as the "in" filter of the
     * second achievement query and as the column source in getAppraisalDatasetFieldList.
     */
    private  List<String> appraisalItemsList=new ArrayList<>();

    /**
     * Keys "<item>_1", "_2", "_3" per appraisal item, in the same order as
     * appraisalItemsDatasetFieldList so values and columns line up in buildAppraisalItemsDataSet.
     */
    private  List<String> appraisalItemsSonList =new ArrayList<>();

    /**
     * Column names such as yrpg_ls_0005_1, built by getPreData from the same items. mergeArrays
     * appends them after the fixed columns, so the final wide DataSet has an index, an actual and
     * a rate column per item.
     */
    private  List<String> appraisalItemsDatasetFieldList =new ArrayList<>();
    /**
     * Cache from a period id to the id returned by getLastPeriod, so each distinct period is
     * queried at most once per plugin instance.
     */
    private Map<Long,Long> lastPeriodMap=new HashMap<>();

    private static final String YRPG_RP_PPL_ID = "yrpg_rp_ppl";
    private static final String YRPG_RP_REACH_DETAIL_ID="yrpg_rp_reach_detail";
    private static final String YRPG_RP_SALARY_DETAIL_ID="yrpg_rp_salary_detail";
    private static final String YRPG_RP_PAYROLL_ID="yrpg_rp_payroll";
    /**
     * The payroll bill under construction. calSubsidy creates it, fills both entry collections and
     * saves it.
     */
    private DynamicObject resultPayRollDynamicObject;
    /**
     * Organization name mapped to the total amount it bears, summed over all salary rows by
     * setRowValueRetail. calSubsidy reads it only after the salary-entry loop. Example: remarks
     * "A承担100元" and "A承担50元" leave A mapped to 150.
     */
    private Map<String,BigDecimal> remarkMap=new HashMap<>();

    /**
     * Runs inside the operation's transaction with the selected entities. A KDBizException thrown
     * from calSubsidy stops the operation with its message.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        calSubsidy(dataEntities);
    }

    /**
     * Takes only the id of each selected entity and reloads the salary details by id. The checks
     * below therefore use the stored status, organization, period and employee.
     */
    private void calSubsidy(DynamicObject[] dynamicObjects) {
        List<Long> salaryIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            salaryIdList.add(dynamicObject.getLong("id"));
        }
        //获取薪资明细中所有的 数据
        DynamicObject[] salaryDynamicObjects = BusinessDataServiceHelper.load(YRPG_RP_SALARY_DETAIL_ID, "org,yrpg_period,yrpg_user_no,billstatus", new QFilter[]{new QFilter("id", "in", salaryIdList)});
        // Every loaded detail must have status "C". A single detail with another status rejects
        // the whole selection before any further query runs or any bill is made.
        Arrays.stream(salaryDynamicObjects).forEach(x -> {
            if (!"C".equals(x.getString("billstatus"))) {
                throw new KDBizException("请选择已审核的薪资明细数据！");
            }
        });
        //获取所有的组织信息
        Set<DynamicObject> orgDynamicObjects = Arrays.stream(salaryDynamicObjects).map(x -> x.getDynamicObject("org")).collect(Collectors.toSet());
        //获取所有期间信息
        Set<DynamicObject> periodDynamicObjects = Arrays.stream(salaryDynamicObjects).map(x -> x.getDynamicObject("yrpg_period")).collect(Collectors.toSet());
        //获取所有的人员信息
        Set<DynamicObject> userIdDynamicObjects = Arrays.stream(salaryDynamicObjects).map(x -> x.getDynamicObject("yrpg_user_no")).collect(Collectors.toSet());
        // More than one distinct organization or period rejects the selection, so the bill built
        // below has exactly one organization and one period.
        if (orgDynamicObjects.size() > 1 || periodDynamicObjects.size() > 1) {
            throw new KDBizException("请选择相同组织相同期间的薪资明细！");
        }
        // If no detail was loaded, both sets are empty and this next() call throws
        // NoSuchElementException.
        DynamicObject orgDynamicObject = orgDynamicObjects.iterator().next();
        Long orgId = orgDynamicObject.getLong("id");
        DynamicObject periodDynamicObject = periodDynamicObjects.iterator().next();
        Long periodId = periodDynamicObject.getLong("id");

        // Both ids and numbers are collected because the two entry collections of an existing
        // payroll bill identify people differently. The salary entry uses the person-record number
        // and the performance entry uses the user id.
        Set<Long> userIds = new HashSet<>();
        Set<String> userNumbers = new HashSet<>();
        for (DynamicObject userIdDynamicObject : userIdDynamicObjects) {
            userIds.add(userIdDynamicObject.getLong("id"));
            userNumbers.add(userIdDynamicObject.getString("number"));
        }
        // These filters are passed on to getExamineDetailDataSet. The yrpg_period filter and the
        // yrpg_period_cal filter both use the same selected period id.
        QFilter billStatusQFilter = new QFilter("billstatus", "=", "C");
        QFilter periodQFilter = new QFilter("yrpg_period", "=", periodId);
        QFilter payPeriodQFilter = new QFilter("yrpg_period_cal", "=", periodId);
        QFilter orgQFilter = new QFilter("org", "=", orgId);
        QFilter userNoQFilter = new QFilter("yrpg_user_no", "in", userIds);
        //查询同期间同组织下，已包含这些人员的员工发放单数据
        DataSet payrollDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), YRPG_RP_PAYROLL_ID, "org.name as orgName,yrpg_period.name as periodName," +
                "entryentity.yrpg_user_ppl.name as userName,yrpg_entryentity.yrpg_user_no.name as user_name," +
                "entryentity.yrpg_user_ppl.number as userNumber,yrpg_entryentity.yrpg_user_no as userId",
                new QFilter[]{periodQFilter, orgQFilter, new QFilter("entryentity.yrpg_user_ppl.number", "in", userNumbers)
                        .or(new QFilter("yrpg_entryentity.yrpg_user_no", "in", userIds))}, null);
        // A selected person on either entry of an existing payroll bill for this organization and
        // period stops the operation; the message names the selected people found on each entry and
        // no bill is created.
        if (!payrollDataSet.isEmpty()) {
            Set<String> userNames1 = new HashSet<>();
            Set<String> userNames2 = new HashSet<>();
            for (Row row : payrollDataSet) {
                if (userNumbers.contains(row.getString("userNumber"))) {
                    userNames1.add(row.getString("userName"));
                }
                if (userIds.contains(row.getLong("userId"))) {
                    userNames2.add(row.getString("user_name"));
                }
            }
            throw new KDBizException("该期间该组织" + String.join(",", userNames1) + "人员已在薪资发放单薪资明细分录已存在，" + String.join(",", userNames2) + "人员在薪资发放单达成明细分录已存在，请勿重复生成！");
        }
        payrollDataSet.close();

        //宽表-零售线薪资明细
        DataSet retailSalaryDetailDataSet = getRetailSalaryDetailDataSet(orgId, periodId, userIds);

        //宽表-绩效明细
        DataSet examineDetailDataSet = getExamineDetailDataSet(billStatusQFilter, orgQFilter, payPeriodQFilter, userNoQFilter);



        //创建生成单据对象
        resultPayRollDynamicObject = BusinessDataServiceHelper.newDynamicObject(YRPG_RP_PAYROLL_ID);

        // The bill number comes from the coding rule configured for the payroll entity. It is
        // evaluated against the new, still empty bill before the organization and period are set.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(resultPayRollDynamicObject.getDataEntityType().getName(), resultPayRollDynamicObject, null);
        String billno = CodeRuleServiceHelper.getNumber(codeRule, resultPayRollDynamicObject);
        resultPayRollDynamicObject.set("org", orgDynamicObject);
        resultPayRollDynamicObject.set("billno", billno);
        resultPayRollDynamicObject.set("yrpg_period", periodDynamicObject);
        // A new bill starts with status "A", unlike its sources, which must have status "C".
        resultPayRollDynamicObject.set("billstatus", "A");

        // The creator is the user running the operation, taken from the request context.
        Long nowUserId = Long.valueOf(RequestContext.get().getUserId());
        resultPayRollDynamicObject.set("creator", nowUserId);

        //生成员工发放单-薪资明细
        BigDecimal sumSalary = BigDecimal.ZERO;
        // Adds one salary entry per row of the wide DataSet, which has one row per person record
        // matched for the selected people.
        DynamicObjectCollection entryentity = resultPayRollDynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectType dynamicObjectType1 = entryentity.getDynamicObjectType();
        for (Row row : retailSalaryDetailDataSet) {
            // A null salary total counts as zero in the bill amount, while the entry itself keeps
            // the null.
            sumSalary = sumSalary.add(row.getBigDecimal("yrpg_salary_sum") == null ? BigDecimal.ZERO : row.getBigDecimal("yrpg_salary_sum"));
            DynamicObject newRow = new DynamicObject(dynamicObjectType1);
            entryentity.add(setRowValueRetail(newRow, row));
        }
        // The amount is the sum of yrpg_salary_sum over the salary entries. The count is the
        // number of salary entries, not of performance entries.
        resultPayRollDynamicObject.set("yrpg_payroll_amount",sumSalary);
        resultPayRollDynamicObject.set("yrpg_payroll_num",entryentity.size());

        //合计备注
        Set<String> orgNames = remarkMap.keySet();
        // Builds a text such as "A承担150.00元,B承担20.50元" from remarkMap. The order follows HashMap
        // iteration and is not fixed. The trailing comma is cut off, and when no amounts are borne
        // elsewhere the field is set to null.
        StringBuilder stringBuilder = new StringBuilder();
        if( orgNames.size()>0){
            for (String orgName : orgNames) {
                stringBuilder.append(orgName).append("承担").append(remarkMap.get(orgName)).append("元,");
            }
        }
        resultPayRollDynamicObject.set("yrpg_sum_remark",stringBuilder.length()>0?stringBuilder.substring(0,stringBuilder.length()-1):null);

        //生成员工发放单-绩效明细
        DynamicObjectCollection yrpg_entryentity = resultPayRollDynamicObject.getDynamicObjectCollection("yrpg_entryentity");
        DynamicObjectType dynamicObjectType2 = yrpg_entryentity.getDynamicObjectType();
        // Performance rows are copied one to one. They come straight from the achievement details
        // filtered by organization, calculation period, selected users and a set assessment item.
        for (Row row : examineDetailDataSet) {
            DynamicObject newRow = new DynamicObject(dynamicObjectType2);
            yrpg_entryentity.add(setRowValueExamine(newRow, row));
        }

        // Saves through the payroll entity's save operation with default options. An unsuccessful
        // result becomes a KDBizException that carries the result message.
        OperationResult operationResult = SaveServiceHelper.saveOperate(YRPG_RP_PAYROLL_ID, new DynamicObject[]{resultPayRollDynamicObject}, OperateOption.create());
        if (!operationResult.isSuccess()) {
            throw new KDBizException(operationResult.getMessage());
        }
    }


    /**
     * Copies one wide-table row into a salary entry row. Each part of a non-empty remark must have
     * the form "<org name>承担<amount>元"; its amount is added to remarkMap under that name.
     */
    private DynamicObject setRowValueRetail(DynamicObject newRow, Row row) {
        // yrpg_user_ppl holds the person-record id, from the query alias "id as yrpg_user_ppl", so
        // the entry links to the person record.
        newRow.set("yrpg_user_ppl", row.get("yrpg_user_ppl"));
        newRow.set("yrpg_ppl_number", row.getString("yrpg_ppl_number"));
        newRow.set("yrpg_salary_sum", row.getBigDecimal("yrpg_salary_sum"));
        newRow.set("yrpg_position_salary", row.getBigDecimal("yrpg_position_salary"));
        newRow.set("yrpg_transport_sub", row.getBigDecimal("yrpg_transport_sub"));
        newRow.set("yrpg_task_subsidy", row.getBigDecimal("yrpg_task_subsidy"));
        newRow.set("yrpg_people_subsidy", row.getBigDecimal("yrpg_people_subsidy"));
        newRow.set("yrpg_skills_wages", row.getBigDecimal("yrpg_skills_wages"));
        newRow.set("yrpg_dailybehavior", row.getBigDecimal("yrpg_dailybehavior"));
        newRow.set("yrpg_evaluate_wages", row.getBigDecimal("yrpg_evaluate_wages"));
        newRow.set("yrpg_projectaward", row.getBigDecimal("yrpg_projectaward"));
        newRow.set("yrpg_buckle_amount", row.getBigDecimal("yrpg_buckle_amount"));
        // Office, area and the conversion-rate text, such as "85.23%", are copied unchanged. The
        // rate is the previous period's value, joined in getRetailSalaryDetailDataSet.
        newRow.set("yrpg_office_no",row.get("yrpg_office_no"));
        newRow.set("yrpg_area_no",row.get("yrpg_area_no"));
        newRow.set("yrpg_conver_rate",row.getString("yrpg_conver_rate"));
        newRow.set("yrpg_adjust_amount",row.getBigDecimal("yrpg_adjust_amount"));
        newRow.set("yrpg_adjust_remarks",row.getString("yrpg_adjust_remarks"));
        // The names follow getPreData's pattern. Item "LS-0005" gives columns yrpg_ls_0005_1
        // (index), _2 (actual) and _3 (rate text), and the _3 value goes into the field named
        // _rate.
        newRow.set("yrpg_ls_0005_1",row.getBigDecimal("yrpg_ls_0005_1"));
        newRow.set("yrpg_ls_0005_2",row.getBigDecimal("yrpg_ls_0005_2"));
        newRow.set("yrpg_ls_0005_rate",row.getString("yrpg_ls_0005_3"));
        newRow.set("yrpg_ls_0099_1",row.getBigDecimal("yrpg_ls_0099_1"));
        newRow.set("yrpg_ls_0099_2",row.getBigDecimal("yrpg_ls_0099_2"));
        newRow.set("yrpg_ls_0099_rate",row.getString("yrpg_ls_0099_3"));
        newRow.set("yrpg_ls_0004_1",row.getBigDecimal("yrpg_ls_0004_1"));
        newRow.set("yrpg_ls_0004_2",row.getBigDecimal("yrpg_ls_0004_2"));
        newRow.set("yrpg_ls_0004_rate",row.getString("yrpg_ls_0004_3"));
        // A null or empty remark is skipped and leaves remarkMap unchanged.
        String remark = row.getString("yrpg_remark");
        if (!(remark==null||remark.equals(""))) {
            newRow.set("yrpg_remark",remark);
            // One part per bearing organization, joined with ",".
            for (String orgRemark : remark.split(",")) {
                // Without "承担" in a part, split1[1] throws ArrayIndexOutOfBoundsException. An
                // amount that is not numeric makes new BigDecimal throw.
                String[] split1 = orgRemark.split("承担");
                String orgName=split1[0];
                // Example: "B承担20.50元" splits into "B" and "20.50元", and removing "元" leaves
                // "20.50". Only the first two pieces are read, so any text after a second "承担" is
                // ignored.
                String amount=split1[1].replace("元","");
                // An empty amount, as in "B承担元", adds nothing to remarkMap.
                if (!amount.equals("")) {
                    if (remarkMap.containsKey(orgName)) {
                        BigDecimal bigDecimal = remarkMap.get(orgName);
                        remarkMap.put(orgName,bigDecimal.add(new BigDecimal(amount)));
                    }else {
                        remarkMap.put(orgName,new BigDecimal(amount));
                    }
                }
            }

        }



        return newRow;
    }

    /**
     * Copies one achievement-detail row into a performance entry. The rate columns are already
     * percentage text from getExamineDetailDataSet, and the team index and team actual are read as
     * integers.
     */
    private DynamicObject setRowValueExamine(DynamicObject newRow, Row row) {
        newRow.set("yrpg_user_no", row.get("yrpg_user_no"));
        newRow.set("yrpg_position_no", row.get("yrpg_position_no"));
        newRow.set("yrpg_assessment_no", row.get("yrpg_assessment_no"));
        newRow.set("yrpg_index", row.getBigDecimal("yrpg_index"));
        newRow.set("yrpg_actual", row.getBigDecimal("yrpg_actual"));
        newRow.set("yrpg_rate", row.get("yrpg_rate"));
        newRow.set("yrpg_index_ori", row.getBigDecimal("yrpg_index_ori"));
        newRow.set("yrpg_rate_ori", row.get("yrpg_rate_ori"));
        newRow.set("yrpg_standard_amount", row.getBigDecimal("yrpg_standard_amount"));
        newRow.set("yrpg_coefficient", row.getBigDecimal("yrpg_coefficient"));
        newRow.set("yrpg_actual_amount", row.getBigDecimal("yrpg_actual_amount"));
            newRow.set("yrpg_teamindex",row.getInteger("yrpg_teamindex"));
            newRow.set("yrpg_teamactual",row.getInteger("yrpg_teamactual"));
            newRow.set("yrpg_teamrate",row.get("yrpg_teamrate"));

        return newRow;
    }

    /**
     * Returns one wide row per matching person record. Each row carries the ten salary columns,
     * their total, the other-organization remark, the previous period's conversion rate, the
     * adjustment remark when the adjustment is nonzero, and three columns per appraisal item.
     * getPreData runs first because the appraisal filter and columns at the end depend on its
     * lists.
     */
    private DataSet getRetailSalaryDetailDataSet(Long org,Long period,Set<Long> userIds) {
        //加载考核项目
        getPreData();

        //底层查询从人事档案得到员工工号、处系、区域、月份、组织、id
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter createOrgQFilter = new QFilter("createorg", "=", org);
        QFilter periodQFilter = new QFilter("yrpg_period", "=", period);
        QFilter userIdsQFilter = new QFilter("yrpg_user_no", "in", userIds);
        // A person record must be enabled, have status "C", belong to the organization and the
        // period, and belong to a selected user. People without such a record get no salary row.
        DataSet bottomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), YRPG_RP_PPL_ID,
                "createorg as yrpg_org_name,yrpg_period as yrpg_period_name,yrpg_user_no.number as yrpg_ppl_number,yrpg_user_no,yrpg_office_no,yrpg_area_no,id as yrpg_user_ppl",
                new QFilter[]{enableQFilter, statusQFilter, createOrgQFilter, periodQFilter, userIdsQFilter}, null);


        // yrpg_userop joins the period id and the user id as text, so period 100 and user 7 give
        // "1007". The achievement rows build the same key from yrpg_period_cal and yrpg_user_no,
        // which makes it the join key.
        bottomDataSet = bottomDataSet.select("yrpg_org_name,yrpg_period_name,yrpg_user_ppl,yrpg_ppl_number,yrpg_user_no,yrpg_office_no,yrpg_area_no,CONCAT(yrpg_period_name,yrpg_user_no) as yrpg_userop");
        // Distinct pairs of organization and period id. The filters fix both values, so there is
        // at most one pair. buildLastPeriodDataSet pairs it with the previous period for the
        // conversion-rate join.
        DataSet orgPeriodDataSet = bottomDataSet.copy().groupBy(new String[]{"yrpg_org_name", "yrpg_period_name"}).finish();
        DataSet lastPeriodDataSet=buildLastPeriodDataSet(orgPeriodDataSet);

        //查达成明细表，按薪资项目构建宽表
        //最终dataset格式：userOp,org,'01','0201','0202','0203','05','06','03','04','98','99'

        QFilter orgQFilter = new QFilter("org", "=", org);
        QFilter calPeriodQFilter = new QFilter("yrpg_period_cal", "=", period);
        QFilter billStatusQFilter = new QFilter("billstatus", "=", "C");
        // Audited achievement details of the calculation period from every organization, since
        // this query has no organization filter. The org column is compared with the person's
        // organization further down.
        DataSet reachDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), YRPG_RP_REACH_DETAIL_ID, "org,yrpg_period_cal as yrpg_period" +
                        ",yrpg_rp_salary_item_no.number as salary_item_no,yrpg_assessment_no.number as yrpg_assessment_no,yrpg_actual_amount,yrpg_coefficient,yrpg_user_no",
                new QFilter[]{billStatusQFilter, calPeriodQFilter}, null);
        reachDetailDataSet = reachDetailDataSet.select("org,yrpg_period,yrpg_user_no,salary_item_no,yrpg_assessment_no,yrpg_actual_amount,yrpg_coefficient,CONCAT(yrpg_period,yrpg_user_no) as yrpg_userop");

        // The coefficient of item LS-0099 per person, one row each, joined in later.
        DataSet filterReachDetailDataSet = reachDetailDataSet.copy().filter("yrpg_assessment_no = 'LS-0099'").select("yrpg_userop,yrpg_coefficient")
                .groupBy(new String[]{"yrpg_userop"}).max("yrpg_coefficient").finish();

        // One row per person key and organization, with the ten salary-item columns summed and
        // rounded to two places.
        DataSet rows = buildItemsDataSet(reachDetailDataSet);

        // The left join keeps every person record. A person with amounts from two organizations
        // gets two rows, and a person with none gets one row whose org and item columns are null.
        DataSet rowsDataSet = bottomDataSet.leftJoin(rows).on("yrpg_userop", "yrpg_user_op").select(new String[]{"yrpg_org_name", "yrpg_period_name", "yrpg_user_ppl"
                ,"yrpg_ppl_number", "yrpg_office_no", "yrpg_area_no", "yrpg_userop", "org", "yrpg_01", "yrpg_0201", "yrpg_0202", "yrpg_0203", "yrpg_05", "yrpg_06", "yrpg_03", "yrpg_04", "yrpg_98", "yrpg_99"}).finish();

        //处理由其他组织承担金额的备注信息
        DataSet otherOrgDataSet = rowsDataSet.copy().filter("yrpg_org_name != org").select("yrpg_org_name,yrpg_period_name,yrpg_office_no,yrpg_area_no,yrpg_userop,org,yrpg_01,yrpg_0201,yrpg_0202,yrpg_0203, yrpg_05, yrpg_06, yrpg_03, yrpg_04, yrpg_98,yrpg_99");
        otherOrgDataSet = otherOrgDataSet.select("yrpg_org_name,yrpg_period_name,yrpg_office_no,yrpg_area_no,yrpg_userop,org,yrpg_01+yrpg_0201+yrpg_0202+yrpg_0203+yrpg_05+yrpg_06+yrpg_03+yrpg_04+yrpg_98+yrpg_99 as yrpg_amount");

        // Sums the item columns over all organizations into one row per person, so amounts borne
        // by other organizations still count toward the person's salary.
        DataSet userSumDataSet = rowsDataSet.groupBy(new String[]{"yrpg_org_name", "yrpg_period_name", "yrpg_user_ppl","yrpg_ppl_number", "yrpg_office_no", "yrpg_area_no", "yrpg_userop"}).sum("yrpg_01").sum("yrpg_0201")
                .sum("yrpg_0202").sum("yrpg_0203").sum("yrpg_05").sum("yrpg_06").sum("yrpg_03").sum("yrpg_04").sum("yrpg_98").sum("yrpg_99").finish();

        DataSet resultDataSet = userSumDataSet.leftJoin(filterReachDetailDataSet).on("yrpg_userop","yrpg_userop").select(new String[]
                {"yrpg_org_name","yrpg_period_name","yrpg_user_ppl","yrpg_ppl_number","yrpg_office_no","yrpg_area_no","yrpg_userop","yrpg_01","yrpg_0201","yrpg_0202","yrpg_0203","yrpg_05","yrpg_06","yrpg_03","yrpg_04","yrpg_98","yrpg_99","yrpg_coefficient"}).finish();
        // Maps item codes to salary fields: 01 position salary, 0201 transport, 0202 task, 0203
        // people subsidy, 05 skills, 06 daily behavior, 03 evaluation, 04 project award, 98 buckle
        // and 99 adjustment.
        resultDataSet=resultDataSet.select("yrpg_org_name," +
                "yrpg_period_name," +
                "yrpg_user_ppl," +
                "yrpg_ppl_number," +
                "yrpg_office_no," +
                "yrpg_area_no," +
                "yrpg_userop," +
                "yrpg_01 as yrpg_position_salary," +
                "yrpg_0201 as yrpg_transport_sub," +
                "yrpg_0202 as yrpg_task_subsidy," +
                "yrpg_0203 as yrpg_people_subsidy," +
                "yrpg_05 as yrpg_skills_wages," +
                "yrpg_06 as yrpg_dailybehavior," +
                "yrpg_03 as yrpg_evaluate_wages," +
                "yrpg_04 as yrpg_projectaward," +
                "yrpg_98 as yrpg_buckle_amount," +
                "yrpg_99 as yrpg_adjust_amount");
        // yrpg_salary_sum adds all ten columns, including the buckle amount, so a deduction lowers
        // the total only when it is stored as a negative value. Example: 3000 + 200 + 100 + 0 +
        // 500 + 0 + 0 + 0 + (-50) + 0 = 3750.
        resultDataSet=resultDataSet.select("yrpg_org_name," +
                "yrpg_period_name," +
                "yrpg_user_ppl," +
                "yrpg_ppl_number," +
                "yrpg_office_no," +
                "yrpg_area_no," +
                "yrpg_userop," +
                "yrpg_position_salary," +
                "yrpg_transport_sub," +
                "yrpg_task_subsidy," +
                "yrpg_people_subsidy," +
                "yrpg_skills_wages," +
                "yrpg_dailybehavior," +
                "yrpg_evaluate_wages," +
                "yrpg_projectaward," +
                "yrpg_buckle_amount," +
                "yrpg_adjust_amount," +
                "(yrpg_position_salary+yrpg_transport_sub+yrpg_task_subsidy+" +
                "yrpg_people_subsidy+yrpg_skills_wages+yrpg_dailybehavior+" +
                "yrpg_evaluate_wages+yrpg_projectaward+yrpg_buckle_amount+yrpg_adjust_amount) as yrpg_salary_sum");

        //处理备注
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", null, null);
        // Replaces the bearing organization id with its name from bos_org. That query has no
        // filter, so every organization is read.
        otherOrgDataSet = otherOrgDataSet.leftJoin(orgDataSet).on("org", "id").select(new String[]{"yrpg_userop", "name","yrpg_amount"}).finish();
        // These three steps build the remark "<org name>承担<amount>元", the exact shape
        // setRowValueRetail splits on; a person borne by several organizations gets one row whose
        // remarks are joined with ",".
        otherOrgDataSet = otherOrgDataSet.select("yrpg_userop,concat(name,'承担') as name,yrpg_amount");
        otherOrgDataSet = otherOrgDataSet.select("yrpg_userop,concat(name,yrpg_amount) as remark");
        otherOrgDataSet = otherOrgDataSet.select("yrpg_userop,concat(remark,'元') as yrpg_remark");
        otherOrgDataSet = CommonUtils.buildUserRemarkDataSet(otherOrgDataSet, this.getClass().getName(), ",");
        // People with no amounts borne by other organizations get a null yrpg_remark.
        resultDataSet = resultDataSet.leftJoin(otherOrgDataSet).on("yrpg_userop", "yrpg_userop").select(new String[]
                {"yrpg_org_name","yrpg_period_name","yrpg_user_ppl","yrpg_ppl_number","yrpg_office_no","yrpg_area_no","yrpg_userop","yrpg_position_salary","yrpg_transport_sub","yrpg_task_subsidy","yrpg_people_subsidy","yrpg_skills_wages","yrpg_dailybehavior","yrpg_evaluate_wages","yrpg_projectaward","yrpg_buckle_amount","yrpg_adjust_amount","yrpg_salary_sum","yrpg_remark"}).finish();

        //处理转化率
        DataSet rpPplDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), YRPG_RP_PPL_ID,
                "createorg,yrpg_period,yrpg_user_no.number as userNumber,concat(ROUND(yrpg_conver_rate*100,2),'%') as yrpg_conver_rate"
                , new QFilter[]{enableQFilter, statusQFilter, createOrgQFilter}, null);
        //处理调账备注
        DataSet rpAdjustDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_rp_adjust",
                "org,yrpg_period,yrpg_user_no.number as userNumber,yrpg_remark as yrpg_adjust_remarks"
                , new QFilter[]{billStatusQFilter, orgQFilter}, null);
        // Matches each person record's period against the last-period column and takes the current
        // period id from the right side. The previous period's conversion rate is thereby
        // relabelled as the current one, and records of other periods get a null period and never
        // join below. Example: with current period 105 and last period 102, a period-102 rate of
        // 0.8523 becomes "85.23%" under 105.
        rpPplDataSet=rpPplDataSet.leftJoin(lastPeriodDataSet).on("createorg", "yrpg_org_name")
                .on("yrpg_period", "yrpg_last_period")
                .select(new String[]{"createorg", "yrpg_period_name", "userNumber", "yrpg_conver_rate"}).finish();
        // Attaches the audited adjustment remark for the same organization, current period and
        // employee number.
        rpPplDataSet = rpPplDataSet.leftJoin(rpAdjustDataSet).on("createorg", "org").on("yrpg_period_name", "yrpg_period")
                .on("userNumber", "userNumber")
                .select(new String[]{"createorg", "yrpg_period_name", "userNumber", "yrpg_conver_rate", "yrpg_adjust_remarks"}).finish();
        // Joins on employee number and current period. A person without a previous-period record
        // gets a null conversion rate and a null adjustment remark.
        resultDataSet = resultDataSet.leftJoin(rpPplDataSet).on("yrpg_ppl_number", "userNumber").on("yrpg_period_name", "yrpg_period_name").select(new String[]
                {"yrpg_org_name","yrpg_period_name","yrpg_user_ppl","yrpg_conver_rate","yrpg_ppl_number","yrpg_office_no","yrpg_area_no","yrpg_userop","yrpg_position_salary","yrpg_transport_sub","yrpg_task_subsidy","yrpg_people_subsidy","yrpg_skills_wages","yrpg_dailybehavior","yrpg_evaluate_wages","yrpg_projectaward","yrpg_buckle_amount","yrpg_adjust_amount","yrpg_adjust_remarks","yrpg_salary_sum","yrpg_remark"}).finish();

        // Clears the adjustment remark when the adjustment amount is 0 and otherwise keeps it.
        resultDataSet=resultDataSet.select("yrpg_org_name," +
                "yrpg_period_name," +
                "yrpg_user_ppl," +
                "yrpg_conver_rate," +
                "yrpg_ppl_number," +
                "yrpg_office_no," +
                "yrpg_area_no," +
                "yrpg_userop," +
                "yrpg_position_salary," +
                "yrpg_transport_sub," +
                "yrpg_task_subsidy," +
                "yrpg_people_subsidy," +
                "yrpg_skills_wages," +
                "yrpg_dailybehavior," +
                "yrpg_evaluate_wages," +
                "yrpg_projectaward," +
                "yrpg_buckle_amount," +
                "yrpg_adjust_amount," +
                "(case when yrpg_adjust_amount = null then null when yrpg_adjust_amount = 0 then null else yrpg_adjust_remarks end) as yrpg_adjust_remarks," +
                "yrpg_salary_sum," +
                "yrpg_remark");

        //拼接绩效明细
        String[] bottomStrings = new String[]{"yrpg_org_name","yrpg_period_name","yrpg_user_ppl","yrpg_conver_rate","yrpg_ppl_number","yrpg_office_no","yrpg_area_no","yrpg_userop","yrpg_position_salary","yrpg_transport_sub","yrpg_task_subsidy","yrpg_people_subsidy","yrpg_skills_wages","yrpg_dailybehavior","yrpg_evaluate_wages","yrpg_projectaward","yrpg_buckle_amount","yrpg_adjust_amount","yrpg_adjust_remarks","yrpg_salary_sum","yrpg_remark"};
        QFilter exmNo = new QFilter("yrpg_assessment_no", "!=", null).or(new QFilter("yrpg_assessment_no", "=", 0L));
        // Only items loaded by getPreData are queried, so the pivot rows and its columns cover the
        // same set of items.
        QFilter assessmentQFilter = new QFilter("yrpg_assessment_no.number", "in", appraisalItemsList);
        // A null rate becomes "0%". Any other rate is multiplied by 100, rounded to two places and
        // suffixed with "%".
        DataSet reachDetailDataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getName(), YRPG_RP_REACH_DETAIL_ID,
                "yrpg_period_cal as yrpg_period" +
                        ",yrpg_user_no,yrpg_assessment_no.number as yrpg_assessment_no,yrpg_index," +
                        "yrpg_actual,CASE WHEN yrpg_rate = null THEN CONCAT(0,'%') ELSE CONCAT(round(yrpg_rate*100,2),'%') END AS yrpg_rate"
                ,
                new QFilter[]{billStatusQFilter, exmNo, orgQFilter, calPeriodQFilter, assessmentQFilter}, null);
        // Builds userOp the same way as yrpg_userop so that the pivoted rows join the wide result.
        reachDetailDataSet2 = reachDetailDataSet2.select("concat(yrpg_period,yrpg_user_no) as userOp,yrpg_assessment_no,yrpg_index,yrpg_actual,yrpg_rate");
        DataSet rows2= buildAppraisalItemsDataSet(reachDetailDataSet2);
        // The column list is the fixed columns followed by appraisalItemsDatasetFieldList, which
        // matches the pivot's item columns, so the select finds every item column on the right
        // side.
        String[] mergeArraysDataSetFields2 = mergeArrays(bottomStrings, appraisalItemsDatasetFieldList.toArray(new String[0]));
        // People with no appraisal rows get nulls in these columns from the left join, not the
        // 0.00 that the pivot writes for missing items.
        resultDataSet = resultDataSet.leftJoin(rows2).on("yrpg_userop", "userOp").select(mergeArraysDataSetFields2).finish();
        return resultDataSet;
    }



    /**
     * Audited achievement details for the organization, the selected users and the calculation
     * period (payPeriodQFilter is on yrpg_period_cal), with an assessment item set. The rate,
     * original rate and team rate are each multiplied by 100.0, rounded to two places and suffixed
     * with "%".
     */
    private DataSet getExamineDetailDataSet(QFilter billStatusQFilter, QFilter orgQFilter, QFilter payPeriodQFilter, QFilter userNoQFilter) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), YRPG_RP_REACH_DETAIL_ID, "org as yrpg_org_name,yrpg_period as yrpg_period_name,yrpg_user_no,yrpg_position_no," +
                "yrpg_assessment_no,yrpg_index,yrpg_actual," +
                "CONCAT(ROUND((yrpg_rate*100.0),2),'%') AS yrpg_rate," +
                "yrpg_standard_amount,yrpg_coefficient,yrpg_actual_amount," +
                "yrpg_index_ori,CONCAT(ROUND((yrpg_rate_ori*100.0),2),'%') AS yrpg_rate_ori," +
                "yrpg_teamindex,yrpg_teamactual,CONCAT(ROUND((yrpg_teamrate*100.0),2),'%') AS yrpg_teamrate",
                new QFilter[]{billStatusQFilter, orgQFilter, payPeriodQFilter, userNoQFilter, new QFilter("yrpg_assessment_no", "!=",null)
                .and(new QFilter("yrpg_assessment_no", "!=",0L))}, null);

    }


    /**
     * Loads the numbers of appraisal items that have status "C", are enabled and are marked for
     * the check report. It then adds three keys and three column names per item. Example:
     * "LS-0005" adds keys "LS-0005_1", "_2" and "_3", and columns "yrpg_ls_0005_1", "_2" and "_3".
     */
    private void getPreData() {
        //得到考核项目
        DynamicObjectCollection appraisalItems = QueryServiceHelper.query("yrpg_appraisal_item", "number",
                new QFilter[]{new QFilter("status", "in", "C"), new QFilter("enable", "in", "1"), new QFilter("yrpg_checkreport", "in", "1")});
        appraisalItemsList = appraisalItems.stream().map(x -> x.getString("number")).collect(Collectors.toList());
        for (String appraisalItem : appraisalItemsList) {
            appraisalItemsSonList.add(appraisalItem+"_1");
            appraisalItemsDatasetFieldList.add("yrpg_"+appraisalItem.replace("-","_").replace("LS","ls")+"_1");
            appraisalItemsSonList.add(appraisalItem+"_2");
            appraisalItemsDatasetFieldList.add("yrpg_"+appraisalItem.replace("-","_").replace("LS","ls")+"_2");
            appraisalItemsSonList.add(appraisalItem+"_3");
            appraisalItemsDatasetFieldList.add("yrpg_"+appraisalItem.replace("-","_").replace("LS","ls")+"_3");
        }

    }

    /**
     * Pivots achievement rows into one row per person key and organization, with the ten
     * salary-item columns in getSalaryTypeNumberList order. Each value is scaled to two places
     * with HALF_UP, and missing values become 0.00. Rows without a salary item are skipped, and
     * items outside the ten codes are dropped. Example: two "01" rows of 1000.456 and 200 give
     * yrpg_01 = 1200.46. Row order follows HashMap iteration.
     */
    @NotNull
    private DataSet buildItemsDataSet(DataSet salaryDataSet) {
        List<String> salaryTypeNumberList = getSalaryTypeNumberList();
        Iterator<Row> salaryIterator = salaryDataSet.copy().iterator();
        List<Field> datasetFieldList = getDatasetFieldList();
        Map<String, Map<String, BigDecimal>> userPrizeMap = new HashMap<>();
        while (salaryIterator.hasNext()) {
            Row row = salaryIterator.next();
            Long org = row.getLong("org");
            String userOp = row.getString("yrpg_userop");
            // The "=" separator lets the key be split back into userOp and org. A null org becomes
            // the text "null", and Long.valueOf then throws NumberFormatException when the rows
            // are built.
            String key = userOp + "=" + org;
            String itemsNumber = row.getString("salary_item_no");
            if (StringUtils.isEmpty(itemsNumber)) {
                continue;
            }
            if (userPrizeMap.containsKey(key)) {
                Map<String, BigDecimal> prizeMap = userPrizeMap.get(key);
                if (prizeMap.containsKey(itemsNumber)) {
                    BigDecimal bigDecimal = prizeMap.get(itemsNumber);
                    BigDecimal yrpg_actual_amount = row.getBigDecimal("yrpg_actual_amount");
                    // A null new amount leaves the stored value unchanged; a null stored one takes
                    // the new amount.
                    if (yrpg_actual_amount!=null) {
                        prizeMap.put(itemsNumber, bigDecimal==null?yrpg_actual_amount:bigDecimal.add(yrpg_actual_amount));
                    }
                } else {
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
            String[] split = key.split("=");
            valueList.add(split[0]);
            valueList.add(Long.valueOf(split[1]));
            Map<String, BigDecimal> prizeMap = userPrizeMap.get(key);
            // Values are appended in this list's order, which must match the item columns of
            // getDatasetFieldList because the builder fills columns by position.
            for (String awardTypeNumber : salaryTypeNumberList) {
                BigDecimal prizeValue = prizeMap.get(awardTypeNumber);
                if (prizeValue == null) {
                    valueList.add(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
                } else {
                    valueList.add(prizeValue.setScale(2, RoundingMode.HALF_UP));
                }
            }
            dataSetBuilder.append(valueList.toArray());
        }
        return dataSetBuilder.build();
    }


    /**
     * This order must stay aligned with columns yrpg_01 through yrpg_99 in getDatasetFieldList,
     * since buildItemsDataSet writes values by position.
     */
    private List<String> getSalaryTypeNumberList() {
        List<String> salaryTypeNumberList = new ArrayList<>();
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
     * Columns of the buildItemsDataSet result: the person key yrpg_user_op, the organization id as
     * a Long, then one decimal column per salary item.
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
     * Field names use the same transformation as getPreData, so the columns match
     * appraisalItemsDatasetFieldList. The "_3" rate field is a string and the other two are
     * decimals.
     */
    private List<Field> getAppraisalDatasetFieldList(List<String> assessmentTypeNumberList) {
        List<Field> datasetFieldList = new ArrayList<>();
        datasetFieldList.add(new Field("userOp", DataType.StringType));
        for (String s : assessmentTypeNumberList) {
            datasetFieldList.add(new Field("yrpg_"+s.replace("-","_").replace("LS","ls")+"_1", DataType.BigDecimalType));
            datasetFieldList.add(new Field("yrpg_"+s.replace("-","_").replace("LS","ls")+"_2", DataType.BigDecimalType));
            datasetFieldList.add(new Field("yrpg_"+s.replace("-","_").replace("LS","ls")+"_3", DataType.StringType));
        }
        return datasetFieldList;
    }


    /**
     * Pivots appraisal rows into one row per userOp, with index, actual and rate for each item
     * from getPreData. A later row for the same item overwrites an earlier one. Index and actual
     * become two-place decimals by way of a double, so 95.456 gives 95.46, and missing ones become
     * 0.00. The rate text is passed through and stays null when missing.
     */
    @NotNull
    private DataSet buildAppraisalItemsDataSet(DataSet wagesDataSet) {
        Iterator<Row> salaryIterator = wagesDataSet.copy().iterator();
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
                prizeMap.put(itemsNumber+"_1",row.getBigDecimal("yrpg_index"));
                prizeMap.put(itemsNumber+"_2",row.getBigDecimal("yrpg_actual"));
                prizeMap.put(itemsNumber+"_3",row.getString("yrpg_rate"));
            } else {
                HashMap<String, Object> prizeMap = new HashMap<>();
                prizeMap.put(itemsNumber+"_1",row.getBigDecimal("yrpg_index"));
                prizeMap.put(itemsNumber+"_2",row.getBigDecimal("yrpg_actual"));
                prizeMap.put(itemsNumber+"_3",row.getString("yrpg_rate"));
                userPrizeMap.put(key, prizeMap);
            }
        }
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(datasetFieldList.toArray(new Field[0])));
        for (String key : userPrizeMap.keySet()) {
            List<Object> valueList = new ArrayList<>();
            valueList.add(key);
            Map<String, Object> prizeMap = userPrizeMap.get(key);
            for (String awardTypeNumber : appraisalItemsSonList) {
                Object prizeValue = prizeMap.get(awardTypeNumber);
                // The part after the last "_" tells the rate key ("3") from the numeric ones.
                // Suffixes are always joined with "_", so "LS-0005_3" ends in "3".
                String[] split = awardTypeNumber.split("_");
                String s = split[split.length-1];
                if ("3".equals(s)) {
                    valueList.add(prizeValue);
                }else {
                    if (prizeValue == null) {
                        valueList.add(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
                    } else {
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
     * 构造组织期间-备注 dataSet
     */
    @NotNull
    private DataSet buildSumRemarkDataSet(DataSet dataSet, Map<String, DynamicObject> orgIdValue) {
        // Groups rows by organization-name text plus period-name text and sums yrpg_amount per org
        // within each group. Each group becomes one remark such as "A承担150元，B承担20元". Rows without
        // an org are skipped, and once a stored sum is null, later amounts for that org are not
        // added. The passed DataSet is read directly.
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("org_period", DataType.StringType));
        fields.add(new Field("yrpg_remark", DataType.StringType));
        Map<String, Map<String, BigDecimal>> map = new HashMap<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String key = row.getString("yrpg_org_name") + row.getString("yrpg_period_name");
            String org = row.getString("org");
            BigDecimal amount = row.getBigDecimal("yrpg_amount");
            if (StringUtils.isEmpty(org)) {
                continue;
            }
            if (map.containsKey(key)) {
                Map<String, BigDecimal> prizeMap = map.get(key);
                if (prizeMap.containsKey(org)) {
                    BigDecimal bigDecimal = prizeMap.get(org);
                    if (bigDecimal != null) {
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
            StringBuilder stringBuilder=new StringBuilder();
            for (String org : value.keySet()) {
                BigDecimal bigDecimal = value.get(org);
                // orgIdValue must hold every org key that appears in the rows.
                String name = orgIdValue.get(org).getString("name");
                stringBuilder.append(name).append("承担").append(bigDecimal==null?BigDecimal.ZERO:bigDecimal).append("元，");
            }
            // Drops the final full-width comma. Each group is created with at least one org, so
            // the builder is never empty at this point.
            values.add(stringBuilder.substring(0,stringBuilder.length()-1));
            dataSetBuilder.append(values.toArray());
        }
        return dataSetBuilder.build();
    }


    /**
     * Maps each organization and period id pair to the previous period id. The columns named
     * *_name hold Long ids, which matches the join on createorg and yrpg_period in
     * getRetailSalaryDetailDataSet.
     */
    @NotNull
    private DataSet buildLastPeriodDataSet(DataSet dataSet) {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("yrpg_org_name", DataType.LongType));
        fields.add(new Field("yrpg_period_name", DataType.LongType));
        fields.add(new Field("yrpg_last_period", DataType.LongType));
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        for (Row row : dataSet) {
            List<Object> values = new ArrayList<>();
            Long period = row.getLong("yrpg_period_name");
            values.add(row.getLong("yrpg_org_name"));
            values.add(period);
            // lastPeriodMap caches the lookup, so a period that repeats across rows or calls is
            // queried once.
            if (!lastPeriodMap.containsKey(period)) {
                lastPeriodMap.put(period, getLastPeriod(period));
            }
            values.add(lastPeriodMap.get(period));
            dataSetBuilder.append(values.toArray());
        }
        return dataSetBuilder.build();
    }


    /**
     * Returns the largest id below the given one among non-adjustment periods of type "YXQJ", so
     * period order is taken from id order. Example: with ids 101, 102 and 105 and period 105, the
     * result is 102. If no earlier period exists it throws KDBizException, and try-with-resources
     * closes the DataSet.
     */
    public long getLastPeriod(long period) {
        QFilter periodTypeQf = new QFilter("periodtype.number", "=", "YXQJ");
        QFilter isAdjustQf = new QFilter("isadjustperiod", "=", "0");
        QFilter idQf = new QFilter("id", "<", period);

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id", new QFilter[]{periodTypeQf, isAdjustQf, idQf}, "id desc", 1)) {
            if (ds.isEmpty()) {
                throw new KDBizException("获取上一期间失败，请检查会计期间");
            }
            return ds.next().getLong("id");
        }
    }


    /**
     * Concatenates two arrays in order, so {"a","b"} and {"c"} give {"a","b","c"}. It is used to
     * append the appraisal columns after the fixed salary columns.
     */
    public  String[] mergeArrays(String[] first, String[] second) {
        int newSize = first.length + second.length;
        String[] merged = new String[newSize];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
