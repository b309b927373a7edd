// Stand-in for the host platform: makes and loads data objects; loaded objects are copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** An object of the entity with only its registered start values. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(MemoryStore.type(entity));
        MemoryStore.defaults(entity).forEach(obj::set);
        return obj;
    }

    /** Copies of the stored objects of that type, or of a form over the same entity, with those ids (missing ones left out). */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = MemoryStore.find(pk, type.getName());
            if (d != null) {
                found.add(d.copy());
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** Copies of the stored objects of the entity passing the filters (all fields are loaded). */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        // selectProperties is never read here, so every field of each match is copied, unlike the
        // platform's load, which fills only the fields it lists.
        for (DynamicObject d : MemoryStore.match(entity, filters)) {
            found.add(d.copy());
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** A copy of the stored object of the entity with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject d = MemoryStore.find(pk, entity);
        return d == null ? null : d.copy();
    }

    /** A copy of the first stored object of the entity passing the filters, or null. */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }
}
