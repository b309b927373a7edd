/*
 * Holds the outcome of calculating one element for one organization and fetch window: the
 * element's id, code and name, the value kept as a string, the calculation cycle, the run time, a
 * second pair of element dates, flags for a zero divisor and for an empty fetched field, and
 * fields for persistence. Every field is a plain property with no checks.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.io.Serializable;
import java.util.Date;

public class ElementCalculateResultDo implements Serializable {
    private Long elementId;

    private String elementCode;

    private String elementName;
    /**
     * 组织id
     */
    private String orgId;

    /**
     * 取数开始时间
     */
    private Date startDate;

    /**
     * 取数结束时间
     */
    private Date endDate;

    /**
     * 计算结果
     */
    private String value;

    /**
     * 计算维度
     */
    private Integer elementCalCycle;

    /**
     * 运行时间
     */
    private Date runTime;

    /**
     * eleStartDate and eleEndDate are separate from startDate and endDate and are filled only from
     * their own constructor arguments or setters.
     */
    private Date eleStartDate;

    private Date eleEndDate;
    /**
     * 除数为0
     */
    private Boolean isDenominatorZero;
    /**
     * 取数服务有跟新字段返回空值
     */
    private Boolean isEmptyField;
    //是否存入数据库
    private Boolean isSaveDb = false;

    /**
     * Not set by either constructor, so it stays null until setElementResultId is called.
     */
    private String elementResultId;


    /**
     * Takes elementCalCycle as its last argument although the field is declared earlier, so
     * argument order differs from field order; isSaveDb keeps its default of false and
     * elementResultId stays null.
     */
    public ElementCalculateResultDo(Long elementId, String elementCode, String elementName, String orgId, Date startDate, Date endDate, String value, Date runTime, Date eleStartDate, Date eleEndDate, Boolean isDenominatorZero, Boolean isEmptyField, Integer elementCalCycle) {
        this.elementId = elementId;
        this.elementCode = elementCode;
        this.elementName = elementName;
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.value = value;
        this.runTime = runTime;
        this.eleStartDate = eleStartDate;
        this.eleEndDate = eleEndDate;
        this.isDenominatorZero = isDenominatorZero;
        this.isEmptyField = isEmptyField;
        this.elementCalCycle = elementCalCycle;

    }

    /**
     * Leaves every field null except isSaveDb, which starts false from its initializer.
     */
    public ElementCalculateResultDo() {
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getRunTime() {
        return runTime;
    }

    public void setRunTime(Date runTime) {
        this.runTime = runTime;
    }

    public Date getEleStartDate() {
        return eleStartDate;
    }

    public void setEleStartDate(Date eleStartDate) {
        this.eleStartDate = eleStartDate;
    }

    public Date getEleEndDate() {
        return eleEndDate;
    }

    public void setEleEndDate(Date eleEndDate) {
        this.eleEndDate = eleEndDate;
    }

    /**
     * Returns the Boolean as stored, so it can be null when never set; unboxing it straight into a
     * boolean would throw.
     */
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

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    /**
     * Starts at false from the field initializer, so unlike the other flags it is non-null unless
     * setSaveDb(null) is called.
     */
    public Boolean getSaveDb() {
        return isSaveDb;
    }

    public Integer getElementCalCycle() {
        return elementCalCycle;
    }

    public void setElementCalCycle(Integer elementCalCycle) {
        this.elementCalCycle = elementCalCycle;
    }

    public void setSaveDb(Boolean saveDb) {
        isSaveDb = saveDb;
    }

    public String getElementResultId() {
        return elementResultId;
    }

    public void setElementResultId(String elementResultId) {
        this.elementResultId = elementResultId;
    }
}
