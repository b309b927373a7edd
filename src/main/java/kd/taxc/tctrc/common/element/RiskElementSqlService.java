/*
 * Only overrides the use type, so the shared calculation in ElementSqlService keeps risk results
 * under "0".
 */
package kd.taxc.tctrc.common.element;

/**
 * Element calculation for risk runs. Its results are cached, stored and looked up under use type
 * "0", apart from the plain element results of use type "1" (queryElementValues reads "0").
 */
public class RiskElementSqlService extends ElementSqlService {

    @Override
    protected String getUserType() {
        return "0";
    }
}
