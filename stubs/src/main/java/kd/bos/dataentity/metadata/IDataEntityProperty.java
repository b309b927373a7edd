// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The type that owns this property. */
    IDataEntityType getParent();

    /** The table group (null or blank: the base table). */
    String getTableGroup();

    /** The column name. */
    String getAlias();

    /** A java.sql.Types code. */
    int getDbType();

    Object getValueFast(Object dataEntity);
}
