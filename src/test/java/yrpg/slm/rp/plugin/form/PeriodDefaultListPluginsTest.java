/*
 * Checks how two list plug-ins fill the period filters from the org's period-initial row when the
 * filter container starts. Setup gives org1 such a row with a current and a last period, and gives
 * org2 none. init builds an org column with a default org, can add a saved control filter to it,
 * and adds two period columns and a billno column. It then runs the plug-in's filterContainerInit
 * and returns the defaults of the three non-org columns. When a saved filter is present it decides
 * the org instead of the column default.
 */
package yrpg.slm.rp.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.slm.rp.Records.save;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContext;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import yrpg.slm.rp.Records;

/** The period filter of a list defaults to the period (or last period) set for the org. */
class PeriodDefaultListPluginsTest {
    private DynamicObject org1;
    private DynamicObject org2;
    /**
     * The ids are kept as strings, the form the column defaults are compared in.
     */
    private String period;
    private String lastPeriod;

    @BeforeEach
    void records() {
        Records.clear();
        org1 = save("bos_org", "number", "O1");
        org2 = save("bos_org", "number", "O2");
        DynamicObject last = save("bd_period", "number", "202602");
        DynamicObject current = save("bd_period", "number", "202603");
        // Only org1 gets a period-initial row, so any lookup for org2 finds nothing.
        save("yrpg_rb_periodinitial_pc", "org", org1, "yrpg_period", current, "yrpg_last_period", last);
        period = current.getString("id");
        lastPeriod = last.getString("id");
    }

    /** The default values of the columns after the plug-in's init, for an org column of that name with that default. */
    private static List<List<Object>> init(AbstractListPlugin plugin, String orgColumn, DynamicObject defaultOrg, DynamicObject savedOrg) {
        FilterColumn org = new FilterColumn(orgColumn);
        // The default org id is set on the column itself.
        org.setDefaultValues(defaultOrg.getString("id"));
        if (savedOrg != null) {
            // The saved filter sits in the column's context under the same column name and holds
            // the saved org's id.
            org.setContext(new FilterContext());
            org.getContext().getControlFilters().getFilters().put(orgColumn, new ControlFilter(List.of(savedOrg.getString("id"))));
        }
        List<FilterColumn> columns = List.of(org, new FilterColumn("yrpg_period.id"), new FilterColumn("yrpg_period_cal.id"),
            new FilterColumn("billno"));
        // The plug-in sees all four columns; billno's default stays empty in every case below.
        plugin.filterContainerInit(new FilterContainerInitArgs(columns));
        List<List<Object>> defaults = new ArrayList<>();
        // subList(1, 4) skips the org column and returns the defaults of yrpg_period.id,
        // yrpg_period_cal.id and billno, in that order.
        columns.subList(1, 4).forEach(column -> defaults.add(column.getDefaultValues()));
        return defaults;
    }

    @Test
    void periodDefaultsToTheOrgsPeriodUnderEachNameOfTheOrgColumn() {
        // The default-value plug-in reads the org from any of these three column names. With
        // createorg.id it sets nothing.
        for (String orgColumn : new String[] {"useorg.id", "org.id", "yrpg_org_cal.id"}) {
            assertEquals(List.of(List.of(period), List.of(period), List.of()), init(new PcSetDefaultValueListPlugin(), orgColumn, org1, null), orgColumn);
        }
        assertEquals(List.of(List.of(), List.of(), List.of()), init(new PcSetDefaultValueListPlugin(), "createorg.id", org1, null));
    }

    @Test
    void savedOrgFilterWinsOverTheDefaultAndAnOrgWithoutARowSetsNothing() {
        // Saved org1 overrides default org2 and gives org1's period. Saved org2 overrides default
        // org1 and, having no row, sets nothing.
        assertEquals(List.of(List.of(period), List.of(period), List.of()), init(new PcSetDefaultValueListPlugin(), "org.id", org2, org1));
        assertEquals(List.of(List.of(), List.of(), List.of()), init(new PcSetDefaultValueListPlugin(), "org.id", org1, org2));
        // The performance plug-in also sets nothing for org2, which has no row.
        assertEquals(List.of(List.of(), List.of(), List.of()), init(new PcSetPerformancePeriodListPlugin(), "org.id", org2, null));
    }

    @Test
    void performancePeriodDefaultsToTheOrgsLastPeriod() {
        // The performance plug-in uses the row's last period. It accepts useorg.id and org.id but
        // not yrpg_org_cal.id.
        for (String orgColumn : new String[] {"useorg.id", "org.id"}) {
            assertEquals(List.of(List.of(lastPeriod), List.of(lastPeriod), List.of()),
                init(new PcSetPerformancePeriodListPlugin(), orgColumn, org1, null), orgColumn);
        }
        assertEquals(List.of(List.of(), List.of(), List.of()), init(new PcSetPerformancePeriodListPlugin(), "yrpg_org_cal.id", org1, null));
        // Here too, saved org1 wins over default org2.
        assertEquals(List.of(List.of(lastPeriod), List.of(lastPeriod), List.of()),
            init(new PcSetPerformancePeriodListPlugin(), "org.id", org2, org1));
    }
}
