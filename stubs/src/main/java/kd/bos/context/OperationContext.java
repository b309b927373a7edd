// Stand-in for the host platform: the operation under way on the current thread.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    public static OperationContext get() {
        return CURRENT.get();
    }

    /** Puts a context on this thread, as the host does on a worker thread. */
    public static void set(OperationContext ctx) {
        CURRENT.set(ctx == null ? new OperationContext() : ctx);
    }
}
