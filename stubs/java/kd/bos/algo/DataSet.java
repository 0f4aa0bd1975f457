// Stand-in for the host platform's DataSet (stubs/, not the real host). Every call gives a new DataSet; iterating
// uses it up, copy() gives a fresh one over the rows left, isEmpty() uses nothing up, close() ends its use.
// select, filter, groupBy and joins run as SQL over the rows (see AlgoSql).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.exception.KDException;
import kd.bos.orm.SqlText;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int position;
    private boolean closed;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> rest() {
        if (closed) {
            throw new KDException("DataSet 已关闭");
        }
        return rows.subList(position, rows.size());
    }

    /** Releases the DataSet; using it afterwards throws. */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rest().size() > 0;
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(position++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    public DataSet select(String fields) {
        return select(SqlText.splitTopLevel(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        StringJoiner select = new StringJoiner(", ", "SELECT ", " FROM T0");
        for (String field : fields) {
            String[] exprAndName = SqlText.exprAndName(field);
            int column = meta.find(exprAndName[0]);
            String name = column >= 0 && exprAndName[0].equals(exprAndName[1]) ? meta.getFields()[column].getName() : exprAndName[1];
            select.add(AlgoSql.columns(exprAndName[0], meta, "T0") + " AS " + SqlText.quote(name));
        }
        return AlgoSql.run(select.toString(), this);
    }

    public DataSet filter(String condition) {
        return AlgoSql.run("SELECT * FROM T0 WHERE " + AlgoSql.columns(condition, meta, "T0"), this);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** The rows of both, matched by position; the columns are this one's. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rest());
        all.addAll(other.rest());
        return new DataSet(meta, all);
    }

    public DataSet limit(int start, int count) {
        List<Object[]> rest = rest();
        return new DataSet(meta, new ArrayList<>(rest.subList(Math.min(start, rest.size()), Math.min(start + count, rest.size()))));
    }

    /** The number of rows with a value in the field, or of its distinct values. */
    public int count(String field, boolean distinct) {
        int column = meta.indexOf(field);
        Set<Object> values = new HashSet<>();
        int count = 0;
        for (Object[] row : rest()) {
            if (row[column] != null) {
                count++;
                values.add(row[column]);
            }
        }
        return distinct ? values.size() : count;
    }
}
