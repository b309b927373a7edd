/*
 * Builds a small data set for one number risk in the store and runs it for the first quarter of
 * 2024, then prints the results. main resets the store, signs in and calls Data.store. Data.store
 * uses the store helpers in dependency order: an org, a data source whose entry row ids the bottom
 * rule needs, the business rows, a bottom element, a composite element that names it, a risk on
 * the composite, and a run-list row that points at the risk and the org. RiskService.cal takes
 * that run-list row with the period and a progress bar, and main then reads tctrc_risk_run_result
 * back. Each helper saves through save, so a later step can use an earlier object's primary key.
 */
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.form.control.ProgressBar;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * Runs one number risk for one quarter, doing only the host's part: the store is filled with an org,
 * a data source and its business rows, two elements, a risk definition and a run-list row, then
 * RiskService.cal computes and saves the results. The store steps are public so tests share them.
 */
public class RiskExample {

    /** The business entity the example data source reads. */
    public static final String BIZ_ENTITY = "tctrc_demo_income";

    public static void main(String[] args) {
        // The host's log lines (java.util.logging here) would hide the printed results.
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        // Resetting the store comes before any save, so the query at the end of main sees only
        // this run's rows.
        MemoryStore.reset();
        // Sets the request context's user before any object is saved or calculated.
        RequestContext.signIn(1001L);
        Data d = Data.store();
        // The bar is passed into cal and read afterwards for its final percentage.
        ProgressBar bar = new ProgressBar();
        // The period 2024-01-01 to 2024-03-31 takes the January, February and March rows and
        // leaves out the April sale of 1000. The empty list and Boolean.FALSE are passed as they
        // stand, and the returned map is printed as what was already handled.
        Map<String, List<String>> done = RiskService.cal(bar, new ArrayList<>(), new DynamicObject[]{d.runList},
                DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-03-31"), "example run", Boolean.FALSE);
        System.out.println("progress " + bar.getPercent() + "; already handled " + done);
        // No filter is given, so every stored run result is listed, whatever period or org it was
        // written for.
        for (DynamicObject r : QueryServiceHelper.query("tctrc_risk_run_result",
                "datestring,rlevel,riskscore,result,riskdesc", null)) {
            System.out.println(r.getString("datestring") + ": level " + r.getString("rlevel") + ", score "
                    + r.getString("riskscore") + ", result " + r.getString("result") + ", " + r.getString("riskdesc"));
        }
    }

    /** The example's data, also the shared fixture of the tests. */
    public static class Data {
        /**
         * Each field keeps the saved object, so tests can use its primary key or entry rows after
         * store returns.
         */
        public DynamicObject org;
        public DynamicObject source;
        public DynamicObject income;
        public DynamicObject ratio;
        public DynamicObject risk;
        /**
         * The run-list row is the one main hands to RiskService.cal.
         */
        public DynamicObject runList;

        /**
         * Org A with income rows 2024-01-15 100 sale, 2024-02-10 200 sale, 2024-03-05 60 refund and
         * 2024-04-01 1000 sale; bottom element inc (sum of amount), composite ratio = inc / 4; number
         * risk R001 by quarter on ratio: above 100 level 1 (score 90), 50 to 100 level 2 (score 60).
         */
        public static Data store() {
            Data d = new Data();
            d.org = storeOrg("Org A", null);
            // The org field and date field come first, because storeDataSource flags the first
            // entry row as the org field and the second as the date field.
            d.source = storeDataSource(BIZ_ENTITY, "org", "bizdate", "amount", "kind");
            // The refund row has a positive amount, and the income rule has no filter, so this row
            // adds to the sum like a sale.
            storeBizRow(d.org, "2024-01-15", "100", "sale");
            storeBizRow(d.org, "2024-02-10", "200", "sale");
            storeBizRow(d.org, "2024-03-05", "60", "refund");
            // The April row lies outside the first quarter, so the period bounds keep it out of
            // that quarter's sum.
            storeBizRow(d.org, "2024-04-01", "1000", "sale");
            // The income element is stored before ratio, whose formula names it as ${Income|inc}
            // with this same name and code.
            d.income = storeElement("inc", "Income", bottomRule(d.source, "amount", null));
            d.ratio = storeElement("ratio", "Ratio", "${Income|inc} / 4");
            // For the first quarter inc is 100 + 200 + 60 = 360 and ratio is 360 / 4 = 90, which
            // falls in the second entry's open range 50 to 100 and not above 100.
            d.risk = storeRisk("R001", "1", "2", d.ratio, null,
                    deviation("100", "+∞", "1", "90", "Income ${Income|inc} is high"),
                    deviation("50", "100", "2", "60", "Income ${Income|inc} is raised"));
            // The run-list row is stored last because it points at the risk and the org by primary
            // key.
            d.runList = storeRunList(d.risk, d.org, "P01");
            return d;
        }
    }

    /** Saves the object and returns it (it now has its id). */
    public static DynamicObject save(DynamicObject obj) {
        // The array holds only obj, and the same object is returned so callers can use it at once.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** An org (bos_org); parent may be null. */
    public static DynamicObject storeOrg(String name, DynamicObject parent) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", name);
        // The name is also used as the number.
        org.set("number", name);
        // The parent is stored as its primary key, or null for a root org.
        org.set("parent", parent == null ? null : parent.getPkValue());
        return save(org);
    }

    /**
     * A data source (tctb_custom_datasource) over entity; its first field is the org field, the second
     * the date field, then the other fields. Each field is an entry row whose id the rules name.
     */
    public static DynamicObject storeDataSource(String entity, String orgField, String dateField, String... fields) {
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        source.set("name", entity);
        source.set("type", "demo");
        source.set("subname", "");
        source.set("ischild", Boolean.FALSE);
        // Entry rows are added to the source's own collection; fieldId reads their ids after the
        // save at the end.
        DynamicObjectCollection entries = source.getDynamicObjectCollection("entryentity");
        // The org row is flagged with the text "true" in orgstate and the date row in datastate;
        // both flags are text, not Boolean.
        addField(entries, entity, orgField).set("orgstate", "true");
        addField(entries, entity, dateField).set("datastate", "true");
        // The remaining fields follow in the given order and carry no flag.
        for (String field : fields) {
            addField(entries, entity, field);
        }
        return save(source);
    }

    private static DynamicObject addField(DynamicObjectCollection entries, String entity, String field) {
        // fieldsubname is set to the entity itself, so findSelectFieldList treats the field as one
        // of the table's own and selects it bare.
        DynamicObject row = entries.addNew();
        row.set("fieldname", field);
        row.set("fieldsubname", entity);
        return row;
    }

    /** The id (as text) of the data source's entry row for that field. */
    public static String fieldId(DynamicObject source, String field) {
        // Returns the first entry row with that field name, so with duplicate names the first one
        // wins.
        for (DynamicObject row : source.getDynamicObjectCollection("entryentity")) {
            if (field.equals(row.getString("fieldname"))) {
                return row.getString("id");
            }
        }
        // An unknown field fails at once, with the field name as the message.
        throw new IllegalArgumentException(field);
    }

    /** One business row of the example entity. */
    public static DynamicObject storeBizRow(DynamicObject org, String date, String amount, String kind) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(BIZ_ENTITY);
        // The org is stored as its primary key, the date as a Date parsed from yyyy-MM-dd, and the
        // amount as an exact BigDecimal built from the text.
        row.set("org", org.getPkValue());
        row.set("bizdate", DateUtils.stringToDate(date));
        row.set("amount", new BigDecimal(amount));
        row.set("kind", kind);
        return save(row);
    }

    /** A filter condition of one row, e.g. filter("kind", "=", "sale"). */
    public static String filter(String field, String compare, String value) {
        // Map.of and List.of reject null, so none of the three arguments may be null; the key
        // order inside the JSON is not fixed.
        return JSON.toJSONString(Map.of("FilterRow", List.of(Map.of("FieldName", field, "CompareType", compare, "Value", List.of(value)))));
    }

    /**
     * The json_tag of a bottom element: one rule whose data source entry sums field of the source from
     * 2000 on, under filterJson (a FilterRow JSON, or null). The keys of both rule forms are given, so
     * it is also the json of a sampling risk.
     */
    public static String bottomRule(DynamicObject source, String field, String filterJson) {
        // use holds the data-source keys with the d suffix; fetchDataCommonService reads tableidd
        // from them and queryElementByMultiData reads fieldidd.
        JSONObject use = new JSONObject();
        // Ids are read as text from the saved source, so the source must have been saved first.
        use.put("tableidd", source.getString("id"));
        use.put("fieldidd", fieldId(source, field));
        use.put("filterjsond", filterJson);
        use.put("startdated", "2000-01-01");
        // rule holds the same table, field and filter under the rule-form keys, and nests use as a
        // one-item JSON array string in datasoucejson.
        JSONObject rule = new JSONObject();
        rule.put("rulename", "default");
        rule.put("isdefaultrule", "1");
        rule.put("tableid", source.getString("id"));
        rule.put("fieldid", fieldId(source, field));
        rule.put("filterJson", filterJson);
        rule.put("datasoucejson", JSON.toJSONString(List.of(use)));
        // The result is a JSON array and so starts with "[", which storeElement uses to tell a
        // bottom element from a formula.
        return JSON.toJSONString(List.of(rule));
    }

    /**
     * An enabled element (tdm_element_group) of month deviation type and SUM data: a bottom one when
     * rule is a json_tag from bottomRule, else a composite whose formula is rule (space-separated
     * ${name|code} tokens, operators and numbers).
     */
    public static DynamicObject storeElement(String code, String name, String rule) {
        // Only the first character decides the kind, so a formula that started with "[" would be
        // taken as a bottom rule.
        boolean bottom = rule.startsWith("[");
        DynamicObject ele = BusinessDataServiceHelper.newDynamicObject("tdm_element_group");
        ele.set("number", code);
        ele.set("name", name);
        ele.set("enable", "1");
        ele.set("bottom", bottom);
        ele.set("datatype", "SUM");
        // Type "1" is the month code in TimeDeviatedEnum, and a count of 0 moves the element's
        // period by zero months.
        ele.set("timedeviationtype", "1");
        ele.set("timedeviationcount", "0");
        ele.set("formula", bottom ? "" : rule);
        // A composite also keeps its formula in json_tag, wrapped as {"formula": rule}, while a
        // bottom element keeps an empty formula.
        ele.set("json_tag", bottom ? rule : JSON.toJSONString(Map.of("formula", rule)));
        return save(ele);
    }

    /**
     * A deviation entry: offset = result - 0, a risk when range < offset < rangeMax ("-∞"/"+∞" open),
     * for every org (itemid "0"). Change its fields (minborder/maxborder "2" inclusive, itemid and
     * orgs1 for an org entry) before storeRisk.
     */
    public static DynamicObject deviation(String range, String rangeMax, String level, String score, String explain) {
        // The row is created unsaved; storeRisk adds it to the risk's entry collection, and it is
        // saved with the risk.
        DynamicObject row = new DynamicObject();
        row.set("itemid", "0");
        row.set("offset", "1");
        row.set("benchmarking1", "1");
        row.set("bmvalue1", BigDecimal.ZERO);
        row.set("range", range);
        row.set("minborder", "1");
        row.set("rangemax", rangeMax);
        row.set("maxborder", "1");
        row.set("rlevel", level);
        row.set("riskscore", score);
        row.set("explain", explain);
        return row;
    }

    /**
     * An enabled risk definition (tctrc_risk_definition, also the run list's risk) of risk type
     * riskType ("1" number, "2" sampling, "3" verification) and calculation type calType ("1" month to
     * "4" year) on element, json the sampling rule (or null), with the deviation entries in order.
     */
    public static DynamicObject storeRisk(String number, String riskType, String calType, DynamicObject element,
                                          String json, DynamicObject... entries) {
        DynamicObject risk = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_definition");
        risk.set("number", number);
        risk.set("name", number);
        risk.set("enable", "1");
        risk.set("risktype", riskType);
        risk.set("caltype", calType);
        // deviatedcount is set as the long 0L.
        risk.set("deviatedcount", 0L);
        // A null element is allowed and stores null in place of a key.
        risk.set("element", element == null ? null : element.getPkValue());
        risk.set("json", json);
        // Entries keep the given order; when none are given the collection stays empty.
        risk.getDynamicObjectCollection("entryentity").addAll(Arrays.asList(entries));
        return save(risk);
    }

    /** A run-list row (tctrc_risk_run_list) running risk for org, assigned by org. */
    public static DynamicObject storeRunList(DynamicObject risk, DynamicObject org, String planNumber) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_list");
        row.set("risk", risk.getPkValue());
        // The same org both runs the risk and assigns it.
        row.set("runorg", org.getPkValue());
        row.set("assignorg", org.getPkValue());
        row.set("plannumber", planNumber);
        return save(row);
    }
}
