/*
 * Tests TctrcRiskSharingReCalUtil.riskSharingReCal, which rebuilds the run list rows of one risk
 * sharing document. The test builds a parent and child org, each registered as a tax main with the
 * same org attribute. It saves a risk and a sharing document whose plan shares that risk with the
 * child, both directly and through the attribute. It then stores run list rows for this document
 * and another one. After the rebuild only the other document's row survives.
 */
package kd.taxc.tctrc.common.element.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RiskExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Job 11: rebuilding the run list of a risk sharing document while no org is licensed. */
class TctrcRiskSharingReCalUtilTest {

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1001L);
    }

    /**
     * The document shares risk R001 with the child org (listed and by org attribute). Both orgs are tax
     * mains under the document's org, but the licence server refuses them, so no row is produced: the
     * document's rows are deleted and none created; another document's row stays.
     */
    @Test
    void unlicensedOrgsLeaveNoRows() {
        DynamicObject top = RiskExample.storeOrg("Top", null);
        DynamicObject child = RiskExample.storeOrg("Child", top);
        DynamicObject attr = RiskExample.save(BusinessDataServiceHelper.newDynamicObject("bos_org_attr"));
        taxMain(top, attr);
        taxMain(child, attr);
        DynamicObject risk = RiskExample.storeRisk("R001", "1", "1", null, null);
        // month and day are set on the risk and saved again before the document refers to it.
        risk.set("month", "3");
        risk.set("day", "15");
        RiskExample.save(risk);

        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_sharing");
        doc.set("org", top);
        // The plan name "P01" is the same plan number the run rows below carry.
        DynamicObject plan = doc.getDynamicObjectCollection("planentity").addNew();
        plan.set("name", "P01");
        plan.getDynamicObjectCollection("riskentity").addNew().set("riskid", risk);
        DynamicObject scope = plan.getDynamicObjectCollection("subentryentity").addNew();
        // The child is shared twice: once as a listed org (mulsharingorg) and once through the org
        // attribute (mulsharingorgattr).
        scope.getDynamicObjectCollection("mulsharingorg").addNew().set("fbasedataid", child);
        scope.getDynamicObjectCollection("mulsharingorgattr").addNew().set("fbasedataid", attr);
        RiskExample.save(doc);

        // The first two rows belong to this document, one with the real plan id and one with plan
        // id 1. The third carries sharing id 2, so it belongs to another document and must survive
        // the rebuild.
        runRow(risk, child, doc.getPkValue(), plan.getPkValue());
        runRow(risk, top, doc.getPkValue(), 1L);
        Object kept = runRow(risk, child, 2L, plan.getPkValue());

        TctrcRiskSharingReCalUtil.riskSharingReCal(doc);

        List<Object> ids = MemoryStore.all("tctrc_risk_run_list").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Both of this document's rows are deleted whatever their plan id, and no new row is added
        // for the refused orgs.
        assertEquals(Collections.singletonList(kept), ids);
    }

    /**
     * A tax main record ties an org to an org attribute; both orgs need one to count as tax mains.
     */
    private static void taxMain(DynamicObject org, DynamicObject attr) {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("orgid", org.getPkValue());
        main.set("orgattr", attr.getPkValue());
        RiskExample.save(main);
    }

    /**
     * A run list row for the risk and org under plan "P01", tagged with the given sharing and plan
     * ids; its primary key is returned.
     */
    private static Object runRow(DynamicObject risk, DynamicObject org, Object sharingId, Object planId) {
        DynamicObject row = RiskExample.storeRunList(risk, org, "P01");
        row.set("sharingid", sharingId);
        row.set("planid", planId);
        return RiskExample.save(row).getPkValue();
    }
}
