/*
 * Queries the orgid column of tax main rows, optionally filtered by org attribute and org id. It
 * folds the rows into a list of distinct ids in first-seen order.
 */
package kd.taxc.tctrc.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the stored tax main data (entity tctb_tax_main): one row per tax main, its org in "orgid"
 * and its org attribute in "orgattr" (both references or ids).
 */
public class TaxcMainServiceHelper extends AbstractServiceHelper {

    private static final String TAX_MAIN_ENTITY = "tctb_tax_main";

    /**
     * The org ids of all tax mains, each once, in a new list the caller may change.
     */
    public static List<Long> queryTaxcMainOrgIds() {
        return queryOrgIds(new QFilter[0]);
    }

    /**
     * The org ids of the tax mains whose org attribute is one of attrIds, limited to orgIds unless
     * that is empty. No attribute ids give no orgs.
     */
    public static List<Long> queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(List<Long> orgIds, List<Long> attrIds) {
        // An attribute filter is always needed, so a null or empty list returns a fresh empty list
        // without any query.
        if (attrIds == null || attrIds.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("orgattr", "in", attrIds);
        if (orgIds != null && !orgIds.isEmpty()) {
            // The org limit is added to the same filter, so both conditions must hold.
            filter.and("orgid", "in", orgIds);
        }
        return queryOrgIds(new QFilter[]{filter});
    }

    /**
     * Shared by both lookups; an empty filters array means no filter.
     */
    private static List<Long> queryOrgIds(QFilter[] filters) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TAX_MAIN_ENTITY, "orgid", filters)) {
            Long orgId = row.getLong("orgid");
            // Duplicates are dropped by a list scan, so two rows for org 5 give one 5, at its
            // first position.
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
