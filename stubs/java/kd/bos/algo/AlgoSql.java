// Stand-in for the host platform's DataSet engine (stubs/, not the real host): puts the rows of the DataSets into
// tables T0, T1 of a scratch in-memory H2 database, runs the SQL over them and reads the result back.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.exception.KDException;
import kd.bos.orm.SqlText;

final class AlgoSql {
    private static Connection conn;

    private AlgoSql() {
    }

    /** The expression with each column name of the DataSet quoted, as the callers write names without regard to case. */
    static String columns(String expr, RowMeta meta, String table) {
        return SqlText.translate(expr, name -> {
            int column = meta.find(name);
            if (column < 0) {
                throw new KDException("DataSet 中没有字段: " + name);
            }
            return table + "." + SqlText.quote(meta.getFields()[column].getName());
        });
    }

    static synchronized DataSet run(String sql, DataSet... inputs) {
        try {
            if (conn == null) {
                conn = DriverManager.getConnection("jdbc:h2:mem:kd_algo;DB_CLOSE_DELAY=-1");
            }
            for (int i = 0; i < inputs.length; i++) {
                load("T" + i, inputs[i]);
            }
            try (Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
                ResultSetMetaData resultMeta = rs.getMetaData();
                Field[] fields = new Field[resultMeta.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(resultMeta.getColumnLabel(i + 1), DataType.of(resultMeta.getColumnType(i + 1)));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < row.length; i++) {
                        Object value = rs.getObject(i + 1);
                        row[i] = value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
                    }
                    rows.add(row);
                }
                return new DataSet(new RowMeta(fields), rows);
            }
        } catch (SQLException e) {
            throw new KDException("DataSet 运算失败: " + e.getMessage() + " [" + sql + "]", e);
        } finally {
            for (int i = 0; i < inputs.length; i++) {
                try (Statement statement = conn.createStatement()) {
                    statement.execute("DROP TABLE IF EXISTS T" + i);
                } catch (SQLException ignored) {
                    // the next run drops it again
                }
            }
        }
    }

    private static void load(String table, DataSet input) throws SQLException {
        Field[] fields = input.getRowMeta().getFields();
        List<Object[]> rows = input.rest();
        StringJoiner create = new StringJoiner(", ", "CREATE TABLE " + table + " (", ")");
        StringJoiner insert = new StringJoiner(", ", "INSERT INTO " + table + " VALUES (", ")");
        for (int i = 0; i < fields.length; i++) {
            String type = fields[i].getDataType().sqlType();
            if (fields[i].getDataType() == DataType.BigDecimalType) {
                int scale = 0;
                for (Object[] row : rows) {
                    scale = Math.max(scale, DataType.scale(row[i]));
                }
                type = "DECIMAL(60," + scale + ")";
            }
            create.add(SqlText.quote(fields[i].getName()) + " " + type);
            insert.add("?");
        }
        try (Statement statement = conn.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + table);
            statement.execute(create.toString());
        }
        try (PreparedStatement statement = conn.prepareStatement(insert.toString())) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    Object value = row[i] instanceof Date && !(row[i] instanceof Timestamp) ? new Timestamp(((Date) row[i]).getTime()) : row[i];
                    statement.setObject(i + 1, value);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }
}
