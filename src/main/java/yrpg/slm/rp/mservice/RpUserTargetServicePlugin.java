/*
 * Handles a business event whose source is a JSON array and builds salesman target bills for one
 * org and one period. Customer-goods targets that cover the whole period and belong to the second
 * sales team are split into three groups by their all-type and multiple flags. The first two
 * groups find their salesmen through sales-area records, while the third uses the salesman on the
 * target's own entry. All groups are joined with users and the representative jurisdiction, then
 * unioned and saved as detail bills. The detail rows are then summed per salesman into summary
 * bills, and once the try block is entered the matching trigger records get an index status of
 * complete or error.
 */
package yrpg.slm.rp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.slm.rp.common.util.CommonUtils;

/**
 * 生成人员指标表
 */
public class RpUserTargetServicePlugin implements IEventServicePlugin {

    /**
     * Entity ids. The trigger records are updated in the finally block, and new detail and summary
     * bills are created in the other two entities.
     */
    private static final String RP_TRIGGER_BASE_PC_ID = "yrpg_rb_triggerbase_pc";
    private static final String RP_DETAIL_TARGET_ID = "yrpg_detailtarget";
    private static final String RP_SUM_TARGET_ID = "yrpg_sumtarget";

    public static final Log log = LogFactory.getLog(RpUserTargetServicePlugin.class);

    /**
     * These fields are set from the event on each call to handleEvent. The finally block reads
     * orgId and periodId again to find the trigger records.
     */
    private Long orgId;
    private Long periodId;
    private Long firstTeamId;
    private Long secondTeamId;


    /**
     * Returns null when the org or period is missing; otherwise it returns the default result from
     * the interface on both the success path and the failure path.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // 消息体信息
        String variables = evt.getSource();
        // Only the first element of the array is read, and all four keys come from that one
        // object.
        JSONArray array = JSON.parseArray(variables);
        String orgIdString = array.getJSONObject(0).getString("org");
        String periodIdString = array.getJSONObject(0).getString("yrpg_period");
        String firstTeamString = array.getJSONObject(0).getString("yrpg_firstteam");
        String secondTeamString = array.getJSONObject(0).getString("yrpg_secondteam");
        // An empty org or period ends the call before any query, so no trigger record has its
        // status changed.
        if (orgIdString == null || orgIdString.equals("")){
            log.error("orgId为空");
            return null;
        }
        if (periodIdString == null || periodIdString.equals("")){
            log.error("periodId为空");
            return null;
        }
        // Starts true and is cleared only in the catch block; the finally block chooses the status
        // from it.
        boolean isSuccessSave = true;
        // These parses run before the try block, so an exception from them leaves the method
        // without reaching the status update.
        this.orgId = Long.parseLong(orgIdString);
        this.periodId = Long.parseLong(periodIdString);
        this.firstTeamId = Long.parseLong(firstTeamString);
        this.secondTeamId = Long.parseLong(secondTeamString);
        // The period's begin and end dates become the bounds of the target filters below.
        DynamicObject periodDynamicObject = BusinessDataServiceHelper.loadSingle("bd_period", "begindate,enddate", new QFilter[]{new QFilter("id", "=", periodId)});
        Date beginDate = periodDynamicObject.getDate("begindate");
        Date endDate = periodDynamicObject.getDate("enddate");
        // enable = "1" and status = "C" are reused on several queries. billstatus = "C" applies
        // only to the sales-area query.
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter billStatusQFilter = new QFilter("billstatus", "=", "C");
        QFilter orgQFilter = new QFilter("createorg.id", "=", this.orgId);
        // A customer-goods target qualifies only if it starts on or before the period's first day
        // and ends on or after the period's last day.
        QFilter beginDatePeriodQFilter = new QFilter("yrpg_start_date", "<=", beginDate);
        QFilter endDatePeriodQFilter = new QFilter("yrpg_end_date", ">=", endDate);

        // The second team is matched by id, but only its number is carried on. The sales team
        // below and the target filter both match on that number.
        DynamicObject secondTeamDynamicObject = BusinessDataServiceHelper.loadSingle("yrpg_2nd_saleteam","number",new QFilter[]{enableQFilter,statusQFilter,new QFilter("id","=",secondTeamId)});
        String secondSaleTeamNumber = secondTeamDynamicObject.getString("number");
        // Loaded with all fields and set unchanged on every detail and summary bill.
        DynamicObject salesTeamDynamicObject = BusinessDataServiceHelper.loadSingle("yrpg_sales_team",new QFilter[]{enableQFilter,statusQFilter,new QFilter("number", "=", secondSaleTeamNumber)});
        QFilter twoSalesTeamQFilter = new QFilter("yrpg_saleteam.number", "=", secondSaleTeamNumber);


        try {
            // Target query restricted to the org, to targets covering the whole period and to the
            // second team's number.
            DataSet goodsTargetDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_custgoodstarget",
                    "createorg,createorg.number as orgNumber,yrpg_period,yrpg_period.number as periodNumber,yrpg_customer,yrpg_customer.number as customer_number,yrpg_goods,yrpg_goods.number as yrpg_goods_number," +
                            "yrpg_alltype,yrpg_multiple,yrpg_target,yrpg_entryentity.yrpg_salesman as yrpg_salesman,yrpg_entryentity.yrpg_employeetarget as yrpg_employeetarget,yrpg_start_date,yrpg_end_date",
                    new QFilter[]{enableQFilter, statusQFilter, orgQFilter, beginDatePeriodQFilter, endDatePeriodQFilter,twoSalesTeamQFilter}, null);
            // Distinct customer numbers, so the sales-area query fetches records only for
            // customers that have targets.
            Set<String> customerNumberList = new HashSet<>();
            if (goodsTargetDataSet != null && !goodsTargetDataSet.isEmpty()) {
                // A DataSet can be read only once, so each use here and below works on a copy and
                // keeps goodsTargetDataSet readable.
                for (Row row : goodsTargetDataSet.copy()) {
                    customerNumberList.add(row.getString("customer_number"));
                }
            }
            // 查询客户指标表
            DataSet copyDataSet1 = goodsTargetDataSet.copy().filter("yrpg_alltype = true").select("createorg,orgNumber,periodNumber,yrpg_period,yrpg_customer,customer_number,yrpg_goods,yrpg_goods_number," +
                    "yrpg_target,yrpg_salesman,yrpg_employeetarget,yrpg_start_date,yrpg_end_date");
            // The three filters split the targets with no overlap. Group one has all-type set,
            // group two has neither flag set, and group three is not all-type but has the multiple
            // flag set.
            DataSet copyDataSet2 = goodsTargetDataSet.copy().filter("yrpg_alltype = false and yrpg_multiple = false").select("createorg,orgNumber,periodNumber,yrpg_period,yrpg_customer,customer_number,yrpg_goods,yrpg_goods_number," +
                    "yrpg_target,yrpg_salesman,yrpg_employeetarget,yrpg_start_date,yrpg_end_date");
            //查询代表指标
            DataSet copyDataSet3 = goodsTargetDataSet.copy().filter("yrpg_alltype = false and yrpg_multiple = true").select("createorg,orgNumber,periodNumber,yrpg_period,yrpg_customer,customer_number,yrpg_goods,yrpg_goods_number," +
                    "yrpg_target,yrpg_salesman,yrpg_employeetarget,yrpg_start_date,yrpg_end_date");


            // Keeps the sales-area query to the customers collected above.
            QFilter customerQFilter = new QFilter("customer_id.number", "in", customerNumberList);
            // 查询部门人员经销区域信息
            DataSet salesAreaManageDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rm_mkt_sales_area_manage",
                    "customer_id.number as customerNumber,goods_id.number as goodsNumber,salesman_id.number as salesmanNumber,start_date,end_date",
                    new QFilter[]{enableQFilter, billStatusQFilter, customerQFilter}, null);
            // 查询医药代表辖区
            DataSet pplDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_pc_ppl",
                    "yrpg_userid.number as userNumber,yrpg_office_no,yrpg_area_no",
                    new QFilter[]{enableQFilter, statusQFilter, orgQFilter}, null);
            // 查询user
            DataSet userDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user",
                    "id as yrpg_user_no,number", null, null);
            // Group one joins sales areas on the customer number only. Each area record of that
            // customer, whatever its goods, gives its own row, so one target can reach several
            // salesmen.
            DataSet dataSet1 = copyDataSet1.leftJoin(salesAreaManageDataSet).on("customer_number","customerNumber")
                    .select(new String[]{"createorg","orgNumber","periodNumber","yrpg_period","yrpg_customer","yrpg_goods", "yrpg_target","salesmanNumber","yrpg_start_date"
                    ,"yrpg_end_date","start_date", "end_date"}).finish();
            // Keeps a row only if the area record's dates enclose the target's dates. An area
            // running from month 1 to month 12 keeps a target from month 3 to month 6, but not a
            // target from month 11 to month 14.
            DataSet dataSet11 = dataSet1.copy().filter("yrpg_start_date>= start_date and yrpg_end_date <=end_date ");
            // Turns the salesman number into a user id; bos_user's id comes in under the alias
            // yrpg_user_no.
            dataSet11 = dataSet11.leftJoin(userDataSet).on("salesmanNumber", "number").
                    select(new String[]{"createorg","orgNumber","periodNumber","yrpg_period","yrpg_customer","yrpg_goods", "yrpg_target","yrpg_user_no","salesmanNumber"})
                    .finish();
            // Adds the office and area numbers from the jurisdiction record whose user number
            // matches the salesman.
            dataSet11 = dataSet11.leftJoin(pplDataSet).on("salesmanNumber","userNumber")
                    .select(new String[]{"createorg","orgNumber","periodNumber","yrpg_period","yrpg_customer","yrpg_goods", "yrpg_target","yrpg_user_no","yrpg_office_no","yrpg_area_no"})
                    .finish();

            // Group two must match on both the customer and the goods, so only area records for
            // that exact goods assign a salesman.
            DataSet dataSet2 = copyDataSet2.leftJoin(salesAreaManageDataSet).on("customer_number","customerNumber")
                    .on("yrpg_goods_number","goodsNumber")
                    .select(new String[]{"createorg","orgNumber","periodNumber","yrpg_period","yrpg_customer","yrpg_goods", "yrpg_target","salesmanNumber","yrpg_start_date"
                            ,"yrpg_end_date","start_date", "end_date"}).finish();
            // Same date rule as group one: the area record must enclose the target's date span.
            DataSet dataSet22 = dataSet2.copy().filter("yrpg_start_date>= start_date and yrpg_end_date <=end_date ");
            // Same two lookups as group one: first the user id, then the office and area.
            dataSet22 = dataSet22.leftJoin(userDataSet).on("salesmanNumber", "number").
                    select(new String[]{"createorg","orgNumber","periodNumber","yrpg_period","yrpg_customer","yrpg_goods", "yrpg_target","yrpg_user_no","salesmanNumber"})
                    .finish();
            dataSet22 = dataSet22.leftJoin(pplDataSet).on("salesmanNumber","userNumber")
                    .select(new String[]{"createorg","orgNumber","periodNumber","yrpg_period","yrpg_customer","yrpg_goods", "yrpg_target","yrpg_user_no","yrpg_office_no","yrpg_area_no"})
                    .finish();

            // Group three skips the area records. The entry's salesman is joined directly to the
            // user id, and the user number found there is used for the jurisdiction. The employee
            // target is renamed yrpg_target so the ten columns line up with the other groups.
            DataSet dataSet3 = copyDataSet3.leftJoin(userDataSet).on("yrpg_salesman","yrpg_user_no")
                    .select(new String[]{"createorg","orgNumber","periodNumber","yrpg_period","yrpg_customer","yrpg_goods", "yrpg_employeetarget","yrpg_user_no","number"})
                    .finish().leftJoin(pplDataSet).on("number","userNumber")
                    .select(new String[]{"createorg","orgNumber","periodNumber","yrpg_period","yrpg_customer","yrpg_goods", "yrpg_employeetarget","yrpg_user_no","yrpg_office_no","yrpg_area_no"})
                    .finish().select(new String[]{"createorg","orgNumber","periodNumber","yrpg_period","yrpg_customer","yrpg_goods", "yrpg_employeetarget as yrpg_target","yrpg_user_no","yrpg_office_no","yrpg_area_no"});
            // The union relies on all three sets having the same ten columns in the same order.
            DataSet resultDataSet = dataSet11.union(dataSet22).union(dataSet3);
            // Renames the columns to bill field names and adds a constant bill status 'C' and one
            // fixed id for both creator and auditor.
            resultDataSet = resultDataSet.select("createorg,orgNumber,periodNumber,'C' as billstatus,yrpg_period,yrpg_customer, yrpg_goods,yrpg_target,yrpg_user_no as yrpg_salesman, " +
                    "yrpg_office_no as yrpg_office, yrpg_area_no as yrpg_area, 1981236688147473408 as creator,1981236688147473408 as auditor");
            List<DynamicObject> detailDynamicObjectList = new ArrayList<>();
            // An empty result throws, and the catch block turns that into error status.
            if (resultDataSet == null || resultDataSet.isEmpty()) {
                throw new RuntimeException("请检查客户商品指标表是否存在符合数据！");
            } else {
                // 保存人员指标明细表
                DataSet copyResultDataSet = resultDataSet.copy();
                // The counter starts at the number of detail bills the org already has in any
                // period, so numbers keep rising across runs.
                int i = QueryServiceHelper.query(RP_DETAIL_TARGET_ID, "id", new QFilter[]{new QFilter("org", "=", this.orgId)}).size();
                for (Row row : resultDataSet) {
                    DynamicObject detailDynamicObject = BusinessDataServiceHelper.newDynamicObject(RP_DETAIL_TARGET_ID);
                    detailDynamicObject.set("org", row.getLong("createorg"));
                    // The bill number is the prefix, the org number, the period number and a
                    // running counter. For example, org "A1", period "P3" and counter 0 give
                    // "MXA1P30". The counter goes on from the number of the org's saved details.
                    detailDynamicObject.set("billno", "MX" + row.getString("orgNumber") + row.getString("periodNumber") + i++);
                    detailDynamicObject.set("billstatus", "C");
                    detailDynamicObject.set("yrpg_period", row.getLong("yrpg_period"));
                    detailDynamicObject.set("yrpg_office", row.getLong("yrpg_office"));
                    detailDynamicObject.set("yrpg_area", row.getLong("yrpg_area"));
                    //这里生成的变量，不属于分组字段
                    detailDynamicObject.set("yrpg_saleteam", salesTeamDynamicObject);
                    detailDynamicObject.set("yrpg_salesman", row.getLong("yrpg_salesman"));
                    detailDynamicObject.set("yrpg_customer", row.getLong("yrpg_customer"));
                    detailDynamicObject.set("yrpg_goods", row.getLong("yrpg_goods"));
                    detailDynamicObject.set("yrpg_target", row.getBigDecimal("yrpg_target"));
                    detailDynamicObject.set("creator", row.getLong("creator"));
                    detailDynamicObject.set("auditor", row.getLong("auditor"));
                    detailDynamicObjectList.add(detailDynamicObject);
                }
                // All detail bills are saved in one call before any summary is built. If a later
                // step throws, the status still becomes error after this save has run.
                SaveServiceHelper.save(detailDynamicObjectList.toArray(new DynamicObject[0]));
                List<DynamicObject> sumDynamicObjectList = new ArrayList<>();
                // Groups on every column except customer and goods and sums the target, giving one
                // summary per salesman, office and area. For example, rows of 100 and 50 for the
                // same salesman, office and area give one summary of 150.
                copyResultDataSet = copyResultDataSet.groupBy(new String[]{"createorg", "orgNumber", "periodNumber", "billstatus", "yrpg_period", "yrpg_office", "yrpg_area", "yrpg_salesman", "creator", "auditor"}).sum("yrpg_target").finish();
                // The summary counter counts only the org's existing summary bills.
                int j = QueryServiceHelper.query(RP_SUM_TARGET_ID, "id", new QFilter[]{new QFilter("org", "=", this.orgId)}).size();
                for (Row row : copyResultDataSet) {
                    DynamicObject sumDynamicObject = BusinessDataServiceHelper.newDynamicObject(RP_SUM_TARGET_ID);
                    sumDynamicObject.set("org", row.getLong("createorg"));
                    // Summary bill numbers use the "HZ" prefix and their own counter, which goes on
                    // from the number of the org's saved summaries.
                    sumDynamicObject.set("billno", "HZ" + row.getString("orgNumber") + row.getString("periodNumber") + j++);
                    sumDynamicObject.set("billstatus", "C");
                    sumDynamicObject.set("yrpg_period", row.getLong("yrpg_period"));
                    sumDynamicObject.set("yrpg_office", row.getLong("yrpg_office"));
                    sumDynamicObject.set("yrpg_area", row.getLong("yrpg_area"));
                    //这里生成的变量，不属于分组字段
                    sumDynamicObject.set("yrpg_saleteam", salesTeamDynamicObject);
                    sumDynamicObject.set("yrpg_salesman", row.getLong("yrpg_salesman"));
                    sumDynamicObject.set("yrpg_target", row.getBigDecimal("yrpg_target"));
                    sumDynamicObject.set("creator", row.getLong("creator"));
                    sumDynamicObject.set("auditor", row.getLong("auditor"));
                    sumDynamicObjectList.add(sumDynamicObject);
                    detailDynamicObjectList.add(sumDynamicObject);
                }
                // Saves the summaries in one call, after all of them are built.
                SaveServiceHelper.save(sumDynamicObjectList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // Any exception in the try block, including the empty-result one, is logged and not
            // rethrown. The caller still gets the normal return value.
            isSuccessSave = false;
            log.error("生成人员指标表失败", e);
        } finally {
            // 根据保存结果修改指标生成状态
            DynamicObject[] baseDynamicObjects = BusinessDataServiceHelper.load(
                    RP_TRIGGER_BASE_PC_ID,
                    CommonUtils.getAllFields4Load(RP_TRIGGER_BASE_PC_ID),
                    new QFilter[]{
                            new QFilter("org", "=", orgId),
                            new QFilter("yrpg_period_pay", "=", periodId)});
            // Trigger records are matched on the org and on yrpg_period_pay equal to the event's
            // period. Every match gets the same status.
            if (isSuccessSave) {
                for (DynamicObject dynamicObject : baseDynamicObjects) {
                    dynamicObject.set("yrpg_index_status", "complete");
                }
            } else {
                for (DynamicObject dynamicObject : baseDynamicObjects) {
                    dynamicObject.set("yrpg_index_status", "error");
                }
            }
            // Saved in one call on both paths, so the status is written whether generation failed
            // or not.
            SaveServiceHelper.save(baseDynamicObjects);
        }
        return IEventServicePlugin.super.handleEvent(evt);
    }

}
