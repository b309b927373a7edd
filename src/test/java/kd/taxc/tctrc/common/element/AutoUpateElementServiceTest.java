/*
 * Checks refreshing of saved element results after a data source of a given type changes, using
 * the example data with inc switched to auto refresh in setUp. Results are read through
 * ElementSqlServiceTest.storedResults, so each assertion sees every saved row, one per element and
 * month. firstQuarter is the org-and-period map the refresh takes. The last test isolates the
 * lookup of which elements a source feeds.
 */
package kd.taxc.tctrc.common.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RiskExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.taxc.tctrc.common.util.ElementUtil;

/**
 * Refresh after the example's data source (type "demo") changes: inc (bottom, auto refresh) sums
 * the income rows 2024-01-15 100, 02-10 200, 03-05 60, 04-01 1000; ratio = inc / 4 uses it.
 */
class AutoUpateElementServiceTest {

    private RiskExample.Data data;
    private Map<String, String> firstQuarter;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1001L);
        data = RiskExample.Data.store();
        // The source lookup picks only auto-refresh bottom elements, so inc must be switched on to
        // be refreshed.
        data.income.set("autorefresh", Boolean.TRUE);
        RiskExample.save(data.income);
        firstQuarter = Map.of("orgid", data.org.getString("id"), "startDate", "2024-01-01", "endDate", "2024-03-31");
    }

    @Test
    void aChangedSourceRecalculatesTheElementsOnItMonthByMonth() {
        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        // a source of another type changed: nothing depends on it
        AutoUpateElementService.updateElemntResult(ElementUtil.getCodeNameMappings(eles), eles, firstQuarter, "other");
        assertTrue(ElementSqlServiceTest.storedResults().isEmpty());
        AutoUpateElementService.updateElemntResult(ElementUtil.getCodeNameMappings(eles), eles, firstQuarter, "demo");
        // Q1 is refreshed month by month, and ratio follows as inc / 4: 100 / 4 = 25, 200 / 4 =
        // 50, 60 / 4 = 15.
        assertEquals(List.of("inc 2024-01-01 100.0000", "inc 2024-02-01 200.0000", "inc 2024-03-01 60.0000",
                "ratio 2024-01-01 25.0000", "ratio 2024-02-01 50.0000", "ratio 2024-03-01 15.0000"), ElementSqlServiceTest.storedResults());

        RiskExample.storeBizRow(data.org, "2024-02-20", "40", "sale");
        // After a February sale of 40, February becomes 240 and ratio 60. The list still holds six
        // rows, so the refresh updates results instead of adding copies.
        AutoUpateElementService.updateElemntResult(ElementUtil.getCodeNameMappings(eles), eles, firstQuarter, "demo");
        assertEquals(List.of("inc 2024-01-01 100.0000", "inc 2024-02-01 240.0000", "inc 2024-03-01 60.0000",
                "ratio 2024-01-01 25.0000", "ratio 2024-02-01 60.0000", "ratio 2024-03-01 15.0000"), ElementSqlServiceTest.storedResults());
    }

    @Test
    void aDeviatedElementIsRefreshedForThePeriodThatReadsTheChangedMonth() {
        // A deviation count of 1 makes a period read data one month back.
        data.income.set("timedeviationcount", "1");
        RiskExample.save(data.income);
        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        Map<String, String> january = Map.of("orgid", data.org.getString("id"), "startDate", "2024-01-01", "endDate", "2024-01-31");
        AutoUpateElementService.updateElemntResult(eles, january, "demo");
        // January's change refreshes the period starting 02-01, whose value is January's 100, and
        // its ratio 25.
        assertEquals(List.of("inc 2024-02-01 100.0000", "ratio 2024-02-01 25.0000"), ElementSqlServiceTest.storedResults());
    }

    @Test
    void getElementByTableIdFindsOnlyAutoRefreshBottomElementsOfThatSource() {
        // Setup: a second source, a manual element on the example source without auto refresh, an
        // auto-refresh element on the second source, and ratio switched to auto refresh though it
        // is not a bottom element.
        DynamicObject other = RiskExample.storeDataSource("tctrc_demo_other", "org", "bizdate", "amount");
        DynamicObject manual = RiskExample.storeElement("manual", "Manual", RiskExample.bottomRule(data.source, "amount", null));
        DynamicObject elsewhere = RiskExample.storeElement("elsewhere", "Elsewhere", RiskExample.bottomRule(other, "amount", null));
        elsewhere.set("autorefresh", Boolean.TRUE);
        RiskExample.save(elsewhere);
        data.ratio.set("autorefresh", Boolean.TRUE);
        RiskExample.save(data.ratio);

        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        // manual is loaded as an enabled element, yet it is not returned below.
        assertTrue(eles.containsKey(manual.getString("number")));
        // ratio is left out despite auto refresh because it is not a bottom element.
        assertEquals(List.of("inc"), AutoUpateElementService.getElementByTableId(eles, data.source.getString("id")));
        assertEquals(List.of("elsewhere"), AutoUpateElementService.getElementByTableId(eles, other.getString("id")));
    }
}
