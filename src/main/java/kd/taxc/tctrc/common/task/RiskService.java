/*
 * Runs risk calculations for a batch of plan entries, each naming a risk and a run organisation,
 * and stores one result record per calculation period in tctrc_risk_run_result.
 * getRiskCalResultErrorMap loops over the entries. For each period, doCal loads or creates the
 * result, fills it from RiskCalSerivce.calRisk and sorts it into an update or insert list. Each
 * result is then saved under a function mutex, and a handle record is written for every saved
 * result. A caller-supplied ProgressBar, if not null, is advanced as entries finish.
 */
package kd.taxc.tctrc.common.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.ProgressBar;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.FunctionMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ListUtils;
import kd.taxc.tctrc.common.util.biz.BizCommomUtil;

public class RiskService {

    private static Log logger = LogFactory.getLog(RiskService.class);

    public static final String FIELD_RISK = "risk"; //风险实体
    public static final String FIELD_RISK_JSON = "json"; //json数据
    public static final String FIELD_ASSIGNORG = "assignorg"; //委派机构
    public static final String FIELD_RUNORG = "runorg"; //运行机构
    public static final String FIELD_PLANNUMBER = "plannumber"; //方案编码
    public static final String FIELD_RUNTIME = "runtime"; //运行时间
    public static final String FIELD_RISK_LEVEL = "rlevel"; //风险等级
    public static final String FIELD_RISK_SCORE = "riskscore"; //风险分数
    public static final String FIELD_RISK_DESC = "riskdesc"; //风险说明
    public static final String FIELD_RESULT = "result"; //计算结果
    public static final String FIELD_START_DATE = "startdate"; //取数期间起始
    public static final String FIELD_END_DATE = "enddate"; //取数期间结束
    public static final String FIELD_LAST_UPDATE_BY = "lastupdateby"; //更新人
    public static final String FIELD_DATE_STRING = "datestring";
    public static final String FIELD_STATUS = "status"; //状态
    public static final String FIELD_DEAL_RESULT = "dealresult"; //处理结果
    public static final String FIELD_LAST_RUNTIME = "lastruntime"; //最新运行时间
    public static final String FIELD_CALTYPE = "caltype"; //计算类型
    public static final String FIELD_RISK_LEVEL_CAL_ERROR = "4"; //风险异常
    public static final String IS_EMPTY_FIELD = "isemptyfield"; //填报字段为空
    public static final String IS_DENOMINATOR_ZERO = "isdenominatorzero"; //分母为0

    private static final String RESULT_FORM_ID = "tctrc_risk_run_result";

    public static final String TRUE_STRING = "true";
    private static final String NUMBER= "number";

    /**
     * Takes the element-info map from the caller instead of querying it, unlike the overload
     * below.
     */
    public static Map<String, List<String>> cal(ProgressBar progressBar, List<DynamicObject> resultList, DynamicObject[] objArray, Date startdate, Date enddate, String decs, Boolean isTask, Map<String, DynamicObject> eleCode2InfoMap) {
        return getRiskCalResultErrorMap(progressBar, resultList, objArray, startdate, enddate, decs, isTask, eleCode2InfoMap);
    }

    /**
     * Queries all enabled element info on every call before calculating.
     */
    public static Map<String, List<String>> cal(ProgressBar progressBar, List<DynamicObject> resultList, DynamicObject[] objArray, Date startdate, Date enddate, String decs, Boolean isTask) {
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();

        return getRiskCalResultErrorMap(progressBar, resultList, objArray, startdate, enddate, decs, isTask, eleCode2InfoMap);
    }

    /**
     * objArray must be non-empty, since its length divides the progress range. New results are
     * appended to resultList, updates ahead of inserts. The returned map is one this class only
     * passes to BizCommomUtil.isCanCal, so it holds whatever that call records.
     */
    private static Map<String, List<String>> getRiskCalResultErrorMap(ProgressBar progressBar, List<DynamicObject> resultList, DynamicObject[] objArray, Date startdate, Date enddate, String decs, Boolean isTask, Map<String, DynamicObject> eleCode2InfoMap) {
        int sum = 0;
        // Eighty percent of the bar is shared across entries: 3 entries give a step of 26,
        // reaching 78; 200 entries give 0, which is raised to 1 below.
        int progressStep = 80 / objArray.length;
        if (progressStep < 1) {
            progressStep = 1;
        }
        Map<String, List<String>> errorMap = new HashMap<>();
        List<DynamicObject> resultInsert = new ArrayList<>();
        List<DynamicObject> resultUpdate = new ArrayList<>();
        for (DynamicObject obj : objArray) {
            DynamicObject risk = obj.getDynamicObject(FIELD_RISK);
            String enable = risk.getString("enable");
            // Only risks whose enable value matches BooleanEnum.YES, ignoring case, are
            // calculated. sum carries the progress across entries.
            if (enable.equalsIgnoreCase(BooleanEnum.YES.getCode())) {
                sum = doCal(progressBar, startdate, enddate, sum, progressStep, resultInsert, resultUpdate, obj, isTask, errorMap, eleCode2InfoMap);
            }
        }
        resultList.addAll(resultUpdate);
        resultList.addAll(resultInsert);
        // Nothing is saved, not even the plan entries, when resultList is empty, counting anything
        // the caller had already put in it.
        if (!resultList.isEmpty()) {
            if (null != progressBar) {
                // Adds ten points once calculation is done, so 78 becomes 88.
                progressBar.setPercent(sum + 10);
            }
            // doCal already stamped each calculated entry; the first entry is stamped again here,
            // just before all entries are saved.
            objArray[0].set(FIELD_LAST_RUNTIME, new Date());
            SaveServiceHelper.save(objArray);
            List<Object> pkList = new ArrayList<>();
            logger.info("开始新增/更新风险运行结果表。");
            for (DynamicObject dynamicObject : resultList) {
                String riskId = dynamicObject.getString(FIELD_RISK + ".id");
                String runorg = dynamicObject.getString(FIELD_RUNORG);
                String startDateStr = dynamicObject.getString(FIELD_START_DATE);
                String endDateStr = dynamicObject.getString(FIELD_END_DATE);
                String caltype = dynamicObject.getString(FIELD_CALTYPE);
                // The lock key is the risk id plus run org, calc type and period bounds, so a
                // record is saved only by the run that acquires that key. try-with-resources
                // releases the mutex after each record.
                try (FunctionMutex funMutex = FunctionMutex.create()) {
                    boolean success = funMutex.require(
                            Long.parseLong(riskId),
                            "RiskService.cal" + runorg + caltype + startDateStr + endDateStr
                    );
                    // When the lock is not acquired, the record is skipped: it is neither saved
                    // nor given a handle record.
                    if (success) {
                        Object[] pkarray = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        pkList.addAll(Arrays.asList(pkarray));
                    }
                } catch (Exception e) {
                    // Any failure, from the lock or the save, aborts the rest of the loop as a
                    // KDBizException carrying only the message.
                    throw new KDBizException(e.getMessage());
                }
            }
            // Each pk entry is the value the save returned, which generateHandleEntity reads as
            // the saved object.
            generateHandleEntity(decs, pkList);
        }
        return errorMap;
    }

    /**
     * Returns the progress total after this entry (sum plus progressStep) and sets the bar to it
     * when a bar is given. Each period from CalUtils.getCalDate is handled on its own. A period is
     * skipped when isCanCal refuses it, when calRisk returns null, or when the list it would join
     * already holds a result with the same run org, risk and date string.
     */
    private static int doCal(ProgressBar progressBar, Date startdate, Date enddate, int sum, int progressStep, List<DynamicObject> resultInsert, List<DynamicObject> resultUpdate, DynamicObject obj, Boolean isTask, Map<String, List<String>> errorMap, Map<String, DynamicObject> eleCode2InfoMap) {
        sum += progressStep;
        DynamicObject risk = obj.getDynamicObject(FIELD_RISK);
        DynamicObject runOrg = obj.getDynamicObject(FIELD_RUNORG);
        String caltype = risk.getString(FIELD_CALTYPE);
        String riskNumber = risk.getString(NUMBER);
        String runOrgid = runOrg.getString("id");

        Long deviatedcountL = risk.getLong("deviatedcount");
        // A missing deviation count is treated as 0.
        int deviatedcount = null == deviatedcountL ? 0 : Integer.parseInt(String.valueOf(deviatedcountL));

        try {
            obj.set(FIELD_LAST_RUNTIME, new Date());
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // Both bounds go through TimeDeviatedEnum.getDeviatedDate with "+", the risk's deviation
        // count and its calc type. They are parsed back to Dates before periods are derived from
        // them.
        String startdateStr = TimeDeviatedEnum.getDeviatedDate(DateUtils.format(startdate), "+", deviatedcount, caltype);
        String enddateStr = TimeDeviatedEnum.getDeviatedDate(DateUtils.format(enddate), "+", deviatedcount, caltype);
        startdate = DateUtils.stringToDate(startdateStr);
        enddate = DateUtils.stringToDate(enddateStr);

        List<Map<String, Date>> dateList = CalUtils.getCalDate(caltype, startdate, enddate);
        // One id is reserved per period up front. index advances only when a period needs a new
        // record, so periods that update an existing result leave ids unused.
        long[] genLongIds = DB.genLongIds(RESULT_FORM_ID, dateList.size());
        int index = 0;
        for (Map<String, Date> dateMap : dateList) {
            QFilter qOrg = new QFilter(FIELD_RUNORG, "=", Long.parseLong(runOrgid));
            QFilter qRisk = new QFilter(FIELD_RISK, "=", risk.getLong("id"));
            // Matches an existing result whose span lies inside the period, with the upper bound
            // widened to the last day of the period end's month.
            QFilter qPeriod = new QFilter(FIELD_START_DATE, ">=", dateMap.get("startdate")).and(FIELD_END_DATE, "<=", DateUtils.getLastDateOfMonth(dateMap.get("enddate")));
            QFilter qcaltype = new QFilter(FIELD_CALTYPE, "=", caltype);
            DynamicObject resultObj = BusinessDataServiceHelper.loadSingle(RESULT_FORM_ID, "id,assignorg,plannumber,runorg,risk,runtime,risklevel,rlevel,riskscore,riskdesc,result,datestring,caltype,status,dealresult,startdate,lastupdateby,enddate,transmit,isemptyfield,isdenominatorzero,json", new QFilter[]{qOrg, qRisk, qPeriod, qcaltype});
            boolean canCal = BizCommomUtil.isCanCal(resultObj, errorMap);
            if (!canCal) {
                continue;
            }
            Boolean isUpdate = Boolean.TRUE;
            // No existing result means a new record with the next reserved id, later routed to the
            // insert list.
            if (null == resultObj) {
                isUpdate = Boolean.FALSE;
                resultObj = BusinessDataServiceHelper.newDynamicObject(RESULT_FORM_ID);
                resultObj.set("id", genLongIds[index++]);
            }
            // calRisk receives the result id, the shifted overall start date and this period's
            // bounds. Its map supplies the json, level, score, description and result, plus the
            // flag strings read below.
            Map<String, String> map = RiskCalSerivce.calRisk(resultObj.getString("id"), eleCode2InfoMap, risk.getString("risktype"), runOrgid, riskNumber, DateUtils.format(startdate), DateUtils.format(dateMap.get("startdate")), DateUtils.format(dateMap.get("enddate")));
            if (map == null) {
                continue;
            }
            resultObj.set(FIELD_RISK, risk);
            resultObj.set(FIELD_RISK_JSON ,map.get(FIELD_RISK_JSON));
            resultObj.set(FIELD_RUNORG, runOrg);
            resultObj.set(FIELD_LAST_UPDATE_BY, RequestContext.get().getUserId());

            resultObj.set(FIELD_START_DATE, dateMap.get("startdate"));
            resultObj.set(FIELD_END_DATE, dateMap.get("enddate"));
            resultObj.set(FIELD_ASSIGNORG, obj.get("assignorg"));
            resultObj.set(FIELD_PLANNUMBER, obj.get(FIELD_PLANNUMBER));
            resultObj.set(FIELD_RUNTIME, new Date());

            resultObj.set(FIELD_RISK_LEVEL, map.get("risklevel"));
            resultObj.set(FIELD_RISK_SCORE, map.get(FIELD_RISK_SCORE));
            resultObj.set(FIELD_RISK_DESC, map.get(FIELD_RISK_DESC));
            resultObj.set(FIELD_RESULT, map.get(FIELD_RESULT));
            // A zero denominator or an empty field overrides the calculated level with the error
            // level "4" and blanks the description. The empty-field check runs second, so either
            // flag alone is enough.
            if (TRUE_STRING.equals(map.get("isDenominatorZero"))) {
                resultObj.set(IS_DENOMINATOR_ZERO, Boolean.TRUE);
                resultObj.set(FIELD_RISK_LEVEL, RiskService.FIELD_RISK_LEVEL_CAL_ERROR);
                resultObj.set(FIELD_RISK_DESC, "");
            } else {
                resultObj.set(IS_DENOMINATOR_ZERO, Boolean.FALSE);
            }
            if (TRUE_STRING.equals(map.get("isEmptyField"))) {
                resultObj.set(IS_EMPTY_FIELD, Boolean.TRUE);
                resultObj.set(FIELD_RISK_LEVEL, RiskService.FIELD_RISK_LEVEL_CAL_ERROR);
                resultObj.set(FIELD_RISK_DESC, "");
            } else {
                resultObj.set(IS_EMPTY_FIELD, Boolean.FALSE);
            }
            // An empty value among the filter fields sets isemptyfield as well, but unlike the
            // flag above it leaves the level and description as calculated.
            List<String> filterFieldValueList = ListUtils.stringToList(map.get("filterFieldValueList"));
            if (filterFieldValueList != null) {
                for (String filterFieldValue : filterFieldValueList) {
                    if (StringUtils.isEmpty(filterFieldValue)) {
                        resultObj.set(IS_EMPTY_FIELD, Boolean.TRUE);
                        break;
                    }
                }
            }


            // Status is reset to to-do on every recalculation unless the result is in the CHANING
            // status.
            if (!DealStatusEnum.CHANING.getCode().equalsIgnoreCase(resultObj.getString(FIELD_STATUS))) {
                resultObj.set(FIELD_STATUS, DealStatusEnum.TO_DO.getCode());
            }
            resultObj.set(FIELD_DEAL_RESULT, "1");
            resultObj.set(FIELD_CALTYPE, caltype);

            setDateStrByCalType(caltype, dateMap, resultObj);

            // Duplicates are checked only within the same list, by run org id, risk id and date
            // string, so the first result for a period label wins.
            boolean isRepeat = false;
            List<DynamicObject> tempList = isUpdate ? resultUpdate : resultInsert;
            for (DynamicObject dynamicObject : tempList) {
                if (runOrgid.equals(dynamicObject.getDynamicObject(FIELD_RUNORG).getString("id"))
                        && risk.getLong("id") == dynamicObject.getDynamicObject(FIELD_RISK).getLong("id")
                        && resultObj.getString(FIELD_DATE_STRING).equals(dynamicObject.getString(FIELD_DATE_STRING))) {
                    isRepeat = true;
                    break;
                }
            }
            if (isRepeat) {
                continue;
            }
            if (isUpdate) {
                resultUpdate.add(resultObj);
            } else {
                resultInsert.add(resultObj);
            }
        }
        if (null != progressBar) {
            progressBar.setPercent(sum);
        }
        return sum;
    }

    /**
     * Builds the period label stored in datestring. Month gives yyyy-MM of the start date and year
     * gives the start year; quarter and half-year take a number from the end date's month. Any
     * other calc type leaves the label unset.
     */
    public static void setDateStrByCalType(String caltype, Map<String, Date> dateMap, DynamicObject resultObj) {
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(caltype)) {
            resultObj.set(FIELD_DATE_STRING, DateUtils.format(dateMap.get(FIELD_START_DATE), "yyyy-MM"));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(caltype)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateMap.get(FIELD_END_DATE));
            // The month index is 0-based, so a quarter ending in June gives (5 + 1) / 3 = 2, and
            // the template prints a literal 0 before it, giving quarter 02.
            int q = (calendar.get(Calendar.MONTH) + 1) / 3;
            resultObj.set(FIELD_DATE_STRING, String.format(ResManager.loadKDString("%1$s年0%2$s季度", "RiskService_0", "taxc-tctrc-common"), DateUtils.format(dateMap.get(FIELD_START_DATE),"yyyy"), q));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(caltype)) {
            resultObj.set(FIELD_DATE_STRING, String.format(ResManager.loadKDString("%s年度", "RiskService_1", "taxc-tctrc-common"), DateUtils.format(dateMap.get(FIELD_START_DATE), "yyyy")));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(caltype)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateMap.get(FIELD_END_DATE));
            // A half ending in June gives (5 + 1) / 6 = 1 and the upper-half word. December gives
            // 2, and any value other than 1 picks the lower-half word.
            int q = (calendar.get(Calendar.MONTH) + 1) / 6 ;
            String param = q == 1 ? ResManager.loadKDString("上", "RiskService_4", "taxc-tctrc-common") : ResManager.loadKDString("下", "RiskService_5", "taxc-tctrc-common");
            resultObj.set(FIELD_DATE_STRING, String.format(ResManager.loadKDString("%1$s年%2$s半年度", "RiskService_2", "taxc-tctrc-common"), DateUtils.format(dateMap.get(FIELD_START_DATE), "yyyy"), param));
        }
    }
    /**
     * Writes one tctrc_handle_entity per saved result, by the current user, with result "1", type
     * "sdjs" and decs as the handling note. Each pk entry must be a DynamicObject, since it is
     * cast to read the result id.
     */
    public static void generateHandleEntity(String decs, List<Object> pkList) {
        Object[] pkarray = pkList.toArray(new Object[0]);
        String userId = RequestContext.get().getUserId();
        List<DynamicObject> list = new ArrayList<>(pkList.size());
        for (Object obj : pkarray) {
            DynamicObject dobj = (DynamicObject) obj;
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tctrc_handle_entity");
            dynamicObject.set("handler", userId);
            dynamicObject.set("result", "1");
            dynamicObject.set("time", new Date());
            dynamicObject.set("resultid", dobj.getString("id"));
            dynamicObject.set("type", "sdjs");
            dynamicObject.set("handleoption", decs);
            list.add(dynamicObject);
        }
        // All handle records go out in a single save; an empty pkList saves an empty array.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }


}
