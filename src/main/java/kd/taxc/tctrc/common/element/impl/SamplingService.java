/*
 * Builds the result map of one sampling risk for one org and period. It loads the risk definition
 * by number, picks the org's rule, reads the rule's data source description and fetches the
 * matching records through ElementFetchDataHelper. The record count is the result, and the filter
 * fields' values are kept alongside it. Level, score and description depend only on whether any
 * record came back. The map's fixed keys are result, risklevel, riskscore, riskdesc, json,
 * isDenominatorZero, isEmptyField and, when there is a filter, filterFieldValueList.
 */
package kd.taxc.tctrc.common.element.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.datawarehouse.ElementFetchDataHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.IRiskCalService;
import kd.taxc.tctrc.common.element.VariableService;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Sampling risk: the definition's json holds the fetch rule (tableid, fieldid, filterJson; one
 * rule, or several chosen by org as ElementUtil.findRule does). The rows of that data source for
 * the org and period that pass the filter are the sampled records, and any record is a risk with
 * the level, score and description of the definition's first entry.
 */
public class SamplingService implements IRiskCalService {

    /**
     * Logs the fetch trace of each run.
     */
    private static Log logger = LogFactory.getLog(SamplingService.class);

    /**
     * "json" names both the definition column and the key under which the rule text is returned.
     */
    private static final String JSON_KEY = "json";
    private static final String RESULT = "result";
    private static final String RISK_DESC = "riskdesc";
    private static final String RISK_LEVEL = "risklevel";
    private static final String RISK_SCORE = "riskscore";
    private static final String FILTER_JSON = "filterJson";

    @Override
    public Map<String, String> calVerify(Map<String, DynamicObject> eleCode2InfoMap, String resultid, String orgid, String riskCode, String originalStartDate, String startDate, String endDate) {
        Map<String, String> map = new HashMap<>();
        // The query has one row per deviation entry and queryOne keeps the first, so the level,
        // score and explain read later come from the first entry.
        DynamicObject riskDefinition = QueryServiceHelper.queryOne("tctrc_risk_definition",
                "json,caltype,entryentity.rlevel,entryentity.riskscore,entryentity.explain",
                new QFilter[]{new QFilter("number", "=", riskCode)});
        // No definition, or no rule: empty answer as for a number risk.
        if (riskDefinition == null || StringUtils.isEmpty(riskDefinition.getString(JSON_KEY))) {
            // risklevel is null here, unlike the "5" given when the fetch finds no record.
            map.put(RESULT, "");
            map.put(RISK_LEVEL, null);
            map.put(RISK_SCORE, "");
            map.put(RISK_DESC, "");
            return map;
        }
        String json = riskDefinition.getString(JSON_KEY);
        // The raw rule text is returned with the result, although only the org's rule is used.
        map.put(JSON_KEY, json);
        // The steps below check ruleMap for null before each read of it.
        Map<String, String> ruleMap = ElementUtil.findRule(json, orgid);

        // The rule's data source, read as ElementFetchDataHelper.fetchData reads it.
        Map<String, List<DynamicObject>> customDataSourceMap = new HashMap<>(1);
        // Without a tableid this map stays empty and is passed to the fetch as it is.
        if (ruleMap != null && StringUtils.isNotEmpty(ruleMap.get("tableid"))) {
            // tableid must be a numeric id; other text throws NumberFormatException before any
            // fetch.
            customDataSourceMap.put(ruleMap.get("tableid"), QueryServiceHelper.query("tctb_custom_datasource",
                    "name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(ruleMap.get("tableid")))}));
        }
        // Only the id is set on this new org object; no stored org is read.
        DynamicObject runOrg = BusinessDataServiceHelper.newDynamicObject("bos_org");
        runOrg.set("id", Long.parseLong(orgid));
        RiskCalculateParamDo riskCalculateParam = new RiskCalculateParamDo();
        riskCalculateParam.setRunOrg(runOrg);
        // The period is the run's startDate, not originalStartDate, and unreadable text becomes
        // null.
        riskCalculateParam.setStartDate(DateUtils.stringToDate(startDate));
        riskCalculateParam.setEndDate(DateUtils.stringToDate(endDate));
        // Collects the fetch's trace, joined by ";", for the log line below.
        StringJoiner joiner = new StringJoiner(";");
        DynamicObjectCollection records = ElementFetchDataHelper.getInstance().fetchDataForSampleRisk(riskCalculateParam, customDataSourceMap, ruleMap, joiner);
        logger.info("抽样风险取数：" + joiner);

        // The result is the record count as text, e.g. three records give "3".
        map.put(RESULT, String.valueOf(records.size()));
        // Both flags are always "false" here, since no formula is evaluated for a sampling risk.
        map.put("isDenominatorZero", "false");
        map.put("isEmptyField", "false");
        // The filter's field values of every record, record by record, as a JSON array.
        if (ruleMap != null && StringUtils.isNotEmpty(ruleMap.get(FILTER_JSON))) {
            // The helper takes JSON text, so the rule map is serialized again.
            List<String> filterFieldNames = ElementSqlService.getFilterFieldNameList(JSON.toJSONString(ruleMap));
            List<String> filterFieldValueList = new ArrayList<>();
            // Values are flattened record by record: two records and fields a and b give [a1, b1,
            // a2, b2].
            for (DynamicObject record : records) {
                for (String filterFieldName : filterFieldNames) {
                    filterFieldValueList.add(record.getString(filterFieldName));
                }
            }
            map.put("filterFieldValueList", JSON.toJSONString(filterFieldValueList));
        }
        // No record means no risk: level "5", with empty score and description.
        if (records.isEmpty()) {
            map.put(RISK_LEVEL, "5");
            map.put(RISK_SCORE, "");
            map.put(RISK_DESC, "");
        } else {
            map.put(RISK_LEVEL, riskDefinition.getString("entryentity.rlevel"));
            map.put(RISK_SCORE, riskDefinition.getString("entryentity.riskscore"));
            String explain = riskDefinition.getString("entryentity.explain");
            // Variables in the explain text are replaced only when a result id is given; otherwise
            // the text is returned as stored.
            if (resultid != null) {
                explain = VariableService.replaceVariable(eleCode2InfoMap, orgid, explain, originalStartDate, startDate, endDate, riskDefinition.getString("caltype"));
            }
            map.put(RISK_DESC, explain);
        }
        return map;
    }
}
