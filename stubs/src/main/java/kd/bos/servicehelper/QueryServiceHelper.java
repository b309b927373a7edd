// Stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * Rows keyed by the selected paths ("a,b.c,d as e,entryentity.f"), in select order; one row
     * per entry row when a selected or filtered path goes into an entry. orderBy like "runtime asc".
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entity, selectFields, filters, orderBy);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The ids of the matching objects, at most limit of them (a negative limit: all). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy)) {
            ids.add(row.get("id"));
        }
        List<Object> result = new ArrayList<>(ids);
        return limit < 0 || limit >= result.size() ? result : result.subList(0, limit);
    }
}
