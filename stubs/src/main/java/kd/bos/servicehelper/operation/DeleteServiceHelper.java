// Stand-in for the host platform: removes stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Removes the objects of the entity passing the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject d : MemoryStore.match(entity, filters)) {
            MemoryStore.remove(entity, d.getPkValue());
            count++;
        }
        return count;
    }
}
