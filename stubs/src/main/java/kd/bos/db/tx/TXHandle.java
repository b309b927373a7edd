// Stand-in for the host platform: a transaction; close() after markRollback() puts the store back.
package kd.bos.db.tx;

import kd.bos.db.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(snapshot);
            rollback = false;
        }
    }
}
