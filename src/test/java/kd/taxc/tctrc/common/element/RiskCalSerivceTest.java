/*
 * Tests RiskCalSerivce.calRisk for number, sampling and verification risks, along with its
 * formula, denominator and range helpers. Each test starts from a fresh MemoryStore holding the
 * example data. Tests read results from the returned string map, often joining several keys with
 * "|" so that one assertion checks them all. The helpers calOn and level store a new composite
 * element and risk on every call. They also add the element to the shared eles map, so calRisk can
 * resolve it by number.
 */
package kd.taxc.tctrc.common.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RiskExample;
import example.RiskExample.Data;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.exception.KDBizException;
import kd.taxc.tctrc.common.cal.eval.tokenizer.ParseException;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * Jobs 2-4: RiskCalSerivce.calRisk for number, sampling and verification risks; job 9: the formula
 * inspection calls. Over the example data: inc = 360 for org A in Q1 2024.
 */
class RiskCalSerivceTest {

    /**
     * Period bounds are kept as text because calRisk takes its dates as strings.
     */
    private static final String Q1_START = "2024-01-01";
    private static final String Q1_END = "2024-03-31";

    /**
     * d holds the stored example records, and eles maps each enabled element's number to its
     * record. riskNo only grows, which gives every calOn element and risk its own number (f1/N1,
     * f2/N2, ...).
     */
    private Data d;
    private Map<String, DynamicObject> eles;
    private int riskNo;

    @BeforeEach
    void setUp() {
        // The store is reset and the example data saved before eles is queried, so the map holds
        // exactly the example elements.
        MemoryStore.reset();
        RequestContext.signIn(1001L);
        d = Data.store();
        eles = ElementSqlService.queryAllEnableEleInfoMap();
    }

    private Map<String, String> cal(DynamicObject risk, DynamicObject org, String start, String end) {
        // The start date is passed twice, in both of the positions before the end date, and "1" is
        // used as the result id.
        return RiskCalSerivce.calRisk("1", eles, risk.getString("risktype"), org.getString("id"), risk.getString("number"), start, start, end);
    }

    /** calRisk for org A in Q1 of a new risk of that type on a new composite element with that formula. */
    private Map<String, String> calOn(String riskType, String formula, DynamicObject... entries) {
        // The counter is bumped before use, so the first element is "f1".
        riskNo++;
        DynamicObject ele = RiskExample.storeElement("f" + riskNo, "F" + riskNo, formula);
        // Without this entry, calRisk could not find the new element among the enabled ones.
        eles.put("f" + riskNo, ele);
        return cal(RiskExample.storeRisk("N" + riskNo, riskType, "2", ele, null, entries), d.org, Q1_START, Q1_END);
    }

    /** The level a number risk on inc / 4 (= 90) gets from these entries. */
    private String level(DynamicObject... entries) {
        return calOn("1", "${Income|inc} / 4", entries).get("risklevel");
    }

    /**
     * with mutates the entry in place and returns the same object, so calls can be nested.
     */
    private static DynamicObject with(DynamicObject entry, String field, Object value) {
        entry.set(field, value);
        return entry;
    }

    @Test
    void numberRiskGivesLevelScoreAndFilledDescription() {
        Map<String, String> map = cal(d.risk, d.org, Q1_START, Q1_END);

        // 360 / 4 gives 90.0000, four decimals. The description's variable is filled with inc =
        // 360.0000, and neither the empty nor the zero-denominator flag is set.
        assertEquals("2|60|Income 360.0000 is raised|90.0000|${Income|inc} / 4|false|false", map.get("risklevel") + "|"
                + map.get("riskscore") + "|" + map.get("riskdesc") + "|" + map.get("result") + "|" + map.get("json") + "|"
                + map.get("isEmptyField") + "|" + map.get("isDenominatorZero"));
        // Without a result id the description keeps its variables.
        assertEquals("Income ${Income|inc} is raised", RiskCalSerivce.calRisk(null, eles, "1", d.org.getString("id"), "R001",
                Q1_START, Q1_START, Q1_END).get("riskdesc"));
        // An unknown risk number gives a null level and an empty result and description, not an
        // exception.
        Map<String, String> none = RiskCalSerivce.calRisk("1", eles, "1", d.org.getString("id"), "NOPE", Q1_START, Q1_START, Q1_END);
        assertEquals("null||", none.get("risklevel") + "|" + none.get("result") + "|" + none.get("riskdesc"));
    }

    @Test
    void deviationEntriesOrgEntryFirstThenDefaultsWithBorders() {
        DynamicObject orgB = RiskExample.storeOrg("Org B", null);
        // Org B gets a single February row of 360, so its income also comes to 360 and its ratio
        // to 90.
        RiskExample.storeBizRow(orgB, "2024-02-01", "360", "sale");
        // This entry applies only to org A (orgs1) and covers 0 to +∞ at level 3.
        DynamicObject forA = with(with(RiskExample.deviation("0", "+∞", "3", "30", "org"), "itemid", "7"), "orgs1", d.org.getString("id"));
        DynamicObject risk = RiskExample.storeRisk("D1", "1", "2", d.ratio, null,
                RiskExample.deviation("50", "100", "2", "60", "default"), forA);
        // Org A takes its own entry (level 3). Org B has no entry of its own, so it falls back to
        // the default 50–100 range, and 90 gives level 2.
        assertEquals("3", cal(risk, d.org, Q1_START, Q1_END).get("risklevel"));
        assertEquals("2", cal(risk, orgB, Q1_START, Q1_END).get("risklevel"));
        // An org entry without orgs counts as a default one.
        assertEquals("3", level(with(RiskExample.deviation("0", "+∞", "3", "30", ""), "itemid", "7")));

        // With no border flags, a value equal to a bound does not match. 90 against [90, +∞) finds
        // no entry, so the level is 5. Setting minborder (or maxborder below) to "2" makes the
        // bound inclusive, and the level becomes 1.
        assertEquals("5", level(RiskExample.deviation("90", "+∞", "1", "9", "")));
        assertEquals("1", level(with(RiskExample.deviation("90", "+∞", "1", "9", ""), "minborder", "2")));
        assertEquals("5", level(RiskExample.deviation("-∞", "90", "1", "9", "")));
        assertEquals("1", level(with(RiskExample.deviation("-∞", "90", "1", "9", ""), "maxborder", "2")));
        // Rate offset: (90 - 60) / 60 * 100 = 50.
        DynamicObject rate = with(with(RiskExample.deviation("49", "51", "2", "9", ""), "offset", "2"), "bmvalue1", new BigDecimal("60"));
        assertEquals("2", level(rate));
        // A zero reference gives no rate offset, so the offset stays 0.
        assertEquals("5", level(with(with(RiskExample.deviation("49", "51", "2", "9", ""), "offset", "2"), "bmvalue1", BigDecimal.ZERO)));
        // Both entries match 90; the result is 3, the level of the entry listed first.
        assertEquals("3", level(RiskExample.deviation("0", "+∞", "3", "9", ""), RiskExample.deviation("0", "+∞", "1", "9", "")));
    }

    @Test
    void samplingRiskFindsFilteredRowsAndTheirFilterValues() {
        // The bottom rule reads d.source's amount rows, keeping those whose kind equals "sale".
        String rule = RiskExample.bottomRule(d.source, "amount", RiskExample.filter("kind", "=", "sale"));
        DynamicObject risk = RiskExample.storeRisk("S1", "2", "2", null, rule,
                RiskExample.deviation("", "", "1", "80", "Sampled, income ${Income|inc}"));

        Map<String, String> found = cal(risk, d.org, Q1_START, Q1_END);
        // Two sale rows fall in Q1, so result is the row count 2. filterFieldValueList carries
        // each found row's kind value.
        assertEquals("1|80|Sampled, income 360.0000|2|[\"sale\",\"sale\"]", found.get("risklevel") + "|" + found.get("riskscore")
                + "|" + found.get("riskdesc") + "|" + found.get("result") + "|" + found.get("filterFieldValueList"));

        // No rows fall in Q3, which gives level 5, result 0 and no description.
        Map<String, String> none = cal(risk, d.org, "2024-07-01", "2024-09-30");
        assertEquals("5|0|", none.get("risklevel") + "|" + none.get("result") + "|" + none.get("riskdesc"));
    }

    @Test
    void verificationRiskTrueIsRiskFalseIsFiveEmptyIsFour() {
        DynamicObject entry = RiskExample.deviation("", "", "2", "50", "Income ${Income|inc} above 300");
        // 360 > 300 evaluates to 1.0000, so the entry's level 2, score 50 and filled description
        // apply.
        Map<String, String> truth = calOn("3", "${Income|inc} > 300", entry);
        assertEquals("2|50|Income 360.0000 above 300|1.0000", truth.get("risklevel") + "|" + truth.get("riskscore") + "|"
                + truth.get("riskdesc") + "|" + truth.get("result"));
        Map<String, String> untrue = calOn("3", "${Income|inc} > 500", entry);
        // A false check gives 0.0000 and level 5 with no description.
        assertEquals("5||0.0000", untrue.get("risklevel") + "|" + untrue.get("riskdesc") + "|" + untrue.get("result"));
        DynamicObject risk = RiskExample.storeRisk("V9", "3", "2", d.ratio, null, entry);
        // Org E has no income data, so the ratio cannot be computed. The level is 4, the code
        // RiskResultLevelEnum maps to CALCULATE_ERROR.
        assertEquals("4", cal(risk, RiskExample.storeOrg("Org E", null), Q1_START, Q1_END).get("risklevel"));
    }

    @Test
    void formulasEvaluateThroughAnElement() {
        // The range -∞ to +∞ matches any value, so these cases only check the computed result.
        DynamicObject any = RiskExample.deviation("-∞", "+∞", "3", "1", "");
        // 360 / 144 = 2.5; (360 - 357) * -3 = -9, with the unary minus read inside the product;
        // abs(357 - 360) = 3 and 3 >= 3 gives 1.0000, so >= includes equality.
        assertEquals("2.5000", calOn("1", "${Income|inc} / 144", any).get("result"));
        assertEquals("-9.0000", calOn("1", "( ${Income|inc} - 357 ) * -3", any).get("result"));
        assertEquals("1.0000", calOn("1", "abs( 357 - ${Income|inc} ) >= 3", any).get("result"));
        // An element that is not in the map counts as an empty operand.
        Map<String, String> gone = calOn("1", "${Income|inc} + ${Gone|gone}", any);
        // The missing element adds nothing: the sum stays 360.0000, and isEmptyField is still
        // false.
        assertEquals("360.0000|false", gone.get("result") + "|" + gone.get("isEmptyField"));
        Map<String, String> zero = calOn("1", "${Income|inc} / ( 2 - 2 )", any);
        // Dividing by zero sets isDenominatorZero and leaves result null.
        assertEquals("true|null", zero.get("isDenominatorZero") + "|" + zero.get("result"));
    }

    @Test
    void denominatorChecksAndRanges() throws Exception {
        // isDenominatorZero returns true for a zero divisor and for a trailing "/". Any other
        // malformed or empty text gives false.
        assertFalse(RiskCalSerivce.isDenominatorZero("10 / 4"));
        assertTrue(RiskCalSerivce.isDenominatorZero("5 / (2 - 2)"));
        assertTrue(RiskCalSerivce.isDenominatorZero("120 /"));
        assertFalse(RiskCalSerivce.isDenominatorZero("5 +"));
        assertFalse(RiskCalSerivce.isDenominatorZero(""));

        // The throwing variant also returns true for a trailing "/", but it passes parse errors
        // and the ArithmeticException through.
        assertFalse(RiskCalSerivce.isDenominatorZerothrows("10 / 4"));
        assertTrue(RiskCalSerivce.isDenominatorZerothrows("120 /"));
        assertThrows(ParseException.class, () -> RiskCalSerivce.isDenominatorZerothrows("5 +"));
        assertEquals("/ by zero", assertThrows(ArithmeticException.class, () -> RiskCalSerivce.isDenominatorZerothrows("5 / (2 - 2)")).getMessage());

        // The infinity signs map to the int minimum and maximum. Empty text maps to zero, and
        // non-numeric text maps to null.
        assertEquals(new BigDecimal("-2147483648"), RiskCalSerivce.getRangeBigDecimal("-∞"));
        assertEquals(new BigDecimal("2147483647"), RiskCalSerivce.getRangeBigDecimal("+∞"));
        assertEquals(BigDecimal.ZERO, RiskCalSerivce.getRangeBigDecimal(""));
        assertEquals(new BigDecimal("1.5"), RiskCalSerivce.getRangeBigDecimal("1.5"));
        assertNull(RiskCalSerivce.getRangeBigDecimal("abc"));
        // getRangeValueString keeps numeric text as written, including trailing zeros. It returns
        // the text "null" for a non-number and real null for null.
        assertEquals("-12.50", RiskCalSerivce.getRangeValueString("-12.50"));
        assertEquals("null", RiskCalSerivce.getRangeValueString("abc"));
        assertNull(RiskCalSerivce.getRangeValueString(null));
    }

    /** Elements as their values (or code when none), other tokens as their names. */
    private static String text(List<Formula> formulas) {
        // Type "1" marks an element token.
        return formulas.stream().map(f -> "1".equals(f.getType()) ? (f.getValue() == null ? f.getCode() : f.getValue()) : f.getName())
                .collect(Collectors.joining(" "));
    }

    @Test
    void queryFormulaFormsExpandElementsAndFillStoredValues() {
        // calRisk runs first so that org A's Q1 element values exist before the formula queries
        // read them.
        cal(d.risk, d.org, Q1_START, Q1_END);
        Date start = DateUtils.stringToDate(Q1_START);
        Date end = DateUtils.stringToDate(Q1_END);
        String orgId = d.org.getString("id");

        // With mode "1", ratio is replaced by its own formula in parentheses, with inc's value
        // filled in. Mode "0" leaves the element as its code.
        assertEquals("( 360.0000 / 4 ) + 1", text(RiskCalSerivce.queryFormula("${Ratio|ratio} + 1", "1", start, end, orgId, eles)));
        assertEquals("ratio + 1", text(RiskCalSerivce.queryFormula("${Ratio|ratio} + 1", "0", start, end, orgId, eles)));
        // The outer parentheses come from the input; the expanded ratio adds the inner pair.
        assertEquals("( ( 360.0000 / 4 ) + 1 )",
                text(RiskCalSerivce.queryFormulaByNewParseMethod("(${Ratio|ratio} + 1)", "1", start, end, orgId, eles)));
        eles.put("chk", RiskExample.storeElement("chk", "Check", "${Income|inc} * 0.13 >= 40"));
        // A composite comparison element expands to its parenthesised formula with inc's value
        // substituted.
        assertEquals("( 360.0000 * 0.13 >= 40 )", text(RiskCalSerivce.queryFormulaByNewParseMethod("${Check|chk}", "1", start, end, orgId, eles)));

        // queryFormulaByeElement reads the org and period from these three fields of a result
        // record.
        DynamicObject result = new DynamicObject();
        result.set("runorg", d.org);
        result.set("startdate", start);
        result.set("enddate", end);
        List<Formula> byElement = RiskCalSerivce.queryFormulaByeElement(result, eles.get("ratio"), eles);
        assertEquals("360.0000 / 4", text(byElement));
        // Element tokens keep the element's name, so the first token of ratio is named "Income".
        assertEquals("Income", byElement.get(0).getName());
        // inc has no formula of its own, so no tokens come back.
        assertTrue(RiskCalSerivce.queryFormulaByeElement(result, eles.get("inc"), eles).isEmpty());
        // A null element or a null result both raise KDBizException.
        assertThrows(KDBizException.class, () -> RiskCalSerivce.queryFormulaByeElement(result, null, eles));
        assertThrows(KDBizException.class, () -> RiskCalSerivce.queryFormulaByeElement(null, eles.get("ratio"), eles));
    }
}
