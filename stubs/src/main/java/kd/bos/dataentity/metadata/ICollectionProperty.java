// Stand-in for the host platform: a property holding rows (an entry).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    /** The type of the rows. */
    IDataEntityType getItemType();
}
