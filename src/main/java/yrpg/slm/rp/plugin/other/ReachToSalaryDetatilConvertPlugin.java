/*
 * After a conversion, walks every generated yrpg_rp_salary_detail bill and strips entries from its
 * yrpg_assess_detail_e collection that have no yrpg_rp_assessment_no value.
 */
package yrpg.slm.rp.plugin.other;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.sdk.plugin.Plugin;

public class ReachToSalaryDetatilConvertPlugin extends AbstractConvertPlugIn implements Plugin {
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("yrpg_rp_salary_detail");

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObjectCollection entryCollection = billDataEntity.getDataEntity().getDynamicObjectCollection("yrpg_assess_detail_e");

            // 去掉没有考核编号的分录
            entryCollection.removeIf((entry) -> {
                // Only a null value removes a row; an entry holding any assessment number
                // reference stays in the bill.
                return entry.get("yrpg_rp_assessment_no") == null;
            });
        }
    }
}
