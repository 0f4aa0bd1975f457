/*
 * Builds a per-customer amount report for users who hold one of six retail position numbers in the
 * chosen periods. The query method reads the period, user and customer filters and loads the
 * audited position records. It then loads flow records for the same organizations and periods and
 * joins them to each user through either the terminal person or the distributor person, depending
 * on the position pair. Each branch sums the examined amount three ways per customer; the branches
 * are unioned, renamed to report columns and optionally narrowed by customer number. Any empty
 * intermediate result returns the dataset from getBackDataSet instead, and that dataset is closed
 * when the full result is returned.
 */
package yrpg.slm.rp.plugin.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/*
* 客户明细：取沟通表中沟通客户
* */

public class UserXzCusDetailReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Called by the report framework with the filter panel values; the second argument is never
     * read. The result has yrpg_lsorg, yrpg_lsperiod, yrpg_lsusernum, yrpg_lsusername,
     * yrpg_lsposition, yrpg_custno, yrpg_sdcustname and four amount columns, one row per user,
     * position and customer.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Three filter fields are read: period and user hold selected base data objects, and
        // customer holds selected customers whose numbers are used later.
        FilterInfo filter = reportQueryParam.getFilter();
        /*--------------查询条件----------------*/
        DynamicObjectCollection searchPeriods = filter.getDynamicObjectCollection("yrpg_period");
        DynamicObjectCollection searchUsers = filter.getDynamicObjectCollection("yrpg_user");
        DynamicObjectCollection searchCustomer = filter.getDynamicObjectCollection("yrpg_customer");

        // Periods and users are matched by primary key in the queries. Customers are matched by
        // number against yrpg_custno only at the end, because that column holds a terminal number
        // in some branches and a chain number in others.
        List<Long> periodList = this.getDynamicObjectCollectionToList(searchPeriods);
        List<Long> userList = this.getDynamicObjectCollectionToList(searchUsers);
        List<String> customerList = this.getDynamicObjectCollectionNumberToList(searchCustomer);
        /*--------------------------------------*/
        //岗位：零售效率
        List<String> positionnoList = new ArrayList<>();
        // Only position records with these numbers are loaded. Every branch filter below picks a
        // pair from this list, so a new position pair must be added both here and to its branch
        // filter, or its rows never reach the branch.
        positionnoList.add("LS-0001");
        positionnoList.add("LS-0002");
        positionnoList.add("LS-0004");
        positionnoList.add("LS-0006");
        positionnoList.add("LS-0020");
        positionnoList.add("LS-0021");

        //filter
        QFilter periodQFilter = new QFilter("yrpg_period.id","in",periodList);
        QFilter userQFilter = new QFilter("yrpg_user_no.id","in",userList);
        // Only position records whose status is "C" are used; the same period filter object is
        // reused for the flow query below.
        QFilter statusQFilter = new QFilter("status","=","C");

        QFilter positionnoQFilter = new QFilter("yrpg_position_no.number","in",positionnoList);


        //无数据时返回的空结果集
        DataSet backDataSet = this.getBackDataSet();

        /*--------------查询报表取数---------------*/
        //查询ppl
        DataSet reachrppplDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_rp_ppl","createorg,yrpg_period,yrpg_user_no,yrpg_user_no.name as yrpg_user_name," +
                        "yrpg_position_no,yrpg_position_no.number as yrpg_position_no_number",
                        new QFilter[]{periodQFilter,statusQFilter,positionnoQFilter,userQFilter},null);
        // Fixes the position columns to the order the three joins refer to. The user name and
        // position number are flattened into plain columns so they can be filtered and grouped
        // without a path.
        reachrppplDataSet = reachrppplDataSet.select("createorg,yrpg_period,yrpg_user_no,yrpg_user_name," +
                "yrpg_position_no_number,yrpg_position_no");
        // Emptiness is tested on a copy so the dataset itself is not advanced before the joins
        // read it. With no position rows at all, the fallback dataset is returned.
        if(!reachrppplDataSet.copy().hasNext()){
            return backDataSet;
        }

        //ppl组织
        List<Long> orgList = new ArrayList<>();
        // Collects the distinct organization IDs of the position rows in first-seen order.
        // contains() keeps duplicates out, so orgs 11, 12, 11 give [11, 12]. The iteration again
        // runs on a copy.
        DataSet reachrppplDataSetCopy = reachrppplDataSet.copy();
        for(Row reachrppplData : reachrppplDataSetCopy){
            long orgid = reachrppplData.getLong("createorg");
            if(!orgList.contains(orgid)){
                orgList.add(orgid);
            }
        }
        // Returns the fallback when no organization was collected.
        if(orgList == null || orgList.size() == 0){
            return backDataSet;
        }
        //沟通
        QFilter createorgQFilter = new QFilter("createorg.id","in",orgList);
        // Flow records are limited to those organizations, the selected periods and flow type "1".
        // The joins below also match on organization and period, so each user's amounts come only
        // from their own organization and period.
        QFilter flowtypeQFilter = new QFilter("yrpg_flowtype","=","1");

        DataSet reachrebusinesslistDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_re_rebusinesslist",
                "createorg,yrpg_period,yrpg_terminalperson,yrpg_disperson,yrpg_flowlabel.number as yrpg_flowlabel_no," +
                        "yrpg_chaindiscus.yrpg_calccaliber.name as yrpg_calccaliber_name," +
                        "yrpg_chaindiscus.number as yrpg_chaindiscus_no,yrpg_chaindiscus.name as yrpg_chaindiscus_name," +
                        "yrpg_terminal.number as yrpg_terminal_no,yrpg_terminal.name as yrpg_terminal_name,yrpg_examineamount," +
                        "yrpg_mainproductnew.number as yrpg_mainproductnew_no,yrpg_key_product",
                new QFilter[]{createorgQFilter,periodQFilter,flowtypeQFilter},null);
        // Fixes the flow columns so each join can name them directly, including the flattened
        // calculation caliber, chain, terminal and main product numbers.
        reachrebusinesslistDataSet = reachrebusinesslistDataSet.select("createorg,yrpg_period,yrpg_terminalperson,yrpg_disperson," +
                "yrpg_flowlabel_no,yrpg_calccaliber_name,yrpg_chaindiscus_no,yrpg_chaindiscus_name," +
                "yrpg_terminal_no,yrpg_terminal_name,yrpg_examineamount,yrpg_mainproductnew_no,yrpg_key_product");

        // If no flow rows remain there is nothing to attribute, so the fallback is returned.
        if(!reachrebusinesslistDataSet.copy().hasNext()){
            return backDataSet;
        }

        //岗位LS-0001、LS-0021：按终端人员匹配，客户取终端
        DataSet rowsDataSet1 = reachrppplDataSet.leftJoin(reachrebusinesslistDataSet).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_terminalperson")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no_number", "yrpg_position_no", "yrpg_terminalperson", "yrpg_disperson", "yrpg_flowlabel_no", "yrpg_calccaliber_name", "yrpg_chaindiscus_no", "yrpg_chaindiscus_name", "yrpg_terminal_no", "yrpg_terminal_name", "yrpg_examineamount", "yrpg_mainproductnew_no", "yrpg_key_product"})
                .finish()
                .filter("yrpg_position_no_number in ('LS-0001','LS-0021') and ((yrpg_flowlabel_no in ('3P','4P') and yrpg_calccaliber_name='实销') or (yrpg_flowlabel_no in ('23','24') and yrpg_calccaliber_name='配送'))");
        // Branch one matches the user to the flow's terminal person. It aliases terminal number
        // and name to yrpg_custno and yrpg_sdcustname so all branches expose the same customer
        // columns and can be unioned.
        String rowsStringsql1 = "createorg,yrpg_period,yrpg_user_no,yrpg_user_name,yrpg_position_no,yrpg_terminal_no as yrpg_custno,yrpg_terminal_name as yrpg_sdcustname";
        //全品
        DataSet rowsDataSet1qp = rowsDataSet1.copy().groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_terminal_no","yrpg_terminal_name"})
                .sum("yrpg_examineamount")
                .finish();
        // Grouping renames nothing, so the summed column keeps the name yrpg_examineamount and is
        // renamed here. For example, rows of 40 and 60 for one user and terminal give
        // yrpg_allcomamount 100.
        rowsDataSet1qp = rowsDataSet1qp.select(rowsStringsql1
                + ",yrpg_examineamount as yrpg_allcomamount");
        //利乔
        DataSet rowsDataSet1lq = rowsDataSet1.copy().filter("yrpg_mainproductnew_no ='26'").groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_terminal_no","yrpg_terminal_name"})
                .sum("yrpg_examineamount")
                .finish();
        // Same grouping over rows whose main product number is '26'. A customer with no such rows
        // gets no row here at all, rather than a row with zero.
        rowsDataSet1lq = rowsDataSet1lq.select(rowsStringsql1
                + ",yrpg_examineamount as yrpg_lqcomamount");

        //三环
        DataSet rowsDataSet113p = rowsDataSet1.copy().filter("yrpg_key_product =true").groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_terminal_no","yrpg_terminal_name"})
                .sum("yrpg_examineamount")
                .finish();
        // Same grouping over rows where yrpg_key_product is true, renamed to yrpg_thircomamount.
        rowsDataSet113p = rowsDataSet113p.select(rowsStringsql1
                + ",yrpg_examineamount as yrpg_thircomamount");
        //合计
        rowsDataSet1 = rowsDataSet1qp
                .leftJoin(rowsDataSet1lq).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_user_no")
                .on("yrpg_user_name", "yrpg_user_name")
                .on("yrpg_position_no", "yrpg_position_no")
                .on("yrpg_custno","yrpg_custno")
                .on("yrpg_sdcustname","yrpg_sdcustname")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no", "yrpg_custno","yrpg_sdcustname","yrpg_allcomamount", "yrpg_lqcomamount"})
                .finish();

        // Both joins match on all seven key columns and keep the all-products set on the left.
        // Every customer therefore keeps its row, and yrpg_lqcomamount or yrpg_thircomamount stays
        // null where the filtered subset had no rows.
        rowsDataSet1 = rowsDataSet1.leftJoin(rowsDataSet113p).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_user_no")
                .on("yrpg_user_name", "yrpg_user_name")
                .on("yrpg_position_no", "yrpg_position_no")
                .on("yrpg_custno","yrpg_custno")
                .on("yrpg_sdcustname","yrpg_sdcustname")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no", "yrpg_custno","yrpg_sdcustname","yrpg_allcomamount", "yrpg_lqcomamount","yrpg_thircomamount"})
                .finish()
        ;

        //岗位LS-0002、LS-0020
        DataSet rowsDataSet2 = null;
        //按终端人员匹配，客户取终端
        DataSet rowsDataSet2zd = reachrppplDataSet.leftJoin(reachrebusinesslistDataSet).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_terminalperson")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no_number", "yrpg_position_no", "yrpg_terminalperson", "yrpg_disperson", "yrpg_flowlabel_no", "yrpg_calccaliber_name", "yrpg_chaindiscus_no", "yrpg_chaindiscus_name", "yrpg_terminal_no", "yrpg_terminal_name", "yrpg_examineamount", "yrpg_mainproductnew_no", "yrpg_key_product"})
                .finish()
                .filter("yrpg_position_no_number in ('LS-0002','LS-0020') and yrpg_flowlabel_no='15'");
        // Terminal path for LS-0002 and LS-0020: the user matches the terminal person, only flow
        // label 15 is kept, and the terminal becomes the customer.
        String rowsStringsql2zd = "createorg,yrpg_period,yrpg_user_no,yrpg_user_name,yrpg_position_no,yrpg_terminal_no as yrpg_custno,yrpg_terminal_name as yrpg_sdcustname";
        //全品
        DataSet rowsDataSet2zdqp = rowsDataSet2zd.copy().groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_terminal_no","yrpg_terminal_name"})
                .sum("yrpg_examineamount")
                .finish();
        // All-products total of the terminal path, grouped by user, position, terminal number and
        // name.
        rowsDataSet2zdqp = rowsDataSet2zdqp.select(rowsStringsql2zd
                + ",yrpg_examineamount as yrpg_allcomamount");
        //利乔
        DataSet rowsDataSet2zdlq = rowsDataSet2zd.copy().filter("yrpg_mainproductnew_no ='26'").groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_terminal_no","yrpg_terminal_name"})
                .sum("yrpg_examineamount")
                .finish();
        // Subset total for main product '26' in the terminal path; missing groups become nulls
        // after the join below.
        rowsDataSet2zdlq = rowsDataSet2zdlq.select(rowsStringsql2zd
                + ",yrpg_examineamount as yrpg_lqcomamount");
        //三环
        DataSet rowsDataSet2zd13p = rowsDataSet2zd.copy().filter("yrpg_key_product =true").groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_terminal_no","yrpg_terminal_name"})
                .sum("yrpg_examineamount")
                .finish();
        // Subset total for key-product rows in the terminal path.
        rowsDataSet2zd13p = rowsDataSet2zd13p.select(rowsStringsql2zd
                + ",yrpg_examineamount as yrpg_thircomamount");
        //合计
        rowsDataSet2zd = rowsDataSet2zdqp
                .leftJoin(rowsDataSet2zdlq).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_user_no")
                .on("yrpg_user_name", "yrpg_user_name")
                .on("yrpg_position_no", "yrpg_position_no")
                .on("yrpg_custno","yrpg_custno")
                .on("yrpg_sdcustname","yrpg_sdcustname")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no", "yrpg_custno","yrpg_sdcustname","yrpg_allcomamount", "yrpg_lqcomamount"})
                .finish();

        // The same two-step left join as branch one yields the ten-column layout. The union that
        // follows relies on both paths having identical column names and order.
        rowsDataSet2zd = rowsDataSet2zd.leftJoin(rowsDataSet2zd13p).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_user_no")
                .on("yrpg_user_name", "yrpg_user_name")
                .on("yrpg_position_no", "yrpg_position_no")
                .on("yrpg_custno","yrpg_custno")
                .on("yrpg_sdcustname","yrpg_sdcustname")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no", "yrpg_custno","yrpg_sdcustname","yrpg_allcomamount", "yrpg_lqcomamount","yrpg_thircomamount"})
                .finish()
        ;
        //按分销人员匹配，终端为空时客户取连锁
        DataSet rowsDataSet2ls = reachrppplDataSet.leftJoin(reachrebusinesslistDataSet).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_disperson")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no_number", "yrpg_position_no", "yrpg_terminalperson", "yrpg_disperson", "yrpg_flowlabel_no", "yrpg_calccaliber_name", "yrpg_chaindiscus_no", "yrpg_chaindiscus_name", "yrpg_terminal_no", "yrpg_terminal_name", "yrpg_examineamount", "yrpg_mainproductnew_no", "yrpg_key_product"})
                .finish()
                .filter("yrpg_position_no_number in ('LS-0002','LS-0020') and yrpg_flowlabel_no='15' and (yrpg_terminal_no is null or yrpg_terminal_no='' or yrpg_terminal_no=' ')");
        // Distributor path for the same positions and flow label: the user matches the distributor
        // person, and only rows whose terminal number is null, empty or one space are kept. The
        // chain number and name then become the customer columns.
        String rowsStringsql2ls = "createorg,yrpg_period,yrpg_user_no,yrpg_user_name,yrpg_position_no,yrpg_chaindiscus_no as yrpg_custno,yrpg_chaindiscus_name as yrpg_sdcustname";
        //全品
        DataSet rowsDataSet2lsqp = rowsDataSet2ls.copy().groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_chaindiscus_no","yrpg_chaindiscus_name"})
                .sum("yrpg_examineamount")
                .finish();
        // All-products total of the distributor path, grouped by chain number and name instead of
        // terminal.
        rowsDataSet2lsqp = rowsDataSet2lsqp.select(rowsStringsql2ls
                + ",yrpg_examineamount as yrpg_allcomamount");

        //利乔
        DataSet rowsDataSet2lslq = rowsDataSet2ls.copy().filter("yrpg_mainproductnew_no ='26'").groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_chaindiscus_no","yrpg_chaindiscus_name"})
                .sum("yrpg_examineamount")
                .finish();
        // Subset total for main product '26' in the distributor path.
        rowsDataSet2lslq = rowsDataSet2lslq.select(rowsStringsql2ls
                + ",yrpg_examineamount as yrpg_lqcomamount");

        //三环
        DataSet rowsDataSet2ls13p = rowsDataSet2ls.copy().filter("yrpg_key_product =true").groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_chaindiscus_no","yrpg_chaindiscus_name"})
                .sum("yrpg_examineamount")
                .finish();
        // Subset total for key-product rows in the distributor path.
        rowsDataSet2ls13p = rowsDataSet2ls13p.select(rowsStringsql2ls
                + ",yrpg_examineamount as yrpg_thircomamount");
        //合计
        rowsDataSet2ls = rowsDataSet2lsqp.leftJoin(rowsDataSet2lslq)
                .on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_user_no")
                .on("yrpg_user_name", "yrpg_user_name")
                .on("yrpg_position_no", "yrpg_position_no")
                .on("yrpg_custno","yrpg_custno")
                .on("yrpg_sdcustname","yrpg_sdcustname")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no", "yrpg_custno","yrpg_sdcustname","yrpg_allcomamount", "yrpg_lqcomamount"})
                .finish();
        // Completes the distributor path's ten columns in the same order as the terminal path so
        // the two can be unioned into the LS-0002 and LS-0020 result.
        rowsDataSet2ls = rowsDataSet2ls.leftJoin(rowsDataSet2ls13p).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_user_no")
                .on("yrpg_user_name", "yrpg_user_name")
                .on("yrpg_position_no", "yrpg_position_no")
                .on("yrpg_custno","yrpg_custno")
                .on("yrpg_sdcustname","yrpg_sdcustname")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no", "yrpg_custno","yrpg_sdcustname","yrpg_allcomamount", "yrpg_lqcomamount","yrpg_thircomamount"})
                .finish()
        ;

        //union
        rowsDataSet2 = rowsDataSet2zd.union(rowsDataSet2ls);
        //岗位LS-0004、LS-0006：按分销人员匹配，客户取连锁
        DataSet rowsDataSet3 = reachrppplDataSet.leftJoin(reachrebusinesslistDataSet).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_disperson")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no_number", "yrpg_position_no", "yrpg_terminalperson", "yrpg_disperson", "yrpg_flowlabel_no", "yrpg_calccaliber_name", "yrpg_chaindiscus_no", "yrpg_chaindiscus_name", "yrpg_terminal_no", "yrpg_terminal_name", "yrpg_examineamount", "yrpg_mainproductnew_no", "yrpg_key_product"})
                .finish()
                .filter("yrpg_position_no_number in ('LS-0004','LS-0006') and yrpg_flowlabel_no in ('12','13','14')");
        // Branch three for LS-0004 and LS-0006 matches the distributor person, keeps flow labels
        // 12, 13 and 14, and reports the chain as the customer whether or not a terminal is
        // present.
        String rowsStringsql3 = "createorg,yrpg_period,yrpg_user_no,yrpg_user_name,yrpg_position_no,yrpg_chaindiscus_no as yrpg_custno,yrpg_chaindiscus_name as yrpg_sdcustname";
        //全品
        DataSet rowsDataSet3qp = rowsDataSet3.copy().groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_chaindiscus_no","yrpg_chaindiscus_name"})
                .sum("yrpg_examineamount")
                .finish();
        // All-products total for branch three, grouped by chain number and name.
        rowsDataSet3qp = rowsDataSet3qp.select(rowsStringsql3
                + ",yrpg_examineamount as yrpg_allcomamount");
        //利乔
        DataSet rowsDataSet3lq = rowsDataSet3.copy().filter("yrpg_mainproductnew_no ='26'").groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_chaindiscus_no","yrpg_chaindiscus_name"})
                .sum("yrpg_examineamount")
                .finish();
        // Subset total for main product '26' in branch three.
        rowsDataSet3lq = rowsDataSet3lq.select(rowsStringsql3
                + ",yrpg_examineamount as yrpg_lqcomamount");
        //三环
        DataSet rowsDataSet313p = rowsDataSet3.copy().filter("yrpg_key_product =true").groupBy(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no","yrpg_chaindiscus_no","yrpg_chaindiscus_name"})
                .sum("yrpg_examineamount")
                .finish();
        // Subset total for key-product rows in branch three.
        rowsDataSet313p = rowsDataSet313p.select(rowsStringsql3
                + ",yrpg_examineamount as yrpg_thircomamount");
        //合计
        rowsDataSet3 = rowsDataSet3qp
                .leftJoin(rowsDataSet3lq).on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_user_no")
                .on("yrpg_user_name", "yrpg_user_name")
                .on("yrpg_position_no", "yrpg_position_no")
                .on("yrpg_custno","yrpg_custno")
                .on("yrpg_sdcustname","yrpg_sdcustname")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no", "yrpg_custno","yrpg_sdcustname","yrpg_allcomamount", "yrpg_lqcomamount"})
                .finish();
        // Left joins keep every chain from the all-products total. The final select keeps the
        // column order of the other branches, which the union of all branches depends on.
        rowsDataSet3 = rowsDataSet3.leftJoin(rowsDataSet313p)
                .on("createorg", "createorg")
                .on("yrpg_period", "yrpg_period")
                .on("yrpg_user_no", "yrpg_user_no")
                .on("yrpg_user_name", "yrpg_user_name")
                .on("yrpg_position_no", "yrpg_position_no")
                .on("yrpg_custno","yrpg_custno")
                .on("yrpg_sdcustname","yrpg_sdcustname")
                .select(new String[]{"createorg", "yrpg_period", "yrpg_user_no", "yrpg_user_name", "yrpg_position_no", "yrpg_custno","yrpg_sdcustname","yrpg_allcomamount", "yrpg_lqcomamount","yrpg_thircomamount"})
                .finish()
        ;

        //合并各岗位结果
        DataSet rowsDataSet = rowsDataSet1.union(rowsDataSet2).union(rowsDataSet3);
        //yrpg_flqcomamount = 全品 - 利乔
        rowsDataSet = rowsDataSet.select("createorg as yrpg_lsorg,yrpg_period as yrpg_lsperiod,yrpg_user_no as yrpg_lsusernum,yrpg_user_name as yrpg_lsusername,yrpg_position_no as yrpg_lsposition," +
                "yrpg_custno,yrpg_sdcustname,yrpg_allcomamount,yrpg_lqcomamount," +
                "case when yrpg_allcomamount is null then 0 when yrpg_lqcomamount is null then yrpg_allcomamount else yrpg_allcomamount-yrpg_lqcomamount end as yrpg_flqcomamount," +
                "yrpg_thircomamount");
        //过滤
        if(customerList!=null&&customerList.size()>0){
            // Runs only when customers were selected, so an empty selection leaves every customer
            // in the result.
            String customerStr = "(";
            // Each customer number is wrapped in single quotes and followed by a comma.
            for (String customerstr:customerList) {
                customerStr = customerStr + "'"+customerstr+"',";
            }
            // Drops the trailing comma and closes the list. For example, numbers A01 and B02 give
            // "('A01','B02'," and then "('A01','B02')".
            customerStr = customerStr.substring(0,customerStr.length()-1)+")";
            // yrpg_custno is a terminal number in branch one and the terminal path, and a chain
            // number elsewhere, so one customer number can match either kind.
            rowsDataSet = rowsDataSet.filter("yrpg_custno in "+customerStr);
        }
        // The fallback dataset is not returned on this path, so it is closed here.
        backDataSet.close();

        // Each returned row carries yrpg_flqcomamount as computed above. All 100 with lq 30 gives
        // 70, all 100 with lq null gives 100, and all null gives 0.
        return rowsDataSet;
    }
    /**
     * 功能描述: 返回查询条件集合内的ID
     *
     * @Param: [dynamicObjectCollection]
     * @Return: java.util.List<java.lang.Long>
     */
    private List<Long> getDynamicObjectCollectionToList(DynamicObjectCollection dynamicObjectCollection) {
        // A null collection, such as an empty filter field, gives an empty list. Otherwise the
        // result holds each selected object's id in collection order.
        return dynamicObjectCollection == null ? new ArrayList<>() : dynamicObjectCollection.stream()
                .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }
    /**
     * 功能描述:  返回查询条件集合内的Number
     *
     * @Param: [dynamicObjectCollection]
     * @Return: java.util.List<java.lang.String>
     */
    private List<String> getDynamicObjectCollectionNumberToList(DynamicObjectCollection dynamicObjectCollection) {
        // Same as above but reads each object's number. It feeds the customer text filter at the
        // end of query.
        return dynamicObjectCollection == null ? new ArrayList<>() : dynamicObjectCollection.stream()
                .map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    /**
     * Fallback for the early exits in query: a bd_period query filtered on number "1998" that
     * exposes only the column yrpg_lsperiod. It is created before any check, so query closes it
     * when it is not returned.
     */
    private DataSet getBackDataSet(){
        return QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_period", "id as yrpg_lsperiod",
                new QFilter[]{new QFilter("number","=","1998")},null);
    }

}
