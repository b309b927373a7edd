// Stand-in for the host platform: the type of a DynamicObject (a header or an entry row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String alias;
    /**
     * In this stub, a type without a parent routes to "taxc" unless setDBRouteKey is called; the
     * platform takes an entity's route key from its deployed metadata.
     */
    private String dbRouteKey = "taxc";
    private IDataEntityType parent;
    private final FieldProp primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
        this.primaryKey = new FieldProp("id", Types.BIGINT);
        primaryKey.setAlias("fid");
        addProperty(primaryKey);
    }

    /** Adds a property and makes this type its owner. */
    public void addProperty(IDataEntityProperty property) {
        if (property instanceof FieldProp) {
            ((FieldProp) property).setParent(this);
        }
        properties.add(property);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getAlias() {
        // In this stub, a type without a set alias gets a table name built from names ("t_" +
        // name, or the parent's table + "_" + name); the platform reads the table name from
        // metadata.
        if (alias == null) {
            return parent == null ? "t_" + name : parent.getAlias() + "_" + name;
        }
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        return parent != null ? parent.getDBRouteKey() : dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public FieldProp getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
