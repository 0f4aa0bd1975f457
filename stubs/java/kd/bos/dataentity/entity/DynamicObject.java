// Stand-in for the host platform's record (stubs/, not the real host). Keys match without regard to case; a
// reference holds the referenced record (read from the store at first use); "<ref>_id" reads and writes its id
// and a dotted key walks references. An unknown key, or getLong of a reference, throws, as the host does.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** Set while this is a reference whose record has not been read from the store yet. */
    private Long unreadId;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                values.put(property.getName().toLowerCase(), new DynamicObjectCollection(property.getEntryType()));
            }
        }
        if (type.getProperty("id") != null) {
            values.put("id", 0L);
        }
    }

    /** A reference to the stored record of the entity with this id. */
    public static DynamicObject reference(MainEntityType type, long id) {
        DynamicObject record = new DynamicObject(type);
        record.values.put("id", id);
        record.unreadId = id;
        return record;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        if ("id".equalsIgnoreCase(key)) {
            return values.get("id");
        }
        read();
        DynamicProperty property = type.getProperty(key);
        if (property != null) {
            return values.get(property.getName().toLowerCase());
        }
        DynamicProperty ref = refOfIdKey(key);
        if (ref != null) {
            DynamicObject target = (DynamicObject) values.get(ref.getName().toLowerCase());
            return target == null ? 0L : target.getPkValue();
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            DynamicProperty first = type.getProperty(key.substring(0, dot));
            if (first != null && first.isRef()) {
                DynamicObject target = (DynamicObject) values.get(first.getName().toLowerCase());
                return target == null ? null : target.get(key.substring(dot + 1));
            }
        }
        throw new KDException("属性不存在: " + type.getName() + "." + key);
    }

    public void set(String key, Object value) {
        if ("id".equalsIgnoreCase(key)) {
            values.put("id", value == null ? 0L : Long.valueOf(String.valueOf(value)));
            return;
        }
        read();
        DynamicProperty property = type.getProperty(key);
        if (property == null) {
            property = refOfIdKey(key);
        }
        if (property == null || property.isEntry()) {
            throw new KDException("属性不存在或不可赋值: " + type.getName() + "." + key);
        }
        values.put(property.getName().toLowerCase(), property.isRef() ? toReference(property, value) : convert(property.getKind(), value));
    }

    private DynamicProperty refOfIdKey(String key) {
        if (key.toLowerCase().endsWith("_id")) {
            DynamicProperty ref = type.getProperty(key.substring(0, key.length() - 3));
            if (ref != null && ref.isRef()) {
                return ref;
            }
        }
        return null;
    }

    private void read() {
        if (unreadId != null) {
            long id = unreadId;
            unreadId = null;
            Store.get().read(this, id);
        }
    }

    /** Puts a value as read from the store, without conversion. */
    public void putStored(String key, Object value) {
        values.put(key.toLowerCase(), value);
    }

    private static DynamicObject toReference(DynamicProperty property, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = Long.parseLong(String.valueOf(value).trim());
        return id == 0L ? null : reference(EntityMetadataCache.getDataEntityType(property.getRefEntity()), id);
    }

    /** Converts a value to the type of a field of that kind. */
    public static Object convert(String kind, Object value) {
        if (value == null || kind == null) {
            return value;
        }
        switch (kind) {
            case "text":
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value).trim());
            case "boolean":
                return toBoolean(value);
            case "date":
                return value instanceof Date ? new Date(((Date) value).getTime()) : value;
            default:
                return value;
        }
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            throw new ClassCastException("引用属性不是数值: " + type.getName() + "." + key);
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        return (BigDecimal) convert("decimal", get(key));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }
}
