// Stand-in for the tax base library: the business data each tax org is mapped to (tctb_org_mapping).
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * A tctb_org_mapping object maps one org, for one category (tax type) and an optional period
 * ("startdate", "enddate", open when empty), under one access map ("mappingid"), to business
 * data: one "entryentity" row per "businessid". "flexdim" names the flex dimension the access
 * map fills.
 */
public final class TaxcOrgMappingDataServiceHelper {

    static final String ORG_MAPPING = "tctb_org_mapping";

    private TaxcOrgMappingDataServiceHelper() {
    }

    /**
     * The mappings of the org and category in force at some time of start..end, one per access
     * map: [{mappingId: Long, detail: [{businessid: ...}]}].
     */
    public static TaxResult<List<Map<String, Object>>> getOrgMappingInfoByOrgIdAndCategoryId(Long orgId, Long categoryId, Date startDate, Date endDate) {
        QFilter filter = new QFilter("org", "=", orgId).and("category", "=", categoryId);
        Map<Long, List<Map<String, Object>>> details = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG_MAPPING, "mappingid,startdate,enddate,entryentity.businessid", new QFilter[]{filter})) {
            Date from = row.getDate("startdate");
            Date to = row.getDate("enddate");
            Object businessId = row.get("entryentity.businessid");
            if ((from != null && endDate != null && from.after(endDate)) || (to != null && startDate != null && to.before(startDate))) {
                continue;
            }
            List<Map<String, Object>> detail = details.computeIfAbsent(row.getLong("mappingid"), k -> new ArrayList<>());
            if (businessId != null) {
                Map<String, Object> item = new HashMap<>(2);
                item.put("businessid", businessId);
                detail.add(item);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>(details.size());
        details.forEach((mappingId, detail) -> {
            Map<String, Object> info = new HashMap<>(4);
            info.put("mappingId", mappingId);
            info.put("detail", detail);
            result.add(info);
        });
        return new TaxResult<>(true, null, result);
    }
}
