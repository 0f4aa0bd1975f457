/*
 * Tests the customer detail report of retail people: its form's query check, and which rows and
 * sums the list data plugin builds from business-list flows. Before each test, records() empties
 * the store and saves an org, a period, one terminal and two chain customers, and three people,
 * each staffed under their own position number. flow() saves one business-list row. query() runs
 * the plugin with period, user and customer filters and turns each result row into a pipe-joined
 * string. It sorts those strings so the assertions do not depend on row order.
 */
package yrpg.slm.rp.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rp.Records.plain;
import static yrpg.slm.rp.Records.save;
import static yrpg.slm.rp.Records.selection;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.form.FormView;
import yrpg.slm.rp.Records;

/** The customer detail report of retail people. */
class UserXzCusDetailReportTest {
    /**
     * Saved afresh by records() before each test; the flow and query helpers and the assertions
     * all read these fields.
     */
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject terminal;
    private DynamicObject chainSold;
    private DynamicObject chainDelivered;
    private DynamicObject terminalMan;
    private DynamicObject chainMan;
    private DynamicObject distributor;

    @BeforeEach
    void records() {
        // Empties the shared store so rows saved by an earlier test never reach this one's
        // queries.
        Records.clear();
        org = save("bos_org", "number", "O1");
        period = save("bd_period", "number", "202603");
        terminal = save("bd_customer", "number", "T1", "name", "Term1");
        // The two chains differ only in the name of their calculation caliber; the test later
        // shows that a flow on the second chain can drop out of a person's rows.
        chainSold = save("bd_customer", "number", "CH1", "name", "Chain1", "yrpg_calccaliber", save("yrpg_calc_caliber", "name", "实销"));
        chainDelivered = save("bd_customer", "number", "CH2", "name", "Chain2", "yrpg_calccaliber", save("yrpg_calc_caliber", "name", "配送"));
        // The three people are told apart only by the number of their staffing position: LS-0001,
        // LS-0002 and LS-0004.
        terminalMan = person("A", "LS-0001");
        chainMan = person("B", "LS-0002");
        distributor = person("C", "LS-0004");
    }

    /**
     * Saves a user named "User" plus the number, and a staffing row in status C for the test's org
     * and period that links that user to a new position with the given number.
     */
    private DynamicObject person(String number, String position) {
        DynamicObject user = save("bos_user", "number", number, "name", "User" + number);
        save("yrpg_rp_ppl", "createorg", org, "yrpg_period", period, "yrpg_user_no", user, "status", "C",
            "yrpg_position_no", save("yrpg_position", "number", position));
        return user;
    }

    /**
     * Saves one business-list row of flow type "1" in the test's org and period. A null
     * terminalPerson, disPerson or term leaves that field empty. The label and main product are
     * saved as new records carrying only the given number, and the amount is passed as text.
     */
    private void flow(DynamicObject terminalPerson, DynamicObject disPerson, String label, DynamicObject chain, DynamicObject term,
        String amount, String mainProduct, boolean key) {
        save("yrpg_re_rebusinesslist", "createorg", org, "yrpg_period", period, "yrpg_flowtype", "1", "yrpg_terminalperson", terminalPerson,
            "yrpg_disperson", disPerson, "yrpg_flowlabel", save("yrpg_flow_label", "number", label), "yrpg_chaindiscus", chain,
            "yrpg_terminal", term, "yrpg_examineamount", amount, "yrpg_key_product", key,
            "yrpg_mainproductnew", save("yrpg_main_product", "number", mainProduct));
    }

    /**
     * With no customers given, selection() gets no arguments and the customer filter item is
     * empty; the second test expects that to give the rows of every customer.
     */
    private List<String> query(DynamicObject... customers) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("yrpg_period", selection(period));
        param.getFilter().addFilterItem("yrpg_user", selection(terminalMan, chainMan, distributor));
        param.getFilter().addFilterItem("yrpg_customer", selection(customers));
        List<String> rows = new ArrayList<>();
        // The plugin's rows are iterated directly, and null is passed as the second argument of
        // query.
        for (Row row : new UserXzCusDetailReportListDataPlugin().query(param, null)) {
            rows.add(row.getString("yrpg_lsusername") + "|" + row.getString("yrpg_custno") + "|" + plain(row.getBigDecimal("yrpg_allcomamount"))
                + "|" + plain(row.getBigDecimal("yrpg_lqcomamount")) + "|" + plain(row.getBigDecimal("yrpg_flqcomamount"))
                + "|" + plain(row.getBigDecimal("yrpg_thircomamount")));
        }
        // Natural string order, so "UserA|…" rows come before "UserB|…" rows.
        rows.sort(null);
        return rows;
    }

    /**
     * verifyQuery fails with no filters, fails again with a period but an empty user selection,
     * and passes once one user is chosen. Only the two failing calls add a tip, first the period
     * tip and then the user tip.
     */
    @Test
    void formAsksForAPeriodThenAUser() {
        RpUserXzCusDetailReportFormPlugin form = new RpUserXzCusDetailReportFormPlugin();
        FormView view = new FormView("yrpg_rp_cusdetail_rpt");
        form.setView(view);
        ReportQueryParam param = new ReportQueryParam();
        assertFalse(form.verifyQuery(param));
        param.getFilter().addFilterItem("yrpg_period", selection(period));
        param.getFilter().addFilterItem("yrpg_user", selection());
        assertFalse(form.verifyQuery(param));
        param.getFilter().addFilterItem("yrpg_user", selection(terminalMan));
        assertTrue(form.verifyQuery(param));
        assertEquals(List.of("请先选择期间", "请先选择人员"), view.getTips());
    }

    @Test
    void eachPositionTakesItsCustomersAndTheCustomerFilterKeepsItsOwn() throws Throwable {
        // UserA as terminal person: 100 of product 26 marked key plus 50 of product 01, on the
        // first chain, give the row 150|100|50|100.
        flow(terminalMan, null, "3P", chainSold, terminal, "100", "26", true);
        flow(terminalMan, null, "3P", chainSold, terminal, "50", "01", false);
        // The same person on the second chain: the expected rows show 999 nowhere.
        flow(terminalMan, null, "3P", chainDelivered, terminal, "999", "26", true);
        // UserB as terminal person gives the T1 row, 70 of product 01.
        flow(chainMan, null, "15", chainSold, terminal, "70", "01", false);
        // UserB as distribution person with no terminal gives a row for the chain CH1 instead.
        // There, product 26 gives 30 and "all but 26" shows 0 rather than null.
        flow(null, chainMan, "15", chainSold, null, "30", "26", false);
        // UserC with label 12 gives CH2 40. The same person's 888 with label 15 appears in no row.
        flow(null, distributor, "12", chainDelivered, terminal, "40", "01", true);
        flow(null, distributor, "15", chainDelivered, terminal, "888", "01", true);

        // user|customer|all goods|product 26|all but 26|key products
        assertEquals(List.of("UserA|T1|150|100|50|100", "UserB|CH1|30|30|0|null", "UserB|T1|70|null|70|null", "UserC|CH2|40|null|40|40"),
            query());
        // Filtering on the terminal keeps only the two T1 rows and drops the chain rows CH1 and
        // CH2.
        assertEquals(List.of("UserA|T1|150|100|50|100", "UserB|T1|70|null|70|null"), query(terminal));
    }
}
