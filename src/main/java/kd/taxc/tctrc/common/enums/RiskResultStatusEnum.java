/*
 * Codes risk result handling states as "0" to "3"; only getCode is offered, with no reverse lookup
 * from a code.
 */
package kd.taxc.tctrc.common.enums;

public enum RiskResultStatusEnum {
    /**
     * 0-待处理、1- 已处理、2- 转交中、3-  处理中
     */
    WAIT_HANDLE("0"), HANDLED("1"), TRANSMITTING("2"), PROCESSING("3");
    private String code;

    RiskResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
