/*
 * For each placeholder, looks up its element, computes it through RiskElementSqlService and puts
 * the formatted value into a copy of the text.
 */
package kd.taxc.tctrc.common.element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.entity.calculate.ElementDependencyElementDo;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills the ${name|code} variables of a risk description with element values.
 */
public class VariableService {

    /**
     * Each ${name|code} in text is replaced by that element's value for the org and period,
     * computed as the number risk computes it (an empty value counts as 0) and formatted with
     * thousands separators, e.g. "${Income|a} high" with 12345.5 gives "12,345.5000 high". An
     * element that is not in the map keeps its placeholder.
     */
    public static String replaceVariable(Map<String, DynamicObject> eleCode2InfoMap, String orgid, String text,
                                         String originalStartDate, String startDate, String endDate, String calType) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        Map<String, String> codeNameMappings = ElementUtil.getCodeNameMappings(eleCode2InfoMap);
        // The result map and the list are created once and passed to every calElement call, so all
        // placeholders of this text share them.
        Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        RiskElementSqlService riskElementSqlService = new RiskElementSqlService();
        // result is kept apart from text because each placeholder's start and end indexes refer to
        // the original text, which must stay unchanged.
        String result = text;
        for (ElementDependencyElementDo dependencyElement : ElementUtil.parseElementDependencyElement(text, eleCode2InfoMap)) {
            Map<String, String> elementResultMap = riskElementSqlService.calElement(codeNameMappings, eleCode2InfoMap,
                    eleKey2EleResultMap, dynamicObjectList, orgid, dependencyElement.getElementCode(), originalStartDate, startDate, endDate, calType);
            String value = elementResultMap.get("value");
            if (value != null) {
                // The text "null", in any case, is shown as 0, while a Java null leaves the
                // placeholder as it is.
                value = "null".equalsIgnoreCase(value) ? "0" : value;
                // replace swaps every occurrence of the placeholder, so a variable used twice is
                // replaced in the first pass and the second pass finds nothing left to change.
                result = result.replace(text.substring(dependencyElement.getStartIndex(), dependencyElement.getEndIndex()), StringUtil.formatValue(value));
            }
        }
        return result;
    }
}
