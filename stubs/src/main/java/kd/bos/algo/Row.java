// Stand-in for the host platform: one row of a DataSet, read by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

public class Row {

    private final List<String> fieldNames;
    private final Object[] values;

    Row(List<String> fieldNames, Object[] values) {
        this.fieldNames = fieldNames;
        this.values = values;
    }

    public Object get(String name) {
        int i = fieldNames.indexOf(name);
        if (i < 0) {
            throw new AlgoException("field " + name + " not found.");
        }
        return i < values.length ? values[i] : null;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }
}
