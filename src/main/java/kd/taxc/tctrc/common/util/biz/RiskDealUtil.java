/*
 * Guards for handling risk results, each reporting refusal by throwing KDBizException with a
 * localized message. checkRecord refuses entering guidance or transmitting when the bill has been
 * submitted or audited. It also refuses them when the record is in the transmitting status and the
 * current user is not the assigned transmit user. undoCheck guards cancelling: a to-do record
 * cannot be cancelled, and a transmitting one can be cancelled only by the transmit user.
 * checkByBillStatus is the shared bill-status test.
 */
package kd.taxc.tctrc.common.util.biz;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandleBillStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;

public class RiskDealUtil {
	
	public static final void checkRecord(DynamicObject dynamicObject, RiskHandlerEnum riskHandlerEnum) {
        String status = dynamicObject.getString("status");
        String billStatus = dynamicObject.getString("billstatus");
        // The risk, normal and guide handlers share one rule set; handler codes are compared
        // ignoring case.
        if( RiskHandlerEnum.RISK.getCode().equalsIgnoreCase(riskHandlerEnum.getCode()) ||
        		RiskHandlerEnum.NORMAL.getCode().equalsIgnoreCase(riskHandlerEnum.getCode()) ||
        		RiskHandlerEnum.GUIDE.getCode().equalsIgnoreCase(riskHandlerEnum.getCode())
        			) {
        	// The bill-status check runs before the transmit-user check, so a submitted bill is
        	// refused with the bill-status message even for the transmit user.
        	if(checkByBillStatus(billStatus)) {
				throw new KDBizException(ResManager.loadKDString("仅单据状态为“暂存”的风险结果允许录入处理指引。","RiskDealUtil_0","taxc-tctrc-common"));
			}
        	if( DealStatusEnum.CHANING.getCode().equalsIgnoreCase(status) ) {
				String transmit = dynamicObject.getString("transmit.id");
				// The current user id is compared as a string with the transmit id, ignoring case.
				if(!RequestContext.get().getUserId().equalsIgnoreCase(transmit)) {
					throw new KDBizException(ResManager.loadKDString("“转交中”状态的风险结果不能被其他人录入处理指引（只有转交后的处理人可以录指引）。","RiskDealUtil_1","taxc-tctrc-common"));
				}
			}
        }else {
        	// Transmit applies the same two checks with its own messages; any other handler code
        	// passes without a check.
        	if( RiskHandlerEnum.TRANSMIT.getCode().equalsIgnoreCase(riskHandlerEnum.getCode()) ) {
        		if(checkByBillStatus(billStatus)) {
        			throw new KDBizException(ResManager.loadKDString("仅单据状态为“暂存”的风险结果允许转交。","RiskDealUtil_2","taxc-tctrc-common"));
        		}
        		if( DealStatusEnum.CHANING.getCode().equalsIgnoreCase(status) ) {
    				String transmit = dynamicObject.getString("transmit.id");
    				if(!RequestContext.get().getUserId().equalsIgnoreCase(transmit)) {
    					throw new KDBizException(ResManager.loadKDString("无权操作 '转交中'的风险结果。","RiskDealUtil_3","taxc-tctrc-common"));
    				}
    			}
        	}
        } 
    }

	public static boolean checkByBillStatus(String billStatus) {
		// True only for the submitted or audited codes, compared case-sensitively, unlike the
		// status comparisons above; a null status gives false.
		return RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billStatus) || RiskHandleBillStatusEnum.AUDIT.getCode().equals(billStatus);
	}

	/**
	 * 验证是否可以取消
	 */
	public static final void undoCheck(DynamicObject dynamicObject) {
        String status = dynamicObject.getString("status");
        String errormsg = null;
        String riskNumber = dynamicObject.getDynamicObject("risk").getString("number");
        // Any status other than to-do or transmitting passes: errormsg stays null and nothing is
        // thrown.
        if( DealStatusEnum.TO_DO.getCode().equalsIgnoreCase(status) ) {
        	errormsg = String.format(ResManager.loadKDString("风险编号“%s”状态是待处理，不能进行取消处理操作。","RiskDealUtil_4","taxc-tctrc-common"),riskNumber);
        }else if( DealStatusEnum.CHANING.getCode().equalsIgnoreCase(status) ) {
        	// Here the transmit user is read through the referenced object, not through the
        	// "transmit.id" path used in checkRecord.
        	String transmit = dynamicObject.getDynamicObject("transmit").getString("id");
			if(!RequestContext.get().getUserId().equalsIgnoreCase(transmit)) {
				errormsg = String.format(ResManager.loadKDString("风险编号“%1$s”状态是 “%2$s”，必需是转交人才能进行处理。","RiskDealUtil_5","taxc-tctrc-common"),
                        riskNumber, DealStatusEnum.CHANING.getName());
			}
        }
        // Collecting the message first gives a single throw point for both refusal cases.
        if( StringUtil.isNotEmpty(errormsg) ) {
        	throw new KDBizException(errormsg);
        }
    }
	
}
