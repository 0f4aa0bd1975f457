// Stand-in for the host platform's entity property (stubs/, not the real host).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    DynamicObjectType getParent();
}
