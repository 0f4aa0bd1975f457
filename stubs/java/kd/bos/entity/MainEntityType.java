// Stand-in for the host platform's entity type, built from the entity schema (stubs/, not the real host).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private final List<EntryType> entries = new ArrayList<>();
    private final Map<String, List<String>> operations = new LinkedHashMap<>();
    private final String codeRulePrefix;
    private Map<String, IDataEntityProperty> allFields;

    public MainEntityType(String name, String codeRulePrefix) {
        super(name);
        this.codeRulePrefix = codeRulePrefix;
    }

    /** Every field of the header and of the entries, by key, in schema order; "id" is not among them. */
    public Map<String, IDataEntityProperty> getAllFields() {
        if (allFields == null) {
            Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
            addFields(this, fields);
            entries.forEach(entry -> addFields(entry, fields));
            allFields = Collections.unmodifiableMap(fields);
        }
        return allFields;
    }

    private static void addFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty property : type.getProperties()) {
            if (!property.isEntry() && !"id".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
    }

    public IDataEntityProperty findProperty(String key) {
        return getAllFields().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(key))
            .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    public List<EntryType> getEntries() {
        return entries;
    }

    public EntryType getEntry(String key) {
        return entries.stream().filter(e -> e.getName().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public Map<String, List<String>> getOperations() {
        return operations;
    }

    public String getCodeRulePrefix() {
        return codeRulePrefix;
    }

    public String table() {
        return "T_" + getName().toUpperCase();
    }
}
