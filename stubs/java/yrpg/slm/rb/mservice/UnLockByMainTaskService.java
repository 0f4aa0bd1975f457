// Stand-in for app yrpg_rb's unlock service (stubs/, not that app): records the status on the main task
// (yrpg_rb_main_task by billno, field yrpg_unlock_status) and returns a JSON result.
package yrpg.slm.rb.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UnLockByMainTaskService {
    public String unLock(Map<String, String> params) {
        String mainTaskNum = params.get("mainTaskNum");
        JSONObject result = new JSONObject();
        result.put("mainTaskNum", mainTaskNum);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("yrpg_rb_main_task",
            new QFilter[] {new QFilter("billno", "=", mainTaskNum)});
        result.put("success", task != null);
        if (task != null) {
            task.set("yrpg_unlock_status", params.get("status"));
            SaveServiceHelper.save(new DynamicObject[] {task});
            result.put("status", params.get("status"));
        }
        return result.toJSONString();
    }
}
