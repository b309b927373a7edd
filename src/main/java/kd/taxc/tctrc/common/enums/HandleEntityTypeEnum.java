/*
 * Lists the handling types recorded on a risk handling entry, each with the short code that
 * getCode returns for storage; no lookup from a code back to a constant is provided.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险处理记录的处理类型
 */
public enum HandleEntityTypeEnum {

    /**
     * sdjs--手动计算、rgcl--人工处理、dsjs-定时计算、sbmx-申报明细计算、cxjs-重新计算、jkjc-健康检查计算
     */
    MANUAL_CALCULATION("sdjs"),
    MANUAL_PROCESSING("rgcl"),
    //定时计算
    SCHEDULER_CALCULATION_RUN("dsjs"),
    DECLARATION_MODEL_CALCULATION("sbmx"),
    RE_CALCULATION("cxjs"),
    HEALTH_CHECK_CALCULATION("jkjc");

    private String code;

    HandleEntityTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
