/*
 * Recalculates the auto-refreshing elements that draw on custom data sources of a given type, for
 * one organization and one period. For each data source, it collects the bottom-level elements
 * whose rule JSON names that source. It groups them by any configured time deviation and maps each
 * group to the shifted periods it must be computed over. Each shifted period then gets its own
 * org-to-period map, the bottom codes are lifted through the element tree to the codes that nest
 * them, and ElementSqlService runs the batch calculation. Periods travel as "start,end" strings
 * inside org maps but as "start;end" keys between the grouping helpers.
 */
package kd.taxc.tctrc.common.element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.entity.EleTreeInfo;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EleTreeUtil;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

public class AutoUpateElementService {
    private static Log logger = LogFactory.getLog(AutoUpateElementService.class);

    /**
     * Follows the same flow as the four-argument overload below, except that the batch calculation
     * runs without a code-to-name mapping.
     */
    @Deprecated
    public static void updateElemntResult(Map<String, DynamicObject> eleCode2InfoMap, Map<String,String> value, String type) {
        logger.info("组织相关数所计算开始 type = " + type);
        QFilter qFilter = new QFilter("type", "=", type);
        DynamicObjectCollection doc = QueryServiceHelper.query("tctb_custom_datasource", "id,name,subname", new QFilter[]{qFilter});
        if (EmptyCheckUtils.isEmpty(doc)){
            logger.info("tctb_custom_datasource is null by type = " + type);
        }

        // The tree is built once from every element in the map and reused for every data source,
        // so bottom codes can be lifted to the codes that contain them.
        List<EleTreeInfo> eleTreeInfos = EleTreeUtil.createEleTree(eleCode2InfoMap);
        // Holds exactly one entry: the org id from value, mapped to a single "startDate,endDate"
        // string; getDeviatedTime2EleCodeListMap reads its period back from here.
        Map<String, List<String>> orgAndPeriodMap = new HashMap<>(16);
        List<String> vlist = new ArrayList<>(20);
        vlist.add(value.get("startDate")+ "," +value.get("endDate"));
        orgAndPeriodMap.put(value.get("orgid"),vlist);
        ElementSqlService elementSqlService = new ElementSqlService();

        for (DynamicObject dataSource : doc) {
            String tableId = dataSource.getString("id");
            List<String> autoEleNumber = getElementByTableId(eleCode2InfoMap, tableId);
            if(null != orgAndPeriodMap && null != autoEleNumber && 0 < autoEleNumber.size()) {
                Map<String, List<String>> deviatedTime2EleCodeListMap = getDeviatedTime2EleCodeListMap(eleCode2InfoMap, orgAndPeriodMap, autoEleNumber);
                for (Map.Entry<String,List<String>> entry : deviatedTime2EleCodeListMap.entrySet()) {
                    Map<String, List<String>> orgAndPeriodMap2 = new HashMap<>(32);
                    for (Map.Entry<String, List<String>> listEntry : orgAndPeriodMap.entrySet()) {
                        List<String> vlist2 = new ArrayList<>();
                        String[] split = entry.getKey().split(";");
                        vlist2.add(split[0] + "," +split[1]);
                        orgAndPeriodMap2.put(listEntry.getKey(), vlist2);
                    }
                    autoEleNumber = EleTreeUtil.findNestTopEleCodesByBottoms(eleTreeInfos, entry.getValue());
                    elementSqlService.batchCalElements(eleCode2InfoMap, orgAndPeriodMap2, autoEleNumber);
                }
            }
        }
        logger.info("组织相关数据计算结束 type = " + type);
    }

    /**
     * For each data source row of the requested type, picks the auto-refresh bottom elements tied
     * to that row and recalculates them once per shifted period; the empty check on the query
     * result only logs and does not return.
     */
    public static void updateElemntResult(Map<String, String> codeNameMappings, Map<String, DynamicObject> eleCode2InfoMap, Map<String,String> value, String type) {
        logger.info("组织相关数所计算开始 type = " + type);
        QFilter qFilter = new QFilter("type", "=", type);
        DynamicObjectCollection doc = QueryServiceHelper.query("tctb_custom_datasource", "id,name,subname", new QFilter[]{qFilter});
        if (EmptyCheckUtils.isEmpty(doc)){
            logger.info("tctb_custom_datasource is null by type = " + type);
        }

        List<EleTreeInfo> eleTreeInfos = EleTreeUtil.createEleTree(eleCode2InfoMap);
        Map<String, List<String>> orgAndPeriodMap = new HashMap<>(16);
        List<String> vlist = new ArrayList<>(20);
        vlist.add(value.get("startDate")+ "," +value.get("endDate"));
        orgAndPeriodMap.put(value.get("orgid"),vlist);
        ElementSqlService elementSqlService = new ElementSqlService();

        for (DynamicObject dataSource : doc) {
            String tableId = dataSource.getString("id");
            // Returns only elements flagged both autorefresh and bottom whose json_tag names this
            // table id; an empty list skips the source.
            List<String> autoEleNumber = getElementByTableId(eleCode2InfoMap, tableId);
            if(null != orgAndPeriodMap && null != autoEleNumber && 0 < autoEleNumber.size()) {
                // Keys are "start;end" periods and values are the bottom codes to compute over
                // that period; elements without a deviation share the caller's original period
                // key.
                Map<String, List<String>> deviatedTime2EleCodeListMap = getDeviatedTime2EleCodeListMap(eleCode2InfoMap, orgAndPeriodMap, autoEleNumber);
                for (Map.Entry<String,List<String>> entry : deviatedTime2EleCodeListMap.entrySet()) {
                    Map<String, List<String>> orgAndPeriodMap2 = new HashMap<>(32);
                    // The org map has one entry, so this copies that org id with the shifted
                    // period, turning the "start;end" key into the "start,end" form the
                    // calculation takes.
                    for (Map.Entry<String, List<String>> listEntry : orgAndPeriodMap.entrySet()) {
                        List<String> vlist2 = new ArrayList<>();
                        String[] split = entry.getKey().split(";");
                        vlist2.add(split[0] + "," +split[1]);
                        orgAndPeriodMap2.put(listEntry.getKey(), vlist2);
                    }
                    // Reassigns the list to the top-level codes above this period's bottom codes,
                    // so the parents they nest in are recalculated over the same shifted period.
                    autoEleNumber = EleTreeUtil.findNestTopEleCodesByBottoms(eleTreeInfos, entry.getValue());
                    elementSqlService.batchCalElements(codeNameMappings, eleCode2InfoMap, orgAndPeriodMap2, autoEleNumber);
                }
            }
        }
        logger.info("组织相关数据计算结束 type = " + type);
    }

    /**
     * Takes the last period found in orgAndPeriodMap (its only one when called from
     * updateElemntResult), keeps only bottom elements, and files their numbers under every period
     * they must be calculated over.
     */
    private static Map<String, List<String>> getDeviatedTime2EleCodeListMap(Map<String, DynamicObject> eleCode2InfoMap, Map<String, List<String>> orgAndPeriodMap, List<String> autoEleNumberList) {

        String startDateStr = null;
        String endDateStr = null;
        for (Map.Entry<String, List<String>> entry : orgAndPeriodMap.entrySet()) {
            List<String> periods = entry.getValue();
            for (String period : periods) {
                startDateStr = period.split(",")[0];
                endDateStr = period.split(",")[1];
            }
        }

        Map<String, List<String>> deviatedTime2EleCodeListMap = new HashMap<>(256);
        Map<String, DynamicObject> eleCode2InfoRealMap = new HashMap<>(256);
        for (String eleNum : autoEleNumberList) {
            DynamicObject ele = eleCode2InfoMap.get(eleNum);
            // Drops codes missing from the map and elements that are not bottom; keying by code
            // also drops duplicate codes in the input list.
            if (EmptyCheckUtils.isNotEmpty(ele) && ele.getBoolean("bottom")) {
                eleCode2InfoRealMap.put(eleNum, ele);
            }
        }

        Collection<DynamicObject> eleValues = eleCode2InfoRealMap.values();

        // Elements with the same trimmed deviation count and type fall into one group, so every
        // member of a group gets the same set of period keys.
        Map<String, List<DynamicObject>> group = eleValues.stream().collect(Collectors.groupingBy(AutoUpateElementService::getGroupByKey));
        for (Map.Entry<String, List<DynamicObject>> e : group.entrySet()) {
            List<DynamicObject> groupElements = e.getValue();
            // the group key is "count,type", or just "0" when no deviation count is set
            String[] keyParts = e.getKey().split(",", -1);
            // The "0" key from getGroupByKey parses to zero with calType "", which keeps the
            // original period; a key such as "2," keeps an empty type because of the -1 split
            // limit.
            int timeDeviationCount = Integer.parseInt(keyParts[0]);
            String calType = keyParts.length > 1 ? keyParts[1] : "";

            // The set is shared by the whole group, and each call adds the same keys again, so
            // duplicates collapse and each element number is filed under every key.
            Set<String> keys = new HashSet<>(16);
            for (DynamicObject ele : groupElements) {
                calStartAndEndDate(startDateStr, endDateStr, keys, timeDeviationCount, calType);
                for (String key : keys) {
                    List<String> deviatedEleCodes = deviatedTime2EleCodeListMap.get(key);
                    deviatedEleCodes = EmptyCheckUtils.isEmpty(deviatedEleCodes) ? new ArrayList<>(128) : deviatedEleCodes;
                    deviatedEleCodes.add(ele.getString("number"));
                    deviatedTime2EleCodeListMap.put(key, deviatedEleCodes);
                }
            }
        }
        return deviatedTime2EleCodeListMap;
    }


    /**
     * A blank timedeviationcount yields "0"; otherwise the trimmed count and the trimmed type are
     * joined by a comma, so " 3 " and " x " give "3,x".
     */
    private static String getGroupByKey(DynamicObject e) {
        return EmptyCheckUtils.isEmpty(e.getString("timedeviationcount")) ? "0" : StringUtil.trim(e.getString("timedeviationcount")) + "," + StringUtil.trim(e.getString("timedeviationtype"));
    }

    /**
     * Adds period keys in "start;end" form to keys; a zero count adds the input period unchanged.
     */
    private static void calStartAndEndDate(String startDateStr, String endDateStr, Set<String> keys, int timeDeviationCount, String calType) {
        if (timeDeviationCount == 0) {
            keys.add(startDateStr + ";" + endDateStr);
        } else {
            Date startDate = DateUtils.stringToDate(startDateStr);
            Date endDate = DateUtils.stringToDate(endDateStr);
            // Keeps the input period's length in months, so the shifted window spans as many
            // months as the input; with a monthDiff of 2, the shifted end is the last day of the
            // month two months after the shifted start.
            int monthDiff = DateUtils.getMonthDiff(endDate, startDate);


            // TimeDeviatedEnum derives the shifted start from timeDeviationCount with an empty
            // type argument; calType is applied only in the split below.
            String deviatedStartDate = TimeDeviatedEnum.getDeviatedDateByMonth(startDateStr, timeDeviationCount, "");
            Date date = DateUtils.addMonth(DateUtils.stringToDate(deviatedStartDate), monthDiff);
            String deviatedEndDate = DateUtils.format(DateUtils.getLastDateOfMonth(date));

            // Widens the shifted window to whole months, from the first day of the start month to
            // the last day of the end month; CalUtils.getCalDate then splits it by calType into
            // start/end pairs, and each pair becomes one key.
            List<Map<String, Date>> calDate = CalUtils.getCalDate(calType, DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedStartDate)), DateUtils.getLastDateOfMonth(DateUtils.stringToDate(deviatedEndDate)));
            keys.addAll(calDate.stream().map(v -> {
                return DateUtils.format(v.get("startdate")) + ";" + DateUtils.format(v.get("enddate"));
            }).collect(Collectors.toList()));
        }
    }

    /**
     * Scans every element in the map and returns the numbers of those flagged both autorefresh and
     * bottom whose json_tag refers to tableId, in the map's value iteration order.
     */
    public static List<String> getElementByTableId(Map<String, DynamicObject> eleCode2InfoMap, String tableId) {
        List<String> autoEleNumberList = new ArrayList<>();
        for (DynamicObject element : eleCode2InfoMap.values()) {
            if (element.getBoolean("autorefresh") && element.getBoolean("bottom")) {
                String jsonTag = element.getString("json_tag");
                // A null or empty json_tag is skipped before any parsing.
                if (null != jsonTag && !jsonTag.isEmpty() && isExist(jsonTag, tableId)) {
                    autoEleNumberList.add(element.getString("number"));
                }
            }
        }
        return autoEleNumberList;
    }

    /**
     * json_tag is a list of rule objects, each with its own "datasoucejson" list; the first data
     * source whose "tableidd" equals tableId returns true, and false follows only after every rule
     * is checked.
     */
    private static boolean isExist(String jsonTag, String tableId) {
        List<Map<String, String>> list = ElementUtil.parseJson(jsonTag);
        for (Map<String, String> ruleMap : list) {
            List<Map<String, String>> dataSourceMapList = ElementUtil.parseJson(ruleMap.get("datasoucejson"));
            for (Map<String, String> dataSourceMap : dataSourceMapList) {
                if (tableId.equals(dataSourceMap.get("tableidd"))) {
                    return true;
                }
            }
        }
        return false;
    }


}
