// Stand-in for the host platform (stubs/, not the real host): turns the field paths of one query
// ("org.name", "entryentity.yrpg_user_ppl.number") into columns, with the joins and parameters they need.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

public class PathSql {
    private final MainEntityType root;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    public PathSql(MainEntityType root) {
        this.root = root;
    }

    /** The column of a path and the kind of its field. */
    public static class Column {
        public final String sql;
        public final String kind;

        Column(String sql, String kind) {
            this.sql = sql;
            this.kind = kind;
        }
    }

    public Column resolve(String path) {
        String[] segments = path.trim().split("\\.");
        String alias = "h";
        DynamicObjectType type = root;
        StringBuilder walked = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            walked.append('.').append(segment.toLowerCase());
            EntryType entry = type == root ? root.getEntry(segment) : null;
            if (entry != null && !last) {
                alias = join(walked.toString(), entry.table(), "PID", alias);
                type = entry;
                continue;
            }
            DynamicProperty property = type.getProperty(segment);
            if (property == null || property.isEntry()) {
                throw new KDException("字段不存在: " + root.getName() + "." + path);
            }
            String column = alias + "." + property.column();
            if (last || property.isRef() && i == segments.length - 2 && "id".equalsIgnoreCase(segments[i + 1])) {
                return new Column(column, property.isRef() ? "long" : property.getKind());
            }
            if (!property.isRef()) {
                throw new KDException("字段不是引用: " + root.getName() + "." + path);
            }
            MainEntityType target = EntityMetadataCache.getDataEntityType(property.getRefEntity());
            alias = join(walked.toString(), target.table(), "ID", column);
            type = target;
        }
        throw new KDException("字段不存在: " + root.getName() + "." + path);
    }

    private String join(String key, String table, String column, String on) {
        return aliases.computeIfAbsent(key, k -> {
            String alias = "j" + aliases.size();
            String parent = "PID".equals(column) ? on + ".\"ID\"" : on;
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias)
                .append(".\"").append(column).append("\" = ").append(parent);
            return alias;
        });
    }

    /** Adds a parameter, converted to the kind of the field it is compared with, and gives its placeholder. */
    public String param(Object value, String kind) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Character) {
            value = value.toString();
        }
        if ("boolean".equals(kind) && value != null) {
            value = DynamicObject.toBoolean(value);
        } else if ("long".equals(kind) && value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            value = Long.valueOf(((String) value).trim());
        } else if ("decimal".equals(kind) && value instanceof Number && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        } else if (value instanceof Date && !(value instanceof Timestamp)) {
            value = new Timestamp(((Date) value).getTime());
        }
        params.add(value);
        return "?";
    }

    public String joins() {
        return joins.toString();
    }

    public List<Object> params() {
        return params;
    }
}
