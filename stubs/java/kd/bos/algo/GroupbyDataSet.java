// Stand-in for the host platform's grouping of a DataSet (stubs/, not the real host). An aggregate of a key
// column is that key.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.orm.SqlText;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return aggregate("SUM", field);
    }

    public GroupbyDataSet max(String field) {
        return aggregate("MAX", field);
    }

    private GroupbyDataSet aggregate(String function, String field) {
        for (String key : keys) {
            if (key.equalsIgnoreCase(field)) {
                return this;
            }
        }
        aggregates.add(new String[] {function, field});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        StringJoiner select = new StringJoiner(", ", "SELECT ", " FROM T0");
        StringJoiner group = new StringJoiner(", ", " GROUP BY ", "").setEmptyValue("");
        for (String key : keys) {
            String column = SqlText.quote(meta.getFields()[meta.indexOf(key)].getName());
            select.add(column);
            group.add(column);
        }
        for (String[] aggregate : aggregates) {
            String column = SqlText.quote(meta.getFields()[meta.indexOf(aggregate[1])].getName());
            select.add(aggregate[0] + "(" + column + ") AS " + column);
        }
        return AlgoSql.run(select + group.toString(), source);
    }
}
