/*
 * Resolves the metadata of a bill or basedata entity, or of one of its nested entry entities, and
 * answers questions about its storage. It reports the table alias, reads the real column list of
 * every table group from the database, and builds a where clause that ties rows back to the main
 * record ids. It also loads main records by primary key and collects the basedata ids they
 * reference, grouped by basedata entity. mainEntityType always stays the main entity.
 * dataEntityType starts as the main entity and may be replaced by a sub-entity in the
 * three-argument constructor.
 */
package kd.taxc.tctrc.common.entity.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;

/**
 * 提供表格定义所需要的字段信息<br>
 *
 */
public class KSQLExpTable {

    /**
     * 数据库路由
     */
    private String dbRouteKey;

    /**
     * Fixed to the main entity; getBaseDataIds uses it for the primary key type and for loading
     * records.
     */
    private final IDataEntityType mainEntityType;
    /**
     * Either the main entity or the selected sub-entity; tableName, getFields and getWhere all
     * work on this type.
     */
    private IDataEntityType dataEntityType;


    /**
     * Runs the one-argument constructor first, so the type check and route key always come from
     * the main entity. A sub-entity is searched for only when entityPropKey differs from the main
     * entity id.
     */
    public KSQLExpTable(String mainEntity, String parentEntityID, String entityPropKey) {
        this(mainEntity);
        if (!mainEntity.equals(entityPropKey)) {
            dataEntityType = getDataEntityType(dataEntityType, parentEntityID, entityPropKey);
        }
    }

    /**
     * 构造器
     *
     * @param mainEntityId
     */
    public KSQLExpTable(String mainEntityId) {
        dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        if (!((dataEntityType instanceof BasedataEntityType) || (dataEntityType instanceof BillEntityType))) {
            throw new IllegalArgumentException(ResManager.loadKDString("仅支持单据和基础资料类型。", "KSQLExpTable_0", "bos-devportal-plugin"));
        }
        // Captured before any sub-entity lookup replaces dataEntityType, so it keeps pointing at
        // the main entity.
        mainEntityType = this.dataEntityType;
        this.dbRouteKey = dataEntityType.getDBRouteKey();
    }

    /**
     * 获取子实体
     *
     * @param dataEntityType
     * @param parentEntityID
     * @param entityPropKey
     * @return
     */
    private IDataEntityType getDataEntityType(IDataEntityType dataEntityType, String parentEntityID, String entityPropKey) {
        // Depth-first search. If the current type is named parentEntityID and owns entityPropKey,
        // that collection property's item type is returned. Otherwise every collection property is
        // searched recursively and the first non-null match wins. The result is null if nothing
        // matches.
        IDataEntityProperty property = dataEntityType.getProperties().get(entityPropKey);
        if (property != null && dataEntityType.getName().equals(parentEntityID)) {
            return ((ICollectionProperty) property).getItemType();
        }
        for (IDataEntityProperty prop : dataEntityType.getProperties()) {
            if (prop instanceof ICollectionProperty) {
                IDataEntityType type = getDataEntityType(((ICollectionProperty) prop).getItemType(), parentEntityID, entityPropKey);
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }


    /**
     * 数据库表名
     *
     * @return
     */
    public String tableName() {
        return dataEntityType.getAlias();
    }

    /**
     * 实体字段列表
     *
     * @return
     */
    public List<Field> getFields() {
        // Properties can be stored in split tables keyed by table group; the set keeps each group
        // once, in no fixed order.
        Set<String> tableGroupSet = new HashSet<>();
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            tableGroupSet.add(property.getTableGroup());
        }
        List<Field> list = new ArrayList<>(16);
        for (String tableGroup : tableGroupSet) {
            // Columns come from the database itself rather than from metadata. The physical table
            // is the alias, or alias_group when the group is not blank: alias "t_a" with group "b"
            // reads "t_a_b".
            List<FieldInfo> fieldInfoList = DB.getFieldInfo(DBRoute.of(this.dbRouteKey), getTableName(dataEntityType.getAlias(), tableGroup));
            for (FieldInfo fieldInfo : fieldInfoList) {
                list.add(new Field(fieldInfo.getFieldComment(), fieldInfo.getFieldName(), fieldInfo.getDataType(), tableGroup));
            }
        }
        return list;
    }

    private String getTableName(String tableName, String tableGroup) {
        if (StringUtils.isBlank(tableGroup)) {
            return tableName;
        }
        return tableName + "_" + tableGroup;
    }

    /**
     * 根据主表ID获取基础资料ID列表
     *
     * @param pks
     * @return
     */
    public Map<String, Set<Object>> getBaseDataIds(String[] pks) {
        // String-typed keys are passed through unchanged. Any other key type is parsed with
        // Long.valueOf, so "1001" becomes 1001L and a non-numeric key throws
        // NumberFormatException.
        int dbType = mainEntityType.getPrimaryKey().getDbType();
        Object[] oPks;
        if (java.sql.Types.VARCHAR == dbType || java.sql.Types.NVARCHAR == dbType || java.sql.Types.CHAR == dbType) {
            oPks = pks;
        } else {
            oPks = new Object[pks.length];
            int i = 0;
            for (String pk : pks) {
                oPks[i++] = Long.valueOf(pk);
            }
        }
        return getBaseDataIds(oPks);
    }

    private Map<String, Set<Object>> getBaseDataIds(Object[] pks) {
        // Each main record is loaded whole, entries included, so referenced ids in nested rows can
        // be collected as well.
        Object[] data = BusinessDataReader.load(pks, mainEntityType);
        Map<String, Set<Object>> mapBaseData = new HashMap<>(16);
        for (Object row : data) {
            DynamicObject dynamicObject = (DynamicObject) row;
            computeBaseData(dynamicObject, mapBaseData);
        }
        return mapBaseData;
    }


    /**
     * Walks one row and then, recursively, its entry rows. For each basedata property it reads the
     * value under the property's string form plus "_id" and skips null, "0" and empty values.
     * Non-empty ids are added to a set keyed by the target basedata entity, so an id referenced by
     * several rows is counted once.
     */
    private void computeBaseData(DynamicObject row, Map<String, Set<Object>> mapCount) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            if (property instanceof BasedataProp) {
                Object baseValue = row.get(property + "_id");
                if (baseValue != null && !"0".equals(baseValue.toString()) && !"".equals(baseValue.toString())) {
                    String baseEntityId;
                    // For an item-class property the target entity is not fixed; it is read from
                    // the type property named by getTypePropName on the same row.
                    if (property instanceof ItemClassProp) {
                        String itemClassTypeProp = ((ItemClassProp) property).getTypePropName();
                        baseEntityId = ((String) row.getDynamicObjectType().getProperty(itemClassTypeProp).getValueFast(row));
                    } else {
                        baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    }
                    mapCount.compute(baseEntityId, (k, v) -> {
                        Set<Object> set;
                        if (v == null) {
                            set = new HashSet<>();
                        } else {
                            set = v;
                        }
                        set.add(baseValue);
                        return set;
                    });
                }
            }
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(property);
                for (DynamicObject entryRow : rows) {
                    computeBaseData(entryRow, mapCount);
                }
            }
        }
    }

    public String getWhere(String selectIds) {
        return getWhere0(this.dataEntityType, selectIds);
    }


    /**
     * With no parent (the main entity), the type's own primary key is matched against selectIds.
     * With a parent but no grandparent (a first-level entry), the parent's key is used. Deeper
     * levels nest subqueries upward. For example, a sub-entry S under entry E under main M gives
     * "E.pk in (select E.pk from E.alias where M.pk in (ids))". selectIds is inserted as given, so
     * it must already be SQL list text such as "1,2".
     */
    private String getWhere0(IDataEntityType type, String selectIds) {
        if (type.getParent() == null || type.getParent().getParent() == null) {
            String primaryKey = type.getParent() == null ? type.getPrimaryKey().getAlias() : type.getParent().getPrimaryKey().getAlias();
            return primaryKey + " in (" + selectIds + ")";
        }
        return type.getParent().getPrimaryKey().getAlias() + " in (select " + type.getParent().getPrimaryKey().getAlias() + " from " + type.getParent().getAlias() + " where " + getWhere0(type.getParent(), selectIds) + ")";
    }

    /**
     * 字段信息
     */
    public static class Field {
        /**
         * 字段别名
         */
        private String fieldComment;
        /**
         * 字段名
         */
        private String fieldName;
        /**
         * 字段类型
         */
        private String type;

        /**
         * 字段所在表的分组
         */
        private String tableGroup;

        public Field(String fieldComment, String fieldName, String type, String tableGroup) {
            // When the database column has no comment, the field name is used instead, so the
            // label is never blank unless the name is blank.
            if (StringUtils.isBlank(fieldComment)) {
                fieldComment = fieldName;
            }
            this.fieldComment = fieldComment;
            this.fieldName = fieldName;
            this.type = type;
            this.tableGroup = tableGroup;
        }

        public String getFieldComment() {
            return fieldComment;
        }

        public void setFieldComment(String fieldComment) {
            this.fieldComment = fieldComment;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTableGroup() {
            return tableGroup;
        }

        public void setTableGroup(String tableGroup) {
            this.tableGroup = tableGroup;
        }
    }

}
