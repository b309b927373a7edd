/*
 * Works out whether one risk indicator is triggered. It loads the risk definition by its code,
 * fills each referenced element's computed value into the element formula, and evaluates the
 * formula to four decimal places. It then works out an offset from that result for each deviation
 * row and tests it against the row's band until a row matches. calVerify drives the work and calls
 * getOffsetResult and then analyzeIsRisk for each deviation row. The caller reads the returned
 * string map by the keys result, risklevel, riskscore, riskdesc, json, isEmptyField and
 * isDenominatorZero.
 */
package kd.taxc.tctrc.common.element.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.element.IRiskCalService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.RiskElementSqlService;
import kd.taxc.tctrc.common.element.VariableService;
import kd.taxc.tctrc.common.entity.calculate.ElementDependencyElementDo;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

public class NumberNewCalService implements IRiskCalService {

    private static final String VALUE = "value";

    private static final String JSON = "json";

    private static final String IS_DENOMINATOR_ZERO= "isDenominatorZero";

    private static final String RESULT = "result";
    private static final String RISK_DESC = "riskdesc";
    private static final String RISK_LEVEL = "risklevel";
    private static final String RISK_SCORE = "riskscore";

    private static Log logger = LogFactory.getLog(NumberNewCalService.class);

    /**
     * Offset modes read from entryentity.offset: "1" takes the plain difference from the reference
     * value and "2" takes a percentage of it.
     */
    private static final String TYPE_NUMBER = "1";
    private static final String TYPE_RATE = "2";

    /**
     * Border flags for minborder and maxborder: "1" excludes the bound and "2" includes it.
     * getOffsetResult also compares the benchmarking field against "1".
     */
    private static final String BORDER_NO_INCLUDE = "1";
    private static final String BORDER_INCLUDE = "2";
    private static final String IS_EMPTY_FIELD = "isEmptyField";

    /**
     * 检测校验
     * 1.根据填报数据计算元素值，代入数据 算表达式 得结果
     * 2.从结果 算偏差 确定是否为风险
     * 3.分析风险级别，返回 结果 风险级别、分数、提示
     */
    @Override
    public Map<String, String> calVerify(Map<String, DynamicObject> eleCode2InfoMap, String resultid, String orgid, String riskCode, String originalStartDate, String startDate, String endDate) {
        Map<String, String> map = new HashMap<>();
        //按编码查询风险定义及其偏差列表
        QFilter numberFilter = new QFilter("number", "=",riskCode);
        // Selecting entry fields returns one row per deviation entry, with the header and element
        // fields repeated on each row. The header is therefore read from the first row, and the
        // deviation loop walks every row.
        DynamicObjectCollection riskDefinitionCollection = QueryServiceHelper.query("tctrc_risk_definition",
                                "json,variableids,caltype," +
                                    "entryentity.itemid,entryentity.bmvalue1,entryentity.benchmarking1,entryentity.offset,entryentity.orgs1," +
                                    "entryentity.minborder,entryentity.range,entryentity.rangemax,entryentity.maxborder," +
                                    "entryentity.rlevel,entryentity.riskscore,entryentity.explain,entryentity.id," +
                                    "element.name,element.number,element.bottom,element.formula ",
                new QFilter[]{numberFilter});
        // No definition for this code gives empty strings and a null risk level, and no element is
        // computed.
        if (CollectionUtils.isEmpty(riskDefinitionCollection)) {
            map.put(RESULT,"");
            map.put(RISK_LEVEL,null);
            map.put(RISK_SCORE,"");
            map.put(RISK_DESC,"");
            return map;
        }

        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);
        Map<String, String> codeNameMappings = ElementUtil.getCodeNameMappings(eleCode2InfoMap);
        DynamicObject riskDefinitionObject = riskDefinitionCollection.get(0);
        String formula = riskDefinitionObject.getString("element.formula");
        // A bottom-level element is evaluated as a single placeholder naming itself,
        // "${name|number}", instead of its stored formula.
        if (riskDefinitionObject.getBoolean("element.bottom")) {
            formula = "${" + riskDefinitionObject.getString("element.name") + "|" + riskDefinitionObject.getString("element.number") + "}";
        }
        String calType = riskDefinitionObject.getString("caltype");

        // 将得到的json 放入结果便于查看
        logger.info("元素表达式fjson：" + formula);
        // The formula is stored before any substitution, so the json key shows placeholders rather
        // than numbers.
        map.put(JSON, formula);

        boolean isEmptyField = true;
        // An empty formula becomes "0". isEmptyField stays true, so the result later becomes
        // "null" and the level becomes "4".
        if(!StringUtils.isNotEmpty(formula)){
            formula = "0";
        }else {
            List<ElementDependencyElementDo> dependencyElements = ElementUtil.parseElementDependencyElement(formula, eleCode2InfoMap);

            RiskElementSqlService riskElementSqlService = new RiskElementSqlService();
            // Start and end indices from the parser refer to the unsubstituted text, so
            // placeholders are cut from this copy. String.replace then swaps every occurrence of
            // that placeholder in the working formula.
            String originalFormula = formula;
            for (ElementDependencyElementDo dependencyElement : dependencyElements) {
                // The same eleKey2EleResultMap and dynamicObjectList go into every call, so
                // results computed for one element can be reused by later elements in the same
                // check.
                Map<String, String> elementResultMap = riskElementSqlService.calElement(codeNameMappings, eleCode2InfoMap,
                        eleKey2EleResultMap, dynamicObjectList, orgid, dependencyElement.getElementCode(), originalStartDate, startDate, endDate, calType);
                // isEmptyField only ever changes from true to false. One element reporting
                // "false" keeps it false; an element not in the map returns an empty map and
                // counts as empty.
                if("false".equals(elementResultMap.get(IS_EMPTY_FIELD))){
                    isEmptyField = false;
                }

                String value = elementResultMap.getOrDefault(VALUE, "null");
                // A "null" value, or none, is substituted as 0 so the expression can still be
                // evaluated.
                value = "null".equalsIgnoreCase(value) ? "0" : value;
                String originalValue = originalFormula.substring(dependencyElement.getStartIndex(), dependencyElement.getEndIndex());
                formula = formula.replace(originalValue, value);
            }
        }

        map.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));
        // 分母为零时结果为null
        Boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(formula);
        map.put(IS_DENOMINATOR_ZERO, String.valueOf(isDenominatorZero));
        String riskResult;
        // Both cases give the literal string "null", which skips the deviation matching below.
        if(isDenominatorZero || isEmptyField){
            riskResult = "null";
        }else {
            // The evaluated value is scaled to four places and written with toPlainString, so no
            // exponent form reaches the result or Double.parseDouble.
            riskResult = BigDecimalUtil.setScale(BigDecimalUtil.toBigDecimal(CalculateService.calculate(formula)), 4).toPlainString();
        }

        map.put(RESULT, riskResult);
        logger.info("元素表达式计算结果：" + formula);

        boolean isRisk = false;
        if (!riskResult.equals("null")) {

            //先取指定组织的偏差列表，如果没有找到取默认偏差列表
            //找一下指定组织版本的偏差是否有，有的话使用组织版本偏差，没有的话使用默认偏差
            List<DynamicObject> defaultPianchaList = new ArrayList<>();
            List<DynamicObject> customPianchaList = new ArrayList<>();
            // Rows with an empty or "0" itemid, and rows with an itemid but no orgs1, are
            // defaults. A row whose orgs1 text contains orgid is org-specific. Any other row is
            // dropped.
            for (DynamicObject riskDefinition : riskDefinitionCollection) {
                if (EmptyCheckUtils.isEmpty(riskDefinition.get("entryentity.itemid")) || "0".equals(riskDefinition.get("entryentity.itemid"))) {
                    defaultPianchaList.add(riskDefinition);
                } else {
                    if (EmptyCheckUtils.isEmpty(riskDefinition.get("entryentity.orgs1"))) {
                        defaultPianchaList.add(riskDefinition);
                    } else {
                        //在偏差列表中找到当前组织版本则取该偏差
                        if (String.valueOf(riskDefinition.get("entryentity.orgs1")).indexOf(orgid) > -1){
                            customPianchaList.add(riskDefinition);
                        }
                    }
                }
            }

            // Org-specific rows replace the defaults entirely whenever at least one exists.
            List<DynamicObject> pianchaList = EmptyCheckUtils.isEmpty(customPianchaList) ? defaultPianchaList : customPianchaList;
            // 1.确定出偏差参比值和参比类型（根据最高最低线判断是否为风险）
            for (DynamicObject riskDefinition : pianchaList) {
                double offsetResult = 0;
                String offsetType = riskDefinition.getString("entryentity.offset");
                String benchMarking = riskDefinition.getString("entryentity.benchmarking1");
                double bmValue = BigDecimalUtil.toBigDecimal(riskDefinition.getBigDecimal("entryentity.bmvalue1")).doubleValue();
                offsetResult = getOffsetResult(riskResult, offsetResult, offsetType, benchMarking, bmValue);

                // 2.分析是否风险：1、偏差 > 设置的风险范围   2、偏差 < 设置的风险范围
                isRisk = analyzeIsRisk(isRisk, riskDefinition, offsetResult);
                if (isRisk) {
                    // 3.取得风险等级，描述，分级
                    map.put(RISK_LEVEL, riskDefinition.getString("entryentity.rlevel"));
                    map.put(RISK_SCORE, riskDefinition.getString("entryentity.riskscore"));
                    String explain = riskDefinition.getString("entryentity.explain");
                    // Variables in the explanation are filled in only when a result id is given;
                    // otherwise the raw text is returned.
                    if (resultid != null) {
                        explain = VariableService.replaceVariable(eleCode2InfoMap, orgid, explain, originalStartDate, startDate, endDate, calType);
                    }
                    map.put(RISK_DESC, explain);
                    break;
                }
            }
        }

        // Level "5" marks no risk, which covers a "null" result and the case where no row matched.
        if(!isRisk){
            map.put(RISK_LEVEL, "5");
            map.put(RISK_SCORE, "");
            map.put(RISK_DESC, "");
        }

        // Empty element data overrides the level to "4" after everything else. The description is
        // already empty, because an empty field forces a "null" result.
        if(isEmptyField){
            map.put(RISK_LEVEL, "4");
            map.put(RISK_SCORE, "");
        }
        return map;
    }

    /**
     * offsetResult is returned as passed unless the offset type is "1" or "2" and benchmarking is
     * "1", or the rate mode has a zero reference. With a result of 12.5 and a reference of 10, the
     * number mode gives 2.5 and the rate mode gives 25.0, rounded to 4 places.
     */
    public double getOffsetResult(String riskResult, double offsetResult, String offsetType, String benchMarking, double bmValue) {
        // A "null" result counts as 0. The caller never passes "null", because matching runs only
        // for numeric results.
        Double risk = "null".equalsIgnoreCase(riskResult) ? 0 : Double.parseDouble(riskResult);
        if (TYPE_NUMBER.equals(offsetType)) {
            if (BORDER_NO_INCLUDE.equals(benchMarking)) {
                //2.偏差=风险表达式的结果-参比值
                offsetResult = risk - bmValue;
            }
        } else if (TYPE_RATE.equals(offsetType)) {
            if (BORDER_NO_INCLUDE.equals(benchMarking) && bmValue != 0) {
                //偏差=（风险表达式的结果-参比值）/参比值*100%
                offsetResult = ((risk - bmValue) / bmValue) * 100;
            }
        }
        // Values that fall through keep the caller's offsetResult, which is 0 in calVerify, so
        // those rows are tested with an offset of 0.
        return BigDecimalUtil.setScale(offsetResult,4).doubleValue();
    }

    /**
     * Returns true when the offset lies inside the row's band. For example, range 10 with
     * minborder "1" and rangemax 20 with maxborder "2" give 20>10 and 20<=20 for an offset of 20,
     * so the row matches. "-∞" or "+∞" opens that side whatever the number is. A border flag other
     * than "1" or "2" makes that side fail. A true isRisk passed in is returned unchanged.
     */
    public boolean analyzeIsRisk(boolean isRisk, DynamicObject riskDefinition, double offsetResult) {
        boolean isBigThanMinBorder = false;
        boolean isSmallThanMaxBorder = false;
        if (!isRisk) {
            String minBorder = riskDefinition.getString("entryentity.minborder");
            double range = RiskCalSerivce.getRangeBigDecimal(riskDefinition.getString("entryentity.range")).doubleValue();
            String rangeString = riskDefinition.getString("entryentity.range");
            String maxBorder = riskDefinition.getString("entryentity.maxborder");
            double rangeMax = RiskCalSerivce.getRangeBigDecimal(riskDefinition.getString("entryentity.rangemax")).doubleValue();
            String rangeMaxString = riskDefinition.getString("entryentity.rangemax");

            if ((offsetResult > range || StringUtils.equals(rangeString, "-∞")) && BORDER_NO_INCLUDE.equals(minBorder)) {
                isBigThanMinBorder = true;
            } else if ((offsetResult >= range || StringUtils.equals(rangeString, "-∞")) && BORDER_INCLUDE.equals(minBorder)) {
                isBigThanMinBorder = true;
            }

            if ((offsetResult < rangeMax || StringUtils.equals(rangeMaxString, "+∞")) && BORDER_NO_INCLUDE.equals(maxBorder)) {
                isSmallThanMaxBorder = true;
            } else if ((offsetResult <= rangeMax || StringUtils.equals(rangeMaxString, "+∞")) && BORDER_INCLUDE.equals(maxBorder)) {
                isSmallThanMaxBorder = true;
            }
            if (isBigThanMinBorder & isSmallThanMaxBorder) {
                isRisk = true;
            }
        }
        return isRisk;
    }

}
