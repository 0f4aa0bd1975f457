// Stand-in for the host platform's query service (stubs/, not the real host): flat rows from the store, a reference
// giving its id; each column is named by its alias or by its path as written.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        Store.Result result = Store.get().query(entityName, selectFields, filters, null, -1);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        result.names.forEach(name -> rowType.addProperty(name, null, null, null));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] values : result.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.putStored(result.names.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        Store.Result result = Store.get().query(entityName, selectFields, filters, orderBy, top);
        Field[] fields = new Field[result.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(result.names.get(i), DataType.of(result.sqlTypes.get(i)));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        List<Object[]> rows = result.rows;
        rows.forEach(builder::append);
        return builder.build();
    }
}
