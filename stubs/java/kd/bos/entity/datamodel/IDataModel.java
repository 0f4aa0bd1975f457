// Stand-in for the host platform's form data model (stubs/, not the real host).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObjectCollection getEntryEntity(String entryKey);

    void moveEntryRowDown(String entryKey, int row);
}
