// Stand-in for the host platform: stores data objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Gives objects (and entry rows) without id one, stores copies, and returns the objects themselves. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject d : objects) {
            // Kept in memory only; the platform writes to its database.
            MemoryStore.put(d);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
