/*
 * Codes risk handling outcomes as the strings "1" to "5".
 */
package kd.taxc.tctrc.common.enums;

import java.util.Arrays;

/**
 * 风险处理结果
 */
public enum RiskHandleResultEnum {
    /**
     * 1-空、2-正常、3-风险、4-重新计算、5-取消处理
     */
    EMPTY("1"), NORMAL("2"), RISK("3"), RECALCULATE("4"), CANCEL_HANDLE("5");
    private String code;

    RiskHandleResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact match, first in declaration order; a null or unknown code gives null rather than a
     * default.
     */
    public static RiskHandleResultEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(p -> p.getCode().equals(code)).findFirst().orElse(null);
    }

}
