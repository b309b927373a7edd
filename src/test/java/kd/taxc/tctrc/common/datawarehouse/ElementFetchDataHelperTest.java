/*
 * Checks bottom-element data fetching against the example store through four routes:
 * ElementSqlService's static query forms, ElementFetchDataHelper's static fetchData, its instance
 * build-then-fetch form, and fetchDataForSampleRisk. Each test starts from a reset MemoryStore,
 * user 1001 and the RiskExample data, with sales a bottom rule on the source's amount field
 * filtered to kind = sale. ruleOf and use write json_tags with explicit data-source date ranges.
 * storeDeclarations builds a header-and-lines child table. fetch and sample run the instance forms
 * and check the text logged into their joiner. Amounts are compared as plain decimal text so
 * differing scales still compare equal.
 */
package kd.taxc.tctrc.common.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import example.RiskExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateDo;
import kd.taxc.tctrc.common.entity.calculate.ElementFetchRuleParamDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;

/**
 * Data fetch over the example data: org A, income rows 2024-01-15 100 sale, 02-10 200 sale,
 * 03-05 60 refund and 04-01 1000 sale.
 */
class ElementFetchDataHelperTest {

    /**
     * The data-source fields the sampling route is given. subname is aliased to zbsubname, the
     * same alias the fetch helper below queries.
     */
    private static final String DATASOURCE_FIELDS = "name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,"
            + "entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate";

    private RiskExample.Data data;
    private String org;
    private String sales;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1001L);
        data = RiskExample.Data.store();
        org = data.org.getString("id");
        sales = RiskExample.bottomRule(data.source, "amount", RiskExample.filter("kind", "=", "sale"));
    }

    private static List<String> amounts(Iterable<DynamicObject> rows) {
        List<String> out = new ArrayList<>();
        // Only the first column is read. stripTrailingZeros makes 100.0000 equal to 100, and
        // toPlainString keeps 1000 from printing as 1E+3.
        rows.forEach(r -> out.add(r.getBigDecimal(0).stripTrailingZeros().toPlainString()));
        return out;
    }

    private static List<String> plain(List<BigDecimal> values) {
        return values.stream().map(v -> v.stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private List<String> values(String jsonTag, String start, String end) {
        // start fills both start arguments, while the data type and remaining arguments stay
        // fixed. "elevalkey" holds one amount per matched row.
        Map<String, Object> res = ElementFetchDataHelper.fetchData(jsonTag, org, start, start, end, "SUM", 0L, null);
        return plain((List<BigDecimal>) res.get("elevalkey"));
    }

    /** A bottom element's json_tag with one rule over the given data source entries. */
    private String ruleOf(Map<?, ?>... uses) {
        // The rule's datasoucejson is itself JSON text nested inside the outer JSON, so it is
        // serialised twice.
        return JSON.toJSONString(List.of(Map.of("rulename", "default", "datasoucejson", JSON.toJSONString(List.of(uses)))));
    }

    private Map<String, String> use(DynamicObject source, String start, String end) {
        // An empty end date is passed through as given, and the tests use it for a range with no
        // end.
        return Map.of("tableidd", source.getString("id"), "fieldidd", RiskExample.fieldId(source, "amount"),
                "startdated", start, "enddated", end);
    }

    @Test
    void bothStaticFormsReadTheOrgsRowsOfThePeriodUnderTheRuleFilter() {
        // A row of another org in the same period, which must not appear in any result.
        RiskExample.storeBizRow(RiskExample.storeOrg("Org B", null), "2024-02-01", "9", "sale");
        @SuppressWarnings("unchecked")
        Map<String, Date> dates = (Map<String, Date>) ElementSqlService.querySql(sales, org, "2024-01-01", "2024-01-20", "2024-03-10",
                "SUM", 0L, null).get("eledatekey");
        assertEquals("2024-01-01 2024-03-31", DateUtils.format(dates.get("elestartdate")) + " " + DateUtils.format(dates.get("eleenddate")));
        // The March refund fails the sale filter and the April sale is outside the period, leaving
        // 100 and 200.
        assertEquals(List.of("100", "200"), values(sales, "2024-01-01", "2024-03-31"));

        DynamicObjectCollection rows = ElementSqlService.querySql(sales, org, "2024-01-01", "2024-01-01", "2024-03-31");
        // This form returns the rows themselves, so other columns such as kind can be read.
        assertEquals(List.of("100", "200"), amounts(rows));
        assertEquals("sale", rows.get(0).getString("kind"));
        // The reverse filter over half a year leaves only the refund, 60. The April 1000 is a
        // sale.
        assertEquals(List.of("60"), amounts(ElementSqlService.querySqlByRiskSampling(
                RiskExample.bottomRule(data.source, "amount", RiskExample.filter("kind", "<>", "sale")), org, "2024-01-01", "2024-01-01", "2024-06-30", "SUM")));
    }

    @Test
    void dataTypeNarrowsTheMonthsOfTheOlderForm() {
        // START reads only the first month, January's 100.
        assertEquals(List.of("100"), amounts(ElementFetchDataHelper.fetchData(sales, org, "2024-01-01", "2024-01-01", "2024-03-31", "START")));
        // CUMULATIVE with an April period reads from the year start: 100, 200 and 1000, with the
        // refund filtered out.
        assertEquals(List.of("100", "200", "1000"), amounts(ElementFetchDataHelper.fetchData(sales, org, "2024-01-01", "2024-04-01", "2024-04-30", "CUMULATIVE")));
        // END reads only the period's last month, April's 1000.
        assertEquals(List.of("1000"), amounts(ElementFetchDataHelper.fetchData(sales, org, "2024-01-01", "2024-01-01", "2024-04-30", "END")));
        // A json_tag with no rules yields no rows.
        assertTrue(ElementFetchDataHelper.fetchData("[]", org, "2024-01-01", "2024-01-01", "2024-04-30", "SUM").isEmpty());
    }

    @Test
    void aDataSourceCountsOnlyWithinItsOwnMonths() {
        // A source starting 2024-02-15 still keeps the 02-10 row, because ranges count by whole
        // month. January is dropped, leaving 200 and 60.
        assertEquals(List.of("200", "60"), values(ruleOf(use(data.source, "2024-02-15", "")), "2024-01-01", "2024-03-31"));
        // An end of 2024-02-01 still covers all of February, so 200 is in and March is out.
        assertEquals(List.of("100", "200"), values(ruleOf(use(data.source, "2023-01-01", "2024-02-01")), "2024-01-01", "2024-03-31"));
        // Each data-source use is read separately and the results are joined: the first gives
        // February's 200, the second all of Q1.
        assertEquals(List.of("200", "100", "200", "60"),
                values(ruleOf(use(data.source, "2024-02-01", "2024-02-01"), use(data.source, "2000-01-01", "")), "2024-01-01", "2024-03-31"));
    }

    /** A declaration: header entity (org, date, template type) and its lines (sbbid, amount) as the child table. */
    private DynamicObject storeDeclarations(String... datesAndAmounts) {
        String head = "tctrc_demo_decl";
        String lines = "tctrc_demo_decl_line";
        // The template type's entry names the line entity, which links the lines to their header
        // type.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("tpo_template_type");
        template.getDynamicObjectCollection("entryentity").addNew().set("entityid", lines);
        RiskExample.save(template);
        DynamicObject source = RiskExample.storeDataSource(head, "org", "bizdate", "amount");
        source.set("subname", lines);
        source.set("ischild", Boolean.TRUE);
        // The third entry, the amount field as listed, is marked as belonging to the line entity.
        source.getDynamicObjectCollection("entryentity").get(2).set("fieldsubname", lines);
        RiskExample.save(source);
        // Arguments come in date-and-amount pairs. Each pair stores one header and one line linked
        // by sbbid = the header's pk.
        for (int i = 0; i < datesAndAmounts.length; i += 2) {
            DynamicObject header = BusinessDataServiceHelper.newDynamicObject(head);
            header.set("org", data.org.getPkValue());
            header.set("bizdate", DateUtils.stringToDate(datesAndAmounts[i]));
            header.set("type", template.getPkValue());
            RiskExample.save(header);
            DynamicObject line = BusinessDataServiceHelper.newDynamicObject(lines);
            line.set("sbbid", header.getPkValue());
            line.set("amount", new BigDecimal(datesAndAmounts[i + 1]));
            RiskExample.save(line);
        }
        return source;
    }

    @Test
    void aChildTableIsReadThroughItsHeadersAndABalanceTableAsOneSum() {
        DynamicObject decl = storeDeclarations("2024-02-01", "30", "2024-03-01", "12", "2024-05-01", "99");
        // Lines are found through their headers' org and date. The May declaration of 99 is
        // outside the period.
        assertEquals(List.of("30", "12"), values(RiskExample.bottomRule(decl, "amount", null), "2024-01-01", "2024-03-31"));

        DynamicObject balance = RiskExample.storeDataSource("gl_balance", "org", "bizdate", "amount");
        for (String[] row : new String[][]{{"2024-01-31", "5"}, {"2024-02-29", "7"}, {"2024-04-30", "11"}}) {
            DynamicObject b = BusinessDataServiceHelper.newDynamicObject("gl_balance");
            b.set("org", data.org.getPkValue());
            b.set("bizdate", DateUtils.stringToDate(row[0]));
            b.set("amount", new BigDecimal(row[1]));
            RiskExample.save(b);
        }
        // In-period balances are summed into one value, 5 + 7 = 12. The April 11 is outside.
        assertEquals(List.of("12"), values(RiskExample.bottomRule(balance, "amount", null), "2024-01-01", "2024-03-31"));
    }

    @Test
    void aSpecialTablesSubEntityFieldIsReadFromTheSubEntityRows() {
        // Two value fields: total on the head and amt on the sub-entity, where amt is the fourth
        // entry.
        DynamicObject source = RiskExample.storeDataSource("tdm_fcs_basic_info", "org", "bizdate", "total", "amt");
        source.set("subname", "tdm_fcs_basic_entry");
        source.getDynamicObjectCollection("entryentity").get(3).set("fieldsubname", "tdm_fcs_basic_entry");
        RiskExample.save(source);
        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("tdm_fcs_basic_info");
        doc.set("org", data.org.getPkValue());
        doc.set("bizdate", DateUtils.stringToDate("2025-02-10"));
        doc.set("total", new BigDecimal("12"));
        doc.getDynamicObjectCollection("tdm_fcs_basic_entry").addNew().set("amt", new BigDecimal("5"));
        doc.getDynamicObjectCollection("tdm_fcs_basic_entry").addNew().set("amt", new BigDecimal("6"));
        RiskExample.save(doc);
        // The head's total is read once per document: 12.
        assertEquals(List.of("12"), values(RiskExample.bottomRule(source, "total", null), "2025-01-01", "2025-03-31"));
        // The sub-entity's rows are summed: 5 + 6 = 11.
        assertEquals(List.of("11"), values(RiskExample.bottomRule(source, "amt", null), "2025-01-01", "2025-03-31"));
        // A filter on the sub-entity path is applied per row, so only the 6 passes.
        assertEquals(List.of("6"), values(RiskExample.bottomRule(source, "amt", RiskExample.filter("tdm_fcs_basic_entry.amt", ">", "5")),
                "2025-01-01", "2025-03-31"));
    }

    /** The instance form as the element calculation calls it, for Q1 2024 unless the rule moves the dates. */
    private List<String> fetch(DynamicObject element, Map<String, String> ruleMap) {
        Date start = DateUtils.stringToDate("2024-01-01");
        Date end = DateUtils.stringToDate("2024-03-31");
        ElementCalculateDo calc = new ElementCalculateDo(element, org, start, start, end, null);
        // The rule parameter carries the query dates both as text and as Dates.
        calc.setElementFetchRuleParam(new ElementFetchRuleParamDo(List.of(ruleMap), "2024-01-01", "2024-03-31", start, end));
        List<DynamicObject> sources = new ArrayList<>(QueryServiceHelper.query("tctb_custom_datasource",
                "id,name,subname as zbsubname,entryentity.id,entryentity.fieldname,entryentity.fieldsubname",
                new QFilter[]{new QFilter("id", "=", data.source.getPkValue())}));
        ElementFetchDataHelper helper = ElementFetchDataHelper.getInstance();
        StringJoiner joiner = new StringJoiner(";");
        // Fetching with and without a joiner must give the same amounts. Only the joiner form
        // logs, and its log includes queryStartDate.
        List<BigDecimal> withJoiner = helper.fetchData(helper.build(calc, sources, ruleMap), joiner);
        assertEquals(withJoiner, helper.fetchData(helper.build(calc, sources, ruleMap)));
        assertTrue(joiner.toString().contains("queryStartDate:"));
        return plain(withJoiner);
    }

    @Test
    void theInstanceFormReadsTheRuleDatesAndTheOrgMappingOfTheTaxType() {
        Map<String, String> rule = new HashMap<>(Map.of("fieldidd", RiskExample.fieldId(data.source, "amount")));
        // With no filter and no date change, Q1 gives all three rows.
        assertEquals(List.of("100", "200", "60"), fetch(data.income, rule));
        // With isNeedChangeQueryDate "1" the rule dates replace the period. 02-20 to 04-02 covers
        // February to April whole, giving 200, 60 and 1000.
        rule.putAll(Map.of("isNeedChangeQueryDate", "1", "querystartdate", "2024-02-20", "queryenddate", "2024-04-02"));
        assertEquals(List.of("200", "60", "1000"), fetch(data.income, rule));
        rule.put("filterjsond", RiskExample.filter("kind", "=", "sale"));
        // The sale filter drops the refund.
        assertEquals(List.of("200", "1000"), fetch(data.income, rule));
        rule.remove("filterjsond");

        // access map 7 on the kind field maps the org, for tax type 9, to the refunds only
        data.source.getDynamicObjectCollection("entryentity").get(3).set("accessmap", "7");
        RiskExample.save(data.source);
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("tctb_org_mapping");
        mapping.set("mappingid", 7L);
        mapping.set("org", data.org.getPkValue());
        mapping.set("category", 9L);
        mapping.getDynamicObjectCollection("entryentity").addNew().set("businessid", "refund");
        RiskExample.save(mapping);
        // The mapping is for tax type 9. It does not apply while the element's tax type differs,
        // so all three rows stay.
        assertEquals(List.of("200", "60", "1000"), fetch(data.income, rule));
        data.income.set("taxtype", 9L);
        // Once the element has tax type 9, the mapping limits kind to refund: 60.
        assertEquals(List.of("60"), fetch(data.income, rule));
    }

    private DynamicObjectCollection sample(String json, String start, String end) {
        // findRule picks the rule for this org. Its tableid keys the map of data sources.
        Map<String, String> ruleMap = ElementUtil.findRule(json, org);
        Map<String, List<DynamicObject>> sources = Map.of(ruleMap.get("tableid"), QueryServiceHelper.query("tctb_custom_datasource",
                DATASOURCE_FIELDS, new QFilter[]{new QFilter("id", "=", Long.parseLong(ruleMap.get("tableid")))}));
        RiskCalculateParamDo param = new RiskCalculateParamDo();
        param.setRunOrg(data.org);
        param.setStartDate(DateUtils.stringToDate(start));
        param.setEndDate(DateUtils.stringToDate(end));
        StringJoiner joiner = new StringJoiner(";");
        // The example source is not a child table, and the logged text says so.
        DynamicObjectCollection rows = ElementFetchDataHelper.getInstance().fetchDataForSampleRisk(param, sources, ruleMap, joiner);
        assertTrue(joiner.toString().contains("ischild=false"));
        return rows;
    }

    @Test
    void fetchDataForSampleRiskGivesTheRecordsOfTheWholeMonthsAndNeedsAnOrgField() {
        // A one-day period still reads its whole month, so the March refund is found.
        DynamicObjectCollection rows = sample(RiskExample.bottomRule(data.source, "amount", RiskExample.filter("kind", "=", "refund")),
                "2024-03-10", "2024-03-10");
        assertEquals(List.of("60"), amounts(rows));
        assertEquals("refund", rows.get(0).getString("kind"));
        // 01-15 to 02-15 covers January and February whole: both sales.
        assertEquals(List.of("100", "200"), amounts(sample(sales, "2024-01-15", "2024-02-15")));
        // An empty parameter, no sources and an empty rule give an empty collection, even with a
        // null joiner.
        assertTrue(ElementFetchDataHelper.getInstance().fetchDataForSampleRisk(new RiskCalculateParamDo(), Map.of(), new HashMap<>(), null).isEmpty());

        // Turning off orgstate on the first entry, the org field, makes both sampling and the
        // static fetch throw KDBizException.
        data.source.getDynamicObjectCollection("entryentity").get(0).set("orgstate", "false");
        RiskExample.save(data.source);
        assertThrows(KDBizException.class, () -> sample(sales, "2024-01-01", "2024-03-31"));
        assertThrows(KDBizException.class, () -> values(sales, "2024-01-01", "2024-03-31"));
    }
}
