/*
 * Runs RiskService.cal over example data and checks the stored run results, their handle records,
 * the progress bar and the period labels. Each test rebuilds the store, signs in user 1001 and
 * stores the example org, element, risk and run list. cal walks each run-list row over the periods
 * inside the date range, writes one result per period and one handle record per new or changed
 * result. It returns, keyed by risk and org, the periods whose result was already done. A second
 * run over the same period reuses or keeps the existing result, depending on its status.
 */
package kd.taxc.tctrc.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RiskExample;
import example.RiskExample.Data;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.form.control.ProgressBar;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * Job 1: RiskService.cal over the example data (inc = 360 in Q1 2024 and 1000 in Q2; risk R001 on
 * ratio = inc / 4 by quarter); job 21: the period labels.
 */
class RiskServiceTest {

    /**
     * Fields read back from the result entity; the two flags mark empty input data and a zero
     * divisor.
     */
    private static final String RESULT_FIELDS = "id,datestring,rlevel,riskscore,result,riskdesc,status,isemptyfield,isdenominatorzero";

    private Data d;
    private ProgressBar bar;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1001L);
        d = Data.store();
        bar = new ProgressBar();
    }

    /**
     * Wraps cal with a fresh result list, the manual run type and FALSE for the last flag, so
     * tests only vary dates and rows.
     */
    private Map<String, List<String>> cal(String start, String end, DynamicObject... runList) {
        return RiskService.cal(bar, new ArrayList<>(), runList, DateUtils.stringToDate(start), DateUtils.stringToDate(end), "manual", Boolean.FALSE);
    }

    /**
     * Sorted by period start so results come back in period order.
     */
    private static DynamicObjectCollection results() {
        return QueryServiceHelper.query("tctrc_risk_run_result", RESULT_FIELDS, null, "startdate asc");
    }

    private static String row(DynamicObject r) {
        return r.getString("datestring") + "|" + r.getString("rlevel") + "|" + r.getString("riskscore") + "|"
                + r.getString("result") + "|" + r.getString("riskdesc");
    }

    /**
     * Handle records are linked to results through resultid.
     */
    private static DynamicObjectCollection handles() {
        return QueryServiceHelper.query("tctrc_handle_entity", "resultid,type,handler,handleoption,result", null);
    }

    /** A run-list row of a new number risk by quarter on a composite element with formula. */
    private DynamicObject runListOn(String number, String formula) {
        // Makes a composite element from the formula, a quarterly risk on it with one open-ended
        // deviation band (level 3, score 10), and a run-list row for the example org.
        DynamicObject ele = RiskExample.storeElement("e" + number, "E" + number, formula);
        DynamicObject risk = RiskExample.storeRisk(number, "1", "2", ele, null, RiskExample.deviation("-∞", "+∞", "3", "10", "any"));
        return RiskExample.storeRunList(risk, d.org, "P02");
    }

    @Test
    void calSavesOneResultPerPeriodWithHandleRecordsAndProgress() {
        List<DynamicObject> resultList = new ArrayList<>();
        // The caller's list receives every result that cal writes, one per period.
        Map<String, List<String>> handled = RiskService.cal(bar, resultList, new DynamicObject[]{d.runList},
                DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-06-30"), "manual", Boolean.FALSE);

        // Nothing was done before, so no period is reported back.
        assertTrue(handled.isEmpty());
        DynamicObjectCollection results = results();
        // Worked numbers: Q1 inc 360 / 4 = 90 and Q2 inc 1000 / 4 = 250; each lands in a different
        // deviation band, giving level 2 with score 60, then level 1 with score 90. The
        // description shows inc with grouping and four decimals.
        assertEquals(Arrays.asList("2024年01季度|2|60|90.0000|Income 360.0000 is raised",
                "2024年02季度|1|90|250.0000|Income 1,000.0000 is high"),
                results.stream().map(RiskServiceTest::row).collect(Collectors.toList()));
        assertEquals(2, resultList.size());
        // New results start in the to-do status.
        assertEquals(DealStatusEnum.TO_DO.getCode(), results.get(0).getString("status"));
        DynamicObjectCollection handles = handles();
        // Exactly one handle record per result, matched by id.
        assertEquals(results.stream().map(r -> r.getString("id")).collect(Collectors.toSet()),
                handles.stream().map(h -> h.getString("resultid")).collect(Collectors.toSet()));
        assertEquals(2, handles.size());
        // The handle record carries the type code, the signed-in user as handler, the run type and
        // result 1.
        assertEquals("sdjs|1001|manual|1", handles.get(0).getString("type") + "|" + handles.get(0).getString("handler")
                + "|" + handles.get(0).getString("handleoption") + "|" + handles.get(0).getString("result"));
        // The bar belongs to the test, so the percent reached by this run can be read back after
        // cal returns.
        assertEquals(90, bar.getPercent());
        // The run-list row gets its last run time stamped.
        assertNotNull(MemoryStore.find(d.runList.getPkValue()).getDate("lastruntime"));
    }

    @Test
    void calWithGivenElementMapShiftsByDeviationCountAndSkipsDisabledRisks() {
        // The stored row is copied and saved back, so the change reaches the store and not just a
        // cached object.
        DynamicObject risk = MemoryStore.find(d.risk.getPkValue()).copy();
        // A deviated count of 1 moves the computed period one quarter past the one asked for.
        risk.set("deviatedcount", 1L);
        RiskExample.save(risk);
        DynamicObject off = RiskExample.storeRisk("R009", "1", "2", d.ratio, null, RiskExample.deviation("-∞", "+∞", "3", "1", ""));
        // Enable "0" turns the second risk off.
        off.set("enable", "0");
        RiskExample.save(off);

        // This overload takes the element map from the caller instead of loading it inside cal.
        RiskService.cal(bar, new ArrayList<>(), new DynamicObject[]{d.runList, RiskExample.storeRunList(off, d.org, "P01")},
                DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-03-31"), "manual", Boolean.FALSE,
                ElementSqlService.queryAllEnableEleInfoMap());

        // Q1 asked, moved one quarter on: Q2 computed; the disabled risk adds neither result nor progress.
        assertEquals(Arrays.asList("2024年02季度|1|90|250.0000|Income 1,000.0000 is high"),
                results().stream().map(RiskServiceTest::row).collect(Collectors.toList()));
        assertEquals(40 + 10, bar.getPercent());
    }

    @Test
    void doneResultIsReportedAndNotRecomputed() {
        // The first run stores the Q1 result with ratio 90.
        cal("2024-01-01", "2024-03-31", d.runList);
        DynamicObject stored = MemoryStore.find(results().get(0).get("id")).copy();
        // Marking the result done means later runs must leave it alone.
        stored.set("status", DealStatusEnum.DONE.getCode());
        RiskExample.save(stored);
        // Adding 40 would raise inc to 400 and the ratio to 100 if Q1 were recomputed.
        RiskExample.storeBizRow(d.org, "2024-03-20", "40", "sale");

        Map<String, List<String>> handled = cal("2024-01-01", "2024-03-31", d.runList);

        assertEquals(1, handled.size());
        String key = handled.keySet().iterator().next();
        // The key names both the risk number and the org name; the value lists the done periods.
        assertTrue(key.contains("R001") && key.contains("Org A"), key);
        assertEquals(Arrays.asList("2024年01季度"), handled.get(key));
        // Still 90: the done result was neither recomputed nor replaced.
        assertEquals("90.0000", results().get(0).getString("result"));
        // No new handle record was added for the skipped period.
        assertEquals(1, handles().size());
    }

    @Test
    void recalculationUpdatesInPlaceAndKeepsTransmittingStatus() {
        cal("2024-01-01", "2024-03-31", d.runList);
        DynamicObject stored = MemoryStore.find(results().get(0).get("id")).copy();
        stored.set("status", DealStatusEnum.CHANING.getCode());
        RiskExample.save(stored);
        // Adding 4 raises inc to 364, so the ratio becomes 364 / 4 = 91.
        RiskExample.storeBizRow(d.org, "2024-03-20", "4", "sale");

        cal("2024-01-01", "2024-03-31", d.runList);

        DynamicObjectCollection results = results();
        // The existing row is updated in place; no second result is stored.
        assertEquals(1, results.size());
        assertEquals(stored.getString("id"), results.get(0).getString("id"));
        assertEquals("91.0000", results.get(0).getString("result"));
        // The recomputed result keeps its in-transmission status rather than falling back to
        // to-do.
        assertEquals(DealStatusEnum.CHANING.getCode(), results.get(0).getString("status"));
        // Each recalculation still adds one handle record.
        assertEquals(2, handles().size());
    }

    @Test
    void emptyDataAndZeroDivisorGiveLevelFourWithoutDescription() {
        // Org B has no business rows, so the risk sees empty data.
        DynamicObject orgB = RiskExample.storeOrg("Org B", null);
        // The formula divides by a literal zero.
        DynamicObject zero = runListOn("R010", "${Income|inc} / 0");

        cal("2024-01-01", "2024-03-31", RiskExample.storeRunList(d.risk, orgB, "P01"), zero);

        // Sorted by risk number, so R001 comes before R010.
        DynamicObjectCollection results = QueryServiceHelper.query("tctrc_risk_run_result", RESULT_FIELDS + ",risk.number", null, "risk.number asc");
        DynamicObject empty = results.get(0);
        // Empty data gives level 4 with no score, a null result and no description.
        assertEquals("R001|2024年01季度|4||null|", empty.getString("risk.number") + "|" + row(empty));
        assertTrue(empty.getBoolean("isemptyfield"));
        assertFalse(empty.getBoolean("isdenominatorzero"));
        DynamicObject divided = results.get(1);
        // A zero divisor also gives level 4 without description, but sets the other flag.
        assertEquals("R010|2024年01季度|4|", divided.getString("risk.number") + "|" + divided.getString("datestring") + "|"
                + divided.getString("rlevel") + "|" + divided.getString("riskdesc"));
        assertTrue(divided.getBoolean("isdenominatorzero"));
        assertFalse(divided.getBoolean("isemptyfield"));
    }

    @Test
    void samplingRunWithAnEmptyFilterValueMarksEmptyFieldAndKeepsLevel() {
        // This row has no kind value, which is the empty filter value.
        RiskExample.storeBizRow(d.org, "2024-02-20", "7", null);
        // Sampling rule on the amount column, keeping rows whose kind is not refund.
        String rule = RiskExample.bottomRule(d.source, "amount", RiskExample.filter("kind", "!=", "refund"));
        DynamicObject risk = RiskExample.storeRisk("S001", "2", "2", null, rule, RiskExample.deviation("", "", "2", "70", "sampled"));

        cal("2024-01-01", "2024-03-31", RiskExample.storeRunList(risk, d.org, "P01"));

        DynamicObject result = results().get(0);
        // Level 2, score 70 and the description come straight from the risk's single deviation
        // row, even with the empty filter value present.
        assertEquals("2024年01季度|2|70|3|sampled", row(result));
        assertTrue(result.getBoolean("isemptyfield"));
    }

    @Test
    void verificationRunIsARiskOnlyInThePeriodWhereTheComparisonHolds() {
        // A comparison element evaluates to 1 when it holds and 0 when it does not.
        DynamicObject ele = RiskExample.storeElement("check", "Check", "${Income|inc} < 500");
        DynamicObject risk = RiskExample.storeRisk("V001", "3", "2", ele, null, RiskExample.deviation("", "", "3", "20", "Income ${Income|inc}"));

        cal("2024-01-01", "2024-06-30", RiskExample.storeRunList(risk, d.org, "P03"));

        DynamicObjectCollection results = results();
        // Q1 inc 360 < 500 holds: result 1, level 3, score 20, and the description has the
        // element's value put in.
        assertEquals("2024年01季度|3|20|1.0000|Income 360.0000", row(results.get(0)));
        // Q2 inc 1000 fails the comparison: result 0, level 5, no score and no description.
        assertEquals("2024年02季度|5||0.0000|", row(results.get(1)));
    }

    @Test
    void periodLabelFollowsCalculationTypeInBothLabelMakers() {
        // Each case gives the calculation type code, the period start and end, and the expected
        // label; type 3 picks the half year from the dates.
        String[][] cases = {{"1", "2024-02-01", "2024-02-29", "2024-02"}, {"2", "2024-04-01", "2024-06-30", "2024年02季度"},
                {"3", "2024-01-01", "2024-06-30", "2024年上半年度"}, {"3", "2024-07-01", "2024-12-31", "2024年下半年度"},
                {"4", "2024-01-01", "2024-12-31", "2024年度"}};
        for (String[] c : cases) {
            assertEquals(c[3], label(c[0], c[1], c[2]), c[0]);
            assertEquals(c[3], paramLabel(c[0], c[1], c[2]), c[0]);
        }
        // An unknown type leaves the label unset, so it reads back as null.
        assertEquals(null, label("9", "2024-01-01", "2024-12-31"));
        // The parameter object answers an empty string when no cycle is set.
        assertEquals("", paramLabel(null, "2024-01-01", "2024-12-31"));
    }

    /**
     * Writes the label into a fresh object through the same method cal uses.
     */
    private static String label(String calType, String start, String end) {
        DynamicObject result = new DynamicObject();
        RiskService.setDateStrByCalType(calType, Map.of("startdate", DateUtils.stringToDate(start), "enddate", DateUtils.stringToDate(end)), result);
        return result.getString("datestring");
    }

    private static String paramLabel(String calType, String start, String end) {
        RiskCalculateParamDo param = new RiskCalculateParamDo();
        param.setRiskCalculateCycle(calType);
        param.setStartDate(DateUtils.stringToDate(start));
        param.setEndDate(DateUtils.stringToDate(end));
        return param.getDateString();
    }
}
