// Stand-in for the host platform: the type of a header entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** A property of the header or of any of its entries and sub-entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(IDataEntityType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty child : type.getProperties()) {
            if (child instanceof ICollectionProperty) {
                p = find(((ICollectionProperty) child).getItemType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
