// Stand-in for the host platform's record type (stubs/, not the real host).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    /** Properties by lower-case key: keys match without regard to case. */
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty addProperty(String key, String kind, String refEntity, kd.bos.entity.EntryType entryType) {
        DynamicProperty property = new DynamicProperty(this, key, kind, refEntity, entryType);
        properties.put(key.toLowerCase(), property);
        return property;
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key.toLowerCase());
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }
}
