// Stand-in for the tax base library: a custom data source (a business entity and its configured fields).
package kd.taxc.bdtaxr.business.customsource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CustomSource {

    private final Long tableId;
    private final List<EntityField> fields = new ArrayList<>();

    public CustomSource(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }

    public EntityField addField(Long id, String fullPropName, List<Long> accessmapIds, boolean flex) {
        EntityField field = new EntityField(this, id, fullPropName, accessmapIds, flex);
        fields.add(field);
        return field;
    }

    /** The flex fields, in a new list. */
    public List<EntityField> getAllFlexFiled() {
        return fields.stream().filter(f -> f.flex).collect(Collectors.toList());
    }

    /** The fields mapped to at least one access map, in a new list. */
    public List<EntityField> getAllAccessmapFiled() {
        return fields.stream().filter(f -> !f.accessmapIds.isEmpty()).collect(Collectors.toList());
    }

    /** One field of the data source. */
    public static class EntityField {
        private final CustomSource customSource;
        private final Long id;
        private final String fullPropName;
        private final List<Long> accessmapIds;
        private final boolean flex;

        EntityField(CustomSource customSource, Long id, String fullPropName, List<Long> accessmapIds, boolean flex) {
            this.customSource = customSource;
            this.id = id;
            this.fullPropName = fullPropName;
            this.accessmapIds = accessmapIds;
            this.flex = flex;
        }

        public Long getId() {
            return id;
        }

        /** The field's path from the data source's entity, e.g. "amount" or "entryentity.amount". */
        public String getFullPropName() {
            return fullPropName;
        }

        public List<Long> getAccessmapIds() {
            return new ArrayList<>(accessmapIds);
        }

        public CustomSource getCustomSource() {
            return customSource;
        }
    }
}
