// Stand-in for the host platform's record service (stubs/, not the real host): whole records (header, references,
// entries) from the store; the field list (keys of the header and entries, or paths) is checked, as the host
// rejects unknown fields.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.PathSql;
import kd.bos.orm.SqlText;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (selectProperties != null) {
            SqlText.splitTopLevel(selectProperties).stream()
                .filter(field -> type.findProperty(field.trim()) == null && type.getEntry(field.trim()) == null)
                .forEach(field -> new PathSql(type).resolve(field));
        }
        Store store = Store.get();
        return store.load(type, store.ids(type, filters, orderBy));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(entityName, selectProperties, filters);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, new QFilter[] {new QFilter("id", "=", Long.valueOf(String.valueOf(pk)))});
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
