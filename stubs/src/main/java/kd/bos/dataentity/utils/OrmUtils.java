// Stand-in for the host platform: entity types of plain Java classes.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public final class OrmUtils {

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> clazz) {
        return new ClassEntityType(clazz);
    }

    /** The type of a Java class; DcJsonSerializer builds instances of it. */
    public static final class ClassEntityType implements IDataEntityType {
        private final Class<?> javaType;

        ClassEntityType(Class<?> javaType) {
            this.javaType = javaType;
        }

        public Class<?> getJavaType() {
            return javaType;
        }

        public String getName() {
            return javaType.getSimpleName();
        }

        /**
         * This stub always gives an empty collection, and getProperty, getPrimaryKey and the other
         * lookups below always give null, so the type has no properties at all; the platform's
         * type built from a class lists the class's mapped properties.
         */
        public DataEntityPropertyCollection getProperties() {
            return new DataEntityPropertyCollection();
        }

        public IDataEntityProperty getProperty(String name) {
            return null;
        }

        public IDataEntityType getParent() {
            return null;
        }

        public String getAlias() {
            return null;
        }

        public String getDBRouteKey() {
            return null;
        }

        public IDataEntityProperty getPrimaryKey() {
            return null;
        }
    }
}
