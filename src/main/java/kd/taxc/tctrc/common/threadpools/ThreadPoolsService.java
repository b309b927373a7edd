/*
 * Runs Task and Callable work on the platform thread pools in two stages: a dispatcher callable is
 * submitted to one pool, and from there the real work is submitted to a second pool. Each public
 * entry point first captures the caller's RequestContext and OperationContext and passes them with
 * both submissions. For a Task, the dispatcher asks getValue for a list and submits one
 * call(context, value) callable per element. It then waits on the results, counts them or hands
 * back their futures. The single-argument overloads fix the two pools to the tctrc dispatch and
 * executor pools.
 */
package kd.taxc.tctrc.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.helper.TaxcThreadPoolHelper;
import kd.taxc.tctrc.common.task.Task;

public class ThreadPoolsService {

    // 日志信息
    private static Log LOGGER = LogFactory.getLog(ThreadPoolsService.class);

    /**
     * Eagerly created single instance returned by getInstance; the class holds no per-call state,
     * so all callers share it.
     */
    private static ThreadPoolsService threadPoolsService = new ThreadPoolsService();

    /**
     * Private so the instance from getInstance is the only one.
     */
    private ThreadPoolsService ()
    {

    }
    public static ThreadPoolsService getInstance(){
        return threadPoolsService;
    }



    /**
     * 执行线程池有返回  处理返回结果为 Integer
     * @param call 具体逻辑
     * @param dispatchPoolEnum   调度任务线程池
     * @param exPoolEnum   执行任务线程池
     */
    public  Future<Integer> submitFuture(Task call,ThreadPoolEnum dispatchPoolEnum, ThreadPoolEnum exPoolEnum) {
        // Returns without waiting, so the logged time covers only the hand-off, not the work. The
        // future's Integer is the total row count computed by ExecutorTaskInteger.
        long time = System.currentTimeMillis();
        RequestContext context = RequestContext.getOrCreate();
        OperationContext oc = OperationContext.get();
        Future<Integer >future = TaxcThreadPoolHelper.submit(new ExecutorTaskInteger(call,exPoolEnum,context,oc), dispatchPoolEnum,context,oc);
        LOGGER.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
        return future;
    }
    /**
     * 执行线程池有返回  处理返回结果为 Object
     * @param call 具体逻辑
     * @param dispatchPoolEnum   调度任务线程池
     * @param exPoolEnum   执行任务线程池
     */
    public  Future<Object> submitFuture(Callable call,ThreadPoolEnum dispatchPoolEnum, ThreadPoolEnum exPoolEnum) {
        // The future yields whatever the Callable returned once SingleExecutorTask has run it on
        // the executor pool. As in the Integer variant, the logged time covers only submission.
        long time = System.currentTimeMillis();
        RequestContext context = RequestContext.getOrCreate();
        OperationContext oc = OperationContext.get();
        Future<Object >future = TaxcThreadPoolHelper.submit(new SingleExecutorTask(call,exPoolEnum,context,oc), dispatchPoolEnum,context,oc);
        LOGGER.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
        return future;
    }
    /**
     * 执行线程池有返回
     * @param call 具体逻辑
     * @param dispatchPoolEnum   调度任务线程池
     * @param exPoolEnum   执行任务线程池
     */
    public boolean submit(Task call, ThreadPoolEnum dispatchPoolEnum, ThreadPoolEnum exPoolEnum) {
        long time = System.currentTimeMillis();
        RequestContext context = RequestContext.getOrCreate();
        OperationContext oc = OperationContext.get();

        // The Boolean itself is never inspected, because ExecutorTask only ever yields TRUE.
        // Success is judged solely by get() not throwing.
        Future<Boolean> future = TaxcThreadPoolHelper.submit(new ExecutorTask(call,exPoolEnum,context,oc), dispatchPoolEnum,context,oc);
        boolean result = true;
        try {
            // Blocks until every per-value task has finished, or until one has failed or timed
            // out. A failure is logged and false is returned.
            future.get();
        } catch (Exception e) {
            LOGGER.error("ThreadPoolsService submit", e);
            result = false;
        }
          LOGGER.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
        return result;
    }


    /**
     * 异步执行线程池 无返回
     * @param call 具体逻辑
     * @param dispatchPoolEnum   调度任务线程池
     * @param exPoolEnum   执行任务线程池
     */
    public boolean submitAsync(Task call, ThreadPoolEnum dispatchPoolEnum, ThreadPoolEnum exPoolEnum) {
        // Fire and forget: the dispatcher's future is discarded. true only means the job was
        // handed over, and per-value failures never reach the caller.
        RequestContext context = RequestContext.getOrCreate();
        OperationContext oc = OperationContext.get();
        TaxcThreadPoolHelper.submit(new ExecutorTask(call,exPoolEnum,context,oc), dispatchPoolEnum,context,oc);
        return true;
    }


    /**
     * 执行线程池有返回
     * @param call 具体逻辑
     * @param dispatchPoolEnum   调度任务线程池
     * @param exPoolEnum   执行任务线程池
     */
    public List<Future<Object>> submitReturnFuture(Task call,ThreadPoolEnum dispatchPoolEnum, ThreadPoolEnum exPoolEnum) {

        RequestContext context = RequestContext.getOrCreate();
        OperationContext oc = OperationContext.get();

        // This is the nested FutureTask class, not java.util.concurrent.FutureTask. get() waits
        // only until the dispatcher has submitted one task per value, not until those tasks
        // finish. The caller must get each returned future itself.
        Future<List<Future<Object>>> future = TaxcThreadPoolHelper.submit(new FutureTask<>(call,exPoolEnum,context,oc), dispatchPoolEnum,context,oc);

        try {
            return future.get();
        } catch (Exception e) {
            LOGGER.error("ThreadPoolsService submit", e);
            // A dispatch failure yields an empty list, which the caller cannot tell apart from a
            // Task whose getValue list was empty.
            return new ArrayList<>();
        }
    }


    /**
     * 执行线程池有返回 返回结果处理为数量
     * @param call 具体逻辑
     * @param dispatchPoolEnum   调度任务线程池
     * @param exPoolEnum   执行任务线程池
     */
    public  Future<Future<Map<String, Object>>> submitCountFuture(Task call, ThreadPoolEnum dispatchPoolEnum, ThreadPoolEnum exPoolEnum) {
        LOGGER.info("线程开始执行:"+Thread.currentThread().getName() );
        RequestContext context = RequestContext.getOrCreate();
        OperationContext oc = OperationContext.get();
        long time = System.currentTimeMillis();
        // The outer future completes once ExecutorTaskCount has submitted its single task, so the
        // caller needs two get calls to reach the map. The surrounding logs name the calling
        // thread, not a pool thread.
        Future<Future<Map<String, Object>>> future = TaxcThreadPoolHelper.submit(new ExecutorTaskCount(call,exPoolEnum,context,oc), dispatchPoolEnum,context,oc);
        LOGGER.info("线程结束执行:"+Thread.currentThread().getName() );
        LOGGER.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
        return future;
    }






    /**
     * 有返回 返回结果处理为数量
     * @param call 具体逻辑
     */
    public  Future<Integer> submitFutrue(Task call) {
        long time = System.currentTimeMillis();
        // Delegates with the tctrc dispatch and executor pools; this timing log again measures
        // only submission.
        Future<Integer > future=submitFuture(call,ThreadPoolEnum.TAXC_TCTRC_DISPATCH_TASK,ThreadPoolEnum.TAXC_TCTRC_EXECUTOR_TASK);
        LOGGER.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
        return future;
    }

    /**
     * 有返回 处理返回结果为 Object
     * @param call 具体逻辑
     */
    public  Future<Object> submitFutrue(Callable call) {
        long time = System.currentTimeMillis();
        Future<Object > future=submitFuture(call,ThreadPoolEnum.TAXC_TCTRC_DISPATCH_TASK,ThreadPoolEnum.TAXC_TCTRC_EXECUTOR_TASK);
        LOGGER.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
        return future;
    }

    /**
     * 执行线程池有返回
     * @param call 具体逻辑
     */
    public boolean submit(Task call) {
        long time = System.currentTimeMillis();
        // Blocks like the three-argument submit, so this elapsed time does include the work.
        boolean result=submit(call,ThreadPoolEnum.TAXC_TCTRC_DISPATCH_TASK,ThreadPoolEnum.TAXC_TCTRC_EXECUTOR_TASK);
        LOGGER.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
        return result;
    }


    /**
     * 异步执行线程池 无返回
     * @param call 具体逻辑
     */
    public boolean submitAsync(Task call) {
       return submitAsync(call,ThreadPoolEnum.TAXC_TCTRC_DISPATCH_TASK,ThreadPoolEnum.TAXC_TCTRC_EXECUTOR_TASK);
    }


    /**
     * 异步执行线程池 有返回 取结果方式通过获取执行与线程池Future
     * @param call 具体逻辑
     */
    public List<Future<Object>> submitReturnFuture(Task call) {

        return submitReturnFuture(call,ThreadPoolEnum.TAXC_TCTRC_DISPATCH_TASK,ThreadPoolEnum.TAXC_TCTRC_EXECUTOR_TASK);

    }
    /**
     * 异步执行线程池 有返回  返回结果处理为数量
     * @param call 具体逻辑
     */
    public  Future<Future<Map<String, Object>>> submitCountFuture(Task call) {
        // Logs the same start, end and elapsed messages as the delegate, so each call writes them
        // twice.
        LOGGER.info("线程开始执行:"+Thread.currentThread().getName() );
        long time = System.currentTimeMillis();
        Future<Future<Map<String, Object>>> future=submitCountFuture(call,ThreadPoolEnum.TAXC_TCTRC_DISPATCH_TASK,ThreadPoolEnum.TAXC_TCTRC_EXECUTOR_TASK);
        LOGGER.info("线程结束执行:"+Thread.currentThread().getName() );
        LOGGER.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
        return future;

    }

    /**
     * 任务锁单个线程
     */
    static   class ExecutorTaskInteger implements Callable<Integer> {
        private Task call;
        private ThreadPoolEnum poolEnum;
        private RequestContext context;
        private OperationContext oc;
        public ExecutorTaskInteger(Task call, ThreadPoolEnum poolEnum, RequestContext context, OperationContext oc) {
            this.call = call;
            this.poolEnum = poolEnum;
            this.context=context;
            this.oc=oc;
        }
        @Override
        public Integer call() throws Exception {
            // Fans out one executor-pool task per getValue element, then waits on them in
            // submission order.
            List<Object> values = call.getValue();
            List<Future<Object>> list = new ArrayList<>(values.size());
            for (Object object : values) {

                list.add(TaxcThreadPoolHelper.submit(call.call(context,object), poolEnum,context,oc));
            }
            Integer size = 0 ;
            // 多线程处理异步
            for (Future<?> f : list) {
                // Each result is cast to a list of DynamicObject and its size is added; null or
                // empty lists add nothing. Example: results of sizes 3, null and 2 give 5. The
                // 5000-second timeout applies to each get separately. The first failure or timeout
                // ends the loop with an exception and leaves later futures unawaited.
                List<DynamicObject> resList =  (List<DynamicObject>)f.get(5000,TimeUnit.SECONDS);
                if (CollectionUtils.isEmpty(resList)){
                    continue;
                }
                 size = size + resList.size();
            }
            return  size ;
        }
    }


    /**
     * 任务锁单个线程
     */
    static   class ExecutorTask implements Callable<Boolean> {
        private Task call;
        private ThreadPoolEnum poolEnum;
        private RequestContext context;
        private OperationContext oc;
        public ExecutorTask(Task call, ThreadPoolEnum poolEnum, RequestContext context, OperationContext oc) {
            this.call = call;
            this.poolEnum = poolEnum;
            this.context=context;
            this.oc=oc;
        }
        @Override
        public Boolean call() throws Exception {
            List<Object> values = call.getValue();
            List<Future<Object>> list = new ArrayList<>(values.size());
            for (Object object : values) {

                list.add(TaxcThreadPoolHelper.submit(call.call(context,object), poolEnum,context,oc));
            }
            // 多线程处理异步
            for (Future<?> f : list) {
                // Results are discarded. The loop only makes the dispatcher finish after every
                // per-value task, or rethrows the first ExecutionException or TimeoutException it
                // meets in list order.
                f.get(5000,TimeUnit.SECONDS);
            }
            return Boolean.TRUE;
        }
    }

    static   class SingleExecutorTask implements Callable<Object> {
        private Callable call;
        private ThreadPoolEnum poolEnum;
        private RequestContext context;
        private OperationContext oc;
        public SingleExecutorTask(Callable call, ThreadPoolEnum poolEnum, RequestContext context, OperationContext oc) {
            this.call = call;
            this.poolEnum = poolEnum;
            this.context=context;
            this.oc=oc;
        }
        @Override
        public Object call() throws Exception {
            // The dispatcher thread stays blocked for up to 5000 seconds while the executor pool
            // runs the single callable. Its result is passed through unchanged.
            Future<Object> f = TaxcThreadPoolHelper.submit(call, poolEnum,context,oc);
            // 多线程处理异步
            Object object=  f.get(5000,TimeUnit.SECONDS);
            return object;
        }
    }

    static   class FutureTask<T> implements Callable<List<Future<T>>> {
        private Task<T> call;
        private ThreadPoolEnum poolEnum;
        private RequestContext context;
        private OperationContext oc;
        public FutureTask(Task<T> call, ThreadPoolEnum poolEnum, RequestContext context, OperationContext oc) {
            this.call = call;
            this.poolEnum = poolEnum;
            this.context=context;
            this.oc=oc;
        }
        @Override
        public List<Future<T>> call()  {
            List<T> values = call.getValue();
            List<Future<T>> list = new ArrayList<>(values.size());
            for (T object : values) {
                // call receives a RequestContext obtained on the dispatching thread, while the
                // captured context goes to the helper. No future is awaited here, so exceptions
                // from the work stay inside the returned futures.
                list.add(TaxcThreadPoolHelper.submit(call.call(RequestContext.getOrCreate(),object), poolEnum,context,oc));
            }
            return  list;
        }
    }


    /**
     * 计算数量 单线程
     */
    static   class ExecutorTaskCount implements Callable<Future<Map<String, Object>>> {
        private Task call;
        private ThreadPoolEnum poolEnum;
        private RequestContext context;
        private OperationContext oc;
        public ExecutorTaskCount(Task call, ThreadPoolEnum poolEnum, RequestContext context, OperationContext oc) {
            this.call = call;
            this.poolEnum = poolEnum;
            this.context=context;
            this.oc=oc;
        }
        @Override
        public Future<Map<String, Object>>  call() throws Exception {
            // getValue is not used: the Task is invoked once with a null value. The resulting
            // future is returned without waiting, which produces the nested future seen by
            // submitCountFuture.
            Future<Map<String, Object>> resultFuture= TaxcThreadPoolHelper.submit(call.call(context,null), poolEnum,context,oc);
            return  resultFuture ;
        }
    }

}
