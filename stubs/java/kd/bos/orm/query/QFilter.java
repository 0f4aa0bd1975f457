// Stand-in for the host platform's query filter (stubs/, not the real host). Compares: = != <> < <= > >= in like;
// "in" takes a collection, an array or one value (an empty one matches nothing); "= null" means IS NULL.
// and()/or() change the filter in place, each applying to all that the filter held before.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.exception.KDException;
import kd.bos.orm.PathSql;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSql(PathSql paths) {
        String sql = compare(paths);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(paths) + ")";
        }
        return sql;
    }

    private String compare(PathSql paths) {
        PathSql.Column column = paths.resolve(property);
        // Only these compare types are handled in this stub, and any other one throws. The host's
        // QCP also defines "not in", "is null", "is not null" and "not like".
        switch (cp) {
            case "=":
                return value == null ? column.sql + " IS NULL" : column.sql + " = " + paths.param(value, column.kind);
            case "!=":
            case "<>":
                return value == null ? column.sql + " IS NOT NULL" : column.sql + " <> " + paths.param(value, column.kind);
            case "<":
            case "<=":
            case ">":
            case ">=":
                return column.sql + " " + cp + " " + paths.param(value, column.kind);
            case "like":
                return column.sql + " LIKE " + paths.param(value, "text");
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                if (values.isEmpty()) {
                    return "1 = 0";
                }
                StringJoiner list = new StringJoiner(", ", column.sql + " IN (", ")");
                values.forEach(v -> list.add(paths.param(v, column.kind)));
                return list.toString();
            default:
                throw new KDException("不支持的比较符: " + cp);
        }
    }
}
