/*
 * Reads retail business-list records that match the given organizations, periods and sales team,
 * merges rows that agree on a set of key fields, and hands the result to child save jobs in
 * batches of 2000. The main task record is loaded by its bill number, stamped with the merged row
 * count and a run tag, and saved before any child job is dispatched. Each child job receives one
 * batch together with that same tag. When nothing matches, the main task is unlocked as complete;
 * when a batch fails, it is unlocked as error and the remaining batches are skipped.
 */
package yrpg.slm.rp.task;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 零售薪酬-从零售业务清单取数
 */
public class GetRpDataSourceFormLxTask extends AbstractTask implements Plugin {

    /**
     * Used only to record a failed batch.
     */
    private static final Log log = LogFactory.getLog(GetRpDataSourceFormLxTask.class);

    /**
     * Scheduler entry point. The parameter map must hold "firstteam" and "secondteam" values that
     * parse as longs, and "task" must name an existing main task bill number, because the task
     * record is read and saved without a null check.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Unchecked casts: the scheduler must supply lists whose elements are Long ids.
        List<Long> orgIds = (List<Long>) map.get("org");//所属组织
        List<Long> periodIds = (List<Long>)map.get("period");//所属期间
        String mainTaskNo = (String)map.get("task");//主任务编号
        // String.valueOf turns a missing "orgname" into the text "null", which then appears in
        // every child job name.
        String orgName = String.valueOf(map.get("orgname")); // 所属组织名称
        long firstTeam = Long.parseLong(map.get("firstteam").toString());//一级销售团队
        long secondTeam = Long.parseLong(map.get("secondteam").toString());//二级销售团队

        // A filter is built only when its list is non-empty; otherwise that slot in the filter
        // array stays null.
        QFilter orgFilter = null;
        if(orgIds != null && !orgIds.isEmpty()){
            orgFilter = new QFilter("createorg","in",orgIds);
        }

        QFilter periodFilter = null;
        if(periodIds != null && !periodIds.isEmpty()){
            periodFilter = new QFilter("yrpg_period","in",periodIds);
        }

        // A non-zero second team takes priority over the first team. For example, secondteam=0 and
        // firstteam=5 give yrpg_firstsalesteam = 5, while secondteam=7 gives yrpg_secsalesteam = 7
        // and ignores the first team.
        QFilter saleTeamFilter = null;
        if(secondTeam != 0){
            saleTeamFilter = new QFilter("yrpg_secsalesteam","=",secondTeam);
        }else{
            saleTeamFilter = new QFilter("yrpg_firstsalesteam","=",firstTeam);
        }

        // Some queried columns, including period, status, name, datatype and key, are neither
        // grouped nor aggregated below, so they do not survive the grouping step.
        DataSet flowbusinessinfos = QueryServiceHelper.queryDataSet(getClass().getName(), "yrpg_re_rebusinesslist",
                "id,createorg,yrpg_period,yrpg_flowlabel,yrpg_upcustomer,yrpg_downcustomer,yrpg_goods,yrpg_biztype,yrpg_sourcedata,yrpg_flowtype,yrpg_firstsalesteam," +
                        "yrpg_secsalesteam,yrpg_oneperson,yrpg_secperson,yrpg_headperson,yrpg_disperson,yrpg_terminalperson," +
                        "yrpg_outboundprice,yrpg_baseprice,yrpg_examineprice,yrpg_openprice,yrpg_baseqty,yrpg_amount,yrpg_examineamount,yrpg_openamount," +
                        "yrpg_billdate,yrpg_bizdate,yrpg_year,yrpg_month,yrpg_accountman,status,yrpg_org,name,yrpg_customerclient," +
                        "yrpg_onebizcompany,yrpg_onecushanneltype,yrpg_secbizcompany,yrpg_twocushanneltype,yrpg_chainheadcus,yrpg_chaindiscus," +
                        "yrpg_terminal,yrpg_collectioncode,yrpg_currency,yrpg_taxrate,yrpg_mainbaseunit,yrpg_expirationdate,yrpg_key_product," +
                        "yrpg_stanmarketrate,yrpg_stanmarketamount,yrpg_managerate,yrpg_manageamount,yrpg_contribute,yrpg_averagefare,yrpg_contributeamount," +
                        "yrpg_datatype,yrpg_recalperiod,yrpg_key,yrpg_flowbillnamesou,yrpg_is_scale_store,yrpg_subsidiarynum,yrpg_orgdept,yrpg_branchofficenum",
                new QFilter[]{orgFilter, periodFilter, saleTeamFilter},null);

        // Rows that are equal in every group field collapse into one row. Quantity and the four
        // amount columns are summed, and every other kept column takes its largest value in the
        // group. Because period is not a group field, rows from different requested periods merge
        // whenever the other fields match.
        flowbusinessinfos = flowbusinessinfos.groupBy(new String[]{"createorg", "yrpg_flowlabel",
                "yrpg_upcustomer", "yrpg_downcustomer", "yrpg_goods", "yrpg_biztype", "yrpg_sourcedata", "yrpg_flowtype",
                "yrpg_firstsalesteam", "yrpg_secsalesteam", "yrpg_oneperson", "yrpg_secperson", "yrpg_headperson",
                "yrpg_disperson", "yrpg_terminalperson", "yrpg_outboundprice", "yrpg_baseprice", "yrpg_examineprice", "yrpg_openprice",
                "yrpg_key_product", "yrpg_contribute", "yrpg_flowbillnamesou", "yrpg_is_scale_store", "yrpg_subsidiarynum",
                "yrpg_orgdept", "yrpg_branchofficenum"}).sum("yrpg_baseqty").sum("yrpg_amount").sum("yrpg_examineamount").sum("yrpg_openamount")
                .sum("yrpg_contributeamount").max("yrpg_orgdept").max("yrpg_billdate").max("yrpg_bizdate").max("yrpg_year").max("yrpg_month")
                .max("yrpg_accountman").max("yrpg_org").max("yrpg_customerclient").max("yrpg_onebizcompany").max("yrpg_onecushanneltype").max("yrpg_secbizcompany")
                .max("yrpg_twocushanneltype").max("yrpg_chainheadcus").max("yrpg_chaindiscus").max("yrpg_terminal").max("yrpg_collectioncode")
                .max("yrpg_currency").max("yrpg_taxrate").max("yrpg_mainbaseunit").max("yrpg_expirationdate").max("yrpg_stanmarketrate")
                .max("yrpg_stanmarketamount").max("yrpg_managerate").max("yrpg_manageamount").max("yrpg_averagefare").max("yrpg_recalperiod")
                .max("id").finish();

        // Counting runs on a copy so that the grouped DataSet itself can still be read batch by
        // batch below.
        int totalSize = flowbusinessinfos.copy().count("createorg", false);  //总条数
        int batchSize = 2000;  //每次执行条数
        DynamicObject task = BusinessDataServiceHelper.loadSingle("yrpg_rb_main_task",
                new QFilter[]{new QFilter("billno","=",mainTaskNo)});

        // With no merged rows, no child job is created and the main task is released immediately
        // as complete.
        if(totalSize == 0){
            invokeUnLockMService(task,"complete");
            flowbusinessinfos.close();
            return;
        }
        //主任务占比和标记
        task.set("yrpg_datanum",totalSize);
        // The millisecond timestamp serves as a tag for this run; the same string is sent to every
        // child job as task_tag.
        String unique = String.valueOf(System.currentTimeMillis());
        task.set("yrpg_tag",unique);

        // The count and tag are saved before the loop, so they are stored on the main task before
        // the first child job is dispatched.
        SaveServiceHelper.save(new DynamicObject[]{task});

        // This is ceiling division. For example, 4500 rows give (4500 + 1999) / 2000 = 3 batches,
        // starting at offsets 0, 2000 and 4000, and the last batch holds 500 rows.
        for (int i = 0; i < (totalSize + batchSize - 1) / batchSize; i++) {  //计算共有多少个批次  (totalSize + batchSize - 1) / batchSize
            int startIndex = i * batchSize;       //每个批次的起始位置
            DataSet batchDataSet = flowbusinessinfos.limit(startIndex, batchSize);

            if(batchDataSet.isEmpty()){continue;}

            try{
                List<JSONObject> targetBills = new ArrayList<>();  //需要插入到目标单据中的数据
                // Each merged row becomes one JSON record. Reference fields are written under
                // "_id" keys holding the raw long ids.
                batchDataSet.copy().forEach(row -> {
                    Long upCustomer = row.getLong("yrpg_upcustomer");//上游客户
                    Long downCustomer = row.getLong("yrpg_downcustomer");//下游客户
                    Long goods = row.getLong("yrpg_goods");  //商品
                    Long flowlabel = row.getLong("yrpg_flowlabel");   //流程标签
                    JSONObject targetBill = new JSONObject();
                    // Every target row gets the first org and first period from the parameters,
                    // whatever the row's own values. This throws when either list is null or
                    // empty, even though the filters above allow that case. The exception is
                    // caught below, and the first batch then reports an error and ends the run.
                    targetBill.put("createorg", orgIds.get(0)); // 使用参数中的组织
                    targetBill.put("yrpg_period", periodIds.get(0)); // 使用参数中的期间
                    targetBill.put("yrpg_flowlabel", flowlabel); // 流程标签
                    targetBill.put("yrpg_upcustomer", upCustomer); // 上游客户
                    targetBill.put("yrpg_downcustomer", downCustomer); // 下游客户
                    targetBill.put("yrpg_goods", goods); // 商品
                    targetBill.put("yrpg_biztype", row.getLong("yrpg_biztype")); // 业务类型
                    targetBill.put("yrpg_sourcedata", row.getLong("yrpg_sourcedata"));
                    targetBill.put("yrpg_contribute", row.getBigDecimal("yrpg_contribute")); // 贡献度
                    targetBill.put("yrpg_flowbillnamesou", row.getString("yrpg_flowbillnamesou")); // 流水信息来源
                    targetBill.put("yrpg_flowtype", row.getString("yrpg_flowtype"));  // 流向类别
                    targetBill.put("yrpg_firstsalesteam", row.getLong("yrpg_firstsalesteam")); // 一级销售团队
                    targetBill.put("yrpg_secsalesteam", row.getLong("yrpg_secsalesteam")); // 二级销售团队
                    targetBill.put("yrpg_oneperson", row.getLong("yrpg_oneperson")); // 一级绩效上报人
                    targetBill.put("yrpg_secperson", row.getLong("yrpg_secperson")); // 二级绩效上报人
                    targetBill.put("yrpg_headperson", row.getLong("yrpg_headperson")); // MR
                    targetBill.put("yrpg_disperson", row.getLong("yrpg_disperson")); // 经销商KA-ASM
                    targetBill.put("yrpg_terminalperson", row.getLong("yrpg_terminalperson")); // 终端管理专员
                    targetBill.put("yrpg_outboundprice", row.getBigDecimal("yrpg_outboundprice")); // 出库单背景价
                    targetBill.put("yrpg_baseprice", row.getBigDecimal("yrpg_baseprice")); // 基础背景价
                    targetBill.put("yrpg_examineprice", row.getBigDecimal("yrpg_examineprice")); // 考核背景价
                    targetBill.put("yrpg_openprice", row.getBigDecimal("yrpg_openprice")); // 开票价
                    targetBill.put("yrpg_baseqty", row.getBigDecimal("yrpg_baseqty")); // 主基本单位数量
                    targetBill.put("yrpg_amount", row.getBigDecimal("yrpg_amount")); // 金额
                    targetBill.put("yrpg_examineamount", row.getBigDecimal("yrpg_examineamount")); // 考核金额
                    targetBill.put("yrpg_openamount", row.getBigDecimal("yrpg_openamount")); // (含税)开票金额
                    // Two values reach the target here: the row's own owner goes to createorg_id,
                    // while createorg above carries the parameter organization.
                    targetBill.put("createorg_id", row.getLong("createorg")); // 货主
                    targetBill.put("yrpg_orgdept_id", row.getLong("yrpg_orgdept")); // 货主所属销售部
                    targetBill.put("yrpg_billdate", row.getDate("yrpg_billdate")); // 单据日期
                    targetBill.put("yrpg_bizdate", row.getDate("yrpg_bizdate")); // 业务日期
                    targetBill.put("yrpg_year", row.getInteger("yrpg_year")); // 年
                    targetBill.put("yrpg_month", row.getInteger("yrpg_month")); // 月
                    targetBill.put("yrpg_accountman_id", row.getLong("yrpg_accountman")); // 客户经理（开票）
                    targetBill.put("yrpg_org_id", row.getLong("yrpg_org")); // 所属组织
                    targetBill.put("yrpg_customerclient_id", row.getLong("yrpg_customerclient")); // 客户渠道（所属）
                    targetBill.put("yrpg_onebizcompany_id", row.getLong("yrpg_onebizcompany")); // 一级客户(医药公司)
                    targetBill.put("yrpg_onecushanneltype_id", row.getLong("yrpg_onecushanneltype")); // 一级客户渠道
                    targetBill.put("yrpg_secbizcompany_id", row.getLong("yrpg_secbizcompany")); // 二级客户（医药公司）
                    targetBill.put("yrpg_twocushanneltype_id", row.getLong("yrpg_twocushanneltype")); // 二级客户渠道
                    targetBill.put("yrpg_chainheadcus_id", row.getLong("yrpg_chainheadcus")); // 连锁总部客户
                    targetBill.put("yrpg_chaindiscus_id", row.getLong("yrpg_chaindiscus")); // 连锁分店客户
                    targetBill.put("yrpg_terminal_id", row.getLong("yrpg_terminal")); // 终端（医院）
                    targetBill.put("yrpg_collectioncode_id", row.getLong("yrpg_collectioncode")); // 货主收款编码
                    targetBill.put("yrpg_currency_id", row.getLong("yrpg_currency")); // 货币
                    targetBill.put("yrpg_taxrate", row.getBigDecimal("yrpg_taxrate")); // 税率
                    targetBill.put("yrpg_mainbaseunit_id", row.getLong("yrpg_mainbaseunit")); // 主基本单位
                    targetBill.put("yrpg_expirationdate", row.getDate("yrpg_expirationdate")); // 失效日期
                    targetBill.put("yrpg_key_product", row.getBoolean("yrpg_key_product")); // 重点品种标记
                    targetBill.put("yrpg_is_scale_store", row.getString("yrpg_is_scale_store")); // 是否规模连锁标记
                    targetBill.put("yrpg_subsidiarynum", row.getLong("yrpg_subsidiarynum")); // 子公司系统内部编码
                    targetBill.put("yrpg_branchofficenum", row.getLong("yrpg_branchofficenum")); // 事业部系统内部编码
                    // The department id is written twice, under yrpg_orgdept_id and under
                    // yrpg_orgdept.
                    targetBill.put("yrpg_orgdept", row.getLong("yrpg_orgdept")); // 货主所属销售部门
                    targetBill.put("yrpg_stanmarketrate", row.getBigDecimal("yrpg_stanmarketrate")); // 标准市场费率
                    targetBill.put("yrpg_stanmarketamount", row.getBigDecimal("yrpg_stanmarketamount")); // 标准市场费金额
                    targetBill.put("yrpg_managerate", row.getBigDecimal("yrpg_managerate")); // 管理费用率
                    targetBill.put("yrpg_manageamount", row.getBigDecimal("yrpg_manageamount")); // 管理费用
                    targetBill.put("yrpg_averagefare", row.getBigDecimal("yrpg_averagefare")); // 平均运费
                    targetBill.put("yrpg_contributeamount", row.getBigDecimal("yrpg_contributeamount")); // 贡献度金额
                    targetBill.put("yrpg_recalperiod_id", row.getLong("yrpg_recalperiod")); // 重算期间
                    // After grouping, this id is the largest source id among the merged rows, not
                    // a list of all of them.
                    targetBill.put("id", row.getLong("id")); //流程业务清单内码
                    // The creator is taken from the thread's current request context rather than
                    // from the requestContext argument.
                    targetBill.put("creator", RequestContext.get().getCurrUserId());
                    targetBills.add(targetBill);
                });
                // Each dispatched job receives at most 2000 records, the run tag and the
                // organization name.
                Map<String, Object> params = new HashMap<>();
                params.put("list", targetBills);
                params.put("task_tag",unique);
                params.put("orgname", orgName);
                buildChildTask(params);
            }catch (Throwable e){
                log.info("GetRpDataSourceFormLxTask插件错误信息：{}",e);
                invokeUnLockMService(task,"error");
                // A failed batch ends the run: no later batch is dispatched.
                break;
            }finally {
                batchDataSet.close();
            }
        }
        // This line is reached both after the last batch and after a break. Once every batch has
        // been dispatched, the task makes no unlock call of its own.
        flowbusinessinfos.close();
    }

    /**
     * Starts one real-time scheduler job per call. Every job shares the same job number, task
     * definition and worker class, and each gets a fresh random UUID as its job id.
     */
    private void buildChildTask(Map<String,Object> params){
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_rp"); // 这里的appId需要根据项目配置

        jobInfo.setJobType(JobType.REALTIME); // 直接启动
        // The job name ends with the current time, formatted as yyyyMMdd-HHmmss, followed by an
        // underscore and the organization name.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        jobInfo.setName("零售薪酬数据源保存作业_" + sf.format(new Date())+"_"+params.get("orgname"));

        jobInfo.setNumber("yrpg_rp_srcdata_save_task");
        jobInfo.setTaskDefineId("4T+3E092P913");

        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.rp.task.RpDataSourceSaveTask");
        // The whole parameter map becomes the child job's parameters, read by the class named just
        // above.
        jobInfo.setParams(params);
        // Dispatch only hands the job to the scheduler; this method does not wait for the save to
        // run.
        JobClient.dispatch(jobInfo);
    }


    //解锁主任务
    private void invokeUnLockMService(DynamicObject task,String status){
        Map<String, String> mainTaskParams = new HashMap<String, String>();
        String billno = task.getString("billno");
        mainTaskParams.put("mainTaskNum",billno);
        mainTaskParams.put("status",status);
        // The call goes to the unLock method of UnLockByMainTaskService in the yrpg_rb app, with a
        // single map argument.
        DispatchServiceHelper.invokeService("yrpg.slm.rb","yrpg_rb",
                "UnLockByMainTaskService","unLock",new Object[]{mainTaskParams});

    }
}
