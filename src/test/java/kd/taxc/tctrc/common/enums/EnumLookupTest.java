/*
 * Tests the code and name lookups of the tax risk enums. Most lookups return null for an unknown
 * code. RiskResultLevelEnum instead falls back to CUSTOM_RISK for an unknown or null code and for
 * an unknown name.
 */
package kd.taxc.tctrc.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.MemoryStore;

/**
 * Job 21: the code and name lookups of the enums.
 */
class EnumLookupTest {

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1001L);
    }

    @Test
    void statusLookupsByCodeAndName() {
        assertEquals(DealStatusEnum.DONE, DealStatusEnum.getEnumByCode("1"));
        assertNull(DealStatusEnum.getEnumByCode("9"));
        // getName returns the display name for a code, and null when the code is null.
        assertEquals("待处理", DealStatusEnum.getName("0"));
        assertNull(DealStatusEnum.getName(null));

        // The enum lookup ignores case, the name lookup does not.
        assertEquals(RiskHandleBillStatusEnum.SUBMIT, RiskHandleBillStatusEnum.getEnumByCode("b"));
        // Passing lowercase "b" to getName finds nothing, but uppercase "B" returns the submitted
        // name.
        assertNull(RiskHandleBillStatusEnum.getName("b"));
        assertEquals("已提交", RiskHandleBillStatusEnum.getName("B"));

        assertEquals(RiskHandleResultEnum.RISK, RiskHandleResultEnum.getEnumByCode("3"));
        // Code "6" has no constant, so the lookup returns null.
        assertNull(RiskHandleResultEnum.getEnumByCode("6"));
    }

    @Test
    void levelOperationAndTableLookups() {
        assertEquals(RiskResultLevelEnum.CALCULATE_ERROR, RiskResultLevelEnum.getEnumByCode("4"));
        assertEquals(RiskResultLevelEnum.CUSTOM_RISK, RiskResultLevelEnum.getEnumByCode("7"));
        // RiskResultLevelEnum never returns null here: an unknown or null code, or an unknown
        // name, gives CUSTOM_RISK.
        assertEquals(RiskResultLevelEnum.CUSTOM_RISK, RiskResultLevelEnum.getEnumByCode(null));
        assertEquals(RiskResultLevelEnum.NON_RISK, RiskResultLevelEnum.getEnumByName("无风险"));
        assertEquals(RiskResultLevelEnum.CUSTOM_RISK, RiskResultLevelEnum.getEnumByName("other"));

        // getByCode returns the operation's display name. It matches the whole code only, so a
        // longer word such as "recalculate" gives null.
        assertEquals("重新计算", OperateCodeEnum.getByCode("recal"));
        assertNull(OperateCodeEnum.getByCode("recalculate"));

        // Table type "ccxws" maps to template type 2001, and a null table type gives null.
        assertEquals(2001L, TableTypeMapTemplateTypeEnum.getEnumByTableType("ccxws").getTemplateType());
        assertNull(TableTypeMapTemplateTypeEnum.getEnumByTableType(null));
        // Each balance field id lists its select columns joined by commas; an unknown id gives
        // null.
        assertEquals("beginlocal,endlocal,period.begindate", BalanceFieldEnum.getEnumByFieldId("1001").getSelectField());
        assertEquals("creditlocal,period.begindate", BalanceFieldEnum.getEnumByFieldId("1003").getSelectField());
        assertNull(BalanceFieldEnum.getEnumByFieldId("9"));
    }
}
