/*
 * Checks element calculation over the example data. It compares both calElement forms: one taking
 * code-name mappings, and an older one reading "${name|code}" tokens. Each calculation resolves
 * operands into a memo map keyed by getKey, saves result rows into tdm_element_result, and appends
 * new rows to a created list. Period rules (deviation type and count, data type), empty and
 * zero-divisor outcomes, batching, and climbing to top elements all build on that path. calc gives
 * every call a fresh memo and list, and storedResults renders the saved rows as sorted text.
 */
package kd.taxc.tctrc.common.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RiskExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;

/**
 * Element calculation over the example data: org A, income rows 2024-01-15 100, 02-10 200,
 * 03-05 60 and 04-01 1000; inc sums them, ratio = inc / 4.
 */
public class ElementSqlServiceTest {

    private RiskExample.Data data;
    private String org;
    private final ElementSqlService service = new ElementSqlService();

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1001L);
        data = RiskExample.Data.store();
        org = data.org.getString("id");
    }

    /** One calculation with a fresh memo, through the form with code mappings. */
    private Map<String, String> calc(String code, String start, String end) {
        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        // A new memo and created list per call, so nothing is reused between calculations.
        return service.calElement(ElementUtil.getCodeNameMappings(eles), eles, new HashMap<>(), new ArrayList<>(),
                org, code, start, start, end, null);
    }

    private void change(DynamicObject ele, String field, Object value) {
        ele.set(field, value);
        RiskExample.save(ele);
    }

    /** The saved element results as "code start value", sorted. */
    public static List<String> storedResults() {
        // Sorting makes the order in which rows were saved irrelevant. Values keep their saved
        // scale, e.g. 360.0000.
        return MemoryStore.all("tdm_element_result").stream()
                .map(r -> r.getString("element") + " " + DateUtils.format(r.getDate("startdata")) + " " + r.getString("value"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void calElementSumsBottomDataEvaluatesTheFormulaAndSavesBoth() {
        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        Map<String, Map<String, String>> memo = new HashMap<>();
        List<DynamicObject> created = new ArrayList<>();
        Map<String, String> ratio = service.calElement(ElementUtil.getCodeNameMappings(eles), eles, memo, created,
                org, "ratio", "2024-01-01", "2024-01-01", "2024-03-31", null);
        // Q1 inc is 100 + 200 + 60 = 360, so ratio is 360 / 4 = 90.
        assertEquals("90.0000", ratio.get("value"));
        assertEquals("false", ratio.get("isDenominatorZero"));
        // The operand's result is memoised too, under the same key scheme.
        assertEquals("360.0000", memo.get(service.getKey(org, "inc", "2024-01-01", "2024-03-31")).get("value"));
        // Two new result rows: inc and ratio.
        assertEquals(2, created.size());
        assertEquals(Arrays.asList("inc 2024-01-01 360.0000", "ratio 2024-01-01 90.0000"), storedResults());

        // the older form reads "${name|code}" tokens itself
        Map<String, String> q2 = service.calElement(eles, new HashMap<>(), new ArrayList<>(), org, "ratio",
                "2024-04-01", "2024-04-01", "2024-06-30", null);
        // Q2 holds only the April 1000, and 1000 / 4 = 250.
        assertEquals("250.0000", q2.get("value"));

        List<Map<String, String>> q1 = Collections.singletonList(Map.of("startDate", "2024-01-01", "endDate", "2024-03-31"));
        List<Element> found = service.queryElementValue(org, "inc", q1);
        assertEquals(1, found.size());
        // The element's id is the primary key of its saved result row.
        assertEquals("360.0000", MemoryStore.find(Long.parseLong(found.get(0).getId())).getString("value"));
    }

    @Test
    void deviationTypeWidensThePeriodAndTheCountMovesItBackByMonths() {
        // Default deviation reads February alone: 200. Type 2 gives 360 (Q1), type 3 gives 1360
        // (all four rows), and type 4 in December also gives 1360.
        assertEquals("200.0000", calc("inc", "2024-02-01", "2024-02-29").get("value"));
        change(data.income, "timedeviationtype", "2");
        assertEquals("360.0000", calc("inc", "2024-02-01", "2024-02-29").get("value"));
        change(data.income, "timedeviationtype", "3");
        assertEquals("1360.0000", calc("inc", "2024-02-01", "2024-02-29").get("value"));
        change(data.income, "timedeviationtype", "4");
        assertEquals("1360.0000", calc("inc", "2024-12-01", "2024-12-31").get("value"));

        change(data.income, "timedeviationtype", "1");
        // The count is read despite surrounding spaces: March moves back one month to February's
        // 200.
        change(data.income, "timedeviationcount", " 1 ");
        assertEquals("200.0000", calc("inc", "2024-03-01", "2024-03-31").get("value"));
        change(data.income, "timedeviationtype", "2");
        // Type 2 with count 3 moves the Q2 period back three months to Q1: 360.
        change(data.income, "timedeviationcount", "3");
        assertEquals("360.0000", calc("inc", "2024-04-01", "2024-06-30").get("value"));
    }

    @Test
    void dataTypeChoosesTheMonthsThatAreRead() {
        // Default Q1 sum 360. START reads January's 100. CUMULATIVE for March reads from the year
        // start: 360. END reads March's 60.
        assertEquals("360.0000", calc("inc", "2024-01-01", "2024-03-31").get("value"));
        change(data.income, "datatype", "START");
        assertEquals("100.0000", calc("inc", "2024-01-01", "2024-03-31").get("value"));
        change(data.income, "datatype", "CUMULATIVE");
        assertEquals("360.0000", calc("inc", "2024-03-01", "2024-03-31").get("value"));
        change(data.income, "datatype", "END");
        assertEquals("60.0000", calc("inc", "2024-01-01", "2024-03-31").get("value"));
    }

    @Test
    void emptyDataGivesNullUnlessAConstantTakesPartAndAZeroDivisorGivesNull() {
        RiskExample.storeElement("sq", "Square", "${Income|inc} * ${Income|inc}");
        RiskExample.storeElement("per", "Per", "100 / ${Income|inc}");

        Map<String, String> inc = calc("inc", "2023-01-01", "2023-03-31");
        // No 2023 rows, so the value text is "null" and the empty flag is set.
        assertEquals("null", inc.get("value"));
        assertEquals("true", inc.get("isEmptyField"));
        Map<String, String> sq = calc("sq", "2023-01-01", "2023-03-31");
        // A product of two empty operands stays empty.
        assertEquals("null", sq.get("value"));
        assertEquals("true", sq.get("isEmptyField"));
        // the constant 4 takes part, so the empty operand counts as 0
        Map<String, String> ratio = calc("ratio", "2023-01-01", "2023-03-31");
        assertEquals("0.0000", ratio.get("value"));
        assertEquals("false", ratio.get("isEmptyField"));

        Map<String, String> per = calc("per", "2023-01-01", "2023-03-31");
        // Dividing by an empty operand gives null with the zero-divisor flag, and that flag is
        // also saved on the result row.
        assertEquals("null", per.get("value"));
        assertEquals("true", per.get("isDenominatorZero"));
        assertEquals("true", MemoryStore.all("tdm_element_result").stream()
                .filter(r -> "per".equals(r.getString("element"))).findFirst().get().getString("isdenominatorzero"));
    }

    /** A code that begins another is replaced as a whole token; a disabled operand counts as an empty one. */
    @Test
    void formulaTokensAreReplacedWholeAndAnUnknownOperandCountsAsEmpty() {
        RiskExample.storeElement("in", "Refunds", RiskExample.bottomRule(data.source, "amount", RiskExample.filter("kind", "=", "refund")));
        // "in + inc" has no tokens. in is replaced as a whole word, so inc is not corrupted: 60 +
        // 360 = 420.
        RiskExample.storeElement("both", "Both", "in + inc");
        change(RiskExample.storeElement("off", "Off", "${Income|inc} * 2"), "enable", "0");
        RiskExample.storeElement("lost", "Lost", "${Income|inc} + ${Off|off}");
        assertEquals("420.0000", calc("both", "2024-01-01", "2024-03-31").get("value"));
        // The disabled off is not loaded, so lost counts it as empty and gives 360.
        assertEquals("360.0000", calc("lost", "2024-01-01", "2024-03-31").get("value"));
        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        for (String code : List.of("both", "lost")) {
            // The older form gives the same values for both formulas.
            assertEquals("both".equals(code) ? "420.0000" : "360.0000", service.calElement(eles, new HashMap<>(), new ArrayList<>(), org, code,
                    "2024-01-01", "2024-01-01", "2024-03-31", null).get("value"));
        }
    }

    @Test
    void aMemoisedResultIsReturnedWithoutRecalculatingOrRecording() {
        // Parts are joined by underscores. The trailing digit differs between the two services, so
        // their memo entries never collide.
        assertEquals("100_A_S_E_1", service.getKey("100", "A", "S", "E"));
        assertEquals("100_A_S_E_0", new RiskElementSqlService().getKey("100", "A", "S", "E"));

        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        Map<String, Map<String, String>> memo = new HashMap<>();
        Map<String, String> known = Map.of("value", "7");
        memo.put(service.getKey(org, "inc", "2024-01-01", "2024-03-31"), known);
        List<DynamicObject> created = new ArrayList<>();
        // A memo hit returns the very same map and adds nothing to created.
        assertSame(known, service.calElement(eles, memo, created, org, "inc", "2024-01-01", "2024-01-01", "2024-03-31", null));
        // the composite uses the memoised operand
        assertEquals("1.7500", service.calElement(eles, memo, created, org, "ratio", "2024-01-01", "2024-01-01", "2024-03-31", null).get("value"));
        assertEquals(1, created.size());
        // An unknown code gives an empty map.
        assertTrue(service.calElement(eles, memo, created, org, "nope", "2024-01-01", "2024-01-01", "2024-03-31", null).isEmpty());
    }

    @Test
    void batchCalElementsSplitsByDeviationTypeAndNeverSavesAResultTwice() {
        change(data.income, "timedeviationtype", "2");
        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        // Each org has a list of periods written as "start,end".
        Map<String, List<String>> periods = Map.of(org, List.of("2024-02-01,2024-05-31"));
        List<DynamicObject> first = service.batchCalElements(ElementUtil.getCodeNameMappings(eles), eles, periods, List.of("inc"));
        assertEquals(2, first.size());
        // With quarters, 02-01 to 05-31 spans Q1 and Q2: 360 and 1000.
        assertEquals(Arrays.asList("inc 2024-01-01 360.0000", "inc 2024-04-01 1000.0000"), storedResults());

        RiskExample.storeBizRow(data.org, "2024-05-20", "5", "sale");
        // The rerun with the new May sale updates the Q2 row to 1005 and still stores two rows.
        List<DynamicObject> again = service.batchCalElements(eles, periods, List.of("inc"));
        assertEquals(2, again.size());
        assertEquals(Arrays.asList("inc 2024-01-01 360.0000", "inc 2024-04-01 1005.0000"), storedResults());

        List<DynamicObject> twice = new ArrayList<>(first);
        twice.addAll(again);
        // The second copies are dropped, leaving the first list.
        assertEquals(first, service.getNoRepeatElementList(twice));
        assertTrue(service.getNoRepeatElementList(new ArrayList<>()).isEmpty());
    }

    @Test
    void autoUpdateEleCalculatesTheTopElementsAboveTheBottomCodes() {
        RiskExample.storeElement("dbl", "Dbl", "${Ratio|ratio} * 2");
        RiskExample.storeElement("lone", "Lone", RiskExample.bottomRule(data.source, "amount", RiskExample.filter("kind", "=", "refund")));
        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        Map<String, Map<String, String>> memo = service.autoUpdateEle(eles, new HashMap<>(), new ArrayList<>(), org,
                List.of("inc", "lone"), "2024-01-01", "2024-01-01", "2024-03-31");
        // dbl = ratio * 2 = 90 * 2 = 180.
        assertEquals("180.0000", memo.get(service.getKey(org, "dbl", "2024-01-01", "2024-03-31")).get("value"));
        assertEquals("60.0000", memo.get(service.getKey(org, "lone", "2024-01-01", "2024-03-31")).get("value"));
        assertEquals(new TreeSet<>(List.of("dbl", "ratio", "inc", "lone")),
                MemoryStore.all("tdm_element_result").stream().map(r -> r.getString("element")).collect(Collectors.toCollection(TreeSet::new)));
    }

    @Test
    void onlyEnabledBottomOrParsableElementsAreLoadedAndDraftPurposeNarrows() {
        // A blank formula and a disabled element are both left out of the loaded map.
        RiskExample.storeElement("blank", "Blank", "");
        change(RiskExample.storeElement("off", "Off", "${Income|inc} + 1"), "enable", "0");
        change(data.income, "draftpurpose", "dp1");
        assertEquals(new TreeSet<>(List.of("inc", "ratio")), new TreeSet<>(ElementSqlService.queryAllEnableEleInfoMap().keySet()));
        // Draft purpose dp1 narrows the map to inc.
        assertEquals(Collections.singleton("inc"), ElementSqlService.queryAllEnableEleInfoMap("dp1").keySet());
    }

    @Test
    void queryElementValuesReadsOnlyRiskResultsOfElementFormulas() {
        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        // The risk service saves Q1 ratio with its operand inc. The base service saves Q2 inc.
        new RiskElementSqlService().calElement(ElementUtil.getCodeNameMappings(eles), eles, new HashMap<>(), new ArrayList<>(),
                org, "ratio", "2024-01-01", "2024-01-01", "2024-03-31", null);
        service.calElement(eles, new HashMap<>(), new ArrayList<>(), org, "inc", "2024-04-01", "2024-04-01", "2024-06-30", null);

        List<Formula> asked = new ArrayList<>();
        for (String[] p : new String[][]{{"inc", "2024-01-01", "2024-03-15"}, {"inc", "2024-04-01", "2024-06-30"}}) {
            Formula f = new Formula("1", "Income", p[0]);
            f.setStartDate(DateUtils.stringToDate(p[1]));
            f.setEndDate(DateUtils.stringToDate(p[2]));
            asked.add(f);
        }
        asked.add(new Formula("3", "4"));
        // Only the Q1 inc from the risk service is found, even for a period ending 03-15. The base
        // service's Q2 inc and the constant formula are not.
        List<Formula> found = ElementSqlService.queryElementValues(org, asked, null, null);
        assertEquals(1, found.size());
        assertEquals("360.0000", found.get(0).getValue());
        assertEquals("false", found.get(0).getIsEmptyField());

        // Only constants give an empty list, and an empty request gives null.
        assertTrue(ElementSqlService.queryElementValues(org, List.of(new Formula("3", "4")), null, null).isEmpty());
        assertNull(ElementSqlService.queryElementValues(org, new ArrayList<>(), null, null));
    }
}
