package kd.taxc.tctrc.common.util.biz;

import static kd.taxc.tctrc.common.util.biz.RiskHandleWorkflowUtils.AUDIT;
import static kd.taxc.tctrc.common.util.biz.RiskHandleWorkflowUtils.SUBMIT;
import static kd.taxc.tctrc.common.util.biz.RiskHandleWorkflowUtils.UNAUDIT;
import static kd.taxc.tctrc.common.util.biz.RiskHandleWorkflowUtils.UNSUBMIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.form.FormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.MemoryLogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

class RiskHandleWorkflowUtilsTest {

    private static final String BILL = "tctrc_riskresult_handle";
    private static final String SEP = System.getProperty("line.separator");

    private List<AppLogInfo> logs;
    private Object riskId;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(7L);
        logs = ((MemoryLogService) ServiceFactory.getService(ILogService.class)).getLogs();
        logs.clear();
        riskId = save("tctrc_risk_definition", "number", "R001");
    }

    /** Job 13: a bill taken through submit, audit, unaudit, submit and unsubmit without a workflow. */
    @Test
    void statusCycleWithoutWorkflow() {
        Object id = bill("A", "3");
        List<Long> errorIds = new ArrayList<>();
        assertOk(id, SUBMIT, errorIds);
        assertBill(id, "B", "3");
        assertEquals("7", stored(id).getString("modifier"));
        assertOk(id, AUDIT, errorIds);
        assertBill(id, "C", "1");
        assertEquals("7", stored(id).getString("auditor"));
        assertNotNull(stored(id).getDate("auditdate"));
        assertOk(id, UNAUDIT, errorIds);
        assertBill(id, "A", "3");
        assertEquals(0L, stored(id).getLong("auditor"));
        assertNull(stored(id).getDate("auditdate"));
        assertOk(id, SUBMIT, errorIds);
        assertOk(id, UNSUBMIT, errorIds);
        assertBill(id, "A", "3");
        assertTrue(errorIds.isEmpty());
        assertTrue(logs.isEmpty(), "the errorIds form writes no operation log");
    }

    /** The view form: accepted bills are saved even when another is rejected; both are logged. */
    @Test
    void mixedBatchThroughViewIsLogged() {
        Object ok = bill("A", "3");
        Object done = bill("C", "1");
        ValidDataResultVo vo = RiskHandleWorkflowUtils.submit(Arrays.asList(ok, done), SUBMIT, BILL, new FormView("tctrc_result_view"));
        assertFalse(vo.isSuccess());
        assertEquals("只有暂存的数据才允许提交。" + SEP, vo.getMessage());
        assertBill(ok, "B", "3");
        assertBill(done, "C", "1");
        assertEquals(Arrays.asList("tctrc tctrc_result_view 提交 R001 风险编码为R001的风险结果提交成功。 1",
                "tctrc tctrc_result_view 提交 R001 风险编码为R001的风险结果提交失败。 0"),
                logs.stream().map(l -> String.join(" ", l.getBizAppID(), l.getBizObjID(), l.getOpName(), l.getModifyBillNo(),
                        l.getOpDescription(), l.getStatus())).collect(Collectors.toList()));
    }

    /** Each refused transition gives its own message and leaves the bill as it was. */
    @Test
    void refusedTransitions() {
        assertRefused("A", "0", SUBMIT, "待处理的数据不能提交。");
        assertRefused("A", "2", SUBMIT, "待处理的数据不能提交。");
        assertRefused("C", "1", SUBMIT, "只有暂存的数据才允许提交。");
        assertRefused("B", "3", UNAUDIT, "请先提交审核。");
        assertRefused("A", "3", AUDIT, "单据状态必须为已提交才能审核。");
        assertRefused("C", "1", UNSUBMIT, "单据状态必须为已提交才能撤销。");
        ValidDataResultVo empty = RiskHandleWorkflowUtils.submit(new ArrayList<>(), SUBMIT, BILL, new ArrayList<>());
        assertFalse(empty.isSuccess());
        assertEquals("请先选择要执行的数据。", empty.getMessage());
    }

    /** An enabled process definition takes over auditing; submit then runs as an operation. */
    @Test
    void enabledWorkflowBlocksDirectAudit() {
        save("wf_processdefinition", "entrabill", BILL, "enable", "disable");
        assertNull(RiskHandleWorkflowUtils.queryWorkflowProcessdefinition());
        Object defId = save("wf_processdefinition", "entrabill", BILL, "enable", "enable");
        assertEquals(defId, RiskHandleWorkflowUtils.queryWorkflowProcessdefinition().getLong("id"));
        assertRefused("B", "3", AUDIT, "单据已在流程中流转，不能审核。");
        Object id = bill("A", "3");
        assertOk(id, SUBMIT, new ArrayList<>());
        assertBill(id, "B", "3");
        assertNull(stored(id).getString("modifier"), "the operation, not the direct update, saved it");
    }

    @Test
    void operateConditionRules() {
        assertTrue(RiskHandleWorkflowUtils.operateCondition("A", "3", SUBMIT));
        assertFalse(RiskHandleWorkflowUtils.operateCondition("A", "0", SUBMIT));
        assertTrue(RiskHandleWorkflowUtils.operateCondition("B", "0", AUDIT));
        assertTrue(RiskHandleWorkflowUtils.operateCondition("B", "0", UNSUBMIT));
        assertTrue(RiskHandleWorkflowUtils.operateCondition("C", "1", UNAUDIT));
        assertFalse(RiskHandleWorkflowUtils.operateCondition("C", "1", UNSUBMIT));
        assertFalse(RiskHandleWorkflowUtils.operateCondition("D", "1", UNAUDIT));
        DynamicObject def = new DynamicObject();
        def.set("id", 1L);
        assertFalse(RiskHandleWorkflowUtils.operateCondition("B", "3", AUDIT, def));
        assertTrue(RiskHandleWorkflowUtils.operateCondition("B", "3", AUDIT, null));
        assertTrue(RiskHandleWorkflowUtils.operateCondition("B", "3", UNSUBMIT, def));
    }

    private void assertRefused(String billstatus, String status, String key, String message) {
        Object id = bill(billstatus, status);
        List<Long> errorIds = new ArrayList<>();
        ValidDataResultVo vo = RiskHandleWorkflowUtils.submit(Collections.singletonList(id), key, BILL, errorIds);
        assertFalse(vo.isSuccess(), key + " on " + billstatus);
        assertEquals(message + SEP, vo.getMessage());
        assertEquals(Collections.singletonList(id), errorIds);
        assertBill(id, billstatus, status);
    }

    private void assertOk(Object id, String key, List<Long> errorIds) {
        ValidDataResultVo vo = RiskHandleWorkflowUtils.submit(Collections.singletonList(id), key, BILL, errorIds);
        assertTrue(vo.isSuccess(), key + ": " + vo.getMessage());
        assertEquals(Collections.singletonList(id), vo.getIds());
    }

    /** Checks the bill and its handle record, which follows the bill status. */
    private void assertBill(Object id, String billstatus, String status) {
        assertEquals(billstatus, stored(id).getString("billstatus"));
        assertEquals(status, stored(id).getString("status"));
        assertEquals(billstatus, QueryServiceHelper.queryOne("tctrc_handle_entity", "billstatus",
                new QFilter[]{new QFilter("resultid", "=", id)}).getString("billstatus"));
    }

    private DynamicObject stored(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, BILL);
    }

    private Object bill(String billstatus, String status) {
        Object id = save(BILL, "risk", riskId, "billstatus", billstatus, "status", status);
        save("tctrc_handle_entity", "resultid", String.valueOf(id), "billstatus", billstatus);
        return id;
    }

    private static Object save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getPkValue();
    }
}
