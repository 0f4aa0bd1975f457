/*
 * Refuses the report query unless the filter holds at least one period and at least one user,
 * showing a tip for the first one found missing.
 */
package yrpg.slm.rp.plugin.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

public class RpUserXzCusDetailReportFormPlugin extends AbstractReportFormPlugin implements Plugin {
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection periodCollection = filterInfo.getDynamicObjectCollection("yrpg_period");
        DynamicObjectCollection userCollection = filterInfo.getDynamicObjectCollection("yrpg_user");
        // A null collection and an empty one both count as no selection; with neither chosen, only
        // the period tip is shown.
        if (periodCollection == null || periodCollection.isEmpty()) {
            getView().showTipNotification("请先选择期间");
            return false;
        }
        if (userCollection == null || userCollection.isEmpty()) {
            getView().showTipNotification("请先选择人员");
            return false;
        }
        return true;
    }
}
