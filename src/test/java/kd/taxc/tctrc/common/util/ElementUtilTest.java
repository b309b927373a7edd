/*
 * Tests ElementUtil's formula and rule helpers against the example elements. Rule helpers parse
 * JSON rule lists and pick an org's rule or the default one. The newer picker also clips each data
 * source to the period asked for. Formula helpers pull element references, index ranges and tokens
 * out of formula text and put values in. The rest covers constant detection, code mappings,
 * dependency lookup, filter element ids and the element result key round trip.
 */
package kd.taxc.tctrc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RiskExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;

/**
 * Job 9: the formula and rule helpers of ElementUtil.
 */
class ElementUtilTest {

    /** A default rule (by its name) from 2024, and rule r2 for orgs 555 and 666 with two sources. */
    private static final String RULES = "[{\"rulename\":\"默认规则\",\"datasoucejson\":\"[{\\\"tableidd\\\":\\\"1\\\",\\\"startdated\\\":\\\"2024-01-01\\\"}]\"},"
            + "{\"rulename\":\"r2\",\"orgs\":\"555,666\",\"datasoucejson\":\"[{\\\"tableidd\\\":\\\"2\\\",\\\"startdated\\\":\\\"2023-01-01\\\",\\\"enddated\\\":\\\"2023-06-30\\\"},"
            + "{\\\"tableidd\\\":\\\"3\\\",\\\"startdated\\\":\\\"2023-07-01\\\"}]\"}]";

    /**
     * Enabled elements by code, reloaded from the fresh example data before each test.
     */
    private Map<String, DynamicObject> eles;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1001L);
        RiskExample.Data.store();
        eles = ElementSqlService.queryAllEnableEleInfoMap();
    }

    private static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    /** Each chosen source as tableidd:isNeedChangeQueryDate[:query start..end]. */
    private static String sources(List<Map<String, String>> maps) {
        // Returns null when no rule was found; a source whose query dates change also shows the
        // clipped range.
        return maps == null ? null : maps.stream().map(m -> m.get("tableidd") + ":" + m.get("isNeedChangeQueryDate")
                + ("1".equals(m.get("isNeedChangeQueryDate")) ? ":" + m.get("querystartdate") + ".." + m.get("queryenddate") : ""))
                .collect(Collectors.joining(","));
    }

    @Test
    void findRulePicksSingleOrgOrDefaultRule() {
        // Blank text gives an empty list, and a single JSON object is read as a one-item list.
        assertTrue(ElementUtil.parseJson("  ").isEmpty());
        assertEquals("x", ElementUtil.parseJson("{\"a\":\"x\"}").get(0).get("a"));
        // A lone rule is returned even though its org list does not name the org.
        assertEquals("1", ElementUtil.findRule("[{\"tableid\":\"1\",\"orgs\":\"999\"}]", "555").get("tableid"));

        String rules = "[{\"tableid\":\"1\",\"isdefaultrule\":\"1\"},{\"tableid\":\"2\",\"orgs\":\"555,666\"}]";
        // Org 666 is in rule 2's list, so that rule wins over the default rule.
        assertEquals("2", ElementUtil.findRule(rules, "666").get("tableid"));
        // Org 777 matches no list, so the rule flagged as default is used.
        assertEquals("1", ElementUtil.findRule(rules, "777").get("tableid"));
        // With several rules, none naming the org and none default, no rule is found.
        assertNull(ElementUtil.findRule("[{\"tableid\":\"2\",\"orgs\":\"555\"},{\"tableid\":\"3\",\"orgs\":\"666\"}]", "777"));
    }

    @Test
    void findNewRuleClampsSourcesToThePeriod() {
        // Worked numbers: period 2023-05-01..08-31; source 2 ends 06-30 and is clipped to
        // 05-01..06-30; source 3 starts 07-01 and is clipped to 07-01..08-31; both get flag 1.
        assertEquals("2:1:2023-05-01..2023-06-30,3:1:2023-07-01..2023-08-31",
                sources(ElementUtil.findNewRule(RULES, "555", date("2023-05-01"), date("2023-08-31"), null)));
        // Source 2 starts at its own 2023-01-01, and open-ended source 3 runs to the period end.
        assertEquals("2:1:2023-01-01..2023-06-30,3:1:2023-07-01..2024-12-31",
                sources(ElementUtil.findNewRule(RULES, "555", date("2022-01-01"), date("2024-12-31"), null)));
        // A period lying wholly inside source 3 keeps flag 0 and gets no query range.
        assertEquals("3:0", sources(ElementUtil.findNewRule(RULES, "555", date("2023-08-01"), date("2023-08-31"), date("2023-08-01"))));
        List<Map<String, String>> byDefault = ElementUtil.findNewRule(RULES, "777", date("2024-02-01"), date("2024-03-31"), null);
        assertEquals("1:0", sources(byDefault));
        // The chosen source carries its rule's name.
        assertEquals("默认规则", byDefault.get(0).get("rulename"));
        // The default rule's only source starts in 2024, so a 2023 period finds nothing.
        assertNull(ElementUtil.findNewRule(RULES, "777", date("2023-01-01"), date("2023-03-31"), null));
        // The org's rule ends the search even when none of its sources fits.
        assertNull(ElementUtil.findNewRule(RULES, "555", date("2022-01-01"), date("2022-03-31"), null));
    }

    @Test
    void formulaTextHelpers() {
        // The code after the bar is extracted; text without a bar comes back unchanged; null gives
        // an empty string.
        assertEquals("ele_code08", ElementUtil.splitElementFormula("${营业收入|ele_code08}"));
        assertEquals("${ele_code08}", ElementUtil.splitElementFormula("${ele_code08}"));
        assertEquals("", ElementUtil.splitElementFormula(null));

        String formula = "a+${x|c1}*${Income|inc}";
        assertEquals(Arrays.asList("x|c1", "Income|inc"), ElementUtil.getFormulaElementInfo(formula));
        // Ranges are start-inclusive and end-exclusive: "${x|c1}" covers 2..8, so 2-9;
        // "${Income|inc}" covers 10..22, so 10-23.
        assertEquals("2-9,10-23", ElementUtil.getFormulaElementIndexRange(formula).stream().map(r -> r[0] + "-" + r[1])
                .collect(Collectors.joining(",")));
        // Code c1 is not in the map, so its id is 0; the start index matches the ranges above.
        assertEquals("c1:0:2,inc:" + eles.get("inc").getString("id") + ":10", ElementUtil.parseElementDependencyElement(formula, eles)
                .stream().map(e -> e.getElementCode() + ":" + e.getElementId() + ":" + e.getStartIndex()).collect(Collectors.joining(",")));

        // Tokens get type 3 for numbers, 1 for element references (spaces around the bar trimmed)
        // and 2 for operators, brackets and bare words.
        assertEquals("3|10;1|Income|inc;2|*;2|(;2|abs;2|-;3|2;2|)", ElementUtil.getFormulaObject("10 ${Income | inc} * (abs - 2)").stream()
                .map(f -> f.getType() + "|" + (f.getCode() == null ? f.getName() : f.getName() + "|" + f.getCode()))
                .collect(Collectors.joining(";")));
        kd.taxc.tctrc.common.element.Formula income = new kd.taxc.tctrc.common.element.Formula("1", "Income", "inc");
        income.setValue("360");
        // Every reference to the element is replaced, not just the first.
        assertEquals("360 / 360", ElementUtil.replaceContentToValue("${Income|inc} / ${Income|inc}", income));
    }

    @Test
    void elementCodesConstantsAndMappings() {
        assertTrue(ElementUtil.isConstantNumber("1.5", eles));
        assertFalse(ElementUtil.isConstantNumber("inc", eles));
        // Once "12" is a key of the element map it counts as an element code, not a constant.
        eles.put("12", eles.get("inc"));
        assertFalse(ElementUtil.isConstantNumber("12", eles));

        Map<String, String> mappings = ElementUtil.getCodeNameMappings(eles);
        // Both the "${Name|code}" form and the bare code map to the code.
        assertEquals("inc|inc|ratio", mappings.get("${Income|inc}") + "|" + mappings.get("inc") + "|" + mappings.get("${Ratio|ratio}"));
        assertTrue(ElementUtil.getCodeNameMappings(null).isEmpty());
        assertTrue(ElementUtil.isConstantNumberNew("-3", mappings));
        // The mappings also take in the "12" key added above, so it is again not a constant.
        assertFalse(ElementUtil.isConstantNumberNew("12", mappings));

        DynamicObject composite = RiskExample.storeElement("sum", "Sum", "inc + ratio * 2 + inc");
        // Codes appear once each, in first-seen order, and the literal 2 is left out.
        assertEquals(Arrays.asList("inc", "ratio"), ElementUtil.getUnBottomNextLevelEles(composite, eles));
        // A bottom element has no next-level elements.
        assertTrue(ElementUtil.getUnBottomNextLevelEles(eles.get("inc"), eles).isEmpty());
    }

    @Test
    void filterElementIdsAndResultKeys() {
        FilterElement.ElementRef a = new FilterElement.ElementRef();
        a.setId("11");
        FilterElement.ElementRef b = new FilterElement.ElementRef();
        b.setId("undefined");
        FilterElement.ElementRef c = new FilterElement.ElementRef();
        c.setId("12");
        // Ids come from both the element and its contrast; "undefined" is skipped, repeats
        // collapse, and a filter with neither is ignored.
        Set<Long> ids = ElementUtil.getFilterElementContainsElementId(Arrays.asList(filter(a, b), filter(c, a), filter(null, null)));
        assertEquals(new TreeSet<>(Arrays.asList(11L, 12L)), new TreeSet<>(ids));

        String key = ElementUtil.getElementResultKey(101L, "2001", date("2024-01-01"), date("2024-03-31"));
        // The key joins element id, org id, start and end with underscores, and parsing reverses
        // it.
        assertEquals("101_2001_2024-01-01_2024-03-31", key);
        ElementCalculateResultDo parsed = ElementUtil.parseElementResultKey(key);
        assertEquals("101|2001|2024-01-01|2024-03-31", parsed.getElementId() + "|" + parsed.getOrgId() + "|"
                + DateUtils.format(parsed.getStartDate()) + "|" + DateUtils.format(parsed.getEndDate()));
    }

    private static FilterElement filter(FilterElement.ElementRef element, FilterElement.ElementRef contrast) {
        FilterElement f = new FilterElement();
        f.setElement(element);
        // The contrast value is only built when a contrast element is given, so the null case
        // leaves it unset.
        if (contrast != null) {
            FilterElement.ContrastValue value = new FilterElement.ContrastValue();
            value.setElement(contrast);
            f.setContrastValue(value);
        }
        return f;
    }
}
