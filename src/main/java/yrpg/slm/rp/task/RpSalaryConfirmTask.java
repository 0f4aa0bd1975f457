/*
 * Finds every approved (billstatus C) period-initial record and, for each of its org and period
 * pairs, collects the employee numbers on approved payroll entry lines for that same pair. It then
 * loads the approved salary detail records of those employees, sets yrpg_isnotview to "1" on each
 * one, and saves all changed records in a single call at the end.
 */
package yrpg.slm.rp.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rp.common.util.CommonUtils;

public class RpSalaryConfirmTask extends AbstractTask implements Plugin {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The same status filter is reused on all three entities, so only approved records take
		// part.
		QFilter billStatusQFilter = new QFilter("billstatus", "=", "C");
		
		DynamicObjectCollection periodInitialDynamicObjectCollection = QueryServiceHelper.query(
				"yrpg_rb_periodinitial_pc",
				"org,yrpg_period",
				new QFilter[] {billStatusQFilter});
		
		List<DynamicObject> resultSalaryDetailList = new ArrayList<DynamicObject>();

		for (DynamicObject periodInitialDynamicObject : periodInitialDynamicObjectCollection) {
			long orgId = periodInitialDynamicObject.getLong("org");
			long periodId = periodInitialDynamicObject.getLong("yrpg_period");
			QFilter orgQFilter = new QFilter("org", "=", orgId);
			QFilter periodQFilter =  new QFilter("yrpg_period", "=", periodId);
			DataSet userNumbersDataSet = QueryServiceHelper.queryDataSet(
					this.getClass().getName(),
					"yrpg_rp_payroll",
					"entryentity.yrpg_ppl_number as userNumber",
					new QFilter[] {billStatusQFilter, orgQFilter, periodQFilter},
					null);
			// The set removes duplicate numbers that come from several payroll entry lines.
			Set<String> userNumberSet = new HashSet<String>();
			for (Row row : userNumbersDataSet) {
				userNumberSet.add(row.getString("userNumber"));
			}
			// The DataSet is closed before the next query so that each period's query releases its
			// resources.
			userNumbersDataSet.close();
			
			// Loading every field means the save at the end writes back complete records.
			DynamicObject[] salaryDetailDynamicObjects = BusinessDataServiceHelper.load(
					"yrpg_rp_salary_detail",
					CommonUtils.getAllFields4Load("yrpg_rp_salary_detail"),
					new QFilter[] {
							billStatusQFilter,
							orgQFilter,
							periodQFilter,
							new QFilter("yrpg_user_no.number", "in", userNumberSet)
					}
			);
			for (DynamicObject salaryDetailDynamicObject : salaryDetailDynamicObjects) {
				salaryDetailDynamicObject.set("yrpg_isnotview", "1");
				resultSalaryDetailList.add(salaryDetailDynamicObject);
			}
		}
		// One save covers the records of all orgs and periods together, so nothing is written
		// until every pair has been processed.
		SaveServiceHelper.save(resultSalaryDetailList.toArray(new DynamicObject[0]));
	}

}
