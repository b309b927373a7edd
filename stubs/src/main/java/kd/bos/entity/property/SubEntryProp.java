// Stand-in for the host platform: a sub-entry (rows under an entry row).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends FieldProp implements ICollectionProperty {

    private final DynamicObjectType itemType;

    public SubEntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
