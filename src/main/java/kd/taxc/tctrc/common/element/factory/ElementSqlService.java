package kd.taxc.tctrc.common.element.factory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Reads the data of an element rule from its data source table. ElementSqlServiceFactory picks the
 * implementation by the kind of table.
 */
public interface ElementSqlService {

    /**
     * The rows of the table for the org and period under the rule's filter, with the selected fields.
     */
    DynamicObjectCollection queryElement(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                         DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
                                         String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType);

    /**
     * One amount for the org and period, or null when there are no rows.
     */
    BigDecimal queryElementByBalance(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                     DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
                                     String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType);

    /**
     * The fields to select for the configured data source fields; the amount comes first.
     */
    List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String name, String subname, Map<String, String> ruleMap);

    /**
     * The sum of the first selected field over the rule's data source for the org and period, or
     * null when there are no rows.
     */
    BigDecimal queryElementCommonService(String orgid, Date startDate, Date endDate, String tabletype, String name,
                                         String selectFields, Long taxType, Map<String, String> ruleMap);

    /**
     * Like queryElementCommonService with the rule's "fieldidd" as the select key, narrowed by tax
     * type and draft purpose when they are given.
     */
    BigDecimal queryElementByMultiData(String orgid, Date startDate, Date endDate, String tabletype, String name,
                                       String subname, Long taxType, String draftPurpose, Map<String, String> ruleMap);

    /**
     * The selected fields of the rule's data source for the org and period under the filters.
     */
    DataSet fetchDataCommonService(String orgid, Date startDate, Date endDate, String tabletype, String name,
                                   String selectFields, Long taxType, Map<String, String> ruleMap, List<QFilter> filters);
}
