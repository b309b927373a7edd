/*
 * Carries one element calculation through its stages: the constructor fixes the element,
 * organization, write-back month, fetch window and formula, and the fetch-rule parameters and the
 * calculation result are attached afterwards through setters. It has the same six constructor
 * fields and period string as ElementCalculateParamDo, plus those two extra slots. No field is
 * checked, so anything passed in, including null, is stored as is.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ElementCalculateDo  implements Serializable {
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
    //取数规则以及偏移时间
    private ElementFetchRuleParamDo elementFetchRuleParam;
    //计算结果
    private ElementCalculateResultDo elementCalculateResult;
    //时间范围
    private String riskCalculatePeriod;

    /**
     * Leaves elementFetchRuleParam, elementCalculateResult and riskCalculatePeriod null, so a
     * caller that reads them must have set them first.
     */
    public ElementCalculateDo(DynamicObject element,String orgId,Date originalStartDate,Date startDate,Date endDate,String formula){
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

    public ElementFetchRuleParamDo getElementFetchRuleParam() {
        return elementFetchRuleParam;
    }

    public void setElementFetchRuleParam(ElementFetchRuleParamDo elementFetchRuleParam) {
        this.elementFetchRuleParam = elementFetchRuleParam;
    }

    /**
     * Null until a caller stores the outcome with setElementCalculateResult; nothing in this class
     * computes it.
     */
    public ElementCalculateResultDo getElementCalculateResult() {
        return elementCalculateResult;
    }

    public void setElementCalculateResult(ElementCalculateResultDo elementCalculateResult) {
        this.elementCalculateResult = elementCalculateResult;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * The constructor does not take this value, so it stays null unless assigned through
     * setRiskCalculatePeriod.
     */
    public String getRiskCalculatePeriod() {
        return riskCalculatePeriod;
    }

    public void setRiskCalculatePeriod(String riskCalculatePeriod) {
        this.riskCalculatePeriod = riskCalculatePeriod;
    }
}
