/*
 * Walks risk results through submit, audit, unaudit and unsubmit with RiskHandleWorkflowUtils.
 * setUp runs RiskService.cal over RiskExample's stored data, so real results and their handle
 * records exist, collects the result ids by start date, and clears the log. result() puts a bill
 * and its handle record into a given state, submit is called with either an error-id list, which
 * writes no log, or a view, which logs each bill, and assertBill checks that the handle record's
 * bill status followed the bill's. The ordering matters: a state must be set through result()
 * before each submit.
 */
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

import example.RiskExample;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.DateUtils;

class RiskHandleWorkflowUtilsTest {

    private static final String BILL = "tctrc_riskresult_handle";
    /**
     * Each refused bill adds a line ending in the platform line separator, so expected messages
     * end with it.
     */
    private static final String SEP = System.getProperty("line.separator");

    private List<AppLogInfo> logs;
    /** The ids of the two results (Q1 and Q2 2024) that RiskService.cal saved for the example's risk R001. */
    private List<Object> resultIds;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(7L);
        logs = ((MemoryLogService) ServiceFactory.getService(ILogService.class)).getLogs();
        RiskExample.Data d = RiskExample.Data.store();
        // One run from 2024-01-01 to 2024-06-30, which yields the two results the field comment
        // describes.
        RiskService.cal(null, new ArrayList<>(), new DynamicObject[]{d.runList}, DateUtils.stringToDate("2024-01-01"),
                DateUtils.stringToDate("2024-06-30"), "run", Boolean.FALSE);
        // Sorting by start date makes index 0 the first-quarter result. The ids are cast to Object
        // because submit takes a List of Object.
        resultIds = QueryServiceHelper.query("tctrc_risk_run_result", "id", null, "startdate asc").stream()
                .map(r -> (Object) r.getLong("id")).collect(Collectors.toList());
        // Cleared after the calculation so only records written by the calls under test are
        // counted.
        logs.clear();
    }

    /** Job 13: the saved results, refused while to-do, then processed and taken through submit, audit, unaudit, submit and unsubmit. */
    @Test
    void statusCycleWithoutWorkflow() {
        List<Long> errorIds = new ArrayList<>();
        // Freshly calculated results are refused for submit, and every refused id is added to
        // errorIds.
        assertFalse(RiskHandleWorkflowUtils.submit(resultIds, SUBMIT, "tctrc_handle_list", errorIds).isSuccess());
        assertEquals(resultIds, new ArrayList<Object>(errorIds));
        errorIds.clear();
        // Deal status "3" with the saved bill status left in place makes the bills submittable.
        resultIds.forEach(id -> result(id, null, "3"));
        assertOk(resultIds, SUBMIT, errorIds);
        // Submit sets bill "B" on both the bill and its handle record and leaves the deal status
        // as it was.
        resultIds.forEach(id -> assertBill(id, "B", "3"));
        Object id = resultIds.get(0);
        // The direct update records the signed-in user 7 as modifier.
        assertEquals("7", stored(id).getString("modifier"));
        assertOk(resultIds, AUDIT, errorIds);
        // Audit moves the bill to "C" and the deal status to "1".
        resultIds.forEach(i -> assertBill(i, "C", "1"));
        assertEquals("7", stored(id).getString("auditor"));
        assertNotNull(stored(id).getDate("auditdate"));
        // Unaudit returns the bill to "A" with deal status "3" and clears the auditor to 0 and the
        // audit date to null.
        assertOk(List.of(id), UNAUDIT, errorIds);
        assertBill(id, "A", "3");
        assertEquals(0L, stored(id).getLong("auditor"));
        assertNull(stored(id).getDate("auditdate"));
        assertOk(List.of(id), SUBMIT, errorIds);
        // Unsubmit takes the bill from "B" back to "A".
        assertOk(List.of(id), UNSUBMIT, errorIds);
        assertBill(id, "A", "3");
        assertTrue(errorIds.isEmpty());
        assertTrue(logs.isEmpty(), "the errorIds form writes no operation log");
    }

    /** The view form: accepted bills are saved even when another is rejected; both are logged. */
    @Test
    void mixedBatchThroughViewIsLogged() {
        Object ok = result(resultIds.get(0), "A", "3");
        Object done = result(resultIds.get(1), "C", "1");
        // "ok" (A, 3) can be submitted and "done" (C, 1) cannot. The view form still saves the
        // accepted bill and reports one message line for the rejected one.
        ValidDataResultVo vo = RiskHandleWorkflowUtils.submit(Arrays.asList(ok, done), SUBMIT, BILL, new FormView("tctrc_result_view"));
        assertFalse(vo.isSuccess());
        assertEquals("只有暂存的数据才允许提交。" + SEP, vo.getMessage());
        assertBill(ok, "B", "3");
        assertBill(done, "C", "1");
        // Each bill gets a log record under the view's form id, not the bill entity, with status
        // "1" or "0".
        assertEquals(Arrays.asList("tctrc tctrc_result_view 提交 R001 风险编码为R001的风险结果提交成功。 1",
                "tctrc tctrc_result_view 提交 R001 风险编码为R001的风险结果提交失败。 0"),
                logs.stream().map(l -> String.join(" ", l.getBizAppID(), l.getBizObjID(), l.getOpName(), l.getModifyBillNo(),
                        l.getOpDescription(), l.getStatus())).collect(Collectors.toList()));
    }

    /** Each refused transition gives its own message and leaves the bill as it was. */
    @Test
    void refusedTransitions() {
        // Arguments are bill status, deal status, operation and expected message. Submit from "A"
        // needs deal status "3", audit and unsubmit need bill "B", and unaudit needs bill "C".
        assertRefused("A", "2", SUBMIT, "待处理的数据不能提交。");
        assertRefused("C", "1", SUBMIT, "只有暂存的数据才允许提交。");
        assertRefused("B", "3", UNAUDIT, "请先提交审核。");
        assertRefused("A", "3", AUDIT, "单据状态必须为已提交才能审核。");
        assertRefused("C", "1", UNSUBMIT, "单据状态必须为已提交才能撤销。");
        // An empty id list returns its own message with no line separator and processes nothing.
        ValidDataResultVo empty = RiskHandleWorkflowUtils.submit(new ArrayList<>(), SUBMIT, BILL, new ArrayList<>());
        assertFalse(empty.isSuccess());
        assertEquals("请先选择要执行的数据。", empty.getMessage());
    }

    /** An enabled process definition takes over auditing; submit then runs as an operation. */
    @Test
    void enabledWorkflowBlocksDirectAudit() {
        // A disabled definition is not found, so the query returns null until an enabled one
        // exists.
        save("wf_processdefinition", "entrabill", BILL, "enable", "disable");
        assertNull(RiskHandleWorkflowUtils.queryWorkflowProcessdefinition());
        Object defId = save("wf_processdefinition", "entrabill", BILL, "enable", "enable");
        assertEquals(defId, RiskHandleWorkflowUtils.queryWorkflowProcessdefinition().getLong("id"));
        // Once an enabled definition exists, a direct audit of a "B" bill is refused.
        assertRefused("B", "3", AUDIT, "单据已在流程中流转，不能审核。");
        Object id = result(resultIds.get(1), "A", "3");
        assertOk(List.of(id), SUBMIT, new ArrayList<>());
        assertBill(id, "B", "3");
        // No modifier was written, which shows the bill went through the operation path and not
        // the direct update.
        assertNull(stored(id).getString("modifier"), "the operation, not the direct update, saved it");
    }

    /** A bill without a handle record is still submitted. */
    @Test
    void billWithoutHandleRecordIsSubmitted() {
        Object id = result(resultIds.get(0), null, "3");
        // The handle record is deleted to show that submit does not depend on it.
        DeleteServiceHelper.delete("tctrc_handle_entity", new QFilter[]{new QFilter("resultid", "=", id)});
        assertOk(List.of(id), SUBMIT, new ArrayList<>());
        // Only the bill is checked, since there is no handle record left to compare.
        assertEquals("B", stored(id).getString("billstatus"));
    }

    @Test
    void operateConditionRules() {
        assertTrue(RiskHandleWorkflowUtils.operateCondition("A", "3", SUBMIT));
        assertFalse(RiskHandleWorkflowUtils.operateCondition("A", "0", SUBMIT));
        // AUDIT and UNSUBMIT look only at bill "B" and ignore the deal status; UNAUDIT needs "C",
        // so "D" is rejected.
        assertTrue(RiskHandleWorkflowUtils.operateCondition("B", "0", AUDIT));
        assertTrue(RiskHandleWorkflowUtils.operateCondition("B", "0", UNSUBMIT));
        assertTrue(RiskHandleWorkflowUtils.operateCondition("C", "1", UNAUDIT));
        assertFalse(RiskHandleWorkflowUtils.operateCondition("C", "1", UNSUBMIT));
        assertFalse(RiskHandleWorkflowUtils.operateCondition("D", "1", UNAUDIT));
        DynamicObject def = new DynamicObject();
        def.set("id", 1L);
        // With a definition, AUDIT is blocked but UNSUBMIT is not; a null definition behaves like
        // the three-argument form.
        assertFalse(RiskHandleWorkflowUtils.operateCondition("B", "3", AUDIT, def));
        assertTrue(RiskHandleWorkflowUtils.operateCondition("B", "3", AUDIT, null));
        assertTrue(RiskHandleWorkflowUtils.operateCondition("B", "3", UNSUBMIT, def));
    }

    private void assertRefused(String billstatus, String status, String key, String message) {
        Object id = result(resultIds.get(0), billstatus, status);
        List<Long> errorIds = new ArrayList<>();
        ValidDataResultVo vo = RiskHandleWorkflowUtils.submit(Collections.singletonList(id), key, BILL, errorIds);
        assertFalse(vo.isSuccess(), key + " on " + billstatus);
        assertEquals(message + SEP, vo.getMessage());
        assertEquals(Collections.singletonList(id), errorIds);
        // A refused bill and its handle record stay exactly as they were set.
        assertBill(id, billstatus, status);
    }

    private void assertOk(List<Object> ids, String key, List<Long> errorIds) {
        ValidDataResultVo vo = RiskHandleWorkflowUtils.submit(ids, key, BILL, errorIds);
        assertTrue(vo.isSuccess(), key + ": " + vo.getMessage());
        // The result echoes the processed ids in the order given.
        assertEquals(ids, vo.getIds());
    }

    /** Checks the bill and its handle record, which follows the bill status. */
    private void assertBill(Object id, String billstatus, String status) {
        assertEquals(billstatus, stored(id).getString("billstatus"));
        assertEquals(status, stored(id).getString("status"));
        // The handle record is found by its resultid, which equals the bill id.
        assertEquals(billstatus, QueryServiceHelper.queryOne("tctrc_handle_entity", "billstatus",
                new QFilter[]{new QFilter("resultid", "=", id)}).getString("billstatus"));
    }

    private DynamicObject stored(Object id) {
        // Bills are read through the handle bill entity while result() writes through
        // tctrc_risk_run_result; the asserts depend on both naming the same stored rows.
        return BusinessDataServiceHelper.loadSingle(id, BILL);
    }

    /** Leaves a saved result and its handle record in that state, as the handling screens do (billstatus null: as saved). */
    private Object result(Object id, String billstatus, String status) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle(id, "tctrc_risk_run_result");
        // A null bill status leaves the bill's stored value in place, but the handle record's bill
        // status is still set to null.
        if (billstatus != null) {
            result.set("billstatus", billstatus);
        }
        result.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{result});
        // A handle record for the id must exist, since the loaded object is used without a null
        // check.
        DynamicObject handle = BusinessDataServiceHelper.loadSingle("tctrc_handle_entity", "billstatus", new QFilter[]{new QFilter("resultid", "=", id)});
        handle.set("billstatus", billstatus);
        SaveServiceHelper.save(new DynamicObject[]{handle});
        return id;
    }

    private static Object save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // The arguments are read in name/value pairs; an odd count would run past the end of the
        // array.
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // The key is returned so it can be compared with the id that
        // queryWorkflowProcessdefinition finds.
        return obj.getPkValue();
    }
}
