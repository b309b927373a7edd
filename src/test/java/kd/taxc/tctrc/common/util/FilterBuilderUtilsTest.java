/*
 * Checks FilterBuilderUtils against the in-memory store. Balance rows are saved into gl_balance, a
 * rule's filter JSON is turned into QFilters, and those filters are run back through
 * QueryServiceHelper so each case can compare the ids that match. The json, row and rule helpers
 * build the shape the builder reads, a FilterRow array of FieldName, CompareType and Value
 * entries, so each case only states its rows. Every test starts from an emptied store with a
 * signed-in user, so ids saved in one case never show up in another.
 */
package kd.taxc.tctrc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FilterBuilderUtilsTest {

    private static final String BALANCE = "gl_balance";

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1L);
    }

    private static String json(String... rows) {
        // With no rows this gives an empty FilterRow array, which is the empty-condition case that
        // must yield null.
        return "{\"FilterRow\":[" + String.join(",", rows) + "]}";
    }

    private static String row(String field, String cp, String... values) {
        // Values are joined with quote-comma-quote, so row("type", "in", "A", "C") gives
        // "Value":["A","C"]. Field and values go in unescaped, so they must not contain a double
        // quote.
        return "{\"FieldName\":\"" + field + "\",\"CompareType\":\"" + cp + "\",\"Value\":[\"" + String.join("\",\"", values) + "\"]}";
    }

    private static Map<String, String> rule(String condition) {
        // Only "filterJson" is set; a test adds "filterjsond" itself when it needs getCondition to
        // choose between the two.
        Map<String, String> rule = new HashMap<>();
        rule.put("filterJson", condition);
        return rule;
    }

    /** A balance row whose flex field "assgrp" holds dimension x. */
    private static long balance(String type, String amount, long dimX) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(BALANCE);
        o.set("type", type);
        o.set("amount", new BigDecimal(amount));
        // The dimension sits in a nested object, so a query reaches it as "assgrp.x", the property
        // analyzeFlexFilter produces.
        DynamicObject assgrp = new DynamicObject();
        assgrp.set("x", dimX);
        o.set("assgrp", assgrp);
        SaveServiceHelper.save(new DynamicObject[]{o});
        // The id is read after save because saving is what assigns it.
        return o.getLong("id");
    }

    private static Set<Long> matches(QFilter... filters) {
        // Collected into a set so the query's row order does not affect the comparison.
        return QueryServiceHelper.query(BALANCE, "id", filters).stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** Job 16: a rule's condition becomes one filter that picks the matching rows. */
    @Test
    void buildFilterPicksTheMatchingRows() {
        long a = balance("A", "150", 11L);
        balance("B", "150", 11L);
        balance("A", "50", 11L);
        // Rows combine with AND: row a passes both, the "B" row fails type in (A, C), and the 50
        // row fails amount > 100.
        QFilter filter = FilterBuilderUtils.buildFilter(json(row("amount", ">", "100"), row("type", "in", "A", "C")), BALANCE);
        assertEquals(set(a), matches(filter));
    }

    @Test
    void compareTypesAndEmptyCondition() {
        long a = balance("AX", "150", 11L);
        balance("B", "150", 11L);
        long c = balance("A", "50", 11L);
        // "like %A%" keeps AX and A, then "<> A" drops c, which leaves only a.
        assertEquals(set(a), matches(FilterBuilderUtils.buildFilter(json(row("type", "like", "%A%"), row("type", "<>", "A")), BALANCE)));
        // "not in B, C" keeps a (type AX) and c (type A).
        assertEquals(set(a, c), matches(FilterBuilderUtils.buildFilter(json(row("type", "not in", "B", "C")), BALANCE)));
        assertEquals(set(c), matches(FilterBuilderUtils.buildFilter(json(row("amount", "<=", "50")), BALANCE)));
        // Both an empty row list and a null condition give null rather than a match-all filter, so
        // a caller must check for null before adding the result to a query.
        assertNull(FilterBuilderUtils.buildFilter(json(), BALANCE));
        assertNull(FilterBuilderUtils.buildFilter(null, BALANCE));
    }

    @Test
    void conditionPrefersFilterjsond() {
        Map<String, String> rule = rule("old");
        assertEquals("old", FilterBuilderUtils.getCondition(rule));
        rule.put("filterjsond", "");
        // An empty "filterjsond" does not count, so the old "filterJson" is still returned; only a
        // non-empty value takes over.
        assertEquals("old", FilterBuilderUtils.getCondition(rule));
        rule.put("filterjsond", "new");
        assertEquals("new", FilterBuilderUtils.getCondition(rule));
    }

    @Test
    void flexFieldsOnlyForVoucherAndBalance() {
        // Flex rows are written as "entries.<flexfield>_<dimension>.y.z". The plain
        // "entries.amount" row has no flex part.
        Map<String, String> voucher = rule(json(row("entries.assgrp_x.y.z", "in", "1"), row("entries.maincfassgrp_w.y.z", "=", "2"), row("entries.amount", ">", "0")));
        // The result is the set of flex field names found in the rows; the amount row adds none.
        assertEquals(set("assgrp", "maincfassgrp"), FilterBuilderUtils.checkAndGetFlexField(voucher, "gl_voucher"));
        // The entity name "GL_BALANCE" in upper case is still recognised as the balance, and here
        // the field names carry no "entries." prefix.
        assertEquals(set("assgrp"), FilterBuilderUtils.checkAndGetFlexField(rule(json(row("assgrp_x.y.z", "in", "1"), row("type", "=", "A"))), "GL_BALANCE"));
        // Any entity other than voucher or balance gets an empty set, even for the same rows.
        assertTrue(FilterBuilderUtils.checkAndGetFlexField(voucher, "ar_finarbill").isEmpty());
    }

    @Test
    void flexRowsBecomeDimensionFiltersOnTheFlexField() {
        long a = balance("A", "150", 11L);
        balance("A", "150", 12L);
        balance("A", "50", 11L);
        // Dimension in (11, 13) keeps a and the 50 row and drops the dimension-12 row; amount >
        // 100 then drops the 50 row.
        Map<String, String> rule = rule(json(row("assgrp_x.y.z", "in", "11", "13"), row("amount", ">", "100")));
        List<QFilter> filters = FilterBuilderUtils.analyzeFlexFilter(rule, BALANCE, FilterBuilderUtils.checkAndGetFlexField(rule, BALANCE));
        // Filters come back in row order. The flex row "assgrp_x.y.z" becomes "assgrp.x", so the
        // text after the underscore up to the first dot becomes the sub-property and ".y.z" is
        // dropped.
        assertEquals(Arrays.asList("assgrp.x", "amount"), filters.stream().map(QFilter::getProperty).collect(Collectors.toList()));
        assertEquals(set(a), matches(filters.toArray(new QFilter[0])));

        // a voucher's flex fields sit under its entries, one filter per flex field, the rest kept as they are
        Map<String, String> voucher = rule(json(row("entries.assgrp_x.y.z", "in", "1"), row("entries.maincfassgrp_w.y.z", "=", "2"), row("entries.amount", ">", "0")));
        // A LinkedHashSet fixes the order of the flex field names. The expected list still follows
        // the row order, and each compare type is carried over unchanged.
        List<QFilter> voucherFilters = FilterBuilderUtils.analyzeFlexFilter(voucher, "gl_voucher", new LinkedHashSet<>(Arrays.asList("assgrp", "maincfassgrp")));
        assertEquals(Arrays.asList("entries.assgrp.x in", "entries.maincfassgrp.w =", "entries.amount >"),
                voucherFilters.stream().map(f -> f.getProperty() + " " + f.getCP()).collect(Collectors.toList()));
    }
}
