// Stand-in for the host platform: an entity type extended by flex properties.
package kd.bos.entity;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class ExtendedEntityTypeByFlexPropResult {

    private final MainEntityType cloneEntityType;
    private final List<QFilter> qFilters;

    public ExtendedEntityTypeByFlexPropResult(MainEntityType cloneEntityType, List<QFilter> qFilters) {
        this.cloneEntityType = cloneEntityType;
        this.qFilters = qFilters;
    }

    public MainEntityType getCloneEntityType() {
        return cloneEntityType;
    }

    /** The filters the extension adds. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
