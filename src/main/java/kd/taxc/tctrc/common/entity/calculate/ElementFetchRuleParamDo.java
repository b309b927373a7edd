/*
 * Carries the fetch rule settings for one element calculation: a list of rule parameter maps, the
 * start and end offsets kept as raw strings, and start and end dates chosen by data type. Nothing
 * here parses the offsets or computes the dates; the constructor and setters only store what they
 * receive.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ElementFetchRuleParamDo implements Serializable {
    //取数规则参数集合
    private List<Map<String, String>> ruleMapList;

    //取数偏移值
    private String deviatedStartDate;
    private String deviatedEndDate;

    /**
     * Stored as Date values, unlike the two offsets, which stay strings.
     */
    private Date startDateByDataType;
    private Date endDateByDataType;


    /**
     * The rule list is kept by reference, so maps the caller later adds to or removes from it are
     * seen here too.
     */
    public ElementFetchRuleParamDo(List<Map<String, String>> ruleMapList, String deviatedStartDate, String deviatedEndDate, Date startDateByDataType, Date endDateByDataType) {
        this.ruleMapList = ruleMapList;
        this.deviatedStartDate = deviatedStartDate;
        this.deviatedEndDate = deviatedEndDate;
        this.startDateByDataType = startDateByDataType;
        this.endDateByDataType = endDateByDataType;
    }


    public List<Map<String, String>> getRuleMapList() {
        return ruleMapList;
    }

    public void setRuleMapList(List<Map<String, String>> ruleMapList) {
        this.ruleMapList = ruleMapList;
    }

    public Date getStartDateByDataType() {
        return startDateByDataType;
    }

    public void setStartDateByDataType(Date startDateByDataType) {
        this.startDateByDataType = startDateByDataType;
    }

    public Date getEndDateByDataType() {
        return endDateByDataType;
    }

    public void setEndDateByDataType(Date endDateByDataType) {
        this.endDateByDataType = endDateByDataType;
    }

    public String getDeviatedStartDate() {
        return deviatedStartDate;
    }

    public void setDeviatedStartDate(String deviatedStartDate) {
        this.deviatedStartDate = deviatedStartDate;
    }

    public String getDeviatedEndDate() {
        return deviatedEndDate;
    }

    public void setDeviatedEndDate(String deviatedEndDate) {
        this.deviatedEndDate = deviatedEndDate;
    }


}
