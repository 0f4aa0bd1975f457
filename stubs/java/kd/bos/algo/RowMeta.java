// Stand-in for the host platform's DataSet columns (stubs/, not the real host); names match without regard to case.
package kd.bos.algo;

import kd.bos.exception.KDException;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    /** The index of a column, or -1. */
    int find(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String name) {
        int index = find(name);
        if (index < 0) {
            throw new KDException("DataSet 中没有字段: " + name);
        }
        return index;
    }
}
