/*
 * Builds QFilters from a field-to-values map and runs one query of the org entity, always
 * returning the same five columns.
 */
package kd.taxc.tctrc.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the stored orgs (entity bos_org). Each row has id, number, name, parent (the parent org's
 * id) and status.
 */
public class OrgServiceHelper extends AbstractServiceHelper {

    private static final String ORG_ENTITY = "bos_org";

    private static final String ORG_FIELDS = "id,number,name,parent,status";

    public static DynamicObjectCollection getOrgLists() {
        return queryOrgListByCondition(null);
    }

    /**
     * The orgs whose every named field holds one of its listed values, e.g. {"id": [1, 2],
     * "status": ["1"]}. A null or empty condition gives all orgs.
     */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> condition) {
        List<QFilter> filters = new ArrayList<>();
        if (condition != null) {
            // One "in" filter per map entry. The filters go together to one query, so a row must
            // match all of them.
            condition.forEach((field, values) -> filters.add(new QFilter(field, "in", values)));
        }
        // With no condition the array is empty and the query is unfiltered.
        return QueryServiceHelper.query(ORG_ENTITY, ORG_FIELDS, filters.toArray(new QFilter[0]));
    }
}
