/*
 * Loads the record named by the first entry of the event's JSON source and runs the
 * "selectdatapreparation" operation on it, logging the OperationResult and returning it.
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

public class DataAllPreServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(DataAllPreServicePlugin.class);
    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variables = evt.getSource();
        JSONArray array = JSON.parseArray(variables);
        // A source such as [{"objectId":..., "entity":...}] gives the id and entity number from
        // index 0; later entries are not read.
        Object objectId = ((JSONObject) array.get(0)).get("objectId");
        String entityNumber = ((JSONObject) array.get(0)).getString("entity");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objectId, entityNumber);
        // executeOperate works on an array, so the one loaded record is wrapped as a batch of one.
        DynamicObject[] objs = new DynamicObject[]{dynamicObject};
        OperationResult selectDataPreparation = OperationServiceHelper.executeOperate("selectdatapreparation", entityNumber, objs, OperateOption.create());
        logger.info(selectDataPreparation.toString());
        return selectDataPreparation;
    }
}
