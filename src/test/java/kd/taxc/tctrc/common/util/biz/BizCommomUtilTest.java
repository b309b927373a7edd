/*
 * Checks BizCommomUtil on plain DynamicObjects built by result(), with nothing saved. isCanCal
 * refuses results whose status is "1" and records their periods in a caller-supplied map keyed by
 * risk number and org name. createRowMeta turns column descriptions into a RowMeta. The two list
 * helpers apply a mapping function to each row.
 */
package kd.taxc.tctrc.common.util.biz;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.exception.KDBizException;
import kd.taxc.tctrc.common.entity.risk.RowMetaMsgInfo;

class BizCommomUtilTest {

    /**
     * The key is built from the risk number "R1" and org name "Org A" that result() sets; both
     * refused periods land under this one key.
     */
    private static final String KEY = "风险名称“R1”，运行组织“Org A”，";

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(7L);
    }

    /** Job 14: handled (DONE) results are reported by risk and org with their periods; others may be calculated. */
    @Test
    void isCanCalReportsDoneResults() {
        Map<String, List<String>> errorMap = new HashMap<>();
        // A null result may be calculated and adds nothing to the map.
        assertTrue(BizCommomUtil.isCanCal(null, errorMap));
        assertTrue(BizCommomUtil.isCanCal(result("0", "2024-01"), errorMap));
        assertTrue(BizCommomUtil.isCanCal(result("2", "2024-01"), errorMap));
        assertTrue(BizCommomUtil.isCanCal(result("3", "2024-01"), errorMap));
        assertTrue(errorMap.isEmpty());
        // Each refusal returns false and appends the period. The second refusal for the same risk
        // and org adds to the existing list in call order instead of creating a new key.
        assertFalse(BizCommomUtil.isCanCal(result("1", "2024-01"), errorMap));
        assertFalse(BizCommomUtil.isCanCal(result("1", "2024-02"), errorMap));
        assertEquals(Collections.singletonMap(KEY, Arrays.asList("2024-01", "2024-02")), errorMap);
    }

    /** Columns in list order; no columns is an error. */
    @Test
    void createRowMetaKeepsColumnOrder() {
        RowMeta meta = BizCommomUtil.createRowMeta(Arrays.asList(
                new RowMetaMsgInfo("orgname", DataType.StringType), new RowMetaMsgInfo("amount", DataType.BigDecimalType)));
        assertArrayEquals(new String[]{"orgname", "amount"}, meta.getFieldNames());
        assertArrayEquals(new DataType[]{DataType.StringType, DataType.BigDecimalType}, meta.getDataTypes());
        // An empty list fails with this exact message, and null fails as well.
        assertEquals("列信息不能为空。", assertThrows(KDBizException.class, () -> BizCommomUtil.createRowMeta(new ArrayList<>())).getMessage());
        assertThrows(KDBizException.class, () -> BizCommomUtil.createRowMeta(null));
    }

    /** The list helpers map each row (or the single object) in order. */
    @Test
    void listHelpersMapRowsInOrder() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(result("1", "2024-03"));
        rows.add(result("0", "2024-04"));
        assertEquals(Arrays.asList("2024-03", "2024-04"),
                BizCommomUtil.getListValByDynamicObjectCollection(rows, r -> r.getString("datestring")));
        // A single object gives a one-element list.
        assertEquals(Collections.singletonList("1"), BizCommomUtil.getListValByDynamicObject(rows.get(0), r -> r.getString("status")));
    }

    private static DynamicObject result(String status, String datestring) {
        // The nested risk and runorg objects supply the number and name that isCanCal puts into
        // its key.
        DynamicObject risk = new DynamicObject();
        risk.set("number", "R1");
        DynamicObject org = new DynamicObject();
        org.set("name", "Org A");
        DynamicObject result = new DynamicObject();
        result.set("risk", risk);
        result.set("runorg", org);
        result.set("status", status);
        result.set("datestring", datestring);
        return result;
    }
}
