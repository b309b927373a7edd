/*
 * Holds four values used together as a grouping key for risk run results: risk id, assigning
 * organization id, running organization id and a date string.
 */
package kd.taxc.tctrc.common.entity.calculate;

public class RiskRunResultGroupKeyDo {
    private Long riskId;
    private Long assignOrgId;
    private Long runOrgId;
    private String dateString;

    /**
     * All four parts are set here at once, and each can be replaced later through its setter.
     */
    public RiskRunResultGroupKeyDo(Long riskId, Long assignOrgId, Long runOrgId, String dateString) {
        this.riskId = riskId;
        this.assignOrgId = assignOrgId;
        this.runOrgId = runOrgId;
        this.dateString = dateString;
    }

    public Long getRiskId() {
        return riskId;
    }

    public void setRiskId(Long riskId) {
        this.riskId = riskId;
    }

    public Long getAssignOrgId() {
        return assignOrgId;
    }

    public void setAssignOrgId(Long assignOrgId) {
        this.assignOrgId = assignOrgId;
    }

    public Long getRunOrgId() {
        return runOrgId;
    }

    public void setRunOrgId(Long runOrgId) {
        this.runOrgId = runOrgId;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }
}
