// Stand-in for the host platform: builds objects of known types from JSON maps.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class DcJsonSerializer {

    private final List<IDataEntityType> types;

    /** The first type is the root; nested objects take the types of the root's properties. */
    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    /** A new root object filled from map (keys match properties ignoring case); empty when map is null. */
    public Object deserializeFromMap(Map<String, Object> map, Object dataEntity) {
        Class<?> root = ((OrmUtils.ClassEntityType) types.get(0)).getJavaType();
        if (map == null) {
            try {
                return root.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new JSONObject(map).toJavaObject(root);
    }
}
