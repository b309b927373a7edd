package kd.taxc.tctrc.common.element;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One kind of risk calculation. RiskCalSerivce.calRisk picks the implementation by risk type, and
 * RiskService reads the returned map: "json", "risklevel", "riskscore", "riskdesc", "result",
 * "isDenominatorZero", "isEmptyField" and "filterFieldValueList".
 */
public interface IRiskCalService {

    /**
     * Calculates the risk definition numbered riskCode for the org and the period startDate to
     * endDate (yyyy-MM-dd). resultid is the run result being filled; without one the description
     * keeps its variables.
     */
    Map<String, String> calVerify(Map<String, DynamicObject> eleCode2InfoMap, String resultid, String orgid, String riskCode,
                                  String originalStartDate, String startDate, String endDate);
}
