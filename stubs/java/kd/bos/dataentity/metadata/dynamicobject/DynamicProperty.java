// Stand-in for the host platform: one field of an entity, entry or query row (stubs/, not the real host).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    /** text, long, integer, decimal, date, boolean, ref, entry, or null for an untyped query column. */
    private final String kind;
    /** The referenced entity of a ref field. */
    private final String refEntity;
    private final EntryType entryType;
    private final DynamicObjectType parent;

    public DynamicProperty(DynamicObjectType parent, String name, String kind, String refEntity, EntryType entryType) {
        this.parent = parent;
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public String getKind() {
        return kind;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public String getRefEntity() {
        return refEntity;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    /** The store's column of this field. */
    public String column() {
        return "\"" + name.toUpperCase() + "\"";
    }
}
