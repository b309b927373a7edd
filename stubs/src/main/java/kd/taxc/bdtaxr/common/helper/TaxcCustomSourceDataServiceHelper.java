// Stand-in for the tax base library: reads custom data sources (tctb_custom_datasource) and their business data.
package kd.taxc.bdtaxr.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSource;

/**
 * A data source is one tctb_custom_datasource object: "name" the business entity, and one
 * "entryentity" row per configured field ("fieldname", "fieldsubname" the entity or entry owning
 * it, "orgstate"/"datastate" true on the org and period fields, "accessmap" the comma separated
 * access map ids, "flexstate" true on a flex field).
 */
public final class TaxcCustomSourceDataServiceHelper {

    private static final String DATASOURCE = "tctb_custom_datasource";
    private static final String FIELDS = "id,name,entryentity.id,entryentity.fieldname,entryentity.fieldsubname,"
            + "entryentity.orgstate,entryentity.datastate,entryentity.accessmap,entryentity.flexstate";

    private TaxcCustomSourceDataServiceHelper() {
    }

    /** The data source with its fields; one without fields when none is stored under the id. */
    public static CustomSource queryCustomSource(Long tableId) {
        CustomSource customSource = new CustomSource(tableId);
        for (DynamicObject row : queryFieldRows(tableId)) {
            if (row.get("entryentity.id") == null) {
                continue;
            }
            String accessmap = row.getString("entryentity.accessmap");
            List<Long> accessmapIds = accessmap == null || accessmap.trim().isEmpty() ? new ArrayList<>()
                    : Arrays.stream(accessmap.split(",")).map(s -> Long.valueOf(s.trim())).collect(Collectors.toList());
            customSource.addField(row.getLong("entryentity.id"), fullPropName(row), accessmapIds,
                    row.getBoolean("entryentity.flexstate"));
        }
        return customSource;
    }

    /**
     * The rows of the data source's entity for the org and the period (dates "yyyy-MM-dd", both
     * inclusive) that pass the filters, with the selected fields in select order; null when no
     * data source is stored under the id.
     */
    public static DataSet queryBizDataRetDoc(Long orgId, String startDate, String endDate, Long tableId, String selectKey,
                                             List<QFilter> filters, String orderBy) {
        DynamicObjectCollection fieldRows = queryFieldRows(tableId);
        if (fieldRows.isEmpty()) {
            return null;
        }
        String entity = fieldRows.get(0).getString("name");
        List<QFilter> where = new ArrayList<>();
        String orgField = null;
        for (DynamicObject row : fieldRows) {
            if (row.getBoolean("entryentity.orgstate")) {
                orgField = fullPropName(row);
                where.add(new QFilter(orgField, "=", orgId));
            }
            if (row.getBoolean("entryentity.datastate")) {
                where.add(new QFilter(fullPropName(row), ">=", toDate(startDate)));
                where.add(new QFilter(fullPropName(row), "<=", toDate(endDate)));
            }
        }
        if (orgField == null) {
            throw new KDBizException("The data source " + entity + " has no org field.");
        }
        if (filters != null) {
            filters.stream().filter(Objects::nonNull).forEach(where::add);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectKey, where.toArray(new QFilter[0]), orderBy);
        String[] names = Arrays.stream(selectKey.split(",")).map(s -> {
            String[] parts = s.trim().split("\\s+(?i:as)\\s+");
            return parts[parts.length - 1].trim();
        }).toArray(String[]::new);
        List<Object[]> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object[] value = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                value[i] = row.get(i);
            }
            values.add(value);
        }
        return new DataSet(names, values);
    }

    private static DynamicObjectCollection queryFieldRows(Long tableId) {
        return QueryServiceHelper.query(DATASOURCE, FIELDS, new QFilter[]{new QFilter("id", "=", tableId)});
    }

    /** A field of the data source's own entity stays bare; one of an entry gets the entry's name in front. */
    private static String fullPropName(DynamicObject row) {
        String fieldName = row.getString("entryentity.fieldname");
        String owner = row.getString("entryentity.fieldsubname");
        return owner == null || owner.trim().isEmpty() || owner.equalsIgnoreCase(row.getString("name"))
                ? fieldName : owner + "." + fieldName;
    }

    private static Date toDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException("Not a date: " + text);
        }
    }
}
