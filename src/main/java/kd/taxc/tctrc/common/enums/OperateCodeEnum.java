/*
 * Pairs each operation key, such as "submit" or "recal", with a MultiLangEnumBridge holding its
 * label. getByCode turns an operation key back into that label through the bridge's
 * getDescription, so callers receive text rather than a constant.
 */
package kd.taxc.tctrc.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum OperateCodeEnum {
    SUBMIT("submit", new MultiLangEnumBridge("提交", "OperateCodeEnum_0", "taxc-tctrc-common")),
    UNSUBMIT("unsubmit", new MultiLangEnumBridge("撤销", "OperateCodeEnum_1", "taxc-tctrc-common")),
    AUDIT("audit", new MultiLangEnumBridge("审核", "OperateCodeEnum_2", "taxc-tctrc-common")),
    UNAUDIT("unaudit", new MultiLangEnumBridge("反审核", "OperateCodeEnum_3", "taxc-tctrc-common")),
    HANDLE("handle", new MultiLangEnumBridge("处理", "OperateCodeEnum_4", "taxc-tctrc-common")),
    TRANSMIT("transmit", new MultiLangEnumBridge("转交", "OperateCodeEnum_5", "taxc-tctrc-common")),
    RECALCULATE("recal", new MultiLangEnumBridge("重新计算", "OperateCodeEnum_6", "taxc-tctrc-common"));

    private String operateCode;
    private MultiLangEnumBridge operateName;

    OperateCodeEnum(String operateCode, MultiLangEnumBridge operateName) {
        this.operateCode = operateCode;
        this.operateName = operateName;
    }

    public String getOperateCode() {
        return operateCode;
    }

    public MultiLangEnumBridge getOperateName() {
        return operateName;
    }

    /**
     * Exact, case-sensitive match on the key in declaration order; a null or unknown key returns
     * null, so "Submit" finds nothing. Example: "recal" returns the description held by
     * RECALCULATE's bridge.
     */
    public static String getByCode(String operateCode) {
        for (OperateCodeEnum value : OperateCodeEnum.values()) {
            if (value.getOperateCode().equals(operateCode)) {
                return value.getOperateName().getDescription();
            }
        }
        return null;
    }
}
