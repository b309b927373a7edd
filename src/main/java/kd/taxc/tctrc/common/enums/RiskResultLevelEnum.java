/*
 * Defines risk result levels, each with a code, a MultiLangEnumBridge name and an image path for
 * display. Both lookups scan the constants in declaration order and fall back to CUSTOM_RISK, so
 * neither ever returns null.
 */
package kd.taxc.tctrc.common.enums;

public enum RiskResultLevelEnum {
    /**
     * 高风险：1
     * 中风险：2
     * 低风险：3
     * 计算错误：4
     * 无风险：5
     *
     */
    HIGH_LEVEL_RISK("1",new MultiLangEnumBridge("高风险", "RiskResultLevelEnum_1", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/highlevelrisk_2.png"),
    CENTER_LEVEL_RISK("2",new MultiLangEnumBridge("中风险", "RiskResultLevelEnum_2", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/centerlevelrisk_2.png"),
    LOW_LEVEL_RISK("3",new MultiLangEnumBridge("低风险", "RiskResultLevelEnum_3", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/lowlevelrisk_2.png"),
    CALCULATE_ERROR("4",new MultiLangEnumBridge("计算错误", "RiskResultLevelEnum_4", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/centerlevelrisk_2.png"),
    NON_RISK("5",new MultiLangEnumBridge("无风险","RiskResultLevelEnum_0", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/nonrisk_2.png"),
    /**
     * 未匹配到编码或名称时默认返回的自定义风险
     */
    CUSTOM_RISK("",new MultiLangEnumBridge("自定义风险", "RiskResultLevelEnum_5", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/customrisk_2.png");

    private String code;
    private MultiLangEnumBridge name;
    private String imageUrl;

    RiskResultLevelEnum(String code, MultiLangEnumBridge name, String imageUrl) {
        this.code = code;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Exact, case-sensitive match; a null or unknown code such as "7" yields CUSTOM_RISK instead
     * of null.
     */
    public static RiskResultLevelEnum getEnumByCode(String code) {
        for (RiskResultLevelEnum value : RiskResultLevelEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return CUSTOM_RISK;
    }

    /**
     * Compares against the text each bridge's loadKDString returns, so the name must be given in
     * the same language that call produces; a name in any other language, or null, falls through
     * to CUSTOM_RISK.
     */
    public static RiskResultLevelEnum getEnumByName(String name) {
        for (RiskResultLevelEnum value : RiskResultLevelEnum.values()) {
            if (value.getName().loadKDString().equals(name)) {
                return value;
            }
        }
        return CUSTOM_RISK;
    }
}
