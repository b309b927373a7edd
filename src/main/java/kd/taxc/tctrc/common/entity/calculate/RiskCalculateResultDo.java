/*
 * Holds the outcome of one risk calculation: the risk verdict as level, score, description, result
 * text and JSON, flags for a zero divisor and an empty field, the records behind it, and the
 * context it ran in. It has no explicit constructor, so every field, Booleans included, starts
 * null until a setter fills it. The run and assigned organization, plan number, date window and
 * period label carry the same names and types as on RiskCalculateParamDo.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class RiskCalculateResultDo implements Serializable {
    /**
     * 风险计算结果主键
     */
    private String resultId;
    /**
     * 风险级别
     */
    private String riskLevel;
    /**
     * 风险分数
     */
    private String riskScore;
    /**
     * 风险描述
     */
    private String riskDesc;

    /**
     * Boxed flags with no default: a result never given them returns null from the getters, and
     * unboxing that into a boolean throws.
     */
    private Boolean isDenominatorZero;
    private Boolean isEmptyField;

    private String result;

    /**
     * Kept as an unparsed string; nothing here reads or checks its JSON content.
     */
    private String json;

    /**
     * The lists are stored and returned by reference, so changes made through a getter's result
     * alter this object; each stays null until set.
     */
    private List<DynamicObject> resultRecords;

    private List<String> recordValueList;

    private List<String> filterFieldValueList;

    /**
     * Stored by reference as given; this class reads nothing from it.
     */
    private DynamicObject riskObject;

    private DynamicObject runOrg;
    private DynamicObject assignOrg;
    private String planNumber;

    /**
     * The dates are independent of dateString here; changing them does not update the label.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Unlike RiskCalculateParamDo, which computes its label from the cycle and dates on each call,
     * this class only stores whatever label a caller sets.
     */
    private String dateString;

    public String getResultId() {
        return resultId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

    public String getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(String riskScore) {
        this.riskScore = riskScore;
    }

    public String getRiskDesc() {
        return riskDesc;
    }

    public void setRiskDesc(String riskDesc) {
        this.riskDesc = riskDesc;
    }

    public Boolean getDenominatorZero() {
        return isDenominatorZero;
    }

    public void setDenominatorZero(Boolean denominatorZero) {
        isDenominatorZero = denominatorZero;
    }

    public Boolean getEmptyField() {
        return isEmptyField;
    }

    public void setEmptyField(Boolean emptyField) {
        isEmptyField = emptyField;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List<DynamicObject> getResultRecords() {
        return resultRecords;
    }

    public void setResultRecords(List<DynamicObject> resultRecords) {
        this.resultRecords = resultRecords;
    }

    public List<String> getRecordValueList() {
        return recordValueList;
    }

    public void setRecordValueList(List<String> recordValueList) {
        this.recordValueList = recordValueList;
    }

    public List<String> getFilterFieldValueList() {
        return filterFieldValueList;
    }

    public void setFilterFieldValueList(List<String> filterFieldValueList) {
        this.filterFieldValueList = filterFieldValueList;
    }

    public DynamicObject getRiskObject() {
        return riskObject;
    }

    public void setRiskObject(DynamicObject riskObject) {
        this.riskObject = riskObject;
    }

    public DynamicObject getAssignOrg() {
        return assignOrg;
    }

    public DynamicObject getRunOrg() {
        return runOrg;
    }

    public void setRunOrg(DynamicObject runOrg) {
        this.runOrg = runOrg;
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

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }
}
