/*
 * Blocks a report query until the filter has at least one organization and at least one period,
 * showing a tip and returning false for the first one missing.
 */
package yrpg.slm.rp.plugin.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

public class RpRetailSalaryReportFormPlugin extends AbstractReportFormPlugin implements Plugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // 组织
        DynamicObjectCollection orgCollection = filterInfo.getDynamicObjectCollection("yrpg_org");
        // 期间
        DynamicObjectCollection periodCollection = filterInfo.getDynamicObjectCollection("yrpg_period");
        // Organization is checked before period, so when both are empty only the organization tip
        // appears and the query is refused.
        if (orgCollection == null|| orgCollection.isEmpty())  {
            getView().showTipNotification("请先选择组织");
            return false;
        }
        if (periodCollection == null || periodCollection.isEmpty())  {
            getView().showTipNotification("请先选择期间");
            return false;
        }


        return true;
    }
}
