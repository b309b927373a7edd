// Stand-in for the tax base library: builds the filter on a flex field from its dimension filters.
package kd.taxc.bdtaxr.common.helper.bos.flexfield.flexfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * A flex field's value is a reference to an object holding one property per dimension, each the
 * id of that dimension's value; so dimension "x" of flex field "assgrp" is filtered as "assgrp.x".
 */
public class FlexFilterBuilder {

    private final String flexField;
    private final List<DimFilter> dimFilters = new ArrayList<>();

    /** flexField is the field's path, e.g. "assgrp" or "entries.assgrp". */
    public FlexFilterBuilder(String flexField) {
        this.flexField = flexField;
    }

    public FlexFilterBuilder andDimFilter(DimFilter dimFilter) {
        dimFilters.add(dimFilter);
        return this;
    }

    /** All conditions of all dimensions ANDed; null when there are none. */
    public QFilter getFilter() {
        QFilter filter = null;
        for (DimFilter dimFilter : dimFilters) {
            String property = flexField + "." + dimFilter.getDimKey();
            for (Object[] condition : dimFilter.getConditions()) {
                QFilter one = new QFilter(property, (String) condition[0], condition[1]);
                filter = filter == null ? one : filter.and(one);
            }
        }
        return filter;
    }
}
