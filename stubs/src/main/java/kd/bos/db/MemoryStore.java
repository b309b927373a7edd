// Stand-in for the host platform: the in-memory database behind the data services, and the
// metadata registration the real host would read from its deployed metadata.
package kd.bos.db;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Objects are kept by entity name and id as copies. Ids come from one sequence, so an id is
 * unique across entities and find(id) needs no entity name.
 */
public final class MemoryStore {

    private static final Pattern ID = Pattern.compile("\\d+");
    private static final long FIRST_ID = 100001L;

    private static Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, String> FORMS = new HashMap<>();
    private static final Map<String, Map<String, Object>> DEFAULTS = new HashMap<>();
    private static long nextId = FIRST_ID;

    static {
        deploy();
    }

    private MemoryStore() {
    }

    /** Drops all objects and registered metadata, restarts the id sequence and deploys the host's metadata again. */
    public static synchronized void reset() {
        data = new LinkedHashMap<>();
        TYPES.clear();
        FORMS.clear();
        DEFAULTS.clear();
        nextId = FIRST_ID;
        deploy();
    }

    /** The metadata the host deploys with the application: the workflow bill is a form over the run result, which starts as temp. */
    private static void deploy() {
        register("tctrc_risk_run_result", "billstatus=A");
        registerForm("tctrc_riskresult_handle", "tctrc_risk_run_result");
    }

    // ---------------------------------------------------------------- metadata

    /**
     * Registers a bill entity. spec: comma separated properties, "name" plain, "name:entity" a
     * reference to entity, "name@typeProp" an item-class reference, "name(...)" an entry (an entry
     * inside an entry is a sub-entry), "name#grp" a field in table group grp, "name=value" a field
     * that new objects start with at that value.
     */
    public static MainEntityType register(String entity, String spec) {
        return register(new BillEntityType(entity), spec);
    }

    /** Registers a form over a stored entity: both names read and write the same objects. */
    public static synchronized void registerForm(String form, String entity) {
        FORMS.put(form, entity);
    }

    /** The stored entity a form or entity name reads. */
    public static synchronized String table(String entity) {
        return FORMS.getOrDefault(entity, entity);
    }

    /** The values new objects of the entity start with. */
    public static synchronized Map<String, Object> defaults(String entity) {
        return DEFAULTS.getOrDefault(table(entity), new HashMap<>());
    }

    /** Registers a basedata entity (spec as in register). */
    public static MainEntityType registerBasedata(String entity, String spec) {
        return register(new BasedataEntityType(entity), spec);
    }

    private static synchronized MainEntityType register(MainEntityType type, String spec) {
        addProperties(type, spec == null ? "" : spec, 0);
        TYPES.put(type.getName(), type);
        return type;
    }

    private static void addProperties(DynamicObjectType type, String spec, int depth) {
        for (String item : splitTop(spec)) {
            int open = item.indexOf('(');
            if (open > 0) {
                String name = item.substring(0, open).trim();
                DynamicObjectType itemType = new DynamicObjectType(name);
                itemType.setParent(type);
                itemType.getPrimaryKey().setAlias(depth == 0 ? "fentryid" : "fdetailid");
                addProperties(itemType, item.substring(open + 1, item.lastIndexOf(')')), depth + 1);
                type.addProperty(depth == 0 ? new EntryProp(name, itemType) : new SubEntryProp(name, itemType));
                continue;
            }
            int eq = item.indexOf('=');
            if (eq > 0) {
                DEFAULTS.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>()).put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
                item = item.substring(0, eq).trim();
            }
            String group = null;
            if (item.contains("#")) {
                group = item.substring(item.indexOf('#') + 1).trim();
                item = item.substring(0, item.indexOf('#')).trim();
            }
            FieldProp prop;
            if (item.contains(":")) {
                prop = new BasedataProp(item.substring(0, item.indexOf(':')).trim(), item.substring(item.indexOf(':') + 1).trim());
            } else if (item.contains("@")) {
                prop = new ItemClassProp(item.substring(0, item.indexOf('@')).trim(), item.substring(item.indexOf('@') + 1).trim());
            } else {
                prop = new FieldProp(item);
            }
            prop.setTableGroup(group);
            type.addProperty(prop);
        }
    }

    private static List<String> splitTop(String spec) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : spec.toCharArray()) {
            if (c == ',' && depth == 0) {
                items.add(cur.toString().trim());
                cur.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            cur.append(c);
        }
        items.add(cur.toString().trim());
        items.removeIf(String::isEmpty);
        return items;
    }

    /** The registered type, or one inferred from the stored objects of that entity. */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type != null) {
            return type;
        }
        type = new BillEntityType(entity);
        infer(type, all(entity));
        return type;
    }

    private static void infer(DynamicObjectType type, Collection<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            for (String key : row.keys()) {
                if (key.contains(".") || type.getProperty(key) != null) {
                    continue;
                }
                Object v = row.get(key);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectType itemType = new DynamicObjectType(key);
                    itemType.setParent(type);
                    List<DynamicObject> entryRows = new ArrayList<>();
                    for (DynamicObject r : rows) {
                        if (r.get(key) instanceof DynamicObjectCollection) {
                            entryRows.addAll((DynamicObjectCollection) r.get(key));
                        }
                    }
                    infer(itemType, entryRows);
                    type.addProperty(type.getParent() == null ? new EntryProp(key, itemType) : new SubEntryProp(key, itemType));
                } else if (v instanceof DynamicObject) {
                    type.addProperty(new BasedataProp(key, ((DynamicObject) v).getDynamicObjectType().getName()));
                } else if (v != null) {
                    type.addProperty(new FieldProp(key));
                }
            }
        }
    }

    // ---------------------------------------------------------------- objects

    public static synchronized long[] nextIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }

    /** Whether a value reads as an id (a whole number). */
    public static boolean isId(Object v) {
        return v instanceof Long || v instanceof Integer || (v instanceof String && ID.matcher((String) v).matches());
    }

    private static Object key(Object id) {
        return isId(id) ? (Object) Long.valueOf(id.toString()) : id;
    }

    /** The stored object with that id, of any entity, or null (not a copy). */
    public static synchronized DynamicObject find(Object id) {
        if (id == null) {
            return null;
        }
        Object key = key(id);
        for (Map<Object, DynamicObject> objects : data.values()) {
            DynamicObject d = objects.get(key);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /** The stored object with that id of the entity (or of the entity a form is over), or null (not a copy). */
    public static synchronized DynamicObject find(Object id, String entity) {
        Map<Object, DynamicObject> objects = data.get(table(entity));
        return id == null || objects == null ? null : objects.get(key(id));
    }

    /** The stored objects of an entity (not copies). */
    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> objects = data.get(table(entity));
        return objects == null ? new ArrayList<>() : new ArrayList<>(objects.values());
    }

    /** Gives the object (and its entry rows) ids where missing and stores a copy. */
    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        data.computeIfAbsent(table(obj.getDynamicObjectType().getName()), k -> new LinkedHashMap<>())
                .put(key(obj.getPkValue()), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || "".equals(id.toString().trim()) || "0".equals(id.toString().trim())) {
            obj.set("id", nextIds(1)[0]);
        }
        for (String k : obj.keys()) {
            Object v = obj.get(k);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void remove(String entity, Object id) {
        Map<Object, DynamicObject> objects = data.get(table(entity));
        if (objects != null) {
            objects.remove(key(id));
        }
    }

    /** A copy of the whole store, for restore. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        data.forEach((entity, objects) -> {
            Map<Object, DynamicObject> c = new LinkedHashMap<>();
            objects.forEach((k, v) -> c.put(k, v.copy()));
            copy.put(entity, c);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, Map<Object, DynamicObject>>) snapshot;
    }

    // ---------------------------------------------------------------- queries

    /** The stored objects of the entity that any row of which (header with entry rows) passes the filters. */
    public static synchronized List<DynamicObject> match(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject header : all(entity)) {
            if (!rows(header, Collections.emptyList(), filters).isEmpty()) {
                found.add(header);
            }
        }
        return found;
    }

    /**
     * The flat rows of a query: one per header, or one per entry row when a selected or filtered
     * path goes into an entry (header values repeated; a header without rows gives one row).
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            columns.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        List<String> paths = new ArrayList<>();
        columns.forEach(c -> paths.add(c[0]));
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                orders.add(new String[]{parts[0], parts.length > 1 ? parts[1] : "asc"});
                paths.add(parts[0]);
            }
        }
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        for (DynamicObject header : all(entity)) {
            ctxs.addAll(rows(header, paths, filters));
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String path = orders.get(i)[0];
            Comparator<Map<String, DynamicObject>> cmp = (a, b) -> compare(first(a, path), first(b, path));
            ctxs.sort("desc".equalsIgnoreCase(orders.get(i)[1]) ? cmp.reversed() : cmp);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, DynamicObject> ctx : ctxs) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : columns) {
                Object v = first(ctx, c[0]);
                row.set(c[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(row);
        }
        return result;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
        if (isNumeric(a) && isNumeric(b)) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || (v instanceof String && ((String) v).matches("[-+]?\\d+(\\.\\d+)?"));
    }

    /** The row contexts (entry path -> row, "" -> header) of a header that pass the filters. */
    private static List<Map<String, DynamicObject>> rows(DynamicObject header, List<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        List<QFilter> active = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    active.add(f);
                    all.addAll(f.properties());
                }
            }
        }
        TreeSet<String> prefixes = new TreeSet<>(Comparator.comparingInt((String s) -> s.split("\\.").length).thenComparing(s -> s));
        for (String path : all) {
            String[] segs = path.split("\\.");
            for (int i = 1; i < segs.length; i++) {
                prefixes.add(String.join(".", java.util.Arrays.copyOfRange(segs, 0, i)));
            }
        }
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        Map<String, DynamicObject> start = new HashMap<>();
        start.put("", header);
        ctxs.add(start);
        for (String prefix : prefixes) {
            int dot = prefix.lastIndexOf('.');
            String parentPrefix = dot < 0 ? "" : prefix.substring(0, dot);
            String seg = prefix.substring(dot + 1);
            if (!isEntry(ctxs, parentPrefix, seg)) {
                continue;
            }
            List<Map<String, DynamicObject>> expanded = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject parent = ctx.get(parentPrefix);
                Object v = parent == null ? null : parent.get(seg);
                if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        Map<String, DynamicObject> c = new HashMap<>(ctx);
                        c.put(prefix, row);
                        expanded.add(c);
                    }
                } else {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(prefix, null);
                    expanded.add(c);
                }
            }
            ctxs = expanded;
        }
        ctxs.removeIf(ctx -> !active.stream().allMatch(f -> f.test(p -> values(ctx, p))));
        return ctxs;
    }

    private static boolean isEntry(List<Map<String, DynamicObject>> ctxs, String parentPrefix, String seg) {
        for (Map<String, DynamicObject> ctx : ctxs) {
            if (!ctx.containsKey(parentPrefix)) {
                return false;
            }
            DynamicObject parent = ctx.get(parentPrefix);
            if (parent != null) {
                IDataEntityProperty p = parent.getDynamicObjectType().getProperty(seg);
                if (p instanceof ICollectionProperty || parent.get(seg) instanceof DynamicObjectCollection) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object first(Map<String, DynamicObject> ctx, String path) {
        List<Object> found = values(ctx, path);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The values of a path in a row context: read from the deepest entry row the path goes through. */
    private static List<Object> values(Map<String, DynamicObject> ctx, String path) {
        String prefix = "";
        for (String p : ctx.keySet()) {
            if (path.startsWith(p + ".") && p.length() > prefix.length()) {
                prefix = p;
            }
        }
        DynamicObject row = ctx.get(prefix);
        if (row == null) {
            return new ArrayList<>();
        }
        return row.getAll(prefix.isEmpty() ? path : path.substring(prefix.length() + 1));
    }

    /** The table fields of the registered types: the key column and each plain or reference field of that table. */
    public static synchronized List<FieldInfo> fields(String table) {
        List<FieldInfo> fields = new ArrayList<>();
        for (MainEntityType type : TYPES.values()) {
            addFields(type, table, fields);
        }
        return fields;
    }

    private static void addFields(DynamicObjectType type, String table, List<FieldInfo> fields) {
        List<IDataEntityProperty> own = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                addFields((DynamicObjectType) ((ICollectionProperty) p).getItemType(), table, fields);
                continue;
            }
            String group = p.getTableGroup();
            String t = group == null || group.trim().isEmpty() ? type.getAlias() : type.getAlias() + "_" + group;
            if (t.equalsIgnoreCase(table)) {
                own.add(p);
            }
        }
        if (!own.isEmpty() && !own.contains(type.getPrimaryKey())) {
            own.add(0, type.getPrimaryKey());
        }
        for (IDataEntityProperty p : own) {
            fields.add(new FieldInfo(p.getAlias(), p.getDbType() == Types.BIGINT ? "bigint" : "varchar", p.getName()));
        }
    }
}
