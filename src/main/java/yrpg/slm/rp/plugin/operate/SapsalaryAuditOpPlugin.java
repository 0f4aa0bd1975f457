/*
 * After an SAP payroll bill is audited, copies each payroll line's wage figures onto the matching
 * staffing record and recomputes its conversion rate. onPreparePropertys adds the header and entry
 * fields that afterExecuteOperationTransaction reads. That method looks up one staffing record per
 * line by period, organisation and user number, updates it, and saves all updated records in one
 * call at the end.
 */
package yrpg.slm.rp.plugin.operate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * sap工资单审核
 * 同步人员定岗实体的工资数据
 */
public class SapsalaryAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("yrpg_period");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("yrpg_entryentity");
		e.getFieldKeys().add("yrpg_user");
		e.getFieldKeys().add("yrpg_net_salary");
		e.getFieldKeys().add("yrpg_absenteeism_ded");
		e.getFieldKeys().add("yrpg_holiday_benefits");
		e.getFieldKeys().add("yrpg_five_ins_fund_total");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		List<DynamicObject> list = new ArrayList<>();
		for (ExtendedDataEntity dataEntity : e.getSelectedRows()) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			//期间
			DynamicObject period = dynamicObject.getDynamicObject("yrpg_period");
			Long periodId = period.getLong("id");
			//业务实体
			DynamicObject org = dynamicObject.getDynamicObject("org");
			Long orgId = org.getLong("id");
			//员工工资合计
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entryentity");
			for (DynamicObject object : entryentity) {
				//员工编号
				DynamicObject user = object.getDynamicObject("yrpg_user");
				String userNo = user.getString("number");
				//定岗日工资/标准工资
				BigDecimal netSalary = object.getBigDecimal("yrpg_net_salary");
				//考勤扣款/缺勤扣款
				BigDecimal absenteeismDed = object.getBigDecimal("yrpg_absenteeism_ded");
				//假期补贴/休假补贴
				BigDecimal holidayBenefits = object.getBigDecimal("yrpg_holiday_benefits");
				//员工五险一金合计/员工社保合计缴费
				BigDecimal fiveInsFundTotal = object.getBigDecimal("yrpg_five_ins_fund_total");

				// A line matches the staffing record whose period and create organisation equal
				// the payroll header's period and org, and whose user number equals the line's
				// user number.
				QFilter[] filters = new QFilter[] {
						new QFilter("yrpg_period.id", "=", periodId),
						new QFilter("createorg.id", "=", orgId),
						new QFilter("yrpg_user_no.number", "=", userNo)
				};
				//人员定岗
				DynamicObject pplBill = BusinessDataServiceHelper.loadSingle("yrpg_rp_ppl", filters);
				// Lines with no matching staffing record are skipped silently.
				if (pplBill != null) {
					//定岗日工资
					pplBill.set("yrpg_standard_wage", netSalary);
					//考勤扣款
					pplBill.set("yrpg_absence_deduction", absenteeismDed);
					//假期补贴
					pplBill.set("yrpg_leave_benefits", holidayBenefits);
					//员工社保合计缴费
					pplBill.set("yrpg_emp_ssh_contri", fiveInsFundTotal);
					//校准工资
					BigDecimal trueWage = pplBill.getBigDecimal("yrpg_true_wage");
					// Rate = (net salary + absenteeism deduction + holiday benefits) / true wage,
					// rounded half-up to 4 places. Example: 300 + 20 + 10 = 330 over 320 gives
					// 1.0313.
					if (netSalary.compareTo(BigDecimal.ZERO) != 0) {
						//折算日工资=定岗日工资+考勤扣款+假期补贴
						BigDecimal total = netSalary.add(absenteeismDed).add(holidayBenefits);
						// A missing or zero true wage stores 0 instead of dividing by zero.
						if (trueWage == null || trueWage.compareTo(BigDecimal.ZERO) == 0) {
							pplBill.set("yrpg_conver_rate", BigDecimal.ZERO);
						} else {
							//折算比例 保留4位 四舍五入
							//折算比例=折算日工资/校准工资
							BigDecimal rate = total.divide(trueWage, 4, RoundingMode.HALF_UP);
							pplBill.set("yrpg_conver_rate", rate);
						}
					} else {
						// A zero net salary clears the rate to null rather than setting 0.
						pplBill.set("yrpg_conver_rate", null);
					}
					list.add(pplBill);
				}
			}
		}
		// Updated records are saved together once, after every selected bill and line has been
		// processed.
		SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
	}
}
