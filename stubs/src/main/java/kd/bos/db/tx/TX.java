// Stand-in for the host platform: starts transactions over the in-memory store.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /** A transaction remembering the store as it is now. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
