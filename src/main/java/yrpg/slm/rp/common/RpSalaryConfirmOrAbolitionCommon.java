/*
 * Marks salary detail records for one operation: each payroll record passed in must have
 * billstatus "C", and each one's org and period pick the person numbers from status-C payroll
 * entries. Those numbers, with the same org and period, select the status-C salary detail records
 * to update. The type argument is written into yrpg_isnotview on every matched record, and all of
 * them are saved in one batch after the loop. A KDBizException raised anywhere inside is rethrown
 * with its stack trace folded into the message.
 */
package yrpg.slm.rp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.slm.rp.common.util.CommonUtils;

public class  RpSalaryConfirmOrAbolitionCommon {
    public static void  confirmOrAbolition(BeginOperationTransactionArgs args,String type,String algoKey){
        try{
            DynamicObject[] payRollDataEntities = args.getDataEntities();
            // An empty operation returns before any query, so nothing is saved.
            if(payRollDataEntities.length == 0){
                return;
            }
            // Shared by the payroll query and the salary detail load, so both only see status-C
            // rows.
            QFilter billStatusQFilter = new QFilter("billstatus","=", "C");
            List<DynamicObject> resultSalaryDetailList = new ArrayList<>();

            for(DynamicObject payRollDataEntity : payRollDataEntities){
                DynamicObject orgDynamicObject = payRollDataEntity.getDynamicObject("org");
                DynamicObject periodDynamicObject = payRollDataEntity.getDynamicObject("yrpg_period");
                // Any non-C record aborts the whole operation, and since saving happens only after
                // the loop, records already matched earlier are not saved either.
                if(!"C".equals(payRollDataEntity.getString("billstatus"))){

                    // The message is the period name followed by the org name. If either reference
                    // is null, a NullPointerException is thrown here, and the catch below does not
                    // wrap it.
                    throw new KDBizException(periodDynamicObject.getString("name") + orgDynamicObject.getString("name") + "单据未审核！");
                }
                QFilter orgQFilter = new QFilter("org", "=", orgDynamicObject.getLong("id"));
                QFilter periodQFilter = new QFilter("yrpg_period", "=", periodDynamicObject.getLong("id"));
                DataSet userNumbersDataSet = QueryServiceHelper.queryDataSet(algoKey,
                    "yrpg_rp_payroll",
                    "entryentity.yrpg_ppl_number as userNumber",
                    new QFilter[]{billStatusQFilter, orgQFilter, periodQFilter}, null);
                // A set, so a person appearing on several payroll entries is matched only once.
                Set<String> userNumberSet = new HashSet<>();
                for (Row row : userNumbersDataSet) {
                    userNumberSet.add(row.getString("userNumber"));
                }
                userNumbersDataSet.close();
                // Loads every field, so the later save writes back full objects rather than
                // partial ones.
                DynamicObject[] salaryDetailDynamicObjects = BusinessDataServiceHelper.load("yrpg_rp_salary_detail",
                    CommonUtils.getAllFields4Load("yrpg_rp_salary_detail"),
                    new QFilter[]{billStatusQFilter, orgQFilter, periodQFilter, new QFilter("yrpg_user_no.number", "in", userNumberSet)});
                for(DynamicObject salaryDetailDynamicObject : salaryDetailDynamicObjects){
                    salaryDetailDynamicObject.set("yrpg_isnotview", type);
                    resultSalaryDetailList.add(salaryDetailDynamicObject);
                }
            }
            // One save for all matched records across every org and period handled above.
            SaveServiceHelper.save(resultSalaryDetailList.toArray(new DynamicObject[0]));
        }catch (KDBizException e){
            // The original exception is not attached as the cause; only its message and frames
            // survive, as text.
            throw  new KDBizException(String.format("%s [原始堆栈:%s]", e.getMessage(), Arrays.toString(e.getStackTrace())));
        }
    }
}
