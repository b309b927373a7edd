// Stand-in for the tax base library: the licence server, which refuses every org and app.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Here TRUE means "not licensed". No org is ever licensed, and nothing can change that.
 */
public final class TaxcLicenseCheckDataServiceHelper {

    private static final String REFUSED = "No licence for this organisation and application.";

    private TaxcLicenseCheckDataServiceHelper() {
    }

    /**
     * Ignores orgId and appId and always answers TRUE; the real check looks up each org's licence
     * for the app.
     */
    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return new TaxResult<>(true, REFUSED, Boolean.TRUE);
    }

    /** Every org asked for is mapped to TRUE. */
    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> result = new HashMap<>();
        if (orgIds != null) {
            orgIds.forEach(orgId -> result.put(orgId, Boolean.TRUE));
        }
        return new TaxResult<>(true, REFUSED, result);
    }

    /** Grants nothing. */
    public static TaxResult<LicenseCheckResult> checkTxftPerformGroup(String appId) {
        return new TaxResult<>(false, REFUSED, null);
    }

    /** No org holds a licence of any status. */
    public static TaxResult<List<Long>> getOrgByAppId(String appId, String licenseStatus) {
        return new TaxResult<>(true, REFUSED, new ArrayList<>(0));
    }
}
