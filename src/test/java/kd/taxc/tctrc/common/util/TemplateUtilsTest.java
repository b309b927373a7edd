/*
 * Covers the formatting helpers together. StringUtil finds ${...} variable names, pads strings and
 * hashes them; BigDecimalUtil does null-tolerant arithmetic and rounding; TemplateUtils formats
 * thousands groups and builds decimal patterns from a field's scale; VelocityUtils renders a
 * template from a data map. The default locale is switched to US for the whole class and put back
 * afterwards, because the expected separators depend on it.
 */
package kd.taxc.tctrc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.exception.ParseErrorException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.MemoryStore;
import kd.taxc.tctrc.common.entity.EntityField;

/** Templates and formatting: VelocityUtils, TemplateUtils, StringUtil and BigDecimalUtil. */
class TemplateUtilsTest {

    /**
     * Captured when the class loads, before useUsNumbers runs, so restoreLocale puts back the
     * JVM's own default.
     */
    private static final Locale LOCALE = Locale.getDefault();

    @BeforeAll
    static void useUsNumbers() {
        // The expected strings rely on the US grouping "," and decimal ".".
        Locale.setDefault(Locale.US);
    }

    @AfterAll
    static void restoreLocale() {
        Locale.setDefault(LOCALE);
    }

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1L);
    }

    private static BigDecimal dec(String text) {
        return new BigDecimal(text);
    }

    /** Job 17: a template's variables are found, their values formatted and filled in. */
    @Test
    void templateIsFilledWithFormattedValues() {
        String text = "Tax of ${org} is ${amount}, #if($rate > 0.5)high#{else}low#end";
        // Only ${...} references are collected, in order and joined by commas; "$rate" is written
        // without braces, so it is not included.
        assertEquals("org,amount", StringUtil.getMatchContent(text));
        Map<String, Object> data = new HashMap<>();
        data.put("org", "Org A");
        // formatValue groups and rounds to two decimals: 1234567.891 becomes 1,234,567.89.
        data.put("amount", StringUtil.formatValue("1234567.891"));
        // 2 / 3 at scale 4 is 0.6667, which is greater than 0.5, so the #if takes the "high"
        // branch.
        data.put("rate", BigDecimalUtil.divideObject(2, 3, 4));
        assertEquals("Tax of Org A is 1,234,567.89, high", VelocityUtils.velocity(data, text).toString());
        assertEquals("Tax of Org A is 1,234,567.89, high", VelocityUtils.velocityEngine(data, text).toString());
    }

    @Test
    void velocityLeavesUnknownReferencesAndSwallowsOnlyItsOwnErrors() {
        // With a null context, unresolved references are left exactly as written instead of being
        // blanked.
        assertEquals("${name} and $x", VelocityUtils.velocity(null, new StringReader("${name} and $x")).toString());
        // On a broken directive, velocity swallows the parse error and returns empty text, while
        // velocityEngine lets ParseErrorException through.
        assertEquals("", VelocityUtils.velocity(new HashMap<>(), "#if($a").toString());
        assertThrows(ParseErrorException.class, () -> VelocityUtils.velocityEngine(null, "#if($a"));
    }

    @Test
    void micrometerFormatKeepsZeroOneOrFourDecimals() {
        // formatMicrometer keeps whole numbers without decimals and keeps up to four decimals as
        // given. Longer fractions are cut to two (-1234.56789 becomes -1,234.57), a trailing dot
        // is kept, and non-numeric text becomes "0".
        assertEquals("1,234,567", TemplateUtils.formatMicrometer("1234567"));
        assertEquals("1,234.5", TemplateUtils.formatMicrometer("1234.5"));
        assertEquals("1,234.5678", TemplateUtils.formatMicrometer("1234.5678"));
        assertEquals("-1,234.57", TemplateUtils.formatMicrometer("-1234.56789"));
        assertEquals("12.", TemplateUtils.formatMicrometer("12."));
        assertEquals("0", TemplateUtils.formatMicrometer("abc"));
        // formatValue turns null into an empty string and returns non-numeric text unchanged.
        assertEquals("", StringUtil.formatValue(null));
        assertEquals("n/a", StringUtil.formatValue("n/a"));

        // A field scale of 2 adds two zero decimals to the base pattern and scale 0 adds none. A
        // null field returns the third argument as the fallback.
        assertEquals("#####0.00", TemplateUtils.getDecimalFormatByMetadataScale(new EntityField(2), TemplateUtils.DECIMAL_INIT_FORMAT, "0"));
        assertEquals("#####0", TemplateUtils.getDecimalFormatByMetadataScale(new EntityField(0), TemplateUtils.DECIMAL_INIT_FORMAT, "0"));
        assertEquals("0", TemplateUtils.getDecimalFormatByMetadataScale(null, TemplateUtils.DECIMAL_INIT_FORMAT, "0"));
        // Quotes, full-width and ASCII brackets, slashes and spaces are all removed, and the
        // remaining characters keep their order.
        assertEquals("金额元ab", TemplateUtils.getFieldName("“金额”（元）[a]/(b) "));
        assertNull(TemplateUtils.getFieldName(null));
    }

    @Test
    void stringHelpers() {
        // Names keep any "|suffix" as written.
        assertEquals("ratio|r1,tax|t2", StringUtil.getMatchContent("rate ${ratio|r1} over ${tax|t2}"));
        // Text without ${...} is returned as given, including a lone space.
        assertEquals("no vars", StringUtil.getMatchContent("no vars"));
        assertEquals(" ", StringUtil.getMatchContent(" "));

        // Non-string input is accepted (7 becomes "007"). Padding only ever lengthens: "abcd"
        // already exceeds 3, and null becomes "null", which at four characters is also left as is.
        assertEquals("007", StringUtil.fillCharAtLeft(7, 3, '0'));
        assertEquals("ab**", StringUtil.fillCharAtRight("ab", 4, '*'));
        // With position "middle" the padding goes on the right, the same as fillCharAtRight.
        assertEquals("a--", StringUtil.fillCharByPosition("a", 3, '-', "middle"));
        // The trailing space counts toward the length, so "ab " (3) gets two zeros to reach 5.
        assertEquals("00ab ", StringUtil.fillCharAtLeft("ab ", 5, '0'));
        assertEquals("abcd", StringUtil.fillCharAtLeft("abcd", 3, '0'));
        assertEquals("null", StringUtil.fillCharAtLeft(null, 3, '0'));

        // The digest is lowercase hex. Null is hashed to a fixed value instead of giving null or
        // throwing.
        assertEquals("187ef4436122d1cc2f40dc2b92f0eba0", StringUtil.getMd5("A b"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtil.getMd5(null));
    }

    @Test
    void roundingAndNullHandling() {
        // setScale rounds half-up to two decimals by default, so 2.345 becomes 2.35 and -2.345
        // becomes -2.35, rounding away from zero.
        assertEquals(dec("2.35"), BigDecimalUtil.setScale("2.345"));
        assertEquals(dec("-2.35"), BigDecimalUtil.setScale(dec("-2.345")));
        // A null value becomes zero at the requested scale rather than null.
        assertEquals(dec("0.00"), BigDecimalUtil.setScale(null, 2));
        // multiplyObject's default rounding gives 2.345 → 2.34 but 2.355 → 2.36, the
        // round-half-even pattern. Passing ROUND_HALF_UP gives 2.35.
        assertEquals(dec("2.34"), BigDecimalUtil.multiplyObject("2.345", 1, 2));
        assertEquals(dec("2.36"), BigDecimalUtil.multiplyObject(2.355, 1, 2));
        assertEquals(dec("2.35"), BigDecimalUtil.multiplyObject("2.345", 1, 2, BigDecimal.ROUND_HALF_UP));
        // Unlike setScale, a null operand gives null here.
        assertNull(BigDecimalUtil.multiplyObject(null, 1, 2));

        // In subtraction and addition, a null operand counts as zero when the other is present
        // (null − 5 = −5), and both null gives null. For example, 10.555 − 0.005 = 10.550, which
        // scales to 10.55.
        assertEquals(dec("-5"), BigDecimalUtil.subtractObject(null, 5));
        assertEquals(dec("10.55"), BigDecimalUtil.subtractObject("10.555", 0.005, 2));
        assertNull(BigDecimalUtil.subtractObject(null, null));
        assertEquals(dec("1.5"), BigDecimalUtil.addObject(null, "1.5"));
        assertNull(BigDecimalUtil.addObject(null, null));

        // Mixed int and long operands are accepted; 10 / 3 at scale 2 is 3.33.
        assertEquals(dec("3.33"), BigDecimalUtil.divideObject(10, 3L, 2));
        // ROUND_DOWN truncates 0.666… to 0.66 instead of rounding up.
        assertEquals(dec("0.66"), BigDecimalUtil.divideObject(2, 3, 2, BigDecimal.ROUND_DOWN));
        // A null dividend gives zero at the scale. A zero or non-numeric divisor, or both operands
        // null, gives null rather than an exception.
        assertEquals(dec("0.00"), BigDecimalUtil.divideObject(null, 4, 2));
        assertNull(BigDecimalUtil.divideObject(1, 0, 2));
        assertNull(BigDecimalUtil.divideObject(1, "abc", 2));
        assertNull(BigDecimalUtil.divideObject(null, null, 2));
    }

    @Test
    void textToNumberAndPatterns() {
        // The double goes through its decimal text, so 0.1 stays 0.1 and does not become its long
        // binary expansion.
        assertEquals(dec("0.1"), BigDecimalUtil.toBigDecimal(0.1d));
        // The exponent form is kept; equals also compares scale, so "1.5E+3" is the expected
        // value, not 1500.
        assertEquals(dec("1.5E+3"), BigDecimalUtil.toBigDecimal("1.5E3"));
        // Surrounding spaces are trimmed and a trailing dot is accepted. Words, grouped "1,000"
        // and a leading-dot ".5" all fall back to ZERO without throwing.
        assertEquals(dec("-3"), BigDecimalUtil.toBigDecimal(" -3 "));
        assertEquals(dec("12"), BigDecimalUtil.toBigDecimal("12."));
        assertEquals(BigDecimal.ZERO, BigDecimalUtil.toBigDecimal("yes"));
        assertEquals(BigDecimal.ZERO, BigDecimalUtil.toBigDecimal("1,000"));
        assertEquals(BigDecimal.ZERO, BigDecimalUtil.toBigDecimal(".5"));

        // thousandth groups digits and keeps all three decimals; non-numeric text gives "0".
        assertEquals("1,234,567.891", BigDecimalUtil.thousandth("1234567.891"));
        assertEquals("0", BigDecimalUtil.thousandth("abc"));
        assertEquals("1,234.50", BigDecimalUtil.format(1234.5, "#,##0.00"));
        // A String value is rejected with IllegalArgumentException instead of being parsed, so
        // callers must convert it to a number first.
        assertThrows(IllegalArgumentException.class, () -> BigDecimalUtil.format("12", "#,##0.00"));
    }
}
