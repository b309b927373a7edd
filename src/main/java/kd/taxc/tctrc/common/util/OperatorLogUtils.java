/*
 * Builds application log entries from an app id, entity name, optional bill number, operation
 * name, description and status, and hands them to the platform ILogService in batches. Each
 * single-entry path goes through saveOperatelog, which wraps one AppLogInfo from buildAppLogInfo
 * in a list and passes it to addBatchOperateLog. recordOperatelog first works out the description
 * and status from a risk number, an OperateCodeEnum and a success flag, then takes that path under
 * the app id "tctrc".
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.taxc.tctrc.common.enums.OperateCodeEnum;

/**
 * 操作日志
 */
public class OperatorLogUtils {

    /**
     * Public entry with no bill number, so the entry's modify-bill-number is set to null.
     */
    public static void operateLogByAppid(String appid, String entityName, String operateName, String operateDescription,
                                         String operateResult){
        saveOperatelog(appid, entityName, null, operateName, operateDescription, operateResult);
    }

    private static void operateLogByAppid(String appid, String entityName, String businessBillno, String operateName,
                                         String operateDescription, String operateResult){
        saveOperatelog(appid, entityName, businessBillno, operateName, operateDescription, operateResult);
    }

    /**
     * A single entry is put in a one-element list so that single and bulk logging share one batch
     * call.
     */
    private static void saveOperatelog(String appid, String entityName, String businessBillno, String operateName,
                                          String operateDescription, String operateResult){
        List<AppLogInfo> appLogInfoList = new ArrayList<>();
        appLogInfoList.add(buildAppLogInfo(appid, entityName, businessBillno, operateName, operateDescription, operateResult));
        addBatchOperateLog(appLogInfoList);
    }

    public static AppLogInfo buildAppLogInfo(String appid, String entityName, String businessBillno, String operateName,
                                             String operateDescription, String operateResult){
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(appid);
        appLogInfo.setBizObjID(entityName);
        appLogInfo.setOpName(operateName);
        appLogInfo.setOpDescription(operateDescription);
        appLogInfo.setModifyBillNo(businessBillno);
        appLogInfo.setStatus(operateResult);
        return appLogInfo;
    }

    public static void addBatchOperateLog(List<AppLogInfo> appLogInfoList){
        // When EmptyCheckUtils reports the list as empty, the log service is not looked up and
        // nothing is written.
        if (EmptyCheckUtils.isNotEmpty(appLogInfoList)){
            ILogService service = ServiceFactory.getService(ILogService.class);
            service.addBatchLog(appLogInfoList);
        }
    }

    /**
     * The risk number is logged as the bill number. Status is "1" on success and "0" on failure.
     * The description is a localized template where %1$s takes the risk number and %2$s takes the
     * operation's description text, and that same text is also the operation name.
     */
    public static void recordOperatelog(String riskNumber, String entityName, OperateCodeEnum operateCodeEnum, boolean isSuccess){
        String result = "1";
        String opDescription;
        if (isSuccess){
            opDescription = String.format(ResManager.loadKDString("风险编码为%1$s的风险结果%2$s成功。", "RiskHandleWorkflowUtils_1", "taxc-tctrc-common"), riskNumber, operateCodeEnum.getOperateName().getDescription());
        }else {
            result = "0";
            opDescription = String.format(ResManager.loadKDString("风险编码为%1$s的风险结果%2$s失败。", "RiskHandleWorkflowUtils_8", "taxc-tctrc-common"), riskNumber, operateCodeEnum.getOperateName().getDescription());

        }
        // 记录操作日志
        operateLogByAppid("tctrc", entityName, riskNumber, operateCodeEnum.getOperateName().getDescription(), opDescription, result);
    }

}
