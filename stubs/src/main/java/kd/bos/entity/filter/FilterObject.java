// Stand-in for the host platform: what a FilterBuilder built.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterObject {

    private final QFilter qFilter;
    private final List<String> selectFields;
    private final List<String> selectFieldsWithNotCompare;

    FilterObject(QFilter qFilter, List<String> selectFields, List<String> selectFieldsWithNotCompare) {
        this.qFilter = qFilter;
        this.selectFields = selectFields;
        this.selectFieldsWithNotCompare = selectFieldsWithNotCompare;
    }

    /** The rows ANDed, null when there are none. */
    public QFilter getQFilter() {
        return qFilter;
    }

    /** The field names of the rows. */
    public List<String> getSelectFields() {
        return selectFields;
    }

    /** The field names of the rows that compare negatively (!=, <>, not in). */
    public List<String> getSelectFieldsWithNotCompare() {
        return selectFieldsWithNotCompare;
    }
}
