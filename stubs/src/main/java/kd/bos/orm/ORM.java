// Stand-in for the host platform: an ORM session keeping entity types registered on it.
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ORM {

    private final Map<String, IDataEntityType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String entity, IDataEntityType type) {
        types.put(entity, type);
    }
}
