/*
 * Exercises LicenseCheckServiceHelper against a licence server that refuses every org, so every
 * check reports "not licensed". Single-org checks return true and put the server's refusal message
 * on the given view, in call order. Batch checks map each org to TRUE. Group and org queries
 * return nothing granted. Each test starts from an empty memory store with user 7 signed in.
 */
package kd.taxc.tctrc.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.MemoryStore;
import kd.bos.form.FormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/** Job 20: every licence query, answered by the licence server that refuses every org. */
class LicenseCheckServiceHelperTest {

    @BeforeEach
    void setUp() {
        // Clears stored data so state from earlier tests never carries into this one.
        MemoryStore.reset();
        RequestContext.signIn(7L);
    }

    /** check and checkOrgIsLogout report "not licensed" and show the server's message on the view. */
    @Test
    void singleOrgChecksRefuseAndShowMessage() {
        // Reads the refusal text straight from the data helper for org 100, so the assertion below
        // does not hard-code the server's wording.
        String refusal = TaxcLicenseCheckDataServiceHelper.check(100L, "tctrc").getMessage();
        FormView view = new FormView("tctrc_risk_run_list");
        // A true return here means "not licensed", not "check passed".
        assertTrue(LicenseCheckServiceHelper.check(100L, view, "tctrc"));
        assertTrue(LicenseCheckServiceHelper.checkOrgIsLogout("100", view, "tctrc"));
        // Each refusing check appends one confirm message to the view, so two calls leave the same
        // text twice, in call order.
        assertEquals(Arrays.asList(refusal, refusal), view.getConfirmMessages());
        // With no view, the refusal is still returned as true and nothing throws.
        assertTrue(LicenseCheckServiceHelper.check("100", null, "tctrc"));
        // The org id arrives as a string and is parsed to a number, so null and non-numeric text
        // both end in NumberFormatException rather than a refusal.
        assertThrows(NumberFormatException.class, () -> LicenseCheckServiceHelper.check(null, view, "tctrc"));
        assertThrows(NumberFormatException.class, () -> LicenseCheckServiceHelper.checkOrgIsLogout("org", view, "tctrc"));
    }

    /** Both batch forms map every org to TRUE; no orgs give an empty map. */
    @Test
    void batchChecksMapEveryOrgToNotLicensed() {
        Map<Long, Boolean> refused = new HashMap<>();
        refused.put(1L, Boolean.TRUE);
        refused.put(2L, Boolean.TRUE);
        assertEquals(refused, LicenseCheckServiceHelper.batchCheck(Arrays.asList(1L, 2L), "tctrc"));
        assertEquals(refused, LicenseCheckServiceHelper.checkBatch(Arrays.asList(1L, 2L), "tctrc"));
        // Empty input gives an empty map, not an error, in both batch forms.
        assertTrue(LicenseCheckServiceHelper.checkBatch(Collections.emptyList(), "tctrc").isEmpty());
        assertTrue(LicenseCheckServiceHelper.batchCheck(Collections.emptyList(), "tctrc").isEmpty());
    }

    /** Nothing granted: a default result without licence, and no licensed orgs. */
    @Test
    void groupAndOrgQueriesGrantNothing() {
        LicenseCheckResult group = LicenseCheckServiceHelper.checkTxftPerformGroup("tctrc");
        assertFalse(group.getHasLicense());
        // The default result carries no message at all, not even the server's refusal text.
        assertNull(group.getMsg());
        assertEquals(Collections.emptyList(), LicenseCheckServiceHelper.getOrgByAppId("tctrc", "1"));
    }
}
