// Stand-in for the tax base library: named thread pools that carry the caller's contexts.
package kd.taxc.bdtaxr.common.helper;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;

public final class TaxcThreadPoolHelper {

    private static final Map<ThreadPoolEnum, ExecutorService> POOLS = new EnumMap<>(ThreadPoolEnum.class);

    static {
        for (ThreadPoolEnum pool : ThreadPoolEnum.values()) {
            AtomicInteger count = new AtomicInteger();
            POOLS.put(pool, Executors.newFixedThreadPool(pool.getThreads(), r -> {
                Thread t = new Thread(r, pool.getPoolName() + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }));
        }
    }

    private TaxcThreadPoolHelper() {
    }

    /**
     * Runs the callable on the pool's thread with the given request and operation contexts set
     * there, and puts the thread's own contexts back afterwards.
     */
    public static <T> Future<T> submit(Callable<T> callable, ThreadPoolEnum pool, RequestContext requestContext, OperationContext operationContext) {
        return POOLS.get(pool).submit(() -> {
            RequestContext ownRequest = RequestContext.getOrCreate();
            OperationContext ownOperation = OperationContext.get();
            RequestContext.set(requestContext);
            OperationContext.set(operationContext);
            try {
                return callable.call();
            } finally {
                RequestContext.set(ownRequest);
                OperationContext.set(ownOperation);
            }
        });
    }
}
