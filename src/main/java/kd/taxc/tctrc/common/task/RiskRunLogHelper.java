/*
 * Creates and updates run-log records of the tctrc_risk_run_log entity, which track a risk run
 * from start to finish. Either addRiskRunLog overload saves a new log stamped with the start time
 * and current user, then returns it. The caller keeps that object to pass later to
 * updateRiskRunLog or updateRunLog, which stamp progress or the end and write it back with an
 * update.
 */
package kd.taxc.tctrc.common.task;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RiskRunLogHelper {
    public static final String TCTRC_RISK_RUN_LOG = "tctrc_risk_run_log";

    /**
     * Progress text starts at 0 finished and total unfinished. runresult starts as "2", the value
     * updateRunLog replaces with "1" once every item is done.
     */
    public static DynamicObject addRiskRunLog(String no, int total, String riskruntype) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCTRC_RISK_RUN_LOG);

        dynamicObject.set("billno", no);
        dynamicObject.set("riskruntype", riskruntype);
        dynamicObject.set("runresult", "2");
        dynamicObject.set("process", String.format(ResManager.loadKDString("已完成%1$s条，未完成%2$s条。", "RiskRunLogHelper_0", "taxc-tctrc-common"), 0, total));
        dynamicObject.set("runstartdate", new Date());
        dynamicObject.set("runperson", RequestContext.get().getCurrUserId());

        //新增日志
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    /**
     * Builds the same record as the counting overload, but with a fixed in-progress message
     * instead of a finished/unfinished count.
     */
    public static DynamicObject addRiskRunLog(String no, String riskRunType) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCTRC_RISK_RUN_LOG);

        dynamicObject.set("billno", no);
        dynamicObject.set("riskruntype", riskRunType);
        dynamicObject.set("runresult", "2");
        dynamicObject.set("process", ResManager.loadKDString("风险计算进行中。", "RiskRunLogHelper_1", "taxc-tctrc-common"));
        dynamicObject.set("runstartdate", new Date());
        dynamicObject.set("runperson", RequestContext.get().getCurrUserId());
        //新增日志
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    /**
     * Sets the end date to now, along with the caller's process text and result code.
     */
    public static void updateRiskRunLog(DynamicObject riskRunLog, String riskRunState, String runResult) {
        riskRunLog.set("runenddate", new Date());
        riskRunLog.set("process", riskRunState);
        riskRunLog.set("runresult", runResult);
        SaveServiceHelper.update(new DynamicObject[]{riskRunLog});
    }

    /**
     * Counts finished items against length: with 3 of 10 done, the text shows 3 finished and 7
     * unfinished and the log stays open. Only when finishedCount equals length are the end date
     * and runresult "1" set.
     */
    public static void updateRunLog(int finishedCount, int length, DynamicObject riskRunLog) {
        boolean isEnd = finishedCount == length;
        if (isEnd) {
            riskRunLog.set("runenddate", new Date());
            riskRunLog.set("runresult", "1");
            riskRunLog.set("process", String.format(ResManager.loadKDString("已完成%1$s条，未完成%2$s条。", "RiskRunLogHelper_0", "taxc-tctrc-common"), length, 0));
        } else {
            riskRunLog.set("process", String.format(ResManager.loadKDString("已完成%1$s条，未完成%2$s条。", "RiskRunLogHelper_0", "taxc-tctrc-common"), finishedCount, length - finishedCount));
        }
        SaveServiceHelper.update(new DynamicObject[]{riskRunLog});
    }
}
