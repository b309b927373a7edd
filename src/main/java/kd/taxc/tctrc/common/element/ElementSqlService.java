/*
 * Computes tax-risk element values for an organisation and a period, saves them as
 * tdm_element_result records, and reads saved results back. queryAllEnableEleInfoMap loads element
 * definitions into a map keyed by code. batchCalElements or autoUpdateEle then drive calElement,
 * which fetches bottom elements through ElementFetchDataHelper. For non-bottom elements,
 * calElement evaluates the formula by computing each operand recursively and putting its value
 * into the expression text. A caller-supplied map keyed by getKey is shared across the run, so a
 * result already computed for an org, element and period is returned instead of being recomputed.
 * createElementResult updates or inserts under a function mutex, and queryElementValue and
 * queryElementValues look up saved results by org, element, period and use type.
 */
package kd.taxc.tctrc.common.element;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.FunctionMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.datawarehouse.ElementFetchDataHelper;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EleTreeUtil;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ElementSqlService {

    private static Log logger = LogFactory.getLog(ElementSqlService.class);
    /**
     * Key of the computed value in every result map: a plain decimal string scaled to four places,
     * or the text "null" when nothing could be computed.
     */
    protected static final String VALUE = "value";
    protected static final String FALSE_STRING = "false";
    protected static final String TRUE_STRING = "true";
    /**
     * Result-map key whose value is the text "true" or "false"; "true" means no fetched value and
     * no constant fed the element.
     */
    protected static final String IS_EMPTY_FIELD = "isEmptyField";
    /**
     * Result-map key filled only for non-bottom elements, recording whether the substituted
     * formula was judged to divide by zero.
     */
    protected static final String IS_DENOMINATOR_ZERO = "isDenominatorZero";

    /**
     * sql查询
     *
     * @param jsonTag
     * @return
     */
    public static DynamicObjectCollection querySql(String jsonTag, String orgid, String deviatedOriginalStartDate, String startDate, String endDate) {
        // The data type is fixed to "SUM" here, so this shorter form always asks
        // ElementFetchDataHelper for the summing mode.
        return querySqlByRiskSampling(jsonTag, orgid, deviatedOriginalStartDate, startDate, endDate, "SUM");
    }

    public static Map<String, DynamicObject> queryAllEnableEleInfoMap() {
        // Passing null skips the draft-purpose condition, so every enabled element definition is
        // considered.
        return queryAllEnableEleInfoMap(null);
    }

    public static Map<String, DynamicObject> queryAllEnableEleInfoMap(String draftpurpose){
        // Only definitions whose enable flag equals the YES code are loaded; the optional
        // draft-purpose condition is ANDed onto this same filter.
        QFilter qFilter = new QFilter("enable","=", BooleanEnum.YES.getCode());
        if (EmptyCheckUtils.isNotEmpty(draftpurpose)) {
            qFilter.and(new QFilter("draftpurpose","=",draftpurpose));
        }
        // The selected columns are the only properties readable on the returned rows, so
        // calElement and batchCalElements can use nothing else, such as json_tag,
        // timedeviationtype, datatype, taxtype and draftpurpose.
        DynamicObjectCollection elementColls = QueryServiceHelper.query("tdm_element_group",
                "id,number,name,json_tag,formula,json,bottom,timedeviationcount,timedeviationtype,timedeviationdirection,autorefresh," +
                        "isvariable,describe,datatype,typevalue,risktimedeviationtype,taxtype,draftpurpose,taxareagroup",
                new QFilter[]{qFilter});
        // Bottom elements are always kept, and non-bottom ones only when checkUnBottom accepts
        // their formula. Rows sharing a number collapse to the later one through the merge
        // function, and the HashMap is presized to the row count.
        Map<String,DynamicObject> eleCode2InfoMap = elementColls.stream()
                .filter(v -> (v.getBoolean("bottom") || ((!v.getBoolean("bottom")) && checkUnBottom(v.getString("formula")))))
                .collect(Collectors.toMap(ele -> ele.getString("number"), ele -> ele, (a, b) -> b, () -> new HashMap<>(elementColls.size())));


        return eleCode2InfoMap;


    }

    /**
     * 非 底层 元素的 公式 为空时过滤掉
     * @param formula
     * @return
     */
    private static boolean checkUnBottom(String formula) {
        // An empty formula rejects the element at once, without parsing.
        if(EmptyCheckUtils.isNotEmpty(formula)) {

            // The formula is kept only when ElementUtil can turn it into a non-empty formula
            // object, so text that parses to nothing is filtered out like an empty formula.
            return EmptyCheckUtils.isNotEmpty(ElementUtil.getFormulaObject(formula));
        }
        return false;
    }


    /**
     * 风险扫描-sql查询
     *
     * @param jsonTag             元素定义
     * @param orgid               组织ID
     * @param startDateStr        起始时间
     * @param endDateStr          结束时间
     * @param dataType            数据类型
     * @return 查询结果
     */
    public static DynamicObjectCollection querySqlByRiskSampling(String jsonTag, String orgid, String deviatedOriginalStartDate,
                                                                 String startDateStr, String endDateStr, String dataType) {
        // Every fetch variant here delegates to ElementFetchDataHelper, and this one returns rows
        // rather than the value/date map used by calElement.
        return ElementFetchDataHelper.fetchData(jsonTag, orgid, deviatedOriginalStartDate, startDateStr, endDateStr, dataType);
    }

    public static Map<String,Object> querySql(String jsonTag, String orgid, String deviatedOriginalStartDate,
                                              String startDateStr, String endDateStr, String dataType) {
        // Tax type and draft purpose are passed as null, so the fetch runs without those two
        // narrowing inputs.
        return ElementFetchDataHelper.fetchData(jsonTag, orgid, deviatedOriginalStartDate, startDateStr, endDateStr, dataType, null, null);

    }

    /**
     * 风险扫描-sql查询
     *
     * @param jsonTag             元素定义
     * @param orgid               组织ID
     * @param startDateStr        起始时间
     * @param endDateStr          结束时间
     * @param dataType            数据类型
     * @return 查询结果
     */
    public static Map<String,Object> querySql(String jsonTag, String orgid, String deviatedOriginalStartDate,
                                              String startDateStr, String endDateStr, String dataType, Long taxType, String draftPurpose) {
        // calElement uses this variant for bottom elements and reads the "elevalkey" list of
        // values and the "eledatekey" date map out of the returned map.
        return ElementFetchDataHelper.fetchData(jsonTag, orgid, deviatedOriginalStartDate, startDateStr, endDateStr, dataType, taxType, draftPurpose);
    }

    /**
     * 获取filter中的查询字段名集合
     * @param jsonTag
     * @return
     */
    public static List<String> getFilterFieldNameList(String jsonTag) {
        // jsonTag is JSON whose "filterJson" entry is itself a JSON string, so it is parsed twice:
        // once for the outer map and once for the filter.
        Map<String, String> map = SerializationUtils.fromJsonString(jsonTag, Map.class);
        List<String> filterFieldList = new ArrayList<>();
        String filterJson = map.get("filterJson");
        Map filterJsonMap = SerializationUtils.fromJsonString(filterJson, Map.class);
        // With no "FilterRow" list the method returns an empty list rather than null.
        List<Map> filterRows = (List) filterJsonMap.get("FilterRow");
        if (filterRows != null) {
            // 整理 Filter
            for (Map filterRowMap : filterRows) {
                // Field names are kept in row order, and duplicates are not removed; rows with an
                // empty or missing FieldName are skipped.
                String fieldName = (String) filterRowMap.get("FieldName");
                if (StringUtils.isNotEmpty(fieldName)) {
                    filterFieldList.add(fieldName);
                }
            }
        }
        return filterFieldList;
    }

    /**
     * 根据底层元素编码找出顶层元素，并逐个计算顶层元素
     * @param eleCode2InfoMap
     * @param eleKey2EleResultMap
     * @param elementResultList
     * @param orgid
     * @param codes
     * @param originalStartDate
     * @param startDateStr
     * @param endDateStr
     */
    public Map<String, Map<String, String>> autoUpdateEle(Map<String,DynamicObject> eleCode2InfoMap, Map<String, Map<String, String>> eleKey2EleResultMap,
                                                          List<DynamicObject> elementResultList, String orgid, List<String> codes, String originalStartDate,
                                                          String startDateStr, String endDateStr) {
        // A fresh element tree is built on each call, and the top-level codes whose formulas nest
        // any of the given bottom codes are taken from it; recalculating those tops recomputes the
        // bottoms on the way down.
        List<String> topCodes = EleTreeUtil.findNestTopEleCodesByBottoms(EleTreeUtil.createEleTree(), codes);
        if (EmptyCheckUtils.isEmpty(topCodes)) {
            // When no top element depends on the given codes, the caller's map is returned
            // untouched and nothing is saved.
            return eleKey2EleResultMap;
        }
        logger.info("topelecodes:" + topCodes.stream().collect(Collectors.joining("-")));
        // All top codes share eleKey2EleResultMap, so a bottom element used by several tops is
        // fetched once for this org and period and then read from the map.
        for (String code : topCodes) {
            calElement(eleCode2InfoMap, eleKey2EleResultMap, elementResultList, orgid, code, originalStartDate, startDateStr, endDateStr, null);
        }
        return eleKey2EleResultMap;
    }

    /**
     * 批量式自动按依赖关系计算元素,最终结果存放到eleKey2EleResultMap
     *
     * @param eleCode2InfoMap
     * @param eleKey2EleResultMap
     * @param elementResultList
     * @param orgid
     * @param originalStartDate      原始取数期间开始日期
     * @param startDateStr           取数期间开始日期
     * @param endDateStr             取数期间结束日期
     * @return 元素计算结果
     */
    @Deprecated
    public Map<String, String> calElement(Map<String, DynamicObject> eleCode2InfoMap, Map<String, Map<String, String>> eleKey2EleResultMap,
                                          List<DynamicObject> elementResultList, String orgid, String code, String originalStartDate,
                                          String startDateStr, String endDateStr, String topdatatype) {
        // The memo key includes the use type, so results for another use type never satisfy this
        // lookup.
        String key = getKey(orgid, code, startDateStr, endDateStr);
        if (null != eleKey2EleResultMap && null != eleKey2EleResultMap.get(key)) {
            return eleKey2EleResultMap.get(key);
        }
        // An unknown code falls through to the final return and yields an empty map; a caller then
        // treats it as an empty operand.
        DynamicObject element = eleCode2InfoMap.get(code);
        Map<String, String> elementResultMap = new HashMap<>();
        if (element != null) {
            String deviationType = element.getString("timedeviationtype");
            // A blank deviation count means no shift, and otherwise the trimmed text must parse as
            // an int or parsing throws.
            int timeDeviationCount = EmptyCheckUtils.isEmpty(element.getString("timedeviationcount")) ? 0 : Integer.parseInt(element.getString("timedeviationcount").trim());
            String startDateStr2 = startDateStr;
            String endDateStr2 = endDateStr;
            // Season, half-year and year types widen the requested range to the boundaries of the
            // period containing each end; any other type keeps the dates as given. For example,
            // with the season type a range inside one season becomes that whole season.
            if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType())) {
                //按季度取数
                startDateStr2 = DateUtils.format(DateUtils.getFirstDateOfSeason(DateUtils.stringToDate(startDateStr2)));
                endDateStr2 = DateUtils.format(DateUtils.getLastDateOfSeason(DateUtils.stringToDate(endDateStr2)));
            } else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType())) {
                //按半年取数
                startDateStr2 = DateUtils.format(DateUtils.getFirstDateOfHalfYear(DateUtils.stringToDate(startDateStr2)));
                endDateStr2 = DateUtils.format(DateUtils.getLastDateOfHalfYear(DateUtils.stringToDate(endDateStr2)));
            } else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType())) {
                //按年取数
                startDateStr2 = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(startDateStr2)));
                endDateStr2 = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.stringToDate(endDateStr2)));
            }
            // Both ends are moved by timeDeviationCount months through TimeDeviatedEnum and then
            // snapped outward, the start to the first day of its month and the end to the last day
            // of its month.
            String deviatedStartDate = TimeDeviatedEnum.getDeviatedDateByMonth(startDateStr2, timeDeviationCount, "-");
            deviatedStartDate = DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedStartDate)));
            String deviatedEndDate = TimeDeviatedEnum.getDeviatedDateByMonth(endDateStr2, timeDeviationCount, "-");
            deviatedEndDate = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(deviatedEndDate)));
            // The fetch's original start date is the first day of the year containing the shifted
            // end date, so year-to-date style fetches start in that year.
            String deviatedOriginalStartDate = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(deviatedEndDate)));
            // 底层元素执行计算和更新操作
            String bottom = element.getString("bottom");

            String elementName = element.getString("name");
            Long eleId = element.getLong("id");
            Date runtime = new Date();

            String jsonTag = element.getString("json_tag");

            Long taxType = element.getLong("taxtype");
            String draftPurpose = element.getString("draftpurpose");
            // The bottom flag is compared as the text "true", so any other text, including null,
            // takes the formula branch.
            if ("true".equals(bottom)) {
                String dataType = element.getString("datatype");
                boolean isEmptyField = true;

                // The fetch uses the shifted dates, while the saved record and the memo key keep
                // the caller's startDateStr and endDateStr.
                Map<String,Object> resMap = querySql(jsonTag, orgid, deviatedOriginalStartDate, deviatedStartDate, deviatedEndDate, dataType, taxType, draftPurpose);
                BigDecimal elementResultValue = null;
                Map<String,Date> eleDateMap;
                // Without a date map from the fetch, the saved record's elestartdate and
                // eleenddate are left null.
                if (EmptyCheckUtils.isNotEmpty(resMap.get("eledatekey"))) {
                    eleDateMap = (Map<String, Date>) resMap.get("eledatekey");
                } else {
                    eleDateMap = new HashMap<>();
                }
                if (EmptyCheckUtils.isNotEmpty(resMap) && EmptyCheckUtils.isNotEmpty(resMap.get("elevalkey"))) {
                    List<BigDecimal> vals = (List<BigDecimal>) resMap.get("elevalkey");
                    // Values are summed with BigDecimalUtil.addObject starting from null. For
                    // example, values 5 and 7 with one null give 12, and one non-null entry is
                    // enough to mark the field as not empty.
                    for (BigDecimal bigDecimal : vals) {
                        elementResultValue = BigDecimalUtil.addObject(elementResultValue, bigDecimal);
                        if (null != bigDecimal) {
                            isEmptyField = false;
                        }
                    }
                }

                // When no value was summed, the text "null" is stored; otherwise the sum is scaled
                // to four places and written without exponent, so 12 becomes "12.0000".
                String value = EmptyCheckUtils.isEmpty(elementResultValue) ? "null" : BigDecimalUtil.setScale(elementResultValue, 4).toPlainString();
                elementResultMap.put(VALUE, value);
                elementResultMap.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));

                // The record is created before the memo entry is written, because
                // addNoRepeatElementResultList returns early when the key is already in the map.
                addNoRepeatElementResultList(elementResultList, orgid, code, startDateStr, endDateStr, elementName, eleId, runtime, value, isEmptyField, false, eleKey2EleResultMap, eleDateMap);
                String key1 = getKey(orgid, code, startDateStr, endDateStr);
                if (null != key1 && key1.trim().length() > 0) {
                    eleKey2EleResultMap.put(key1, elementResultMap);
                }
                return elementResultMap;
            }
            // For a formula element the saved calculation dates are the widened but unshifted
            // range, snapped to whole months.
            Map<String,Date> eleDateMap = new HashMap<>(8);
            eleDateMap.put("elestartdate", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDateStr2))); //获取元素计算的开始日期
            eleDateMap.put("eleenddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDateStr2)));// 获取元素计算的结束日期
            // The formula is read from the "formula" entry inside json_tag, not from the formula
            // column, and its tokens are expected to be separated by single spaces.
            String json = (String) SerializationUtils.fromJsonString(jsonTag, Map.class).get("formula");
            String temp = json;
            String[] formula = json.split(" ");
            boolean isEmptyField = true;
            for (String content : formula) {
                if (StringUtils.isEmpty(content)) {
                    continue;
                }
                // ElementUtil extracts the element reference from the token, and operator tests
                // and recursion use that extracted target.
                String target = ElementUtil.splitElementFormula(content);
                //加减乘除不进行处理
                if ("+-*/()<><=>=abs(".contains(target)) {
                    continue;
                }
                // A constant operand counts as real input, so a formula with a constant is never
                // treated as empty, even when every element operand is empty.
                if (ElementUtil.isConstantNumber(target, eleCode2InfoMap)) {
                    isEmptyField = false;
                } else {
                    // Dependencies are computed with the caller's unshifted dates and this same
                    // memo map, so each operand applies its own time deviation and shares results
                    // with other formulas.
                    Map<String, String> map = calElement(eleCode2InfoMap, eleKey2EleResultMap, elementResultList, orgid, target, originalStartDate, startDateStr, endDateStr, topdatatype);
                    String value = map.getOrDefault(VALUE, "null");
                    // isEmptyField becomes false as soon as one operand had data; it stays true
                    // only if every operand was empty and no constant was seen.
                    if (FALSE_STRING.equals(map.get(IS_EMPTY_FIELD))) {
                        isEmptyField = false;
                    }
                    value = "null".equalsIgnoreCase(value) ? "0" : value;
                    // Every occurrence of the whole space-delimited token is replaced, so an operand
                    // used twice is substituted in one pass and a longer code that begins with this
                    // one is left alone. Empty results were turned into "0" just above.
                    temp = temp.replaceAll("(?<=^| )" + Pattern.quote(content) + "(?= |$)", value);
                }
            }
            // The zero-denominator check runs on the substituted text. An empty divisor was
            // replaced by "0", so dividing by an element with no data marks the result as
            // denominator-zero.
            boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(temp);
            // For example, "A + B" with A = "10.0000" and B empty becomes "10.0000 + 0",
            // isEmptyField is false, and the value is "10.0000". With both empty the value is
            // "null" and no calculation runs.
            String value = isEmptyField || isDenominatorZero ? "null" : BigDecimalUtil.setScale(CalculateService.calculate(temp), 4).toPlainString();
            elementResultMap.put(VALUE, value);
            elementResultMap.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));
            elementResultMap.put(IS_DENOMINATOR_ZERO, String.valueOf(isDenominatorZero));
            // As in the bottom branch, the record is added before the memo entry is written, so
            // the duplicate check in addNoRepeatElementResultList does not suppress it.
            addNoRepeatElementResultList(elementResultList, orgid, code, startDateStr, endDateStr, elementName, eleId, runtime, value, isEmptyField, isDenominatorZero, eleKey2EleResultMap, eleDateMap);

            eleKey2EleResultMap.put(key, elementResultMap);
            return elementResultMap;
        }
        return elementResultMap;
    }

    /**
     * 计算元素,最终结果存放到eleKey2EleResultMap
     *
     * @param eleCode2InfoMap
     * @param eleKey2EleResultMap
     * @param elementResultList
     * @param orgid
     * @param originalStartDate      原始取数期间开始日期
     * @param startDateStr           取数期间开始日期
     * @param endDateStr             取数期间结束日期
     * @return 元素计算结果
     */
    public Map<String, String> calElement(Map<String, String> codeNameMappings, Map<String, DynamicObject> eleCode2InfoMap, Map<String, Map<String, String>> eleKey2EleResultMap,
                                          List<DynamicObject> elementResultList, String orgid, String code, String originalStartDate,
                                          String startDateStr, String endDateStr, String topdatatype) {
        // Same flow as the deprecated overload. The difference is that formula tokens are looked
        // up in codeNameMappings to find element codes, instead of being split with ElementUtil.
        String key = getKey(orgid, code, startDateStr, endDateStr);
        if (null != eleKey2EleResultMap && null != eleKey2EleResultMap.get(key)) {
            return eleKey2EleResultMap.get(key);
        }
        DynamicObject element = eleCode2InfoMap.get(code);
        Map<String, String> elementResultMap = new HashMap<>();
        if (element != null) {
            String deviationType = element.getString("timedeviationtype");
            int timeDeviationCount = EmptyCheckUtils.isEmpty(element.getString("timedeviationcount")) ? 0 : Integer.parseInt(element.getString("timedeviationcount").trim());
            String startDateStr2 = startDateStr;
            String endDateStr2 = endDateStr;
            // Widening by season, half-year or year works exactly as in the deprecated overload,
            // before the month shift below is applied.
            if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType())) {
                //按季度取数
                startDateStr2 = DateUtils.format(DateUtils.getFirstDateOfSeason(DateUtils.stringToDate(startDateStr2)));
                endDateStr2 = DateUtils.format(DateUtils.getLastDateOfSeason(DateUtils.stringToDate(endDateStr2)));
            } else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType())) {
                //按半年取数
                startDateStr2 = DateUtils.format(DateUtils.getFirstDateOfHalfYear(DateUtils.stringToDate(startDateStr2)));
                endDateStr2 = DateUtils.format(DateUtils.getLastDateOfHalfYear(DateUtils.stringToDate(endDateStr2)));
            } else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType())) {
                //按年取数
                startDateStr2 = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(startDateStr2)));
                endDateStr2 = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.stringToDate(endDateStr2)));
            }
            String deviatedStartDate = TimeDeviatedEnum.getDeviatedDateByMonth(startDateStr2, timeDeviationCount, "-");
            deviatedStartDate = DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedStartDate)));
            String deviatedEndDate = TimeDeviatedEnum.getDeviatedDateByMonth(endDateStr2, timeDeviationCount, "-");
            deviatedEndDate = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(deviatedEndDate)));
            String deviatedOriginalStartDate = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(deviatedEndDate)));
            // 底层元素执行计算和更新操作
            String bottom = element.getString("bottom");

            String elementName = element.getString("name");
            Long eleId = element.getLong("id");
            Date runtime = new Date();

            String jsonTag = element.getString("json_tag");

            Long taxType = element.getLong("taxtype");
            String draftPurpose = element.getString("draftpurpose");
            if ("true".equals(bottom)) {
                String dataType = element.getString("datatype");
                boolean isEmptyField = true;

                // Bottom elements are fetched with the shifted dates, and all returned values are
                // summed into one four-place value.
                Map<String,Object> resMap = querySql(jsonTag, orgid, deviatedOriginalStartDate, deviatedStartDate, deviatedEndDate, dataType, taxType, draftPurpose);
                BigDecimal elementResultValue = null;
                Map<String,Date> eleDateMap;
                if (EmptyCheckUtils.isNotEmpty(resMap.get("eledatekey"))) {
                    eleDateMap = (Map<String, Date>) resMap.get("eledatekey");
                } else {
                    eleDateMap = new HashMap<>();
                }
                if (EmptyCheckUtils.isNotEmpty(resMap) && EmptyCheckUtils.isNotEmpty(resMap.get("elevalkey"))) {
                    List<BigDecimal> vals = (List<BigDecimal>) resMap.get("elevalkey");
                    for (BigDecimal bigDecimal : vals) {
                        elementResultValue = BigDecimalUtil.addObject(elementResultValue, bigDecimal);
                        if (null != bigDecimal) {
                            isEmptyField = false;
                        }
                    }
                }

                String value = EmptyCheckUtils.isEmpty(elementResultValue) ? "null" : BigDecimalUtil.setScale(elementResultValue, 4).toPlainString();
                elementResultMap.put(VALUE, value);
                elementResultMap.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));

                // Saved under the caller's dates before the memo entry is written, which keeps the
                // duplicate check from skipping this record.
                addNoRepeatElementResultList(elementResultList, orgid, code, startDateStr, endDateStr, elementName, eleId, runtime, value, isEmptyField, false, eleKey2EleResultMap, eleDateMap);
                String key1 = getKey(orgid, code, startDateStr, endDateStr);
                if (null != key1 && key1.trim().length() > 0) {
                    eleKey2EleResultMap.put(key1, elementResultMap);
                }
                return elementResultMap;
            }
            // Formula elements record the widened, unshifted range as their calculation dates.
            Map<String,Date> eleDateMap = new HashMap<>(8);
            eleDateMap.put("elestartdate", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDateStr2))); //获取元素计算的开始日期
            eleDateMap.put("eleenddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDateStr2)));// 获取元素计算的结束日期
            String json = (String) SerializationUtils.fromJsonString(jsonTag, Map.class).get("formula");
            String temp = json;
            String[] formula = json.split(" ");
            boolean isEmptyField = true;
            for (String content : formula) {
                //加减乘除不进行处理
                if (StringUtils.isEmpty(content) || "+-*/()<><=>=abs(".contains(content)) {
                    continue;
                }
                // Constant detection uses codeNameMappings, so a token that is not a mapped name
                // can be treated as a number.
                if (ElementUtil.isConstantNumberNew(content, codeNameMappings)) {
                    isEmptyField = false;
                } else {
                    // The raw token is the key into codeNameMappings, and the mapped element code
                    // is what gets computed recursively with the same memo map and unshifted
                    // dates.
                    Map<String, String> map = calElement(codeNameMappings, eleCode2InfoMap, eleKey2EleResultMap, elementResultList, orgid, codeNameMappings.get(content), originalStartDate, startDateStr, endDateStr, topdatatype);
                    String value = map.getOrDefault(VALUE, "null");
                    if (FALSE_STRING.equals(map.get(IS_EMPTY_FIELD))) {
                        isEmptyField = false;
                    }
                    // A token whose element is not found yields an empty map and counts as an
                    // empty operand.
                    value = "null".equalsIgnoreCase(value) ? "0" : value;
                    // The raw token, not the mapped code, is replaced in the expression text,
                    // because the formula text holds the tokens.
                    temp = temp.replaceAll("(?<=^| )" + Pattern.quote(content) + "(?= |$)", value);
                }
            }
            // A zero substituted for an empty divisor makes the result "null" with the
            // denominator-zero flag set.
            boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(temp);
            // The value is "null" when every operand was empty or the denominator is zero;
            // otherwise the substituted text is calculated and scaled to four places.
            String value = isEmptyField || isDenominatorZero ? "null" : BigDecimalUtil.setScale(CalculateService.calculate(temp), 4).toPlainString();
            elementResultMap.put(VALUE, value);
            elementResultMap.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));
            elementResultMap.put(IS_DENOMINATOR_ZERO, String.valueOf(isDenominatorZero));
            addNoRepeatElementResultList(elementResultList, orgid, code, startDateStr, endDateStr, elementName, eleId, runtime, value, isEmptyField, isDenominatorZero, eleKey2EleResultMap, eleDateMap);

            eleKey2EleResultMap.put(key, elementResultMap);
            return elementResultMap;
        }
        return elementResultMap;
    }

    /**
     * Use type written to saved records and appended to every memo key; a subclass overriding this
     * gets its own result rows and its own cache entries.
     */
    protected String getUserType() {
        return "1";
    }

    /**
     * Example: org "100", code "A", start "S", end "E" give "100_A_S_E_1"; the dates are used
     * exactly as passed, so differently formatted strings produce different keys.
     */
    public String getKey(String orgid, String code, String startDateStr, String endDateStr) {
        return orgid + '_' + code + '_' + startDateStr + '_' + endDateStr + '_' + getUserType();
    }


    /**
     * Builds and saves at most one result record per memo key, and appends it to elementResultList
     * for the caller.
     */
    public void addNoRepeatElementResultList(List<DynamicObject> elementResultList, String orgid, String code,
                                             String startDateStr, String endDateStr, String elementName, Long eleId,
                                             Date runtime, String value, boolean isEmptyField, boolean isDenominatorZero,
                                             Map<String, Map<String, String>> eleKey2EleResultMap, Map<String, Date> eleDateMap) {
        // An existing memo entry means this org, element and period was already recorded in this
        // run, so no second record is built or saved.
        if (EmptyCheckUtils.isNotEmpty(eleKey2EleResultMap.get(getKey(orgid, code, startDateStr, endDateStr)))) {
            return;
        }
        // createElementResult may update an existing stored row or insert a new one, and in either
        // case the object is added to the list.
        DynamicObject elementResult = createElementResult(orgid, code, elementName, startDateStr, endDateStr, value, runtime, eleId, isEmptyField, isDenominatorZero, eleDateMap);
        elementResultList.add(elementResult);
    }

    /**
     * Removes later entries that share org, element, start date and end date with an earlier kept
     * entry, keeping the first one and the input order.
     */
    public List<DynamicObject> getNoRepeatElementList(List<DynamicObject> elementResultList) {
        if (CollectionUtils.isEmpty(elementResultList)) {
            return Collections.emptyList();
        }
        List<DynamicObject> noRepeatList = new ArrayList<>();
        // The first entry is seeded and then compared against itself in the loop; because it
        // matches, it is not added twice.
        noRepeatList.add(elementResultList.get(0));
        for (DynamicObject dyn : elementResultList) {
            boolean isRepeatElementResult = false;
            for (DynamicObject dynamicObject : noRepeatList) {
                // Null entries are never compared, so a null dyn finds no match and is appended.
                if (dynamicObject == null || dyn == null) {
                    continue;
                }
                // A repeat needs all four fields to match; dates are compared by instant, so the
                // same day with a different time of day is not a repeat.
                isRepeatElementResult = dyn.getString("org").equals(dynamicObject.getString("org"))
                        && dyn.getString("element").equals(dynamicObject.getString("element"))
                        && dyn.getDate("startdata").compareTo(dynamicObject.getDate("startdata")) == 0
                        && dyn.getDate("enddata").compareTo(dynamicObject.getDate("enddata")) == 0
                        ;
                if (isRepeatElementResult) {
                    break;
                }
            }
            if (!isRepeatElementResult) {
                noRepeatList.add(dyn);
            }
        }
        return noRepeatList;
    }

    /**
     * 批量计算元素
     *
     * @param eleCode2InfoMap
     * @param orgsAndPeriods  key为orgid，value为list，内部字符串格式为 startDateStr,endDateStr(yyyy-mm-dd,yyyy-mm-dd)
     * @param codes           待计算的element的code
     * @return 元素结果对象列表
     */
    @Deprecated
    public List<DynamicObject> batchCalElements(Map<String, DynamicObject> eleCode2InfoMap, Map<String, List<String>> orgsAndPeriods, List<String> codes) {
        // Each batch starts with an empty memo map, so results are shared only within this call,
        // across codes, orgs and periods.
        Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);
        List<DynamicObject> eleResults = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(codes)) {
            logger.info("开始自动计算元素codes=" + codes.stream().collect(Collectors.joining(",")));
        }
        for (String code : codes) {
            for (Map.Entry<String, List<String>> entry : orgsAndPeriods.entrySet()) {
                String org = entry.getKey();
                List<String> periods = entry.getValue();
                DynamicObject element = eleCode2InfoMap.get(code);
                // Each period string is "start,end"; the first period's start is passed as the
                // original start date for the org's calculations.
                String originalStartDate = EmptyCheckUtils.isEmpty(periods) ? null : periods.get(0).split(",")[0];
                String deviationType = element.getString("timedeviationtype");
                for (String period : periods) {
                    String start = period.split(",")[0];
                    String end = period.split(",")[1];
                    // 不同的偏差期间分别处理
                    List<Map<String,Date>> calDateList = CalUtils.getCalDate(deviationType, DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(start)), DateUtils.getLastDateOfMonth(DateUtils.stringToDate(end)));
                    for (Map<String,Date> dateMap : calDateList) {
                        List<DynamicObject> dynamicObjects = new ArrayList<>();
                        // Each sub-period collects its records in a fresh list, whose contents are
                        // then appended to the combined result.
                        calElement(eleCode2InfoMap, eleKey2EleResultMap, dynamicObjects, org, code, originalStartDate, DateUtils.format(dateMap.get("startdate")), DateUtils.format(dateMap.get("enddate")), null);
                        eleResults.addAll(dynamicObjects);
                    }

                }
            }
        }
        return eleResults;

    }

    /**
     * 批量计算元素
     *
     * @param eleCode2InfoMap
     * @param orgsAndPeriods  key为orgid，value为list，内部字符串格式为 startDateStr,endDateStr(yyyy-mm-dd,yyyy-mm-dd)
     * @param codes           待计算的element的code
     * @return 元素结果对象列表
     */
    public List<DynamicObject> batchCalElements(Map<String,String> codeNameMappings, Map<String, DynamicObject> eleCode2InfoMap,
                                                Map<String, List<String>> orgsAndPeriods, List<String> codes) {
        // Same batching as the deprecated overload, but every calculation goes through the
        // codeNameMappings overload of calElement, and one memo map is shared by the whole call.
        Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);
        List<DynamicObject> eleResults = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(codes)) {
            logger.info("开始自动计算元素codes=" + codes.stream().collect(Collectors.joining(",")));
        }
        for (String code : codes) {
            for (Map.Entry<String, List<String>> entry : orgsAndPeriods.entrySet()) {
                String org = entry.getKey();
                List<String> periods = entry.getValue();
                DynamicObject element = eleCode2InfoMap.get(code);
                // Only the part before the first comma of the first period is used as the original
                // start date; an empty period list leaves it null.
                String originalStartDate = EmptyCheckUtils.isEmpty(periods) ? null : periods.get(0).split(",")[0];
                String deviationType = element.getString("timedeviationtype");
                for (String period : periods) {
                    String start = period.split(",")[0];
                    String end = period.split(",")[1];
                    // 不同的偏差期间分别处理
                    List<Map<String,Date>> calDateList = CalUtils.getCalDate(deviationType, DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(start)), DateUtils.getLastDateOfMonth(DateUtils.stringToDate(end)));
                    for (Map<String,Date> dateMap : calDateList) {
                        List<DynamicObject> dynamicObjects = new ArrayList<>();
                        // Records from every sub-period are appended in calculation order, so
                        // dependencies computed first appear before the elements that use them.
                        calElement(codeNameMappings, eleCode2InfoMap, eleKey2EleResultMap, dynamicObjects, org, code, originalStartDate, DateUtils.format(dateMap.get("startdate")), DateUtils.format(dateMap.get("enddate")), null);
                        eleResults.addAll(dynamicObjects);
                    }
                }
            }
        }
        return eleResults;

    }


    private DynamicObject createElementResult(String orgid, String elementCode
            , String elementName, String startData, String endData, String value, Date runtime, Long eleId, boolean isEmptyField, boolean isDenominatorZero,Map<String,Date> eleDateMap) {
        // The single period is keyed "startDate"/"endDate", the keys queryElementValue reads.
        Map<String, String> period = new HashMap<>();
        period.put("startDate", startData);
        period.put("endDate", endData);
        List<Element> list = queryElementValue(orgid, elementCode, Collections.singletonList(period));
        Boolean isExist = true;
        DynamicObject dynamicObject;
        // When stored rows exist, the first row is reloaded; because the query orders by runtime
        // ascending, this is the earliest run, and it is overwritten in place.
        if (null != list && list.size() > 0) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(list.get(0).getId()), "tdm_element_result");
        } else {
            isExist = false;
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("tdm_element_result");
        }
        // Every field is set on both paths, so an update replaces all stored values, including the
        // value, the flags and the calculation dates.
        dynamicObject.set("org", orgid);
        dynamicObject.set("element", elementCode);
        dynamicObject.set("name", elementName);
        dynamicObject.set("startdata", DateUtils.stringToDate(startData));
        dynamicObject.set("enddata", DateUtils.stringToDate(endData));
        dynamicObject.set("value", value);
        dynamicObject.set("runtime", runtime);
        // A null date map entry leaves elestartdate and eleenddate null, which happens for bottom
        // elements whose fetch returned no dates.
        dynamicObject.set("elestartdate", eleDateMap.get("elestartdate"));
        dynamicObject.set("eleenddate", eleDateMap.get("eleenddate"));
        dynamicObject.set("elementDef", eleId);
        dynamicObject.set("usetype", getUserType());
        dynamicObject.set("isdenominatorzero", isDenominatorZero);
        dynamicObject.set("isemptyfield", isEmptyField);
        // An existing row is saved directly, without the mutex.
        if (isExist) {
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } else {
            // 加锁后再查一次，避免并发重复新增
            try (FunctionMutex funMutex = FunctionMutex.create()) {
                // The lock is scoped to the org id plus a name built from code and period, so only
                // concurrent inserts of the same result wait on each other.
                boolean success = funMutex.require(Long.parseLong(orgid), "createElementResult" + elementCode + startData + endData);
                if (success) {
                    // The query is repeated under the lock so that a row inserted by another
                    // process between the first query and the lock is not inserted again. When the
                    // lock is not obtained, nothing is saved and the unsaved object is still
                    // returned.
                    List<Element> doAgainQueryResList = queryElementValue(orgid, elementCode, Collections.singletonList(period));
                    if (EmptyCheckUtils.isEmpty(doAgainQueryResList)) {
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                }
            } catch (IOException e) {
                // Only IOException from closing the mutex is caught here, and it is rethrown as a
                // business exception carrying its message.
                throw new KDBizException(e.getMessage());
            }
        }
        return dynamicObject;
    }

    /**
     * 根据条件查询元素结果
     */
    public List<Element> queryElementValue(String orgid, String elementCode, List<Map<String, String>> periodList) {
        // Results are filtered by org, element code and this class's use type, plus an OR over the
        // given periods.
        List<Element> list = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter elementFilter = new QFilter("element", "=", elementCode);
        QFilter useTypeFilter = new QFilter("usetype", "=", getUserType());
        if (periodList.isEmpty()) {
            // An empty period list returns null instead of an empty list, so callers must check
            // for null.
            return null;
        }
        QFilter periodsFilter = null;
        for (int i = 0; i < periodList.size(); i++) {
            String endDateStr = periodList.get(i).get("endDate");
            Date endDate = DateUtils.stringToDate(endDateStr);
            // End dates match either as given or as 23:59:59 on the same day, built from the first
            // ten characters of endDateStr, so the string must start with a yyyy-MM-dd date.
            QFilter endFilter = new QFilter("enddata", "=", endDate)
                    .or("enddata", "=", DateUtils.stringToDate(endDateStr.substring(0, 10) + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
            QFilter qFilter = new QFilter("startdata", "=", DateUtils.stringToDate(periodList.get(i).get("startDate"))).and(endFilter);
            // Each later period is ORed into the first period's filter, giving one condition for
            // all periods.
            if (0 == i || periodsFilter == null) {
                periodsFilter = qFilter;
            } else periodsFilter.or(qFilter);
        }
        // Rows come back oldest run first, so index 0 is the earliest stored result.
        DynamicObjectCollection doc = QueryServiceHelper.query("tdm_element_result", "id,name,startdata,enddata,value,isemptyfield",
                new QFilter[]{orgFilter, elementFilter, useTypeFilter, periodsFilter}, "runtime asc");
        Field[] fields = Element.class.getDeclaredFields();
        Method[] declaredMethods = Element.class.getDeclaredMethods();
        try {
            // Declared methods are indexed by name, so the last of several same-named methods
            // wins.
            Map<String, Method> methods = new HashMap<>(declaredMethods.length);
            for (Method declaredMethod : declaredMethods) {
                methods.put(declaredMethod.getName(), declaredMethod);
            }
            for (DynamicObject d : doc) {
                Element element = new Element();
                // Each declared field of Element is filled by calling its setter with the column
                // of the same name read as a String. This needs each setter to take a single
                // String, and it leaves fields without a matching setter unset.
                for (Field field : fields) {
                    String name = field.getName();
                    Method m = methods.get("set" + name.substring(0, 1).toUpperCase() + name.substring(1));
                    if (null != m) {
                        m.invoke(element, d.getString(name));
                    }
                }
                list.add(element);
            }
            return list;
        } catch (Exception e) {
            // Any reflection or read failure is rethrown as a business exception with the original
            // message.
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 根据条件查询元素结果
     */
    public static List<Formula> queryElementValues(String orgid, List<Formula> elements,
                                                   Date startData, Date endData) {
        // An empty input returns null. If no formula is an ELEMENT, an empty list is returned
        // below.
        if (elements.isEmpty()) {
            return null;
        }

        logger.info("开始查询元素结果值。queryElementValues。");
        // One OR-combined filter covers all ELEMENT formulas, so a single query loads every
        // requested result.
        QFilter qelements = null;
        for (Formula formula : elements) {
            // Only ELEMENT formulas contribute a condition, and each one is ORed into a single
            // query.
            if (Formula.TypeEnum.ELEMENT.getFormulaType().equals(formula.getType())) {
                String elementCode = formula.getCode();
                Date start = formula.getStartDate();
                Date end = formula.getEndDate();
                QFilter elementCodeFilter = new QFilter("element", "=", elementCode);
                // The start date is formatted and parsed again, which drops any time part so it
                // matches stored dates.
                QFilter startdata = new QFilter("startdata", "=", DateUtils.stringToDate(DateUtils.format(start)));
                // The end date matches the last day of the formula's end month, either with the
                // time removed by formatting or as the raw Date from DateUtils.
                QFilter enddata = new QFilter("enddata", "=", DateUtils.stringToDate(DateUtils.format(DateUtils.getLastDateOfMonth(end))));
                enddata.or(new QFilter("enddata", "=", DateUtils.getLastDateOfMonth(end)));
                QFilter qelement = new QFilter("org", "=", Long.parseLong(orgid));
                // Use type "0" is written here as a literal rather than taken from getUserType, so
                // these lookups read only rows saved with use type "0".
                QFilter usetype = new QFilter("usetype", "=", "0");
                qelement.and(elementCodeFilter);
                qelement.and(startdata);
                qelement.and(usetype);
                qelement.and(enddata);
                if (null == qelements) {
                    qelements = qelement;
                } else {
                    qelements.or(qelement);
                }
            }
        }
        if (EmptyCheckUtils.isEmpty(qelements)) {
            return Collections.EMPTY_LIST;
        }
        List<Formula> list = new ArrayList<>();
        // Rows are read in ascending runtime, so when several runs exist for one element and
        // period, each appears in the list in that order.
        DynamicObjectCollection doc = QueryServiceHelper.query("tdm_element_result", "id,element,name,startdata,enddata,value,isemptyfield,isdenominatorzero",
                new QFilter[]{qelements}, "runtime asc");
        for (DynamicObject dynamicObject : doc) {
            // Each row becomes a new Formula carrying the period, code, name and value, with the
            // two flags copied as text.
            Formula formula = new Formula("1");
            formula.setStartDate(dynamicObject.getDate("startdata"));
            formula.setEndDate(dynamicObject.getDate("enddata"));
            formula.setValue(dynamicObject.getString("value"));
            formula.setCode(dynamicObject.getString("element"));
            formula.setName(dynamicObject.getString("name"));
            formula.setIsEmptyField(dynamicObject.getString("isemptyfield"));
            formula.setIsDenominatorZero(dynamicObject.getString("isdenominatorzero"));
            list.add(formula);
        }
        logger.info("结束查询元素结果值。queryElementValues。");
        return list;
    }


}
