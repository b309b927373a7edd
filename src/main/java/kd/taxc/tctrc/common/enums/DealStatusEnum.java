/*
 * Maps deal status codes "0" to "3" to constants whose display names come from a
 * MultiLangEnumBridge. Callers turn a stored code into a constant with getEnumByCode, or straight
 * into a label with the static getName.
 */
package kd.taxc.tctrc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DealStatusEnum {
    /**
     * The ResManager.loadKDString call runs once, when the enum class is initialized, and its text
     * becomes the bridge's first argument.
     */
    TO_DO("0", new MultiLangEnumBridge(
            ResManager.loadKDString("待处理", "DealStatusEnum_0", "taxc-tctrc-common"), "DealStatusEnum_0",
            "taxc-tctrc-common")),
    DONE("1", new MultiLangEnumBridge(
            ResManager.loadKDString("已处理", "DealStatusEnum_1", "taxc-tctrc-common"), "DealStatusEnum_1",
            "taxc-tctrc-common")),
    CHANING("2", new MultiLangEnumBridge(
            ResManager.loadKDString("转交中", "DealStatusEnum_2", "taxc-tctrc-common"), "DealStatusEnum_2",
            "taxc-tctrc-common")),
    PROCESSING("3", new MultiLangEnumBridge(
            ResManager.loadKDString("处理中", "DealStatusEnum_3", "taxc-tctrc-common"), "DealStatusEnum_3",
            "taxc-tctrc-common"));


    private String code;
    private MultiLangEnumBridge bridge;


    DealStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Matches ignoring case and returns the first hit in declaration order; a null or unknown code
     * matches nothing and gives null.
     */
    public static DealStatusEnum getEnumByCode(String code) {
        for (DealStatusEnum dealStatusEnum : DealStatusEnum.values()) {
            if (dealStatusEnum.getCode().equalsIgnoreCase(code)) {
                return dealStatusEnum;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }


    /**
     * Case-sensitive, unlike getEnumByCode, which makes no difference for these digit codes; a
     * null or unknown code gives null.
     */
    public static String getName(String code) {
        if (code == null) {
            return null;
        }
        for (DealStatusEnum se : values()) {
            if (code.equals(se.getCode())) {
                return se.getName();
            }
        }
        return null;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }


}
