// Stand-in for the host platform: who is signed in on the current thread.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;

    /** The context of this thread, made empty (no user, id 0) when none is set. */
    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Puts a context on this thread, as the host does on a worker thread. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** Signs the user in on this thread, as the host does at login; returns the new context. */
    public static RequestContext signIn(long userId) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        CURRENT.set(ctx);
        return ctx;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
