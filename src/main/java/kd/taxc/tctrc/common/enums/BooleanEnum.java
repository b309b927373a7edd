/*
 * Gives the text codes "1" and "0" stored for yes and no flags; compare with getCode.
 */
package kd.taxc.tctrc.common.enums;

/**
 * Yes and no as stored in text flags such as "enable".
 */
public enum BooleanEnum {
    YES("1"),
    NO("0");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
