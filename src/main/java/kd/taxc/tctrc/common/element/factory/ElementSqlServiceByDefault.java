/*
 * Answers element queries for a data source without a child table by handing them to the
 * single-table read of AbstractElementSqlService. Every other operation is inherited unchanged.
 */
package kd.taxc.tctrc.common.element.factory;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单表查询要素值
 */
public class ElementSqlServiceByDefault extends AbstractElementSqlService {

    @Override
    public DynamicObjectCollection queryElement(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                                DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
                                                String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        // subname and tabletype are dropped here, so they have no effect on this read.
        return queryDataByDefaultWay(orgid, startDate, endDate, ruleMap, orgstate, datastate, name, selectFields,
                yearstate, monthstate, startDateStr, endDateStr, dataType);
    }
}
