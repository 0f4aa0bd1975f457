// Stand-in for the host platform's report column factory (stubs/, not the real host).
package kd.bos.metadata.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;

public class ReportColumnFactory {
    public static ReportColumn createDecimalColumn(LocaleString caption, String fieldKey, int scale) {
        ReportColumn column = createTextColumn(caption, fieldKey);
        column.setFieldType("decimal");
        column.setScale(scale);
        return column;
    }

    public static ReportColumn createTextColumn(LocaleString caption, String fieldKey) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType("text");
        return column;
    }
}
