/*
 * Turns a business event into a realtime background job. The event source is parsed as a JSON
 * array, and its first element gives the record's objectId and entity number. If that record
 * loads, its org, period, main task number, org name and team ids go into the parameters of a
 * dispatched job. The method returns the interface's default result in every case.
 */
package yrpg.slm.rp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PcFlowPullServicePlugin implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        //事件source
        String variables = evt.getSource();
        // Only the first array element is read. An empty array makes get(0) throw
        // IndexOutOfBoundsException.
        JSONArray array = JSON.parseArray(variables);
        //表单id
        Object objectId=((JSONObject) array.get(0)).get("objectId");
        //表单number
        String entityNumber = ((JSONObject) array.get(0)).getString("entity");
        // Loads the record by primary key and entity number. When it is not found, no job is
        // dispatched.
        DynamicObject dynamicObject =BusinessDataServiceHelper.loadSingle(objectId,entityNumber);
        if (dynamicObject != null){
                // Org and period are each passed as single-element lists.
                List<Long> orgIds = new ArrayList<Long>();
                List<Long> periodIds = new ArrayList<Long>();
                orgIds.add(dynamicObject.getLong("org_id"));
                String orgName = dynamicObject.getString("org.name");
                periodIds.add(dynamicObject.getLong("yrpg_period_id"));
                String mainTaskNo = dynamicObject.getString("yrpg_maintask_number");
                // An unset team is sent as 0 rather than null.
                long firstTeamId = 0;
                if(dynamicObject.getDynamicObject("yrpg_firstteam")!=null){
                    firstTeamId = dynamicObject.getDynamicObject("yrpg_firstteam").getLong("id");
                }
                long secondTeamId = 0;
                if(dynamicObject.getDynamicObject("yrpg_secondteam")!=null){
                    secondTeamId = dynamicObject.getDynamicObject("yrpg_secondteam").getLong("id");
                }
                //任务
                JobInfo jobInfo = new JobInfo();
                jobInfo.setAppId("yrpg_rp");
                jobInfo.setJobType(JobType.REALTIME); //设置作业类型
                // The timestamp and org name in the job name tell apart runs started for different
                // orgs and times.
                SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                jobInfo.setName("零售薪酬数据源拉取作业_"+sf.format(new Date())+"_"+orgName);//设置作业名称
                jobInfo.setNumber("yrpg_rp_srcdata_pull_job");
                jobInfo.setTaskDefineId("4T+3E092P911");
                // A fresh random id, so each event yields a separately tracked job.
                String id = UUID.randomUUID().toString();
                jobInfo.setId(id);
                // The task class is named only by string, so renaming that class requires changing
                // this value too.
                jobInfo.setTaskClassname("yrpg.slm.rp.task.GetRpDataSourceFormLxTask");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("org",orgIds);//公司信息
                params.put("period",periodIds);//期间
                params.put("task",mainTaskNo);//任务编号
                params.put("orgname",orgName);//公司名称
                params.put("firstteam",firstTeamId);// 一级管控组织
                params.put("secondteam",secondTeamId);// 二级管控组织
                jobInfo.setParams(params);
                // Dispatch hands the job to the scheduler; this method does not wait for it to
                // run.
                JobClient.dispatch(jobInfo);
        }

        return IEventServicePlugin.super.handleEvent(evt);
    }
}
