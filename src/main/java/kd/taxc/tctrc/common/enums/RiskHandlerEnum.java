/*
 * Each action has a lower-case code, the text stored and compared for it; getCode gives that text,
 * e.g. TRANSMIT gives "transmit".
 */
package kd.taxc.tctrc.common.enums;

/**
 * What a user does to a risk result: mark it a risk or normal, enter handling guidance, or pass it
 * on. RiskDealUtil.checkRecord checks the first three by one rule and TRANSMIT by its own.
 */
public enum RiskHandlerEnum {
    RISK("risk"),
    NORMAL("normal"),
    GUIDE("guide"),
    TRANSMIT("transmit");

    private final String code;

    RiskHandlerEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
