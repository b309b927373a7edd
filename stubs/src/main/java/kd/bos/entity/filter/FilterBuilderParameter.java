// Stand-in for the host platform: what a FilterBuilder is built from.
package kd.bos.entity.filter;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.MainEntityType;

public class FilterBuilderParameter {

    final FilterCondition condition;
    final Set<String> flexFields = new LinkedHashSet<>();
    boolean checkInput;

    public FilterBuilderParameter(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    /** With the check on, a row with an empty field name or an unknown compare type is refused. */
    public FilterBuilderParameter setCheckInput(boolean checkInput) {
        this.checkInput = checkInput;
        return this;
    }

    /** A flex field (e.g. "assgrp") whose rows ("entries.assgrp_x.y.z") need the entity extended. */
    public void addFlexField(String flexField) {
        flexFields.add(flexField);
    }
}
