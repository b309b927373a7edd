// Stand-in for the host platform: a named lock per (id, name), held until close().
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FunctionMutex implements Closeable {

    private static final Set<String> HELD = new HashSet<>();
    private final List<String> taken = new ArrayList<>();

    public static FunctionMutex create() {
        return new FunctionMutex();
    }

    /** true and the lock is taken, or false when (id, name) is already held. */
    public boolean require(Object id, String name) {
        String key = id + "|" + name;
        synchronized (HELD) {
            if (!HELD.add(key)) {
                return false;
            }
        }
        taken.add(key);
        return true;
    }

    /** Frees what this mutex took (declared as the host declares it; never throws in memory). */
    @Override
    public void close() throws IOException {
        synchronized (HELD) {
            HELD.removeAll(taken);
        }
        taken.clear();
    }
}
