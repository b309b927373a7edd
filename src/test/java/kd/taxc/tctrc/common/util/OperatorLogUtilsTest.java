/*
 * Checks OperatorLogUtils by reading back what it writes to the log service. setUp casts the
 * service from ServiceFactory to MemoryLogService and keeps its record list, which is cleared
 * before every test. texts() flattens each record to "billno|opname|description|status", so a case
 * compares the whole log in one assertion.
 */
package kd.taxc.tctrc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.MemoryStore;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.MemoryLogService;
import kd.bos.service.ServiceFactory;
import kd.taxc.tctrc.common.enums.OperateCodeEnum;

class OperatorLogUtilsTest {

    private List<AppLogInfo> logs;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(7L);
        // The list is held by reference, so records written later by OperatorLogUtils appear in it
        // without fetching it again. The cast holds only while ILogService is backed by
        // MemoryLogService.
        logs = ((MemoryLogService) ServiceFactory.getService(ILogService.class)).getLogs();
        // Cleared so each test sees only the records it writes itself.
        logs.clear();
    }

    /** Job 13: the operation log of a handled risk result, success and failure. */
    @Test
    void recordOperatelogWritesResultAndDescription() {
        // With true, the status is "1" and the description ends in success; with false, the status
        // is "0" and it ends in failure. The operation name comes from the enum and the risk
        // number appears in both the bill number and the text.
        OperatorLogUtils.recordOperatelog("R9", "tctrc_riskresult_handle", OperateCodeEnum.AUDIT, true);
        OperatorLogUtils.recordOperatelog("R9", "tctrc_riskresult_handle", OperateCodeEnum.RECALCULATE, false);
        assertEquals(Arrays.asList("R9|审核|风险编码为R9的风险结果审核成功。|1",
                "R9|重新计算|风险编码为R9的风险结果重新计算失败。|0"), texts());
    }

    /** The public form keeps no bill number; an empty batch reaches no log service. */
    @Test
    void logWithoutBillNumberAndEmptyBatch() {
        // An empty list returns without writing, so the list stays empty.
        OperatorLogUtils.addBatchOperateLog(new ArrayList<>());
        assertTrue(logs.isEmpty());
        // The arguments are app id, entity, operation name, description and status, used as given.
        // No bill number is passed, so getModifyBillNo is null and shows as "null" in the joined
        // text.
        OperatorLogUtils.operateLogByAppid("tctrc", "tctrc_riskresult_handle", "处理", "done", "1");
        assertEquals(Collections.singletonList("null|处理|done|1"), texts());
    }

    /** Each record as "billno|opname|description|status", checking app and entity on the way. */
    private List<String> texts() {
        // The asserts run inside the mapping, so every record, not just the first, must carry app
        // "tctrc" and the handle entity.
        return logs.stream().map(l -> {
            assertEquals("tctrc", l.getBizAppID());
            assertEquals("tctrc_riskresult_handle", l.getBizObjID());
            return l.getModifyBillNo() + "|" + l.getOpName() + "|" + l.getOpDescription() + "|" + l.getStatus();
        }).collect(Collectors.toList());
    }
}
