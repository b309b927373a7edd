// Stand-in for the host platform: extends entity types.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public final class EntityTypeUtil {

    private EntityTypeUtil() {
    }

    /**
     * The in-memory store reads any dotted path, flex ones included, so the type needs no new
     * properties: the result holds the type itself and adds no filters.
     */
    public static ExtendedEntityTypeByFlexPropResult extendMainEntityTypeByFlexProp(MainEntityType type,
            List<String> selectFields, List<String> selectFieldsWithNotCompare, List<String> flexFields) {
        return new ExtendedEntityTypeByFlexPropResult(type, new ArrayList<>());
    }
}
