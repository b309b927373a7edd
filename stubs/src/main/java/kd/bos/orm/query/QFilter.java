// Stand-in for the host platform: a query condition "property cp value" with and/or children.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Compare types: = != <> > >= < <= in "not in" like. Children are applied left to right
 * (a.and(b).or(c) is (a and b) or c). Values compare as numbers when both read as numbers, dates
 * by time, a reference by its id; a null value equals "" and 0 (the database defaults).
 */
public class QFilter {

    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The and/or children; with true also their children, depth first. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (includeChildren) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** This condition and every child condition, each alone, as a flat array. */
    public QFilter[] recombine() {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter(property, cp, value));
        for (QFilterNest nest : nests) {
            Collections.addAll(all, nest.getFilter().recombine());
        }
        return all.toArray(new QFilter[0]);
    }

    /** Every property this filter and its children read. */
    public List<String> properties() {
        List<String> all = new ArrayList<>();
        for (QFilter f : recombine()) {
            all.add(f.property);
        }
        return all;
    }

    /** Whether the values found for each property (any of them) satisfy the filter. */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = testSelf(valuesOf.apply(property));
        for (QFilterNest nest : nests) {
            boolean child = nest.getFilter().test(valuesOf);
            result = "or".equals(nest.getOp()) ? result || child : result && child;
        }
        return result;
    }

    private boolean testSelf(List<Object> found) {
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        for (Object v : found) {
            if (compare(op, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(String op, Object left) {
        switch (op) {
            case "=":
                return equal(left, value);
            case "!=":
            case "<>":
                return !equal(left, value);
            case "in":
                return inValues(left);
            case "not in":
                return !inValues(left);
            case "like":
                return left != null && value != null && left.toString().matches(likeRegex(value.toString()));
            case ">":
                return order(left, value) != null && order(left, value) > 0;
            case ">=":
                return order(left, value) != null && order(left, value) >= 0;
            case "<":
                return order(left, value) != null && order(left, value) < 0;
            case "<=":
                return order(left, value) != null && order(left, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private boolean inValues(Object left) {
        for (Object v : asList(value)) {
            if (equal(left, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static String likeRegex(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return "(?s)" + sb;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if ("true".equals(v) || "false".equals(v)) {
            return "true".equals(v) ? "1" : "0";
        }
        return v;
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || (v instanceof String && NUMBER.matcher(((String) v).trim()).matches());
    }

    static boolean equal(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other.toString().trim())
                    || (isNumber(other) && new BigDecimal(other.toString().trim()).signum() == 0);
        }
        Integer c = order(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** The order of a and b, or null when either is missing. */
    static Integer order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        if (isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da == null || db == null ? null : da.compareTo(db);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(' ').append(nest.getFilter());
        }
        return sb.append(')').toString();
    }

    /** An and/or child of a filter. */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
