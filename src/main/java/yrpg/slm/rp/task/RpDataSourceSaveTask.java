/*
 * Turns a batch of JSON rows, passed to a scheduled task under "list", into new yrpg_rp_date_src
 * records that all carry the task tag passed as "task_tag". A first pass over the rows collects
 * org, period, user, goods and branch office ids. One query per lookup then fetches personnel
 * positions and superiors, area managers, and retail and B2C product codes for the whole batch. A
 * second pass builds one record per row from the row and those lookups, and all records are saved
 * in a single call. The code then counts every record carrying the tag and, when that count equals
 * the main task's yrpg_datanum, calls the remote unlock service with "complete"; any throwable
 * inside the try block calls it with "error" instead.
 */
package yrpg.slm.rp.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class RpDataSourceSaveTask extends AbstractTask implements Plugin {

    private static final Log log = LogFactory.getLog(RpDataSourceSaveTask.class);

    private static final String[] otherFields = new String[]{
            "yrpg_flownumber",//原数据单据编号-flownumber
            "yrpg_flowbillname",//汇报流向-flowbillname
            "yrpg_org",// 终端组织-org
            "createorg",//终端组织-createorg
            "name",//终端客户名称-name
            "yrpg_orgdept",//终端部门-orgdept
            "enable",//终端客户是否启用-enable
            "yrpg_flowlabel",//客户属性-flowlabel
            "yrpg_flowtype",//流向类型yrpg_flowType
            "yrpg_biztype",//业务类型yrpg_biztype 客户属性
            ""//仓库、下游客户、下游客户编码、下游客户名称
    };

    /**
     * 分组唯一标识
     */
    private static final String[] groupFields = new String[]{
            "createorg",//归属组织 - yrpg_SrcBill.createorg
            "yrpg_period",//期间 -yrpg_SrcBill.yrpg_period
            "yrpg_flowlabel",//客户属性id
            "yrpg_upcustomer",//上游客户id
            "yrpg_downcustomer",//下游客户id
            "yrpg_goods",//商品id
            "yrpg_biztype",//业务类型id
            "yrpg_sourcedata",//数据来源id
            "yrpg_flowtype",//流向类型
            "yrpg_firstsalesteam",//一级销售团队id
            "yrpg_secsalesteam",//二级销售团队id
            "yrpg_oneperson",
            "yrpg_secperson",
            "yrpg_headperson",
            "yrpg_disperson",
            "yrpg_terminalperson",
            "yrpg_outboundprice",//出库价
            "yrpg_baseprice",//不含税基本价
            "yrpg_examineprice",//含税基本价
            "yrpg_openprice"//不含税开票价
    };


    private static final String[] sumFields = new String[]{
            "yrpg_baseqty",//基本数量
            "yrpg_amount",//基本金额
            "yrpg_examineamount",//含税基本金额
            "yrpg_openamount"//不含税开票金额
    };

    /**
     * Expects map to hold a List of JSONObject under "list" and a String under "task_tag". The tag
     * links this run to its yrpg_rb_main_task row and is also written to every saved record so
     * they can be counted afterwards.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        List<JSONObject> targetBills = (List<JSONObject>) map.get("list");
        String taskTag = (String) map.get("task_tag");

        //如果为空，不需要做任何的操作，直接返回
        if (targetBills.isEmpty()) {
            // Returning here skips the main task lookup, the save and the unlock call, so an empty
            // batch leaves the main task's lock state unchanged.
            return;
        }
        //查询主任务表
        DynamicObject task = BusinessDataServiceHelper.loadSingle("yrpg_rb_main_task", new QFilter[]{new QFilter("yrpg_tag", "=", taskTag)});
        // yrpg_datanum is the record count the main task expects under this tag. It is read before
        // the try block so the catch can still pass the same task to the unlock call.
        int dataNum = task.getInt("yrpg_datanum");

        // Everything from here to the completion check shares one catch on Throwable, so a failed
        // lookup, build or save leads to an "error" unlock rather than escaping the task.
        try {
            List<DynamicObject> bills = new ArrayList<>();

            // Using sets means each id appears only once in the IN filters below. fastjson's
            // getLong returns null for a missing key, so a row without one of these fields adds
            // null to its set.
            Set<Long> orgIds = new HashSet();
            Set<Long> userIds = new HashSet();
            Set<Long> periodIds = new HashSet();
            Set<Long> goodIds = new HashSet();
            Set<Long> branchOfficeIds = new HashSet();

            // Ids are gathered before any record is built so that each lookup runs as one query
            // for the whole batch rather than once per row.
            targetBills.forEach(jsonObject -> {
                orgIds.add(jsonObject.getLong("createorg"));
                periodIds.add(jsonObject.getLong("yrpg_period"));

                // The terminal person and the four person fields below share one set because
                // getAdminMap keys its results by user id, whatever role that user holds on the
                // row.
                userIds.add(jsonObject.getLong("yrpg_terminalperson"));

                goodIds.add(jsonObject.getLong("yrpg_goods"));

                userIds.add(jsonObject.getLong("yrpg_oneperson"));
                userIds.add(jsonObject.getLong("yrpg_secperson"));
                userIds.add(jsonObject.getLong("yrpg_headperson"));
                userIds.add(jsonObject.getLong("yrpg_disperson"));

                // Branch office ids are the area ids that getManagerMap filters and keys on.
                branchOfficeIds.add(jsonObject.getLong("yrpg_branchofficenum"));
            });

            // The lookup keys are the org id, period id and user id joined with "_", e.g.
            // "12_34_5", so different triples never share a key.
            Map<String, Map<String, Long>> adminMap = getAdminMap(orgIds, userIds, periodIds);
            // Both product maps go from goods id to the id of a product record; a goods id with no
            // match is simply absent from the map.
            Map<Long, Long> collectionMap = getCollectionMap(goodIds);
            Map<Long, Long> b2cKeyCollectionMap = getB2cKeyCollectionMap(goodIds);

            // The keys have the form org_period_area, built from the same three row values as
            // managerKey below.
            Map<String, Map<String, Long>> managerMap = getManagerMap(orgIds, branchOfficeIds, periodIds);

            targetBills.forEach(row -> {
                // One new record is built for each row, and bills keeps the rows' order.
                DynamicObject targetBill = BusinessDataServiceHelper.newDynamicObject("yrpg_rp_date_src");

                CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("yrpg_rp_date_src", targetBill, null);
                // The number comes from the entity's code rule. When the rule yields an empty
                // string, the record falls back to a freshly generated long id as text, so number
                // is never left empty.
                String billNo = CodeRuleServiceHelper.getNumber(codeRuleInfo, targetBill);
                if (StringUtils.isEmpty(billNo)) {
                    billNo = String.valueOf(ID.genLongId());
                }
                targetBill.set("number", billNo);

                targetBill.set("createorg_id", row.get("createorg"));//归属组织
                targetBill.set("yrpg_period_id", row.get("yrpg_period"));//期间

                targetBill.set("yrpg_flowlabel_id", row.getLong("yrpg_flowlabel"));//客户属性
                targetBill.set("yrpg_upcustomer_id", row.getLong("yrpg_upcustomer"));//上游客户

                targetBill.set("yrpg_downcustomer_id", row.getLong("yrpg_downcustomer"));//下游客户 - 可以维护，如果没有维护则合并到终端
                targetBill.set("yrpg_goods_id", row.getLong("yrpg_goods"));//商品id
                // Map.get returns null when the goods id has no retail product, and null is what
                // the field then receives.
                targetBill.set("yrpg_retail_no", collectionMap.get(row.getLong("yrpg_goods")));//商超代码编码 - yrpg_retail_product
                targetBill.set("yrpg_b2c_retail_no", b2cKeyCollectionMap.get(row.getLong("yrpg_goods")));//商超代码编码 - yrpg_rp_b2c_key_pro

                targetBill.set("yrpg_biztype_id", row.getLong("yrpg_biztype"));//业务类型id
                targetBill.set("yrpg_sourcedata_id", row.getLong("yrpg_sourcedata"));//数据来源id
                targetBill.set("yrpg_contribute", row.getBigDecimal("yrpg_contribute"));//贡献比例

                targetBill.set("yrpg_flowbillnamesou", row.getString("yrpg_flowbillnamesou"));//原数据流向单据编码
                targetBill.set("yrpg_flowtype", row.getString("yrpg_flowtype"));//流向类型

                targetBill.set("yrpg_firstsalesteam_id", row.getLong("yrpg_firstsalesteam"));//一级销售团队id
                targetBill.set("yrpg_secsalesteam_id", row.getLong("yrpg_secsalesteam"));//二级销售团队id

                //一级队长
                String yrpg_onepersonkey = row.getString("createorg") + "_" + row.getString("yrpg_period") + "_" + row.getString("yrpg_oneperson");
                targetBill.set("yrpg_oneperson_id", row.getLong("yrpg_oneperson"));//一级队长id
                // getOrDefault with an empty map turns a missing person entry into a null post
                // number instead of a NullPointerException on get.
                targetBill.set("yrpg_one_post_no", adminMap.getOrDefault(yrpg_onepersonkey, new HashMap<>()).get("yrpg_position_no"));//一级队长岗位id

                //二级队长
                String yrpg_secpersonkey = row.getString("createorg") + "_" + row.getString("yrpg_period") + "_" + row.getString("yrpg_secperson");
                targetBill.set("yrpg_secperson_id", row.getLong("yrpg_secperson"));//二级队长id
                targetBill.set("yrpg_sec_post_no", adminMap.getOrDefault(yrpg_secpersonkey, new HashMap<>()).get("yrpg_position_no"));//二级队长岗位id

                //地头蛇
                String yrpg_headpersonkey = row.getString("createorg") + "_" + row.getString("yrpg_period") + "_" + row.getString("yrpg_headperson");
                targetBill.set("yrpg_headperson_id", row.getLong("yrpg_headperson"));//地头蛇id
                targetBill.set("yrpg_head_post_no", adminMap.getOrDefault(yrpg_headpersonkey, new HashMap<>()).get("yrpg_position_no"));//地头蛇岗位id

                //分销内勤
                String yrpg_dispersonkey = row.getString("createorg") + "_" + row.getString("yrpg_period") + "_" + row.getString("yrpg_disperson");
                targetBill.set("yrpg_disperson_id", row.getLong("yrpg_disperson"));//分销内勤id
                targetBill.set("yrpg_dis_post_no", adminMap.getOrDefault(yrpg_dispersonkey, new HashMap<>()).get("yrpg_position_no"));//分销内勤岗位id

                // The distribution clerk's second-level superior comes from the same disperson
                // entry that supplies the clerk's post number on the line above.
                targetBill.set("yrpg_dis2ndsuperior_no", adminMap.getOrDefault(yrpg_dispersonkey, new HashMap<>()).get("yrpg_2ndsuperior_no"));//分销内勤二次上级


                //服务专员
                String key = row.getString("createorg") + "_" + row.getString("yrpg_period") + "_" + row.getString("yrpg_terminalperson");
                targetBill.set("yrpg_terminalperson_id", row.getLong("yrpg_terminalperson"));//服务专员id
                // Only the terminal person's entry is checked for null. When it is absent, the
                // superior, second superior and terminal post fields are never set on the record.
                Map<String, Long> adminDetailMap = adminMap.get(key);
                if (adminDetailMap != null) {
                    targetBill.set("yrpg_superior_no", adminDetailMap.get("yrpg_superior_no"));//上级编号
                    targetBill.set("yrpg_2ndsuperior_no", adminDetailMap.get("yrpg_2ndsuperior_no"));//二次上级
                    targetBill.set("yrpg_terminal_post_no", adminDetailMap.get("yrpg_position_no"));//服务专员岗位编号
                }

                //管理大区
                String managerKey = row.getString("createorg") + "_" + row.getString("yrpg_period") + "_" + row.getString("yrpg_branchofficenum");
                // An area entry may hold only one of lszg and qyjl; get then returns null for the
                // other, and that null is what gets stored.
                Map<String, Long> managerDetailMap = managerMap.get(managerKey);
                if (managerDetailMap != null) {
                    //利润专员
                    targetBill.set("yrpg_re_director", managerDetailMap.get("lszg"));//利润专员
                    //区域经理
                    targetBill.set("yrpg_org_manage", managerDetailMap.get("qyjl"));//区域经理
                }
                targetBill.set("yrpg_outboundprice", row.getBigDecimal("yrpg_outboundprice"));//出库价
                targetBill.set("yrpg_baseprice", row.getBigDecimal("yrpg_baseprice"));//不含税基本价
                targetBill.set("yrpg_examineprice", row.getBigDecimal("yrpg_examineprice"));//含税基本价
                targetBill.set("yrpg_openprice", row.getBigDecimal("yrpg_openprice"));//不含税开票价

                targetBill.set("yrpg_baseqty", row.getBigDecimal("yrpg_baseqty"));//基本数量
                targetBill.set("yrpg_amount", row.getBigDecimal("yrpg_amount"));//基本金额
                targetBill.set("yrpg_examineamount", row.getBigDecimal("yrpg_examineamount"));//含税基本金额
                targetBill.set("yrpg_openamount", row.getBigDecimal("yrpg_openamount"));//不含税开票金额

                targetBill.set("createorg_id", row.getLong("createorg_id"));//事业部
                targetBill.set("yrpg_orgdept_id", row.getLong("yrpg_orgdept_id"));//终端部门
                targetBill.set("yrpg_billdate", row.getDate("yrpg_billdate"));//单据日期
                targetBill.set("yrpg_bizdate", row.getDate("yrpg_bizdate"));//业务日期
                targetBill.set("yrpg_year", row.getInteger("yrpg_year"));//年度
                targetBill.set("yrpg_month", row.getInteger("yrpg_month"));//月份
                targetBill.set("yrpg_accountman_id", row.getLong("yrpg_accountman_id"));//创建人
                targetBill.set("yrpg_org_id", row.getLong("yrpg_org_id"));//终端组织
                targetBill.set("yrpg_customerclient_id", row.getLong("yrpg_customerclient_id"));//客户
                targetBill.set("yrpg_onebizcompany_id", row.getLong("yrpg_onebizcompany_id"));//一级业务公司
                targetBill.set("yrpg_onecushanneltype_id", row.getLong("yrpg_onecushanneltype_id"));//一级销售渠道类型
                targetBill.set("yrpg_secbizcompany_id", row.getLong("yrpg_secbizcompany_id"));//二级业务公司
                targetBill.set("yrpg_twocushanneltype_id", row.getLong("yrpg_twocushanneltype_id"));//二级销售渠道类型
                targetBill.set("yrpg_chainheadcus_id", row.getLong("yrpg_chainheadcus_id"));//连锁总部客户
                targetBill.set("yrpg_chaindiscus_id", row.getLong("yrpg_chaindiscus_id"));//连锁配送客户
                targetBill.set("yrpg_terminal_id", row.getLong("yrpg_terminal_id"));//终端类别
                targetBill.set("yrpg_collectioncode_id", row.getLong("yrpg_collectioncode_id"));//收款代码
                targetBill.set("yrpg_currency_id", row.getLong("yrpg_currency_id"));//币别ID
                targetBill.set("yrpg_taxrate", row.getBigDecimal("yrpg_taxrate"));//销售税率
                targetBill.set("yrpg_mainbaseunit_id", row.getLong("yrpg_mainbaseunit_id"));//主基本单位
                targetBill.set("yrpg_expirationdate", row.getDate("yrpg_expirationdate"));//保质期
                targetBill.set("yrpg_key_product", row.getBoolean("yrpg_key_product"));//是否王品
                targetBill.set("yrpg_is_scale_store", row.getString("yrpg_is_scale_store"));//是否规模店稳定
                targetBill.set("yrpg_subsidiarynum", row.getLong("yrpg_subsidiarynum"));//市级编号
                targetBill.set("yrpg_orgdept", row.getLong("yrpg_orgdept"));//归属部门
                targetBill.set("yrpg_branchofficenum", row.getLong("yrpg_branchofficenum"));//管理大区id
                // The constant 10 is written to every record regardless of the row.
                targetBill.set("bitindex", 10);//精度
                targetBill.set("yrpg_stanmarketrate", row.getBigDecimal("yrpg_stanmarketrate"));//折标市占率
                targetBill.set("yrpg_stanmarketamount", row.getBigDecimal("yrpg_stanmarketamount"));//折标市场额
                targetBill.set("yrpg_managerate", row.getBigDecimal("yrpg_managerate"));//占管理市占率
                targetBill.set("yrpg_manageamount", row.getBigDecimal("yrpg_manageamount"));//占管理市场额
                targetBill.set("yrpg_averagefare", row.getBigDecimal("yrpg_averagefare"));//平均费用率
                targetBill.set("yrpg_contributeamount", row.getBigDecimal("yrpg_contributeamount"));//贡献额
                targetBill.set("yrpg_recalperiod_id", row.getLong("yrpg_recalperiod_id"));//生单期间
                // The id of the source row is kept on the new record.
                targetBill.set("yrpg_src_id", row.getLong("id"));//来源表id
                // The row's creator is also used as modifier and auditor below, and all three
                // timestamps come from separate new Date() calls made while the record is built.
                targetBill.set("creator", row.getLong("creator"));//创建人
                targetBill.set("createtime", new Date());//创建时间
                targetBill.set("modifier", row.getLong("creator"));//修改人
                targetBill.set("modifytime", new Date());//修改时间
                targetBill.set("yrpg_auditor", row.getLong("creator"));//审核人
                targetBill.set("yrpg_auditdate", new Date());//审核日期
                // Records are saved directly in status C and enable "1", the same values the
                // lookups in this class use to select active records.
                targetBill.set("status", "C");//单据状态
                targetBill.set("enable", "1");//数据状态
                // The tag is what the completion query filters on, so a record saved without it
                // would not count toward dataNum.
                targetBill.set("yrpg_tag", taskTag);
                targetBill.set("ctrlstrategy", "6");//控制策略
                bills.add(targetBill);
            });
            // All records are saved in one call. If it throws, the catch sends "error" and the
            // completion check is skipped.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[bills.size()]));

            //校验数据完成
            //查询当前任务标识下所生成物数据量是否等于主任务中总的数据量
            DataSet doneSum = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_rp_date_src", "id", new QFilter[]{new QFilter("yrpg_tag", "=", taskTag)}, null);
            int doneCount = doneSum.count("id", true);
            // The DataSet is closed once the count is read so that its resources are released.
            doneSum.close();


            // Only an exact match triggers the "complete" unlock; a count below or above dataNum
            // leaves the unlock to whichever run's save brings the total to dataNum.
            if (dataNum == doneCount) {
                //调用解锁中间表数据方法
                invokeUnLockMService(task, "complete");
            }
        } catch (Throwable e) {
            // The error is logged at info level, and the unlock still runs so the main task is not
            // left locked after a failure.
            log.info("RpDataSourceSaveTask插件错误信息：{}", e);

            //调用解锁中间表数据方法
            invokeUnLockMService(task, "error");
        }


    }

    /**
     * Passes the main task's billno as mainTaskNum together with the given status in a single map
     * argument to the unLock method of UnLockByMainTaskService, called through
     * DispatchServiceHelper. It returns nothing and does not read the service's reply.
     */
    private void invokeUnLockMService(DynamicObject task, String status) {
        //调用解锁中间表数据方法
        Map<String, String> mainTaskParams = new HashMap<>();

        String billno = task.getString("billno");
        mainTaskParams.put("mainTaskNum", billno);
        mainTaskParams.put("status", status);

        DispatchServiceHelper.invokeService(
                "yrpg.slm.rb",
                "yrpg_rb",
                "UnLockByMainTaskService",
                "unLock",
                new Object[]{mainTaskParams}
        );

    }

    /**
     * 合并汇总字段
     *
     * @param array1 汇总字段
     * @param array2 其他字段
     */
    private String[] mergeArrays(String[] array1, String[] array2) {
        String[] mergedArray = new String[array1.length + array2.length];
        System.arraycopy(array1, 0, mergedArray, 0, array1.length);
        System.arraycopy(array2, 0, mergedArray, array1.length, array2.length);
        return mergedArray;
    }

    private QFilter buildFilterByGroupByFields(JSONObject jsonObject) {
        QFilter qFilter = null;
        for (String key : groupFields) {
            if (qFilter == null) {
                qFilter = new QFilter(key, "=", jsonObject.get(key));
            } else {
                qFilter.and(new QFilter(key, "=", jsonObject.get(key)));
            }
        }
        return qFilter;
    }


    /**
     * 获取人员角色关联关系
     */
    private Map<String, Map<String, Long>> getAdminMap(Set<Long> orgIds, Set<Long> userIds, Set<Long> periodIds) {
        // Looks up active (status C, enable 1) yrpg_rp_ppl rows for the batch's orgs, periods and
        // users. Each filter is an independent IN, so a row matches for any combination of those
        // ids, even one that no single input row uses.
        Map<String, Map<String, Long>> result = new HashMap<>();
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("yrpg_rp_ppl",
                "createorg,yrpg_period,yrpg_user_no,yrpg_position_no,yrpg_superior_no,yrpg_2ndsuperior_no",
                new QFilter[]{
                        new QFilter("createorg", "in", orgIds),
                        new QFilter("yrpg_period", "in", periodIds),
                        new QFilter("yrpg_user_no", "in", userIds),
                        new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1"),
                }
        );
        if (dynamicObjectCollection != null) {
            dynamicObjectCollection.forEach(d -> {
                // This key must match the org_period_user keys built in execute, or the lookups
                // there will find nothing.
                String key = d.getString("createorg") + "_" + d.getString("yrpg_period") + "_" + d.getString("yrpg_user_no");
                Map<String, Long> map = new HashMap<>();
                map.put("yrpg_superior_no", d.getLong("yrpg_superior_no"));
                map.put("yrpg_2ndsuperior_no", d.getLong("yrpg_2ndsuperior_no"));
                map.put("yrpg_position_no", d.getLong("yrpg_position_no"));
                // If two rows produce the same key, the later row replaces the earlier one, so the
                // order of the query results decides which positions and superiors win.
                result.put(key, map);
            });
        }

        return result;
    }


    /**
     * 获取管理大区、利润专员、区域经理关联关系
     */
    private Map<String, Map<String, Long>> getManagerMap(Set<Long> orgIds, Set<Long> branchOfficeIds, Set<Long> periodIds) {
        // Finds the people holding positions LS-0020, LS-0021 or LS-0003 in each org, period and
        // area. Several rows for the same key are merged into one map holding lszg (LS-0020 or
        // LS-0021) and qyjl (LS-0003).
        Map<String, Map<String, Long>> result = new HashMap<>();
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("yrpg_rp_ppl",
                "createorg,yrpg_period,yrpg_area_no,yrpg_user_no,yrpg_position_no.number yrpg_position_no",
                new QFilter[]{
                        new QFilter("createorg", "in", orgIds),
                        new QFilter("yrpg_period", "in", periodIds),
                        new QFilter("yrpg_area_no", "in", branchOfficeIds),
                        new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1"),
                        new QFilter("yrpg_position_no.number", "in", Arrays.asList("LS-0020", "LS-0021", "LS-0003")),
                        new QFilter("yrpg_area_no", "!=", null).and(new QFilter("yrpg_area_no", "!=", 0)),
                }
        );
        if (dynamicObjectCollection != null) {
            dynamicObjectCollection.forEach(d -> {
                // The select aliases yrpg_position_no.number as yrpg_position_no, so the getString
                // calls below read the position code rather than its id.
                String key = d.getString("createorg") + "_" + d.getString("yrpg_period") + "_" + d.getString("yrpg_area_no");
                // The existing map is fetched and put back so a second row for the same key adds
                // its role to the first. For example, an LS-0020 row followed by an LS-0003 row
                // for key 12_34_7 gives a map holding both lszg and qyjl.
                Map<String, Long> map = result.getOrDefault(key, new HashMap<>());

                if ("LS-0020".equals(d.getString("yrpg_position_no")) || "LS-0021".equals(d.getString("yrpg_position_no"))) {
                    // When both an LS-0020 and an LS-0021 row share a key, the one that comes
                    // later in the results sets lszg.
                    map.put("lszg", d.getLong("yrpg_user_no"));
                } else if ("LS-0003".equals(d.getString("yrpg_position_no"))) {
                    map.put("qyjl", d.getLong("yrpg_user_no"));
                }
                result.put(key, map);
            });
        }
        return result;
    }

    /**
     * Maps each goods id to the id of the yrpg_retail_product whose entry lines list it as an
     * active material (status C, enable 1). The query returns one row per matching entry line.
     */
    private Map<Long, Long> getCollectionMap(Set<Long> goodIds) {
        Map<Long, Long> result = new HashMap<>();
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("yrpg_retail_product",
                "id,number,yrpg_retail_pro_entity.yrpg_material_number,yrpg_retail_pro_entity.yrpg_material_number.status,yrpg_retail_pro_entity.yrpg_material_number.enable",
                new QFilter[]{
                        new QFilter("yrpg_retail_pro_entity.yrpg_material_number", "in", goodIds),
                        new QFilter("yrpg_retail_pro_entity.yrpg_material_number.status", "=", "C"),
                        new QFilter("yrpg_retail_pro_entity.yrpg_material_number.enable", "=", "1")
                }
        );
        if (dynamicObjectCollection != null) {
            // The merge function keeps the first product id when a goods id appears on more than
            // one entry or product; without it, Collectors.toMap would throw IllegalStateException
            // on the duplicate key.
            result = dynamicObjectCollection.stream().collect(Collectors.toMap(
                    d -> d.getLong("yrpg_retail_pro_entity.yrpg_material_number"),
                    d -> d.getLong("id"),
                    (o1, o2) -> o1));
        }

        return result;
    }

    /**
     * Does the same lookup as getCollectionMap, against yrpg_rp_b2c_key_pro and its
     * yrpg_b2c_pro_detail lines, and maps each goods id to the B2C key product's id.
     */
    private Map<Long, Long> getB2cKeyCollectionMap(Set<Long> goodIds) {
        Map<Long, Long> result = new HashMap<>();
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("yrpg_rp_b2c_key_pro",
                "id,number,yrpg_b2c_pro_detail.yrpg_pro_no,yrpg_b2c_pro_detail.yrpg_pro_no.status,yrpg_b2c_pro_detail.yrpg_pro_no.enable",
                new QFilter[]{
                        new QFilter("yrpg_b2c_pro_detail.yrpg_pro_no", "in", goodIds),
                        new QFilter("yrpg_b2c_pro_detail.yrpg_pro_no.status", "=", "C"),
                        new QFilter("yrpg_b2c_pro_detail.yrpg_pro_no.enable", "=", "1")
                }
        );
        if (dynamicObjectCollection != null) {
            // When the same goods id appears on several detail lines, the first product id is
            // kept.
            result = dynamicObjectCollection.stream().collect(Collectors.toMap(
                    d -> d.getLong("yrpg_b2c_pro_detail.yrpg_pro_no"), d -> d.getLong("id"), (o1, o2) -> o1));
        }

        return result;
    }
}
