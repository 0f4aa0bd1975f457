/*
 * Recalculates two management subsidies for supervisors picked from staffing records, during the
 * operation transaction. beginOperationTransaction passes the selected rows to calSubsidy.
 * calSubsidy reloads each record and rejects the selection unless every position code is a
 * supervisor code. It then unaudits and deletes those supervisors' existing 0202 and 0203
 * subsidies for the same periods, and creates two new audited subsidy records per row. The first
 * amount is tiered on the summed performance index of the supervisor and the team members who
 * report to them. The second is tiered on the record's team headcount, and any failure throws a
 * business exception.
 */
package yrpg.slm.rp.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rp.common.util.CommonUtils;

/**
 * <p>
 * <code>[人员定岗]无销控岗的计算-操作插件</code>
 * </p>
 */
public class RpUserPplCalGrantOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    public static final Log log = LogFactory.getLog(RpUserPplCalGrantOpPlugin.class);

    private static final String CAL_GRANT = "yrpg_cal_grant";

    /**人员定岗实体*/
    private static final String YRPG_RP_PPL_ID = "yrpg_rp_ppl";

    /**人员补助实体 */
    private static final String YRPG_RP_PERSON_SUB_ID = "yrpg_rp_person_subsidy";

    /**创建组织 */
    private static final String FIELD_CREATE_ORG = "createorg";

    /**期间 */
    private static final String FIELD_YRPG_PERIOD = "yrpg_period";

    /** 主管岗位编码 */
    private static final List<String> SUPERVISOR_NUMBER_LIST = new ArrayList<>();

    static {
        // Only records whose position code is in this list pass the check in calSubsidy; any other
        // code rejects the whole selection.
        SUPERVISOR_NUMBER_LIST.add("LS-0020");
        SUPERVISOR_NUMBER_LIST.add("LS-0021");
    }

    /** 高管补助编码 */
    private static final List<String> SUBSIDY_NUMBER_LIST = new ArrayList<>();

    static {
        // These codes pick which existing subsidies are unaudited and deleted; the replacement
        // items are looked up by the same two codes separately when the new records are built.
        SUBSIDY_NUMBER_LIST.add("0202");
        SUBSIDY_NUMBER_LIST.add("0203");
    }

    /**
     * 操作开始前事务性操作
     * @param e 操作参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs inside the operation transaction, so an exception thrown during recalculation stops
        // the operation.
        calSubsidy(dataEntities);
    }

    /**
     * 点击确定，撤销之前补助项，重新生成补助项
     * @param dynamicObjects 选中的行
     */
    private void calSubsidy(DynamicObject[] dynamicObjects) {
        // The whole recalculation sits in one try block, so any failure, checked or runtime, ends
        // up as a KDBizException at the bottom.
        try {
            // 启用
            QFilter enableQFilter = new QFilter("enable", "=", "1");
            // 已审核
            QFilter statusQFilter = new QFilter("status", "=", "C");
            // 选中的行的人员定岗
            List<DynamicObject> list = new ArrayList<>();
            // 选中的行的主管ID集合
            List<Long> userNoIdList = new ArrayList<>();
            // 选中行的期间ID集合
            List<Long> periodIdList = new ArrayList<>();
            // 选中行的主管+期间
            QFilter userPeriodQFilter = null;
            // First pass: validate every selected row and gather filters before anything is
            // changed, so a rejected row leaves existing subsidies untouched.
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Each row is reloaded by id from the staffing entity. All later reads of
                // position, user, period, createorg and team headcount use these reloaded objects,
                // not the operation's data entities.
                long id = dynamicObject.getLong("id");
                // 根据id查询选中的行
                DynamicObject pplDynamicObject = BusinessDataServiceHelper.loadSingle(YRPG_RP_PPL_ID, new QFilter[] {new QFilter("id", "=", id)});
                list.add(pplDynamicObject);
                // 获取人员定岗的岗位编码
                String positionNumber = pplDynamicObject.getDynamicObject("yrpg_position_no").getString("number");
                // 获取人员定岗的用户
                DynamicObject userNoDynamicObject = pplDynamicObject.getDynamicObject("yrpg_user_no");
                // 获取人员定岗的期间
                DynamicObject periodDynamicObject = pplDynamicObject.getDynamicObject("yrpg_period");
                // User and period names are read here only for the rejection message below.
                String userNoName = userNoDynamicObject.getString("name");
                String periodName = periodDynamicObject.getString("name");
                // The first row whose position code is not a supervisor code throws, naming the
                // user and period, so a mixed selection is rejected as a whole.
                if (!SUPERVISOR_NUMBER_LIST.contains(positionNumber)) {
                    String prompt = "人员" + userNoName + "在" + periodName + "的岗位不是主管岗位，请重选择已审核、可用、"
                        + "岗位为零售主管的人员定岗表！";
                    throw new KDBizException(prompt);
                }

                // The user IDs and period IDs are collected separately for the later "in" query; the
                // pair filter keeps it to the exact selected user and period pairs.
                userNoIdList.add(userNoDynamicObject.getLong("id"));
                periodIdList.add(periodDynamicObject.getLong("id"));
                QFilter pairQFilter = new QFilter("yrpg_user_no", "=", userNoDynamicObject.getLong("id")).and(new QFilter("yrpg_period", "=", periodDynamicObject.getLong("id")));
                // Example: rows (user A, period 1) and (user B, period 2) give (A and 1) or (B and
                // 2), so a subsidy for A in period 2 is excluded even though both ids are in the
                // in-lists.
                userPeriodQFilter = userPeriodQFilter == null ? pairQFilter : userPeriodQFilter.or(pairQFilter);
            }
            //查询选中的主管的补助项
            DynamicObject[] subsidyDynamicObjects = BusinessDataServiceHelper.load(YRPG_RP_PERSON_SUB_ID,
                CommonUtils.getAllFields4Load(YRPG_RP_PERSON_SUB_ID),
                new QFilter[] {enableQFilter, statusQFilter,  new QFilter("yrpg_user_no", "in", userNoIdList),
                    new QFilter("yrpg_period", "in", periodIdList), userPeriodQFilter, new QFilter("yrpg_subsidy_no.number", "in", SUBSIDY_NUMBER_LIST)});

            //撤销补助
            OperationResult unAuditOperationResult = OperationServiceHelper.executeOperate("unaudit", YRPG_RP_PERSON_SUB_ID, subsidyDynamicObjects, operateOption);
            // Unaudit runs before delete on the same loaded array; if it fails, its message is
            // thrown and nothing is deleted or recreated.
            if (!unAuditOperationResult.isSuccess()) {
                throw new KDBizException(unAuditOperationResult.getMessage());
            }

            //删除补助
            OperationResult deleteOperationResult = OperationServiceHelper.executeOperate("delete", YRPG_RP_PERSON_SUB_ID, subsidyDynamicObjects, null);
            // Only after both unaudit and delete succeed are the new subsidies built, so the old
            // records are gone before their replacements are saved.
            if (!deleteOperationResult.isSuccess()) {
                throw new KDBizException(deleteOperationResult.getMessage());
            }

            // 重新生成补助
            // 已审核
            QFilter billStatusQFilter = new QFilter("billstatus", "=", "C");
            // 是否计入编制为是
            QFilter headcountQFilter = new QFilter("yrpg_include_headcount", "=", true);
            // 业绩指标单据类型
            QFilter billTypeNumberQFilter = new QFilter("number", "=", "yrpg_rp_index_person_BT1");
            // 管理指标编码
            QFilter subsidyItemNumberQFilter1 = new QFilter("number", "=", "0202");
            // 管理编制补助编码
            QFilter subsidyItemNumberQFilter2 = new QFilter("number", "=", "0203");
            // 查询零售店长单据类型
            Long billTypeId = BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[] {enableQFilter, statusQFilter, billTypeNumberQFilter})
                .getLong("id");
            // 根据编码查询管理指标补助项
            DynamicObject subsidyItemDynamicObject1 = BusinessDataServiceHelper.loadSingle("yrpg_rp_subsidy_item", "id", new QFilter[] {enableQFilter, statusQFilter, subsidyItemNumberQFilter1});
            // 根据编码查询管理编制补助项
            DynamicObject subsidyItemDynamicObject2 = BusinessDataServiceHelper.loadSingle("yrpg_rp_subsidy_item", "id", new QFilter[] {enableQFilter, statusQFilter, subsidyItemNumberQFilter2});
            // 单据类型
            QFilter billTypeIdQFilter = new QFilter("yrpg_bill_type.id", "=", billTypeId);

            // Second pass: for each validated staffing record, build and save one 0202
            // management-index subsidy and one 0203 management-headcount subsidy, both written
            // with status C, enabled, and fixed creator, modifier and auditor ids.
            for (DynamicObject pplDynamicObject : list) {
                // 获取选中的人员定岗的主管
                DynamicObject userNoDynamicObject = pplDynamicObject.getDynamicObject("yrpg_user_no");
                Long userNoId = userNoDynamicObject.getLong("id");
                // 获取人员定岗的创建组织
                DynamicObject createOrgDynamicObject = pplDynamicObject.getDynamicObject("createorg");
                Long orgId = createOrgDynamicObject.getLong("id");
                // 获取人员定岗的期间
                DynamicObject periodDynamicObject = pplDynamicObject.getDynamicObject("yrpg_period");
                Long periodId = periodDynamicObject.getLong("id");
                // 根据创建组织+期间查询
                QFilter createOrgQFilter = new QFilter("createorg", "=", orgId);
                // Staffing records are matched on createorg, while performance-index bills are
                // matched on org; both use the organisation id taken from the selected record.
                QFilter orgQFilter = new QFilter("org", "=", orgId);
                QFilter periodQFilter = new QFilter("yrpg_period", "=", periodId);
                // 人员定岗的主管
                QFilter superiorQFilter = new QFilter("yrpg_superior_no", "=", userNoId);

                // 查询与选中的主管在同一家门店的所有零售店长
                // 根据创建组织+期间+是否计入编制为是查询+行上的主管等于选中的主管
                DynamicObject[] pplsDynamicObject = BusinessDataServiceHelper.load(YRPG_RP_PPL_ID, "yrpg_user_no",
                    new QFilter[] {enableQFilter, statusQFilter, createOrgQFilter, periodQFilter, headcountQFilter, superiorQFilter}, null);
                // 获取所有零售店长的ID
                Set<Long> userIds = Arrays.stream(pplsDynamicObject).map(x -> x.getLong("yrpg_user_no.id")).collect(Collectors.toSet());
                // 需要加上选中的主管
                userIds.add(userNoId);
                // 查询所有零售店长+选中的主管的业绩指标
                // 根据 创建组织+期间+人员（零售店长）+单据类型
                QFilter userNoQFilter = new QFilter("yrpg_user_no.id", "in", userIds);
                // The team is every enabled, audited staffing record in the same organisation and
                // period that counts toward headcount and names this supervisor as superior, plus
                // the supervisor. Their audited performance-index bills of the looked-up bill type
                // are summed from zero, so no matching bills gives an index of 0 and no 0202
                // amount.
                DynamicObject[] indexPersonDynamicObjects = BusinessDataServiceHelper.load("yrpg_rp_index_person", "yrpg_index",
                    new QFilter[] {billStatusQFilter, orgQFilter, periodQFilter, billTypeIdQFilter, userNoQFilter}, null);
                // 将所有零售店长的业绩指标求和
                BigDecimal indexBigDecimal = Arrays.stream(indexPersonDynamicObjects)
                    .map(dynamicObject -> dynamicObject.getBigDecimal("yrpg_index"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                //管理指标补助项
                DynamicObject subsidyDynamicObject1 = BusinessDataServiceHelper.newDynamicObject(YRPG_RP_PERSON_SUB_ID);
                //创建组织
                subsidyDynamicObject1.set("createorg", createOrgDynamicObject);
                //期间
                subsidyDynamicObject1.set("yrpg_period", periodDynamicObject);
                //主管用户
                subsidyDynamicObject1.set("yrpg_user_no", userNoDynamicObject);
                //本位币
                subsidyDynamicObject1.set("yrpg_currencyfield", "1");
                //控制策略
                subsidyDynamicObject1.set("ctrlstrategy", "6");
                //状态
                subsidyDynamicObject1.set("status", "C");
                //启用
                subsidyDynamicObject1.set("enable", "1");
                //补助项
                subsidyDynamicObject1.set("yrpg_subsidy_no", subsidyItemDynamicObject1);
                //业绩指标
                subsidyDynamicObject1.set("yrpg_govern_index", indexBigDecimal.multiply(new BigDecimal("10000")));
                //补助
                BigDecimal subsidyAmount1 = BigDecimal.ZERO;
                // Tiers on the unscaled index sum: above 50 and below 100 gives 500, 100 up to
                // below 150 gives 1000, 150 or more gives 1500, and 50 or less stays 0. Example: a
                // sum of 1.2 is stored as 12000 in the governed index but earns 0; a sum of 120
                // earns 1000.
                if (new BigDecimal(50).compareTo(indexBigDecimal) < 0  && new BigDecimal(100).compareTo(indexBigDecimal) > 0) {
                    subsidyAmount1 = new BigDecimal(500);
                }

                if (new BigDecimal(100).compareTo(indexBigDecimal) <= 0 && new BigDecimal(150).compareTo(indexBigDecimal) > 0) {
                    subsidyAmount1 = new BigDecimal(1000);
                }

                // The three ranges do not overlap, so at most one of these assignments applies to
                // a given sum.
                if (new BigDecimal(150).compareTo(indexBigDecimal) <= 0) {
                    subsidyAmount1 = new BigDecimal(1500);
                }

                subsidyDynamicObject1.set("yrpg_subsidy_amount", subsidyAmount1);

                //创建人
                subsidyDynamicObject1.set("creator", 1981236688147473408L);
                //创建时间
                subsidyDynamicObject1.set("createtime", new Date());
                //修改时间
                subsidyDynamicObject1.set("modifytime", new Date());
                //修改人
                subsidyDynamicObject1.set("modifier", 1981236688147473408L);
                //审核人
                subsidyDynamicObject1.set("yrpg_auditor", 1981236688147473408L);
                //审核时间
                subsidyDynamicObject1.set("yrpg_auditdate", new Date());

                // 保存补助情况
                // 管理编制补助项
                // 获取主管带的团队的数量
                long headCount = pplDynamicObject.getLong("yrpg_team_headcount");
                // The headcount used for the 0203 tiers comes from the selected record's team
                // headcount field, not from the number of team records loaded above.
                DynamicObject subsidyDynamicObject2 = BusinessDataServiceHelper.newDynamicObject(YRPG_RP_PERSON_SUB_ID);
                //创建组织
                subsidyDynamicObject2.set("createorg", createOrgDynamicObject);
                //期间
                subsidyDynamicObject2.set("yrpg_period", periodDynamicObject);
                //主管用户
                subsidyDynamicObject2.set("yrpg_user_no", userNoDynamicObject);
                //本位币
                subsidyDynamicObject2.set("yrpg_currencyfield", "1");
                //控制策略
                subsidyDynamicObject2.set("ctrlstrategy", "6");
                //状态
                subsidyDynamicObject2.set("status", "C");
                //启用
                subsidyDynamicObject2.set("enable", "1");
                //补助项
                subsidyDynamicObject2.set("yrpg_subsidy_no", subsidyItemDynamicObject2);
                //管控人数
                subsidyDynamicObject2.set("yrpg_govern_num", headCount);
                //补助
                BigDecimal subsidyAmount2 = BigDecimal.ZERO;
                // Tiers on headcount: 5 to 8 gives 1000, 9 to 12 gives 1500, and fewer than 5 or
                // more than 12 leaves 0. Example: a team of 7 earns 1000, a team of 13 earns 0.
                if (headCount >= 5 && headCount < 9) {
                    subsidyAmount2 = new BigDecimal(1000);
                }

                if (headCount >= 9 && headCount <= 12) {
                    subsidyAmount2 = new BigDecimal(1500);
                }

                subsidyDynamicObject2.set("yrpg_subsidy_amount", subsidyAmount2);
                //创建人
                subsidyDynamicObject2.set("creator", 1981236688147473408L);
                //创建时间
                subsidyDynamicObject2.set("createtime", new Date());
                //修改时间
                subsidyDynamicObject2.set("modifytime", new Date());
                //修改人
                subsidyDynamicObject2.set("modifier", 1981236688147473408L);
                //审核人
                subsidyDynamicObject2.set("yrpg_auditor", 1981236688147473408L);
                //审核时间
                subsidyDynamicObject2.set("yrpg_auditdate", new Date());

                // Each subsidy is saved in its own call with a fresh OperateOption, and both saves
                // are issued before either result is checked.
                OperationResult operationResult1 = SaveServiceHelper.saveOperate(YRPG_RP_PERSON_SUB_ID,
                    new DynamicObject[] {subsidyDynamicObject1}, OperateOption.create());
                OperationResult operationResult2 = SaveServiceHelper.saveOperate(YRPG_RP_PERSON_SUB_ID,
                    new DynamicObject[] {subsidyDynamicObject2}, OperateOption.create());

                // One builder gathers validation messages for both checks; the second check is
                // reached only when the first save succeeded, so by then it holds only the second
                // save's messages.
                StringBuilder errorMessage = new StringBuilder();
                if (!operationResult1.isSuccess()) {
                    ValidateResultCollection validateResult = operationResult1.getValidateResult();
                    validateResult.getValidateErrors().forEach(x -> {
                        x.getAllErrorInfo().forEach(y -> {
                            errorMessage.append(y.getMessage());
                        });
                    });
                    // The message names the supervisor, the period and code 0202, followed by the
                    // result message and every collected validation error text.
                    throw new KDBizException(
                        "保存" + userNoDynamicObject.getString("name") + "主管在" + periodDynamicObject.getString("name")
                            + "补助编码为0202的补助项失败，失败原因为：" + operationResult1.getMessage() + errorMessage);
                }

                if (!operationResult2.isSuccess()) {
                    ValidateResultCollection validateResult = operationResult2.getValidateResult();
                    validateResult.getValidateErrors().forEach(x -> {
                        x.getAllErrorInfo().forEach(y -> {
                            errorMessage.append(y.getMessage());
                        });
                    });
                    // Same report for the 0203 record; throwing here also skips the remaining
                    // selected rows.
                    throw new KDBizException(
                        "保存" + userNoDynamicObject.getString("name") + "主管在" + periodDynamicObject.getString("name")
                            + "补助编码为0203的补助项失败，失败原因为：" + operationResult2.getMessage() + errorMessage);
                }
            }
        } catch(Exception e) {
            // Every exception, including the KDBizExceptions thrown above, is rethrown as a new
            // KDBizException carrying only the original message.
            throw new KDBizException(e.getMessage());
        }
    }
}
