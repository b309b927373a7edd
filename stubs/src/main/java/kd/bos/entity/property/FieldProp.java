// Stand-in for the host platform: a plain field of an entity type (the base of the other properties).
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private String alias;
    private String tableGroup;
    private final int dbType;
    private IDataEntityType parent;

    public FieldProp(String name) {
        this(name, Types.VARCHAR);
    }

    public FieldProp(String name, int dbType) {
        this.name = name;
        this.alias = name;
        this.dbType = dbType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public int getDbType() {
        return dbType;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
