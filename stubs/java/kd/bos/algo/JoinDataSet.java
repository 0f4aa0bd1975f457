// Stand-in for the host platform's join of two DataSets (stubs/, not the real host): each selected name comes from
// the left side when it has it, else from the right.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.exception.KDException;
import kd.bos.orm.SqlText;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        StringJoiner select = new StringJoiner(", ", "SELECT ", " FROM T0 LEFT JOIN T1 ON ");
        for (String field : fields) {
            String[] exprAndName = SqlText.exprAndName(field);
            String name = exprAndName[0].trim();
            if (leftMeta.find(name) >= 0) {
                select.add("T0." + SqlText.quote(leftMeta.getFields()[leftMeta.find(name)].getName()) + " AS " + SqlText.quote(exprAndName[1]));
            } else if (rightMeta.find(name) >= 0) {
                select.add("T1." + SqlText.quote(rightMeta.getFields()[rightMeta.find(name)].getName()) + " AS " + SqlText.quote(exprAndName[1]));
            } else {
                throw new KDException("关联的两个 DataSet 中都没有字段: " + name);
            }
        }
        StringJoiner condition = new StringJoiner(" AND ");
        for (String[] pair : on) {
            condition.add("T0." + SqlText.quote(leftMeta.getFields()[leftMeta.indexOf(pair[0])].getName()) + " = T1."
                + SqlText.quote(rightMeta.getFields()[rightMeta.indexOf(pair[1])].getName()));
        }
        return AlgoSql.run(select + condition.toString(), left, right);
    }
}
