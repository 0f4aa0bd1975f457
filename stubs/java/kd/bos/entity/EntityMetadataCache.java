// Stand-in for the host platform's metadata cache (stubs/, not the real host). It loads the entity schema:
// the host's own entities from host_entities.json (stubs/resources) and the project's from entities.json
// (src/main/resources). Per entity: fields (key: type), entries, a code-rule prefix and operations.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    private static final String[] SCHEMA_FILES = {"host_entities.json", "entities.json"};
    private static final List<String> PLAIN_TYPES = List.of("text", "long", "integer", "decimal", "date", "boolean");
    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = all().get(entityName.toLowerCase());
        if (type == null) {
            throw new KDException("实体不存在: " + entityName);
        }
        return type;
    }

    public static synchronized Collection<MainEntityType> getAll() {
        return all().values();
    }

    private static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> loaded = new LinkedHashMap<>();
            for (String file : SCHEMA_FILES) {
                read(file).forEach((name, value) -> loaded.put(name.toLowerCase(), build(name, (JSONObject) value)));
            }
            types = loaded;
        }
        return types;
    }

    private static JSONObject read(String file) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                throw new KDException("找不到实体定义文件: " + file);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField, Feature.AllowComment);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }

    private static MainEntityType build(String name, JSONObject json) {
        MainEntityType type = new MainEntityType(name, json.getString("coderule"));
        type.addProperty("id", "long", null, null);
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((entryName, fields) -> {
                EntryType entry = new EntryType(entryName, type);
                entry.addProperty("id", "long", null, null);
                addFields(entry, (JSONObject) fields);
                type.getEntries().add(entry);
                type.addProperty(entryName, "entry", null, entry);
            });
        }
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            operations.forEach((key, plugins) -> type.getOperations().put(key, ((JSONArray) plugins).toJavaList(String.class)));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields != null) {
            fields.forEach((key, kind) -> {
                String typeName = String.valueOf(kind);
                if (PLAIN_TYPES.contains(typeName)) {
                    type.addProperty(key, typeName, null, null);
                } else {
                    type.addProperty(key, "ref", typeName, null);
                }
            });
        }
    }
}
