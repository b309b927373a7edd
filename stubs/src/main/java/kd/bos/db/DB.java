// Stand-in for the host platform: database services over the in-memory store.
package kd.bos.db;

import java.util.List;

public final class DB {

    private DB() {
    }

    /** count ids from the one sequence shared by all entities. */
    public static long[] genLongIds(String name, int count) {
        return MemoryStore.nextIds(count);
    }

    /** The columns of a table of the registered entities (the route is not needed in memory). */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return MemoryStore.fields(table);
    }
}
