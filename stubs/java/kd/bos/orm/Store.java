// Stand-in for the host platform's data store (stubs/, not the real host): one in-memory H2 database per JVM with a
// table per entity and per entry of the entity schema. Records are saved, loaded, deleted and queried here, and an
// operation runs in one transaction that an exception rolls back whole.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class Store {
    private static Store instance;
    private final Connection conn;

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
        }
        return instance;
    }

    private Store() {
        try {
            conn = DriverManager.getConnection("jdbc:h2:mem:kd_store;DB_CLOSE_DELAY=-1");
            for (MainEntityType type : EntityMetadataCache.getAll()) {
                createTable(type.table(), type, "");
                for (EntryType entry : type.getEntries()) {
                    createTable(entry.table(), entry, ", \"PID\" BIGINT, \"SEQ\" INT");
                }
            }
        } catch (SQLException e) {
            throw new KDException("存储初始化失败: " + e.getMessage(), e);
        }
    }

    private void createTable(String table, DynamicObjectType type, String extra) throws SQLException {
        StringJoiner columns = new StringJoiner(", ", "CREATE TABLE " + table + " (", extra + ")");
        for (DynamicProperty property : type.getProperties()) {
            if (!property.isEntry()) {
                columns.add(property.column() + " " + sqlType(property) + ("id".equals(property.getName()) ? " PRIMARY KEY" : ""));
            }
        }
        try (Statement statement = conn.createStatement()) {
            statement.execute(columns.toString());
        }
    }

    private static String sqlType(DynamicProperty property) {
        switch (property.isRef() ? "long" : property.getKind()) {
            case "long":
                return "BIGINT";
            case "integer":
                return "INT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                return "VARCHAR";
        }
    }

    /** Empties every table: a test's or an example's fresh start. */
    public synchronized void clear() {
        run(() -> {
            for (MainEntityType type : EntityMetadataCache.getAll()) {
                execute("DELETE FROM " + type.table(), List.of());
                for (EntryType entry : type.getEntries()) {
                    execute("DELETE FROM " + entry.table(), List.of());
                }
            }
            return null;
        });
    }

    /** Runs the work in one transaction, or inside the running one (to a savepoint, so a failure undoes just it). */
    public synchronized <T> T run(Callable<T> work) {
        Savepoint savepoint = null;
        boolean outer;
        try {
            outer = conn.getAutoCommit();
            if (outer) {
                conn.setAutoCommit(false);
            } else {
                savepoint = conn.setSavepoint();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
        try {
            T result = work.call();
            if (outer) {
                conn.commit();
            }
            return result;
        } catch (Exception e) {
            try {
                if (outer) {
                    conn.rollback();
                } else {
                    conn.rollback(savepoint);
                }
            } catch (SQLException rollbackFailure) {
                e.addSuppressed(rollbackFailure);
            }
            throw e instanceof RuntimeException ? (RuntimeException) e : new KDException(e.getMessage(), e);
        } finally {
            try {
                if (outer) {
                    conn.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new KDException(e.getMessage(), e);
            }
        }
    }

    /** Inserts or updates the records with their entries; a record or entry row without an id gets one. */
    public void save(DynamicObject[] records) {
        run(() -> {
            for (DynamicObject record : records) {
                MainEntityType type = (MainEntityType) record.getDataEntityType();
                if (record.getLong("id") == 0L) {
                    record.set("id", ID.genLongId());
                }
                write(type.table(), type, record, List.of());
                for (EntryType entry : type.getEntries()) {
                    execute("DELETE FROM " + entry.table() + " WHERE \"PID\" = ?", List.of(record.getPkValue()));
                    int seq = 0;
                    for (DynamicObject row : record.getDynamicObjectCollection(entry.getName())) {
                        if (row.getLong("id") == 0L) {
                            row.set("id", ID.genLongId());
                        }
                        write(entry.table(), entry, row, List.of(record.getPkValue(), seq++));
                    }
                }
            }
            return null;
        });
    }

    private void write(String table, DynamicObjectType type, DynamicObject record, List<Object> parent) throws SQLException {
        StringJoiner columns = new StringJoiner(", ", "MERGE INTO " + table + " (", parent.isEmpty() ? ")" : ", \"PID\", \"SEQ\")");
        StringJoiner marks = new StringJoiner(", ", " KEY(\"ID\") VALUES (", ")");
        List<Object> values = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                continue;
            }
            Object value = record.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            columns.add(property.column());
            marks.add("?");
            values.add(value);
        }
        parent.forEach(p -> marks.add("?"));
        values.addAll(parent);
        execute(columns + marks.toString(), values);
    }

    public void delete(MainEntityType type, Collection<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        run(() -> {
            String in = marks(ids.size());
            execute("DELETE FROM " + type.table() + " WHERE \"ID\" IN (" + in + ")", new ArrayList<>(ids));
            for (EntryType entry : type.getEntries()) {
                execute("DELETE FROM " + entry.table() + " WHERE \"PID\" IN (" + in + ")", new ArrayList<>(ids));
            }
            return null;
        });
    }

    /** The ids of the records that the filters match, in id order unless an order is given. */
    public List<Long> ids(MainEntityType type, QFilter[] filters, String orderBy) {
        PathSql paths = new PathSql(type);
        String where = where(paths, filters);
        String order = orderBy == null || orderBy.trim().isEmpty() ? "h.\"ID\"" : orderBy(paths, orderBy);
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        query("SELECT h.\"ID\" FROM " + type.table() + " h" + paths.joins() + where + " ORDER BY " + order, paths.params(),
            rs -> ids.add(rs.getLong(1)));
        return new ArrayList<>(ids);
    }

    /** Whole records (header, references, entries); records that share a reference share its object. */
    public DynamicObject[] load(MainEntityType type, List<Long> ids) {
        Map<Long, DynamicObject> records = new LinkedHashMap<>();
        ids.forEach(id -> records.put(id, new DynamicObject(type)));
        fill(type, records, new HashMap<>());
        return records.values().stream().filter(r -> r.getLong("id") != 0L).toArray(DynamicObject[]::new);
    }

    /** Reads the stored record of a reference into it. */
    public void read(DynamicObject reference, long id) {
        Map<Long, DynamicObject> records = new HashMap<>();
        records.put(id, reference);
        fill((MainEntityType) reference.getDataEntityType(), records, new HashMap<>());
    }

    private void fill(MainEntityType type, Map<Long, DynamicObject> records, Map<String, DynamicObject> references) {
        if (records.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>(records.keySet());
        String in = " IN (" + marks(ids.size()) + ")";
        query("SELECT * FROM " + type.table() + " WHERE \"ID\"" + in, ids,
            rs -> put(records.get(rs.getLong("ID")), type, rs, references));
        for (EntryType entry : type.getEntries()) {
            records.values().forEach(r -> r.getDynamicObjectCollection(entry.getName()).clear());
            query("SELECT * FROM " + entry.table() + " WHERE \"PID\"" + in + " ORDER BY \"PID\", \"SEQ\"", ids, rs -> {
                DynamicObject row = new DynamicObject(entry);
                put(row, entry, rs, references);
                records.get(rs.getLong("PID")).getDynamicObjectCollection(entry.getName()).add(row);
            });
        }
    }

    private static void put(DynamicObject record, DynamicObjectType type, ResultSet rs, Map<String, DynamicObject> references)
        throws SQLException {
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                continue;
            }
            Object value = value(rs.getObject(property.getName().toUpperCase()));
            if (property.isRef() && value != null) {
                long id = ((Number) value).longValue();
                MainEntityType target = EntityMetadataCache.getDataEntityType(property.getRefEntity());
                value = id == 0L ? null : references.computeIfAbsent(target.getName() + "#" + id, k -> DynamicObject.reference(target, id));
            }
            record.putStored(property.getName(), value);
        }
    }

    /** Flat rows of a query: each select item is a path or an expression over paths, named by its alias or as written. */
    public Result query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        PathSql paths = new PathSql(type);
        Result result = new Result();
        StringJoiner select = new StringJoiner(", ", "SELECT ", " FROM " + type.table() + " h");
        for (String item : SqlText.splitTopLevel(selectFields)) {
            String[] exprAndName = SqlText.exprAndName(item);
            select.add(SqlText.translate(exprAndName[0], path -> paths.resolve(path).sql) + " AS C" + result.names.size());
            result.names.add(exprAndName[1]);
        }
        String where = where(paths, filters);
        String order = orderBy == null || orderBy.trim().isEmpty() ? "" : " ORDER BY " + orderBy(paths, orderBy);
        String sql = select + paths.joins() + where + order + (top >= 0 ? " LIMIT " + top : "");
        query(sql, paths.params(), rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                result.sqlTypes.add(meta.getColumnType(i));
            }
        }, rs -> {
            Object[] row = new Object[result.names.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = value(rs.getObject(i + 1));
            }
            result.rows.add(row);
        });
        return result;
    }

    /** The rows of a query with their column names and JDBC types. */
    public static class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Integer> sqlTypes = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private static String where(PathSql paths, QFilter[] filters) {
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.add(filter.toSql(paths));
                }
            }
        }
        return where.toString();
    }

    private static String orderBy(PathSql paths, String orderBy) {
        return SqlText.translate(orderBy, path -> paths.resolve(path).sql);
    }

    private static Object value(Object value) {
        return value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
    }

    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }

    private void query(String sql, List<Object> params, RowReader reader) {
        query(sql, params, rs -> { }, reader);
    }

    private synchronized void query(String sql, List<Object> params, RowReader start, RowReader reader) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            start.read(rs);
            while (rs.next()) {
                reader.read(rs);
            }
        } catch (SQLException e) {
            throw new KDException("查询失败: " + e.getMessage(), e);
        }
    }

    private void execute(String sql, List<Object> params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }
}
