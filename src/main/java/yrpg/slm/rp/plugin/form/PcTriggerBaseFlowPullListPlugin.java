package yrpg.slm.rp.plugin.form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 触发拉取流水界面
 */
public class PcTriggerBaseFlowPullListPlugin extends AbstractListPlugin  implements Plugin {

    /**
     * Only the yrpg_flow_fetch button is handled. It dispatches one realtime job for each selected
     * bill, carrying that bill's org and period.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("yrpg_flow_fetch".equals(itemKey)) {
            //获取选中单据信息
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Nothing is dispatched without a selection.
            if(selectedRows.isEmpty()){
                this.getView().showTipNotification("请先选择数据。");
                return ;
            }
            Object[] ids = selectedRows.getPrimaryKeyValues();
            //查询所有选中对象的组织和期间
            DynamicObject[] srcBills = BusinessDataServiceHelper.load("yrpg_rb_triggerbase_pc", "id,org,yrpg_period,yrpg_maintask_number,yrpg_firstteam,yrpg_secondteam", new QFilter[]{new QFilter("id", "in", ids)});
            // One job per selected bill: the task pulls for one main task, so each job carries its bill's
            // org and period as one-element lists, its main task, org name and teams.
            for (DynamicObject srcBill : srcBills) {
                List<Long> orgIds=new ArrayList<>();
                List<Long> periodIds=new ArrayList<>();
                orgIds.add(srcBill.getLong("org_id"));
                periodIds.add(srcBill.getLong("yrpg_period_id"));
                //两个参数触发云实例拉取流水明细
                JobInfo jobInfo = new JobInfo();
                // 应用编码
                jobInfo.setAppId("yrpg_rp");
                // 任务类型:REALTIME
                jobInfo.setJobType(JobType.REALTIME);
                SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                // The name has one-second resolution, so jobs dispatched in the same second share a name.
                // The UUID id still keeps instances apart.
                jobInfo.setName("零售薪酬数据源拉取作业_"+sf.format(new Date()));
                jobInfo.setNumber("yrpg_rp_srcdata_pull_job");
                // 任务定义ID
                jobInfo.setTaskDefineId("4T+3E092P911");
                // 任务实例ID
                String id = UUID.randomUUID().toString();
                jobInfo.setId(id);
                //业务类
                jobInfo.setTaskClassname("yrpg.slm.rp.task.GetRpDataSourceFormLxTask");
                //参数
                Map<String, Object> params = new HashMap<>();
                // The task reads these keys as "org" and "period"; renaming either changes what it
                // receives.
                params.put("org",orgIds);
                params.put("period",periodIds);
                params.put("task",srcBill.getString("yrpg_maintask_number"));
                params.put("orgname",srcBill.getString("org.name"));
                params.put("firstteam",srcBill.getLong("yrpg_firstteam_id"));
                params.put("secondteam",srcBill.getLong("yrpg_secondteam_id"));
                jobInfo.setParams(params);
                //提交后台执行任务
                JobClient.dispatch(jobInfo);
            }
            // The tip appears right after dispatch; the job's outcome is not checked here.
            this.getView().showTipNotification("任务执行中...");
        }
        }
}
