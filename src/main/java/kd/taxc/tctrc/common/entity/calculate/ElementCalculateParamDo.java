/*
 * Bundles the inputs of one element calculation: the element, organization, write-back month,
 * fetch start and end and the formula, plus an optional period string. Its toString joins the
 * element number, organization and fetch window with underscores into one readable text.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.util.DateUtils;

public class ElementCalculateParamDo  implements Serializable {
    //元素对象
    private DynamicObject element;
    //取数组织
    private String orgId;
    //写回年月
    private Date originalStartDate;
    //取数开始年月
    private Date startDate;
    //取数截止年月
    private Date endDate;
    //元素公式
    private String formula;

    //时间范围
    private String riskCalculatePeriod;

    /**
     * riskCalculatePeriod is not a constructor argument and stays null until
     * setRiskCalculatePeriod is called.
     */
    public ElementCalculateParamDo(DynamicObject element,String orgId,Date originalStartDate,Date startDate,Date endDate,String formula){
        this.element = element;
        this.orgId = orgId;
        this.originalStartDate = originalStartDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.formula = formula;
    }

    public DynamicObject getElement() {
        return element;
    }

    public void setElement(DynamicObject element) {
        this.element = element;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getOriginalStartDate() {
        return originalStartDate;
    }

    public void setOriginalStartDate(Date originalStartDate) {
        this.originalStartDate = originalStartDate;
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



    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getRiskCalculatePeriod() {
        return riskCalculatePeriod;
    }

    public void setRiskCalculatePeriod(String riskCalculatePeriod) {
        this.riskCalculatePeriod = riskCalculatePeriod;
    }

    /**
     * Builds number_orgId_start_end, reading "number" from the element and formatting both dates
     * with the one-argument DateUtils.format; the element must be non-null or the call fails, and
     * a null orgId prints as "null". Two objects that differ only in originalStartDate, formula or
     * riskCalculatePeriod give the same text.
     */
    @Override
    public String toString() {
        return element.getString("number") + "_" + orgId + "_" + DateUtils.format(startDate) + "_" + DateUtils.format(endDate);
    }
}
