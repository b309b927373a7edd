// Stand-in for the tax base library: the thread pools of the tax applications.
package kd.taxc.bdtaxr.business.executor;

public enum ThreadPoolEnum {
    TAXC_TCTRC_DISPATCH_TASK("taxc-tctrc-dispatch", 4),
    TAXC_TCTRC_EXECUTOR_TASK("taxc-tctrc-executor", 8);

    private final String poolName;
    private final int threads;

    ThreadPoolEnum(String poolName, int threads) {
        this.poolName = poolName;
        this.threads = threads;
    }

    public String getPoolName() {
        return poolName;
    }

    public int getThreads() {
        return threads;
    }
}
