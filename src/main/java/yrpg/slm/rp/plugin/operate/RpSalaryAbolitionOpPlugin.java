/*
 * Operation plugin behind the payslip abolition button: it first asks for every field of the bill
 * entity, then, inside the operation transaction, hands all the work to the shared
 * confirm-or-abolition routine with flag "0" and its own class name.
 */
package yrpg.slm.rp.plugin.operate;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rp.common.RpSalaryConfirmOrAbolitionCommon;

/**
 * 工资条作废按钮
 */
public class RpSalaryAbolitionOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adding every field key of the bill type means the loaded rows carry all fields, not only
        // a default subset.
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        RpSalaryConfirmOrAbolitionCommon.confirmOrAbolition(e, "0",this.getClass().getName());
    }
}
