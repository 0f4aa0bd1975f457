// Stand-in for the host platform's DataSet row (stubs/, not the real host).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.indexOf(field)];
    }

    public String getString(String field) {
        return (String) DynamicObject.convert("text", get(field));
    }

    public Long getLong(String field) {
        return (Long) DynamicObject.convert("long", get(field));
    }

    public Integer getInteger(String field) {
        return (Integer) DynamicObject.convert("integer", get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DynamicObject.convert("decimal", get(field));
    }

    public Boolean getBoolean(String field) {
        return (Boolean) DynamicObject.convert("boolean", get(field));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
