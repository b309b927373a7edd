/*
 * Reuses the whole number-risk calculation of NumberNewCalService and changes only two steps: how
 * the evaluated formula becomes the offset, and how the offset decides risk.
 */
package kd.taxc.tctrc.common.element.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Verification risk: the definition's element formula is a comparison such as
 * "${A|a} > ${B|b}", substituted and evaluated as for a number risk, true giving 1 and false 0.
 * A true comparison is a risk, and the first deviation entry that applies to the org (as for a
 * number risk) gives level, score and description. False gives level "5", empty fields level "4",
 * and a zero divisor is flagged as for a number risk.
 */
public class ElementVerifyService extends NumberNewCalService {

    /**
     * The comparison result itself, e.g. "1.0000" gives 1.
     */
    @Override
    public double getOffsetResult(String riskResult, double offsetResult, String offsetType, String benchMarking, double bmValue) {
        // The offset parameters are ignored. A "null" text in any case gives 0, which counts as no
        // risk, and any other text must parse as a number.
        return "null".equalsIgnoreCase(riskResult) ? 0 : Double.parseDouble(riskResult);
    }

    /**
     * Any non-zero result, a true comparison, is a risk; the entry's ranges are not used.
     */
    @Override
    public boolean analyzeIsRisk(boolean isRisk, DynamicObject riskDefinition, double offsetResult) {
        // A risk already found stays a risk, e.g. isRisk true with offset 0 still gives true.
        return isRisk || offsetResult != 0;
    }
}
