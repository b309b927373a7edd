/*
 * Names the three risk types and exposes their stored codes. The code values live in RiskConstant,
 * so a change there changes every constant here.
 */
package kd.taxc.tctrc.common.enums;

import kd.taxc.tctrc.common.constant.RiskConstant;

/**
 * Risk types; the keys are the stored risktype codes of RiskConstant.
 */
public enum RiskTypeEnum {
    NUMBER(RiskConstant.NUMBER_TYPE),
    SAMPLING(RiskConstant.SAMPLING_TYPE),
    VERIFY(RiskConstant.VERIFY_TYPE);

    private final String key;

    RiskTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
