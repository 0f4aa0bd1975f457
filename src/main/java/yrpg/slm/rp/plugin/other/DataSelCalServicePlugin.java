/*
 * Loads the record named by the first entry of the event's JSON source and starts the integration
 * flow "slm_yrpg_rp_reach_detail" through the isc service, passing that record's id as the only
 * input. The dispatch result is logged, and the handler itself returns null.
 */
package yrpg.slm.rp.plugin.other;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DataSelCalServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(DataSelCalServicePlugin.class);
    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variables = evt.getSource();
        JSONArray array = JSON.parseArray(variables);
        Object objectId = ((JSONObject) array.get(0)).get("objectId");
        String entityNumber = ((JSONObject) array.get(0)).getString("entity");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objectId, entityNumber);

        //调用集成流服务启动 slm_yrpg_rp_reach_detail
        //定义参数列表
        List<Object> inputs = new ArrayList<>(1);
        // The id is read back from the loaded record rather than reused from objectId, so the flow
        // receives it as a long.
        inputs.add(dynamicObject.getLong("id"));
        // The flow number and the input list are passed, in that order, as the two elements of the
        // Object[] argument of the remote "start" call.
        Object result = DispatchServiceHelper.invokeBizService("isc","iscb", "IscFlowService","start", new Object[]{"slm_yrpg_rp_reach_detail", inputs});
        logger.info(result.toString());
        return null;
    }
}
