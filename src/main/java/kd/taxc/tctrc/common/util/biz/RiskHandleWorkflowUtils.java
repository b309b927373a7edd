/*
 * Moves risk-result handling bills through submit, audit, unsubmit and unaudit in batches. submit
 * loads the bills by key and checks each one with operateCondition against the enabled workflow
 * definition, if there is one. For each bill that passes, it changes the bill and handling status
 * and copies the bill status onto that bill's handle-entity rows. Without a workflow definition,
 * updateData stamps audit and modifier fields and saves; with one, the platform operation of the
 * same key runs on the passing bills instead. Bills that fail add their ids to errorIds and a line
 * to the combined message. A log entry is built for every bill and written unless logging is off
 * or the workflow operation fails.
 */
package kd.taxc.tctrc.common.util.biz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.OperateCodeEnum;
import kd.taxc.tctrc.common.enums.RiskHandleBillStatusEnum;
import kd.taxc.tctrc.common.util.OperatorLogUtils;

public class RiskHandleWorkflowUtils {

	/**
	 * Platform line separator, used to put each failure message on its own line in the combined
	 * error text.
	 */
	private static final String SEPARATOR = System.getProperty("line.separator");

	/**
	 * Operation keys compared against operationKey; in the workflow branch the same key is passed
	 * on to the platform operation.
	 */
	public static final String AUDIT = "audit";
	public static final String SUBMIT = "submit";
	public static final String UNAUDIT = "unaudit";
	public static final String UNSUBMIT = "unsubmit";

	/**
	 * Private overload that always writes the operation log.
	 */
	private static ValidDataResultVo submit(List<Object> pklist, String operationKey, String entityName, List<Long> errorIds, IFormView formView) {
		return submit(pklist,operationKey,entityName,errorIds,formView ,true);
	}
	private static ValidDataResultVo submit(List<Object> pklist, String operationKey, String entityName, List<Long> errorIds, IFormView formView, boolean addOperateLog) {
		String billWorkflowEntity = "tctrc_riskresult_handle";
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billWorkflowEntity);
		DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
		List<DynamicObject> updateList = new ArrayList<>();
		String msg = "";
		StringBuilder errorMessage = new StringBuilder();
		// An empty key list ends the call with a failure result before any status is changed or
		// saved.
		if (EmptyCheckUtils.isEmpty(pklist)){
			msg = ResManager.loadKDString("请先选择要执行的数据。","RiskHandleWorkflowUtils_0",
					"taxc-tctrc-common");
			return ValidDataResultVo.fail(msg);
		}
		// Empty when no enabled workflow definition exists for the bill entity. This one value
		// decides both whether audit is allowed and how the changes are saved.
		DynamicObject processdefinition = queryWorkflowProcessdefinition();
		// Ids are compared as strings both in this filter and in the grouping below, so
		// handleEntitiesByResultId.get(obj.getString("id")) finds each bill's rows.
		DynamicObject[] handleEntities = BusinessDataServiceHelper.load("tctrc_handle_entity", "resultid,billstatus", new QFilter[]{new QFilter("resultid", "in", pklist.stream().map(String::valueOf).collect(Collectors.toSet()))});
		List<DynamicObject> updateHandleEntityList = new ArrayList<>();
		Map<String, List<DynamicObject>> handleEntitiesByResultId = Arrays.stream(handleEntities).collect(Collectors.groupingBy(e -> e.getString("resultid")));
		List<AppLogInfo> appLogInfoList = new ArrayList<>(loadResult.length);
		// Each loaded bill either passes and is queued for saving with its handle rows, or fails
		// and is recorded in errorIds and the message; both paths add a log entry.
		for (DynamicObject obj : loadResult) {
			String billstatus = obj.getString("billstatus");
			String handlestatus = obj.getString("status");
			String riskNumber = obj.getDynamicObject("risk").getString("number");
			if(operateCondition(billstatus, handlestatus, operationKey,processdefinition)){
				// A bill with no handle rows gets an empty list, so the forEach calls below do
				// nothing and nothing is added for it.
				List<DynamicObject> dynamicObjectList = handleEntitiesByResultId.getOrDefault(obj.getString("id"), new ArrayList<>());
				// The four bill-status and key pairs are distinct, so at most one branch runs. For
				// example, a bill at "B" with key audit moves to "C" with status "1", and its
				// handle rows move to "C".
				if ("A".equals(billstatus) && StringUtils.equals(SUBMIT, operationKey)) {
					obj.set("billstatus","B");
					obj.set("status","3");
					dynamicObjectList.forEach(v -> v.set("billstatus","B"));
				}
				if ("B".equals(billstatus) && StringUtils.equals(AUDIT, operationKey)) {
					obj.set("billstatus","C");
					obj.set("status","1");
					dynamicObjectList.forEach(v -> v.set("billstatus","C"));
				}
				if ("B".equals(billstatus) && StringUtils.equals(UNSUBMIT, operationKey)) {
					obj.set("billstatus","A");
					obj.set("status","3");
					dynamicObjectList.forEach(v -> v.set("billstatus","A"));
				}
				if ("C".equals(billstatus) && StringUtils.equals(UNAUDIT, operationKey)) {
					obj.set("billstatus","A");
					obj.set("status","3");
					dynamicObjectList.forEach(v -> v.set("billstatus","A"));
				}
				updateHandleEntityList.addAll(dynamicObjectList);
				updateList.add(obj);
				// The success message is overwritten for each passing bill; only its log entry
				// keeps it.
				msg = String.format(ResManager.loadKDString("风险编码为%1$s的风险结果%2$s成功。", "RiskHandleWorkflowUtils_1", "taxc-tctrc-common"), riskNumber, OperateCodeEnum.getByCode(operationKey));
				// Without a form view the log is filed under the given entity name; otherwise it
				// is filed under the view's entity id.
				if (EmptyCheckUtils.isEmpty(formView)) {
					appLogInfoList.add(OperatorLogUtils.buildAppLogInfo("tctrc", entityName, riskNumber, OperateCodeEnum.getByCode(operationKey), msg, "1"));
				} else {
					appLogInfoList.add(OperatorLogUtils.buildAppLogInfo("tctrc", formView.getEntityId(), riskNumber, OperateCodeEnum.getByCode(operationKey), msg, "1"));
				}
			}else {
				String opDescription = String.format(ResManager.loadKDString("风险编码为%1$s的风险结果%2$s失败。", "RiskHandleWorkflowUtils_8", "taxc-tctrc-common"), riskNumber, OperateCodeEnum.getByCode(operationKey));
				// Reasons are tried in order and the first match wins. For example, audit on a
				// submitted bill while a workflow definition exists skips the earlier branches,
				// which need other statuses, and gets the in-flow message. Anything unmatched
				// falls back to the generic failure text.
				if (RiskHandleBillStatusEnum.TEMP.getCode().equals(billstatus) && (DealStatusEnum.TO_DO.getCode().equals(handlestatus)||DealStatusEnum.CHANING.getCode().equals(handlestatus)) && StringUtils.equals(SUBMIT, operationKey)) {
					msg = ResManager.loadKDString("待处理的数据不能提交。", "RiskHandleWorkflowUtils_7", "taxc-tctrc-common");
				} else if ((RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billstatus)||RiskHandleBillStatusEnum.AUDIT.getCode().equals(billstatus)) && StringUtils.equals(SUBMIT, operationKey)) {
					msg = ResManager.loadKDString("只有暂存的数据才允许提交。", "RiskHandleWorkflowUtils_2", "taxc-tctrc-common");
				} else if (StringUtils.equals(UNAUDIT, operationKey) && (RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billstatus)||RiskHandleBillStatusEnum.TEMP.getCode().equals(billstatus))) {
					msg = ResManager.loadKDString("请先提交审核。", "RiskHandleWorkflowUtils_3", "taxc-tctrc-common");
				} else if (StringUtils.equals(AUDIT, operationKey) && (RiskHandleBillStatusEnum.TEMP.getCode().equals(billstatus)||RiskHandleBillStatusEnum.AUDIT.getCode().equals(billstatus))) {
					msg = ResManager.loadKDString("单据状态必须为已提交才能审核。", "RiskHandleWorkflowUtils_4", "taxc-tctrc-common");
				} else if (StringUtils.equals(UNSUBMIT, operationKey) && !RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billstatus)) {
					msg = ResManager.loadKDString("单据状态必须为已提交才能撤销。", "RiskHandleWorkflowUtils_5", "taxc-tctrc-common");
				} else if (StringUtils.equals(AUDIT, operationKey) && RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billstatus) && EmptyCheckUtils.isNotEmpty(processdefinition)) {
					msg = ResManager.loadKDString("单据已在流程中流转，不能审核。", "RiskHandleWorkflowUtils_9", "taxc-tctrc-common");
				} else {
					msg = opDescription;
				}
				// The failure log carries the generic description with result flag "0", while the
				// message text gets the specific reason.
				errorIds.add(obj.getLong("id"));
				errorMessage.append(msg).append(SEPARATOR);
				if (EmptyCheckUtils.isEmpty(formView)) {
					appLogInfoList.add(OperatorLogUtils.buildAppLogInfo("tctrc", entityName, riskNumber, OperateCodeEnum.getByCode(operationKey), opDescription, "0"));
				} else {
					appLogInfoList.add(OperatorLogUtils.buildAppLogInfo("tctrc", formView.getEntityId(), riskNumber, OperateCodeEnum.getByCode(operationKey), opDescription, "0"));
				}
			}

		}
		// Without a workflow definition the queued bills are saved directly; with one, the
		// platform operation named by operationKey runs on them.
		if (EmptyCheckUtils.isEmpty(processdefinition)){
			updateData(updateList,operationKey);
		}else {
			OperationResult result = OperationServiceHelper.executeOperate(operationKey, billWorkflowEntity, updateList.toArray(new DynamicObject[0]), OperateOption.create());
			// On a failed operation the method returns here, so the handle rows are not saved and
			// no log is written.
			if (!result.isSuccess()) {
				return ValidDataResultVo.fail(errorMessage.toString(), result);
			}
		}
		// Handle rows are saved after the bills, and only when some passing bill has any.
		if (EmptyCheckUtils.isNotEmpty(updateHandleEntityList)){
			SaveServiceHelper.save(updateHandleEntityList.toArray(new DynamicObject[0]));
		}
		if (addOperateLog) {
			OperatorLogUtils.addBatchOperateLog(appLogInfoList);
		}
		// Any failed bill makes the whole result a failure, even though the passing bills have
		// already been saved.
		if (errorMessage.length() > 0) {
			return ValidDataResultVo.fail(errorMessage.toString());
		}
		// On full success the result carries the ids of all saved bills.
		List<Object> successPkids = updateList.stream().map(s -> s.get("id")).collect(Collectors.toList());
		return ValidDataResultVo.success(ResManager.loadKDString("操作成功。", "RiskHandleWorkflowUtils_6", "taxc-tctrc-common"), successPkids);
	}

	/**
	 * Public variant that fills the caller's errorIds but writes no operation log.
	 */
	public static ValidDataResultVo submit(List<Object> pklist, String operationKey, String entityName, List<Long> errorIds) {
		return submit(pklist,operationKey,entityName,errorIds,null,false);
	}

	public static ValidDataResultVo submit(List<Object> pklist, String operationKey, String entityName, IFormView view) {
		// Failed ids go into a fresh list the caller never sees; the operation log is written.
		return submit(pklist,operationKey,entityName,new ArrayList<>(),view);
	}

	/**
	 * 查询风险结果单的工作流
	 */
	public static DynamicObject queryWorkflowProcessdefinition(){
		// The definition must target this bill entity and be enabled; queryOne returns only its
		// id.
		QFilter qFilter1 = new QFilter("entrabill","=", "tctrc_riskresult_handle");
		QFilter qFilter2 = new QFilter("enable","=", "enable");
		return QueryServiceHelper.queryOne("wf_processdefinition","id", new QFilter[]{qFilter1, qFilter2});
	}

	/**
	 * 如果没有工作流实例更新数据
	 */
	private static void updateData(List<DynamicObject> updateList, String operationKey){
		// Sets the target bill status again for each key, together with audit and modifier fields.
		// Audit records the date and the current user; unaudit clears them, using 0 as the empty
		// auditor.
		for (DynamicObject obj : updateList) {
			if (StringUtils.equals(AUDIT, operationKey)){
				obj.set("billstatus","C");
				obj.set("auditdate", new Date());
				obj.set("auditor", RequestContext.get().getUserId());
			}
			if (StringUtils.equals(SUBMIT, operationKey)){
				obj.set("billstatus","B");
			}
			if (StringUtils.equals(UNSUBMIT, operationKey)){
				obj.set("billstatus","A");
			}
			if (StringUtils.equals(UNAUDIT, operationKey)){
				obj.set("billstatus","A");
				obj.set("auditdate", null);
				obj.set("auditor", 0L);
			}
			obj.set("modifier", RequestContext.get().getUserId());
			obj.set("modifydate", new Date());
		}
		// All queued bills are saved in one batch.
		SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
	}

	/**
	 * 返回对应操作是否执行操作，工作流实例存在自动审核，流程可进行操作审核
	 */
	public static boolean operateCondition(String billstatus,String handlestatus,String operationKey,DynamicObject processdefinition){
		// Submit needs the temporary bill status and the processing handling status; no other key
		// looks at the handling status.
		if (RiskHandleBillStatusEnum.TEMP.getCode().equals(billstatus) && DealStatusEnum.PROCESSING.getCode().equals(handlestatus) && StringUtils.equals(SUBMIT,operationKey)){
			return true;
		}
		// Audit passes only when no workflow definition exists; with one present, submit refuses
		// it and reports that the bill is in the flow.
		if (RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billstatus) && StringUtils.equals(AUDIT, operationKey) && (EmptyCheckUtils.isEmpty(processdefinition))){
			return true;
		}
		if (RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billstatus) &&StringUtils.equals(UNSUBMIT, operationKey)){
			return true;

		}
		if (RiskHandleBillStatusEnum.AUDIT.getCode().equals(billstatus) && StringUtils.equals(UNAUDIT,operationKey)){
			return true;
		}
		return false;
	}

	/**
	 * 返回对应操作是否执行操作
	 */
	public static boolean operateCondition(String billstatus,String handlestatus,String operationKey){
		// Same rules as the overload above, except that audit of a submitted bill passes
		// regardless of any workflow.
		if (RiskHandleBillStatusEnum.TEMP.getCode().equals(billstatus) && DealStatusEnum.PROCESSING.getCode().equals(handlestatus) && StringUtils.equals(SUBMIT,operationKey)){
			return true;
		}
		if (RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billstatus) && StringUtils.equals(AUDIT, operationKey)){
			return true;
		}
		if (RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billstatus) &&StringUtils.equals(UNSUBMIT, operationKey)){
			return true;

		}
		if (RiskHandleBillStatusEnum.AUDIT.getCode().equals(billstatus) && StringUtils.equals(UNAUDIT, operationKey)){
			return true;
		}
		return false;
	}
}
