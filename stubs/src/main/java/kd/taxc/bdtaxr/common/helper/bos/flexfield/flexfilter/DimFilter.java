// Stand-in for the tax base library: the conditions on one dimension of a flex field.
package kd.taxc.bdtaxr.common.helper.bos.flexfield.flexfilter;

import java.util.ArrayList;
import java.util.List;

public class DimFilter {

    private final String dimKey;
    private final List<Object[]> conditions = new ArrayList<>();

    /** dimKey names the dimension, a property of the flex field's value. */
    public DimFilter(String dimKey) {
        this.dimKey = dimKey;
    }

    /** Adds a condition on the id of the dimension's value, e.g. ("in", ids). */
    public DimFilter andId(String cp, Object value) {
        conditions.add(new Object[]{cp, value});
        return this;
    }

    String getDimKey() {
        return dimKey;
    }

    List<Object[]> getConditions() {
        return conditions;
    }
}
