// Stand-in for the host platform: an entity type (a header or an entry).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getProperty(String name);

    /** The owning type of an entry, null for a header. */
    IDataEntityType getParent();

    /** The table name. */
    String getAlias();

    String getDBRouteKey();

    IDataEntityProperty getPrimaryKey();
}
