// Stand-in for the host platform's save service (stubs/, not the real host).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;

public class SaveServiceHelper {
    /** Inserts or updates the records with their entries, with no operation plug-ins. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.get().save(dataEntities);
        return dataEntities;
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }
}
