// Stand-in for the host platform: a reference whose entity is named, per row, by another field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    /** The field holding the referenced entity's name. */
    public String getTypePropName() {
        return typePropName;
    }
}
