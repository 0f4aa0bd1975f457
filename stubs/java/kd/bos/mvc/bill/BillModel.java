// Stand-in for the host platform's bill data model (stubs/, not the real host): the model of one record.
package kd.bos.mvc.bill;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class BillModel implements IDataModel {
    private final DynamicObject dataEntity;

    public BillModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row + 1 < rows.size()) {
            Collections.swap(rows, row, row + 1);
        }
    }
}
