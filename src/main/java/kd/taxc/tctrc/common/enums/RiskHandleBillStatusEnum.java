/*
 * Maps risk handling bill status letters "A" to "D" to constants whose localized names come from a
 * MultiLangEnumBridge built from ResManager.loadKDString text. getEnumByCode resolves a stored
 * letter to a constant, and the static getName resolves it straight to a label.
 */
package kd.taxc.tctrc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RiskHandleBillStatusEnum {
    TEMP("A", new MultiLangEnumBridge(
            ResManager.loadKDString("暂存", "RiskHandleBillStatusEnum_0", "taxc-tctrc-common"), "RiskHandleBillStatusEnum_0",
            "taxc-tctrc-common")),
    SUBMIT("B", new MultiLangEnumBridge(
            ResManager.loadKDString("已提交", "RiskHandleBillStatusEnum_1", "taxc-tctrc-common"), "RiskHandleBillStatusEnum_1",
            "taxc-tctrc-common")),
    AUDIT("C", new MultiLangEnumBridge(
            ResManager.loadKDString("已审核", "RiskHandleBillStatusEnum_2", "taxc-tctrc-common"), "RiskHandleBillStatusEnum_2",
            "taxc-tctrc-common")),
    REAUDID("D", new MultiLangEnumBridge(
            ResManager.loadKDString("重新审核", "RiskHandleBillStatusEnum_3", "taxc-tctrc-common"), "RiskHandleBillStatusEnum_3",
            "taxc-tctrc-common"));


    private String code;
    private MultiLangEnumBridge bridge;


    RiskHandleBillStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Ignores case, so "b" resolves to SUBMIT; a null or unknown letter returns null.
     */
    public static RiskHandleBillStatusEnum getEnumByCode(String code) {
        for (RiskHandleBillStatusEnum billStatus : RiskHandleBillStatusEnum.values()) {
            if (billStatus.getCode().equalsIgnoreCase(code)) {
                return billStatus;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }


    /**
     * Case-sensitive, so "b" returns null here although getEnumByCode accepts it; a null code
     * returns null before the loop.
     */
    public static String getName(String code) {
        if (code == null) {
            return null;
        }
        for (RiskHandleBillStatusEnum se : values()) {
            if (code.equals(se.getCode())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * Delegates to the bridge's loadKDString on every call.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

}
