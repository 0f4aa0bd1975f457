// Stand-in for the host platform's report column (stubs/, not the real host).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private LocaleString width;
    private String fieldType;
    private int scale;

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
