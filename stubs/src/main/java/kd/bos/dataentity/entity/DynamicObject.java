// Stand-in for the host platform: a data object of an entity, its values kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;

/**
 * Values are kept in insertion order (a query row keeps its select order, read by get(int)).
 * A reference holds a DynamicObject or an id; dotted paths walk references (an id is looked up
 * in the store) and entries (every row; get returns the first value found).
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The names that hold a value, in order. */
    public List<String> keys() {
        return new ArrayList<>(values.keySet());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String path) {
        List<Object> found = getAll(path);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The i-th value (the i-th selected column of a query row). */
    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    /** Every value the path reaches (several when it goes through entry rows or lists). */
    public List<Object> getAll(String path) {
        List<Object> out = new ArrayList<>();
        walk(this, path.split("\\."), 0, out, false);
        return out;
    }

    private static void walk(Object at, String[] segs, int i, List<Object> out, boolean nested) {
        if (i == segs.length) {
            out.add(at);
        } else if (at instanceof Collection) {
            for (Object el : (Collection<?>) at) {
                walk(el, segs, i, out, true);
            }
        } else if (at instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) at;
            String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
            if (i < segs.length - 1 && d.values.containsKey(rest)) {
                out.add(d.values.get(rest));
            } else if (d.values.containsKey(segs[i])) {
                walk(d.values.get(segs[i]), segs, i + 1, out, true);
            } else if (nested && d.getPkValue() != null && MemoryStore.find(d.getPkValue()) != null
                    && MemoryStore.find(d.getPkValue()) != d) {
                // a reference holding only part of the object: read the stored one
                walk(MemoryStore.find(d.getPkValue()), segs, i, out, true);
            } else if (segs[i].endsWith("_id") && d.values.containsKey(segs[i].substring(0, segs[i].length() - 3))) {
                walk(idOf(d.values.get(segs[i].substring(0, segs[i].length() - 3))), segs, i + 1, out, true);
            } else if (i == segs.length - 1) {
                out.add(null);
            }
        } else if (at != null && MemoryStore.isId(at)) {
            if ("id".equals(segs[i]) && i == segs.length - 1) {
                out.add(at);
            } else {
                DynamicObject stored = MemoryStore.find(at);
                if (stored != null) {
                    walk(stored, segs, i, out, true);
                }
            }
        }
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public String getString(String path) {
        return toText(get(path));
    }

    private static String toText(Object v) {
        v = idOf(v);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public long getLong(String path) {
        return toNumber(get(path)).longValue();
    }

    public BigDecimal getBigDecimal(String path) {
        return toNumber(get(path));
    }

    public BigDecimal getBigDecimal(int index) {
        return toNumber(get(index));
    }

    private static BigDecimal toNumber(Object v) {
        v = idOf(v);
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    /** "true" and "1" are true. */
    public boolean getBoolean(String path) {
        Object v = get(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v == null ? "" : v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public Date getDate(String path) {
        Object v = get(path);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** The referenced object (an id is looked up in the store and copied), or null. */
    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v != null && MemoryStore.isId(v)) {
            DynamicObject stored = MemoryStore.find(v);
            return stored == null ? null : stored.copy();
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    /** The entry rows; an empty entry is created and kept when absent. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = path.contains(".") ? get(path) : values.get(path);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type.getProperty(path);
        DynamicObjectType itemType;
        if (p instanceof ICollectionProperty) {
            itemType = (DynamicObjectType) ((ICollectionProperty) p).getItemType();
        } else {
            itemType = new DynamicObjectType(path);
            itemType.setParent(type);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        if (v instanceof Collection) {
            for (Object el : (Collection<?>) v) {
                if (el instanceof DynamicObject) {
                    rows.add((DynamicObject) el);
                }
            }
        }
        if (!path.contains(".")) {
            values.put(path, rows);
        }
        return rows;
    }

    /** A deep copy: entries and held references are copied too. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType());
            for (DynamicObject row : src) {
                rows.add(row.copy());
            }
            return rows;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
