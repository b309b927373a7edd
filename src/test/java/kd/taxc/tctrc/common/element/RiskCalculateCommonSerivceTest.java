/*
 * Tests RiskCalculateCommonSerivce.calculate, which computes the run list of one org for a
 * template type and period given in a parameter map. The setup links the example risk to a saved
 * template type through sbbtype and marks it with draftpurpose "1". The tests then check that no
 * results are saved for the unlicensed org and which bad parameters raise errors.
 */
package kd.taxc.tctrc.common.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RiskExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Job 10: the scheduled calculation of an org's run list, with every org refused by the licence server. */
class RiskCalculateCommonSerivceTest {

    /**
     * templateType is the primary key of the saved template type, and params() passes it on.
     */
    private RiskExample.Data data;
    private Object templateType;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1001L);
        data = RiskExample.Data.store();
        templateType = RiskExample.save(BusinessDataServiceHelper.newDynamicObject("tctb_template_type")).getPkValue();
        // The risk only belongs to the template type once that type is in its sbbtype collection,
        // and the risk must be saved again to keep the change.
        data.risk.getDynamicObjectCollection("sbbtype").addNew().set("fbasedataid", templateType);
        data.risk.set("draftpurpose", "1");
        RiskExample.save(data.risk);
    }

    /** The org's run list would compute a Q1 result, but the unlicensed org is skipped: nothing is saved. */
    @Test
    void unlicensedOrgIsSkipped() {
        Map<String, Object> params = params();
        // The first call runs without model parameters. The second adds modelid, draftpurpose and
        // taxcategory "0" to cover the model path with the same map.
        RiskCalculateCommonSerivce.calculate(params);
        params.put("modelid", "1");
        params.put("draftpurpose", "1");
        params.put("taxcategory", "0");
        RiskCalculateCommonSerivce.calculate(params);
        assertTrue(MemoryStore.all("tctrc_risk_run_result").isEmpty());
        assertTrue(MemoryStore.all("tctrc_handle_entity").isEmpty());
        // The run list row itself is kept, and its lastruntime is never set.
        assertEquals(1, MemoryStore.all("tctrc_risk_run_list").size());
        assertNull(MemoryStore.find(data.runList.getPkValue()).get("lastruntime"));
    }

    /** The period start is required; with a model the tax category must be a number. */
    @Test
    void parameterErrors() {
        Map<String, Object> params = params();
        params.remove("skssqq");
        // Without skssqq, calculate fails with a NullPointerException.
        assertThrows(NullPointerException.class, () -> RiskCalculateCommonSerivce.calculate(params));
        Map<String, Object> model = params();
        model.put("modelid", "1");
        model.put("taxcategory", "VAT");
        // When modelid is present, taxcategory is parsed as a number, so "VAT" fails.
        assertThrows(NumberFormatException.class, () -> RiskCalculateCommonSerivce.calculate(model));
    }

    /**
     * A fresh map is built on each call, so a test can change its copy without affecting the
     * others.
     */
    private Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", data.org.getPkValue());
        params.put("templatetype", templateType);
        params.put("skssqq", "2024-01-01");
        params.put("skssqz", "2024-03-31");
        return params;
    }
}
