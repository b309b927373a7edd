/*
 * Checks RiskDealUtil's rules for acting on a risk result, using records built in memory by
 * result(). checkRecord decides from the deal status, bill status, handler kind and transmit user
 * whether the signed-in user may act. undoCheck decides whether handling may be undone. Every
 * refusal is a KDBizException whose exact message is compared. setUp signs in ME, so a record
 * transmitted to ME counts as the user's own.
 */
package kd.taxc.tctrc.common.util.biz;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.exception.KDBizException;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;

class RiskDealUtilTest {

    private static final long ME = 7L;
    private static final long OTHER = 8L;
    /**
     * This one message covers the RISK, NORMAL and GUIDE refusals on bill status.
     */
    private static final String GUIDE_ONLY_TEMP = "仅单据状态为“暂存”的风险结果允许录入处理指引。";

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(ME);
    }

    /** Job 14: a temporary record in progress may be handled; a submitted one may not. */
    @Test
    void checkRecordAndUndoCheckOnOwnRecords() {
        // The same deal status "3" passes on bill "A" but is refused on bill "B", so the bill
        // status is what decides.
        assertDoesNotThrow(() -> RiskDealUtil.checkRecord(result("3", "A", ME), RiskHandlerEnum.GUIDE));
        assertDoesNotThrow(() -> RiskDealUtil.undoCheck(result("1", "A", ME)));
        assertRefused(GUIDE_ONLY_TEMP, result("3", "B", ME), RiskHandlerEnum.GUIDE);
        // Only upper-case "B" and "C" give true; lower case, other letters and null give false.
        assertTrue(RiskDealUtil.checkByBillStatus("B"));
        assertTrue(RiskDealUtil.checkByBillStatus("C"));
        assertFalse(RiskDealUtil.checkByBillStatus("A"));
        assertFalse(RiskDealUtil.checkByBillStatus("D"));
        assertFalse(RiskDealUtil.checkByBillStatus("b"));
        assertFalse(RiskDealUtil.checkByBillStatus(null));
    }

    /** Bill status rules of each handler: RISK, NORMAL and GUIDE share one, TRANSMIT has its own. */
    @Test
    void checkRecordBillStatusByHandler() {
        // RISK is refused on bill "C" and NORMAL on bill "B" with status "0", so the bill status
        // decides whatever the deal status is.
        assertRefused(GUIDE_ONLY_TEMP, result("3", "C", ME), RiskHandlerEnum.RISK);
        assertRefused(GUIDE_ONLY_TEMP, result("0", "B", ME), RiskHandlerEnum.NORMAL);
        assertRefused("仅单据状态为“暂存”的风险结果允许转交。", result("3", "C", ME), RiskHandlerEnum.TRANSMIT);
        // On a bill "A" record with status "0", TRANSMIT is allowed even though it was transmitted
        // to OTHER; the transmit user matters only when the status is "2".
        assertDoesNotThrow(() -> RiskDealUtil.checkRecord(result("0", "A", OTHER), RiskHandlerEnum.TRANSMIT));
    }

    /** While transmitted, only the user it was passed to (the signed-in user) may act. */
    @Test
    void transmittedRecordOnlyForTransmitUser() {
        // With status "2", the record transmitted to ME passes for NORMAL, TRANSMIT and undo.
        assertDoesNotThrow(() -> RiskDealUtil.checkRecord(result("2", "A", ME), RiskHandlerEnum.NORMAL));
        assertDoesNotThrow(() -> RiskDealUtil.checkRecord(result("2", "A", ME), RiskHandlerEnum.TRANSMIT));
        assertDoesNotThrow(() -> RiskDealUtil.undoCheck(result("2", "A", ME)));
        assertRefused("“转交中”状态的风险结果不能被其他人录入处理指引（只有转交后的处理人可以录指引）。",
                result("2", "A", OTHER), RiskHandlerEnum.RISK);
        // A record with no transmit user is refused just like one passed to someone else.
        assertRefused("“转交中”状态的风险结果不能被其他人录入处理指引（只有转交后的处理人可以录指引）。",
                result("2", "A", null), RiskHandlerEnum.GUIDE);
        // TRANSMIT has its own message for this case.
        assertRefused("无权操作 '转交中'的风险结果。", result("2", "A", OTHER), RiskHandlerEnum.TRANSMIT);
        assertEquals("风险编号“R1”状态是 “转交中”，必需是转交人才能进行处理。",
                assertThrows(KDBizException.class, () -> RiskDealUtil.undoCheck(result("2", "A", OTHER))).getMessage());
    }

    @Test
    void undoRefusedWhileToDo() {
        // Undo is refused while the status is "0", but allowed for status "1".
        assertEquals("风险编号“R1”状态是待处理，不能进行取消处理操作。",
                assertThrows(KDBizException.class, () -> RiskDealUtil.undoCheck(result("0", "A", ME))).getMessage());
    }

    private static void assertRefused(String message, DynamicObject record, RiskHandlerEnum handler) {
        // The helper compares the message exactly, so any change in wording shows up as a failure.
        assertEquals(message, assertThrows(KDBizException.class, () -> RiskDealUtil.checkRecord(record, handler)).getMessage());
    }

    /** A risk result with its deal status, bill status and the user it was transmitted to. */
    private static DynamicObject result(String status, String billstatus, Long transmitUser) {
        DynamicObject risk = new DynamicObject();
        risk.set("number", "R1");
        DynamicObject record = new DynamicObject();
        record.set("risk", risk);
        record.set("status", status);
        record.set("billstatus", billstatus);
        // With null the transmit field is left unset, so the record has no transmit user at all.
        if (transmitUser != null) {
            DynamicObject user = new DynamicObject();
            user.set("id", transmitUser);
            record.set("transmit", user);
        }
        return record;
    }
}
