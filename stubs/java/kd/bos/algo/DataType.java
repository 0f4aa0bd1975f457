// Stand-in for the host platform's DataSet column type (stubs/, not the real host).
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;

public class DataType {
    public static final DataType StringType = new DataType("text", "VARCHAR");
    public static final DataType LongType = new DataType("long", "BIGINT");
    public static final DataType IntegerType = new DataType("integer", "INT");
    public static final DataType BigDecimalType = new DataType("decimal", "DECIMAL");
    public static final DataType BooleanType = new DataType("boolean", "BOOLEAN");
    public static final DataType DateType = new DataType("date", "TIMESTAMP");

    private final String kind;
    private final String sqlType;

    private DataType(String kind, String sqlType) {
        this.kind = kind;
        this.sqlType = sqlType;
    }

    String sqlType() {
        return sqlType;
    }

    /** A value of this type, from a value of another. */
    Object convert(Object value) {
        return DynamicObject.convert(kind, value);
    }

    /** The type of a JDBC column type. */
    public static DataType of(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return BigDecimalType;
            case Types.BOOLEAN:
                return BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
                return DateType;
            default:
                return StringType;
        }
    }

    static int scale(Object value) {
        return value instanceof BigDecimal ? Math.max(0, ((BigDecimal) value).scale()) : 0;
    }
}
