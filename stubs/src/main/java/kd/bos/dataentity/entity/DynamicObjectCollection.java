// Stand-in for the host platform: a list of DynamicObjects (entry rows or query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Adds and returns a new empty row of the item type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType != null ? itemType : new DynamicObjectType(""));
        add(row);
        return row;
    }
}
