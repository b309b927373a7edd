/*
 * Carries the inputs for calculating one risk element: element code, tax-paying organization id, a
 * start and end date, and the configured risk calculation period. The constructor sets all five
 * values and setters can change each one afterwards.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.io.Serializable;
import java.util.Date;

import kd.taxc.tctrc.common.util.DateUtils;

public class RiskElementCalculateParamDo implements Serializable {
    /**
     * 计算元素
     */
    private String elementCode;
    /**
     * 纳税主体
     */
    private String orgId;
    /**
     * 开始日期
     */
    private Date startDate;
    /**
     * 结束日期
     */
    private Date endDate;
    /**
     * 配置的风险计算口径
     */
    private String riskCalculatePeriod;

    public RiskElementCalculateParamDo(String elementCode, String orgId, Date startDate, Date endDate, String riskCalculatePeriod) {
        this.elementCode = elementCode;
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.riskCalculatePeriod = riskCalculatePeriod;
    }

    public String getElementCode() {
        return elementCode;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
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

    public String getRiskCalculatePeriod() {
        return riskCalculatePeriod;
    }

    public void setRiskCalculatePeriod(String riskCalculatePeriod) {
        this.riskCalculatePeriod = riskCalculatePeriod;
    }

    @Override
    public String toString() {
        // Only orgId and the two formatted dates go into the text; elementCode and
        // riskCalculatePeriod are left out. Two parameter objects that differ only in element or
        // period therefore print the same, for example "100_<start>_<end>" when orgId is "100".
        return this.orgId + "_" + DateUtils.format(startDate) + "_" + DateUtils.format(endDate);
    }
}
