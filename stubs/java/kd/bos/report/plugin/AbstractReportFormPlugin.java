// Stand-in for the host platform's report form plug-in base (stubs/, not the real host).
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void registerListener(EventObject e) {
    }
}
