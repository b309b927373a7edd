// Stand-in for the host platform: the fields of one flex field a filter uses.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class CreateExtendFilterFieldsResult {

    private final List<String> registerPropertyListeners = new ArrayList<>();

    /** The filter fields under the flex field, e.g. "entries.assgrp_x.y.z". */
    public List<String> getRegisterPropertyListeners() {
        return registerPropertyListeners;
    }
}
