/*
 * Loads the record named by the first element of the event's JSON source and runs the
 * "selectindex" operation on it as a one-record batch. The result is logged and then returned to
 * the event framework.
 */
package yrpg.slm.rp.plugin.other;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class RpGetIndexServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(RpGetIndexServicePlugin.class);
    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variables = evt.getSource();
        JSONArray array = JSON.parseArray(variables);
        Object objectId = ((JSONObject) array.get(0)).get("objectId");
        String entityNumber = ((JSONObject) array.get(0)).getString("entity");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objectId, entityNumber);
        DynamicObject[] objs = new DynamicObject[]{dynamicObject};
        // The entity number taken from the event is used both to load the record and to run the
        // operation, so the record and the operation always refer to the same entity.
        OperationResult selectIndex = OperationServiceHelper.executeOperate("selectindex", entityNumber, objs, OperateOption.create());
        logger.info(selectIndex.toString());
        return selectIndex;
    }
}
