/*
 * Tests the run log of a risk calculation. One form opens a log with a known row total and updates
 * a progress text as rows finish. The other opens a log with no total and closes it with a
 * caller-chosen result and message. Every assertion reloads the log from the memory store, so it
 * checks what was saved, not the object in hand.
 */
package kd.taxc.tctrc.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

/**
 * Job 12: the run log of a risk calculation (tctrc_risk_run_log).
 */
class RiskRunLogHelperTest {

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1001L);
    }

    /**
     * Looks the log up by primary key, so a missing save shows up as a failed assertion.
     */
    private static DynamicObject stored(DynamicObject log) {
        return MemoryStore.find(log.getPkValue());
    }

    /**
     * Joins the run result code and the progress text, the two fields every step changes.
     */
    private static String state(DynamicObject log) {
        DynamicObject s = stored(log);
        return s.getString("runresult") + "|" + s.getString("process");
    }

    @Test
    void runLogIsAddedCountedAndClosed() {
        // Opens a log for billno NO-1 with 10 rows to do; the run person is the signed-in user
        // 1001.
        DynamicObject log = RiskRunLogHelper.addRiskRunLog("NO-1", 10, "auto");
        DynamicObject s = stored(log);
        assertEquals("NO-1|auto|1001", s.getString("billno") + "|" + s.getString("riskruntype") + "|" + s.getString("runperson"));
        assertNotNull(s.getDate("runstartdate"));
        // A fresh log is in state 2 (running), and its text counts 0 done and 10 left.
        assertEquals("2|已完成0条，未完成10条。", state(log));

        // Each update recomputes the text from the given done count: 3 of 10 gives 3 done, 7 left.
        RiskRunLogHelper.updateRunLog(3, 10, log);
        assertEquals("2|已完成3条，未完成7条。", state(log));
        // No end date is stamped while rows remain.
        assertNull(stored(log).getDate("runenddate"));
        // A count past the total does not close the log.
        RiskRunLogHelper.updateRunLog(11, 10, log);
        assertEquals("2|已完成11条，未完成-1条。", state(log));
        // Only a count equal to the total switches the result to 1 and stamps the end date.
        RiskRunLogHelper.updateRunLog(10, 10, log);
        assertEquals("1|已完成10条，未完成0条。", state(log));
        assertNotNull(stored(log).getDate("runenddate"));
    }

    @Test
    void runLogWithoutTotalIsClosedWithGivenStateAndResult() {
        // With no total, the text holds a fixed running message instead of counts.
        DynamicObject log = RiskRunLogHelper.addRiskRunLog("NO-2", "manual");
        assertEquals("2|风险计算进行中。", state(log));

        // The given state "3" becomes runresult verbatim, and the message replaces the progress
        // text.
        RiskRunLogHelper.updateRiskRunLog(log, "failed: no data", "3");
        assertEquals("3|failed: no data", state(log));
        assertNotNull(stored(log).getDate("runenddate"));
    }
}
