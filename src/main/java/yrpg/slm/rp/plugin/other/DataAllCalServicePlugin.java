/*
 * Handles a business event by reading the first element of the JSON array in the event source,
 * loading the record it names, and running the "selectcal" operation on that single record. The
 * operation result is logged and returned as the handler's result.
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

public class DataAllCalServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(DataAllCalServicePlugin.class);
    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variables = evt.getSource();
        JSONArray array = JSON.parseArray(variables);
        // Only index 0 is read, and any further array elements are ignored. objectId stays an
        // untyped Object and is handed to loadSingle together with the entity number.
        Object objectId = ((JSONObject) array.get(0)).get("objectId");
        String entityNumber = ((JSONObject) array.get(0)).getString("entity");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objectId, entityNumber);
        DynamicObject[] objs = new DynamicObject[]{dynamicObject};
        OperationResult selectCal = OperationServiceHelper.executeOperate("selectcal", entityNumber, objs, OperateOption.create());
        logger.info(selectCal.toString());
        return selectCal;
    }
}
