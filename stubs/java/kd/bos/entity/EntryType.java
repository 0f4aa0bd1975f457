// Stand-in for the host platform's entry type (stubs/, not the real host).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    private final MainEntityType mainType;

    public EntryType(String name, MainEntityType mainType) {
        super(name);
        this.mainType = mainType;
    }

    public String table() {
        return mainType.table() + "__" + getName().toUpperCase();
    }
}
