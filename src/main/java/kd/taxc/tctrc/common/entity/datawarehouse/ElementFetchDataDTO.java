/*
 * Bundles the inputs needed to fetch data for one element calculation. The element calculation
 * object, the list of data source records and a string-to-string rule map come in through the
 * constructor. The organization ids, date range, main and sub entity names, selected fields and
 * access logic are filled in afterwards through setters.
 */
package kd.taxc.tctrc.common.entity.datawarehouse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateDo;

public class ElementFetchDataDTO implements Serializable {
    private List<Long> orgIds;
    /**
     * The range bounds are held as Long values, not as Date objects.
     */
    private Long startDate;
    private Long endDate;
    private String mainEntityName;
    private String subEntityName;
    private String selectFields;
    private String accessLogic;
    /**
     * The data source records are DynamicObject instances from the platform's data entity model.
     */
    private List<DynamicObject> datasourceList;
    private Map<String, String> ruleMap;
    private ElementCalculateDo elementCalculateDo;

    /**
     * Only these three fields are set here; orgIds, startDate, endDate, mainEntityName,
     * subEntityName, selectFields and accessLogic stay null until their setters are called.
     */
    public ElementFetchDataDTO(ElementCalculateDo elementCalculateDo, List<DynamicObject> datasourceList, Map<String, String> ruleMap) {
        this.elementCalculateDo = elementCalculateDo;
        this.datasourceList = datasourceList;
        this.ruleMap = ruleMap;
    }


    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public String getSubEntityName() {
        return subEntityName;
    }

    public void setSubEntityName(String subEntityName) {
        this.subEntityName = subEntityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getAccessLogic() {
        return accessLogic;
    }

    public void setAccessLogic(String accessLogic) {
        this.accessLogic = accessLogic;
    }

    public List<DynamicObject> getDatasourceList() {
        return datasourceList;
    }

    public void setDatasourceList(List<DynamicObject> datasourceList) {
        this.datasourceList = datasourceList;
    }

    public Map<String, String> getRuleMap() {
        return ruleMap;
    }

    public void setRuleMap(Map<String, String> ruleMap) {
        this.ruleMap = ruleMap;
    }

    public ElementCalculateDo getElementCalculateDo() {
        return elementCalculateDo;
    }

    public void setElementCalculateDo(ElementCalculateDo elementCalculateDo) {
        this.elementCalculateDo = elementCalculateDo;
    }
}
