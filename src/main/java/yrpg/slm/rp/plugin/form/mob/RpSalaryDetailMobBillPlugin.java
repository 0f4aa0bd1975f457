/*
 * Sorts the salary and assessment entry rows of a mobile bill before its data is bound. Rows are
 * ordered by the number of each row's referenced item. Sorting is skipped when the bill is being
 * added. Each grid is bubble-sorted in place through the model and then refreshed.
 */
package yrpg.slm.rp.plugin.form.mob;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.plugin.Plugin;

/**
 * 移动端薪酬明细单据插件，查看时按编号排序分录
 */
public class RpSalaryDetailMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        String status = this.getView().getFormShowParameter().getStatus().name();
        //查看单据时做排序
        if (!status.equals("ADDNEW")) {
            //冒泡排序
            DynamicObjectCollection salaryEntries = getModel()
                    .getEntryEntity("yrpg_salary_detail_e");
            // Each pass moves the largest remaining number to the end, so pass i can stop i rows
            // early. The comparison is on strings, so "10" sorts before "9".
            for (int i = 0; i < salaryEntries.size() - 1; i++) {
                for (int j = 0; j < salaryEntries.size() - 1 - i; j++) {
                    String numberA = salaryEntries
                            .get(j)
                            .getDynamicObject("yrpg_salary_item_no")
                            .getString("number");
                    String numberB = salaryEntries
                            .get(j + 1)
                            .getDynamicObject("yrpg_salary_item_no")
                            .getString("number");
                    // When row j's number is greater, for example "02" ahead of "01", moving it
                    // down swaps the pair.
                    if (numberA.compareTo(numberB) > 0) {
                        getModel().moveEntryRowDown("yrpg_salary_detail_e", j);
                    }
                }
            }
            // Refreshes the salary grid so that the reordered rows are displayed.
            this.getView().updateView("yrpg_salary_detail_e");
            DynamicObjectCollection assessEntries = getModel()
                    .getEntryEntity("yrpg_assess_detail_e");
            // 考核明细分录按考核项编号排序
            for (int i = 0; i < assessEntries.size() - 1; i++) {
                for (int j = 0; j < assessEntries.size() - 1 - i; j++) {
                    String numberA = assessEntries
                            .get(j)
                            .getDynamicObject("yrpg_rp_assessment_no")
                            .getString("number");
                    String numberB = assessEntries
                            .get(j + 1)
                            .getDynamicObject("yrpg_rp_assessment_no")
                            .getString("number");
                    // This is the same swap as above, keyed on the assessment item number.
                    if (numberA.compareTo(numberB) > 0) {
                        getModel().moveEntryRowDown("yrpg_assess_detail_e", j);
                    }
                }
            }
            // Refreshes the assessment grid after its rows have been reordered.
            this.getView().updateView("yrpg_assess_detail_e");
            }
        }
}
