/*
 * Describes one risk calculation request: result id, running and assigned organization, risk id
 * and type, calculation cycle, date window, element id and code, plan number and filter elements.
 * Besides plain properties, it turns the cycle and dates into a period label through
 * getDateString, choosing month, quarter, year or half-year text by matching TimeDeviatedEnum
 * types and loading the wording through ResManager so it can be localized. Unlike the other
 * fields, filterElements starts as an empty list.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.util.DateUtils;

public class RiskCalculateParamDo implements Serializable {
    private String resultId;

    private DynamicObject runOrg;

    private Long riskId;
    /**
     * 风险计算周期
     */
    private String riskCalculateCycle;
    /**
     * 风险类型
     */
    private String riskType;
    /**
     * 开始时间
     */
    private Date startDate;
    /**
     * 结束时间
     */
    private Date endDate;
    /**
     * 元素id
     */
    private Long elementId;
    /**
     * 元素编码
     */
    private String elementCode;
    /**
     * 规则值
     */
    private List<FilterElement> filterElements = new ArrayList<>(0);

    private DynamicObject assignOrg;

    private String planNumber;

    private String dateString;

    /**
     * 构造函数
     * @param resultId
     * @param runOrg
     * @param riskId
     * @param riskType
     * @param riskCalculateCycle
     * @param startDate
     * @param endDate
     * @param assignOrg
     * @param planNumber
     */
    public RiskCalculateParamDo(String resultId, DynamicObject runOrg, Long riskId, String riskType, String riskCalculateCycle, Date startDate, Date endDate, DynamicObject assignOrg, String planNumber) {
        // riskType comes before riskCalculateCycle in the argument list; elementId, elementCode
        // and filterElements are not taken, so they keep null, null and the empty list.
        this.resultId = resultId;
        this.runOrg = runOrg;
        this.riskId = riskId;
        this.riskType = riskType;
        this.riskCalculateCycle = riskCalculateCycle;
        this.startDate = startDate;
        this.endDate = endDate;
        this.assignOrg = assignOrg;
        this.planNumber = planNumber;
    }

    /**
     * Leaves all fields null except filterElements, which is already an empty list.
     */
    public RiskCalculateParamDo() {

    }

    public String getResultId() {
        return resultId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    public DynamicObject getRunOrg() {
        return runOrg;
    }

    public void setRunOrg(DynamicObject runOrg) {
        this.runOrg = runOrg;
    }

    public Long getRiskId() {
        return riskId;
    }

    public void setRiskId(Long riskId) {
        this.riskId = riskId;
    }

    public String getRiskType() {
        return riskType;
    }

    public void setRiskType(String riskType) {
        this.riskType = riskType;
    }

    public String getRiskCalculateCycle() {
        return riskCalculateCycle;
    }

    public void setRiskCalculateCycle(String riskCalculateCycle) {
        this.riskCalculateCycle = riskCalculateCycle;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public String getElementCode() {
        return elementCode;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    /**
     * Non-null unless setFilterElements was given null; the stored list itself is returned, so
     * adding to it changes this object.
     */
    public List<FilterElement> getFilterElements() {
        return filterElements;
    }

    public void setFilterElements(List<FilterElement> filterElements) {
        this.filterElements = filterElements;
    }

    public DynamicObject getAssignOrg() {
        return assignOrg;
    }

    public void setAssignOrg(DynamicObject assignOrg) {
        this.assignOrg = assignOrg;
    }

    public String getPlanNumber() {
        return planNumber;
    }

    public void setPlanNumber(String planNumber) {
        this.planNumber = planNumber;
    }

    /**
     * Computes the label afresh on every call from riskCalculateCycle, startDate and endDate; it
     * does not read the dateString field.
     */
    public String getDateString(){
        return  getDateString(riskCalculateCycle, startDate, endDate);
    }

    /**
     * 获取时间描述
     *
     * @param calType
     * @param startDate
     * @param endDate
     * @return
     */
    private String getDateString(String calType, Date startDate, Date endDate) {
        // Month cycle uses only startDate, formatted as year-month, so a start in month 7 gives
        // its year followed by "-07".
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(calType)) {
            return DateUtils.format(startDate, "yyyy-MM");
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            // The quarter comes from the month of endDate: Calendar months start at 0, so an end
            // in month 3 (index 2) gives (2+1)/3 = 1 and an end in month 12 gives 12/3 = 4, while
            // the year shown still comes from startDate.
            int season = (calendar.get(Calendar.MONTH) + 1) / 3;
            // The pattern puts a literal 0 before the quarter number, so quarter 2 shows as 02 in
            // the localized text.
            return String.format(ResManager.loadKDString("%1$s年0%2$s季度", "RiskCalculateServiceCalHelper_0", "taxc-tctrc-business"), DateUtils.format(startDate, "yyyy"), season);
        } else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(calType)) {
            return String.format(ResManager.loadKDString("%s年度", "RiskCalculateServiceCalHelper_1", "taxc-tctrc-business"), DateUtils.format(startDate, "yyyy"));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(calType)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            // An end in month 6 gives (5+1)/6 = 1 and picks the first of the two half-year labels;
            // month 12 gives 2, and any value other than 1 picks the second.
            int halfYear = (calendar.get(Calendar.MONTH) + 1) / 6;
            String halfYearStr = halfYear == 1 ? ResManager.loadKDString("上", "RiskCalculateServiceCalHelper_2", "taxc-tctrc-business") : ResManager.loadKDString("下", "RiskCalculateServiceCalHelper_3", "taxc-tctrc-business");
            return String.format(ResManager.loadKDString("%1$s年%2$s半年度", "RiskCalculateServiceCalHelper_4", "taxc-tctrc-business"), DateUtils.format(startDate, "yyyy"), halfYearStr);
        }
        // Any other cycle value falls through to an empty string; a null cycle does too, since it
        // is only passed as the argument of equals.
        return "";
    }

}
