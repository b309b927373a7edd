/*
 * Checks the financial situation checkup: the three-year period column headers, the year-to-column
 * map, and which statement rows each SybRowDataMatchEnum rule picks per declaration id. Each test
 * adds rows through row() into the shared list. match() passes them with the asked declaration ids
 * and turns the result into "sbbid:item" texts, so order and content are compared at once.
 * MemoryStore is reset and a user signed in before each test so stored data never carries over.
 */
package kd.taxc.tctrc.common.checkup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.form.control.EntryGrid;
import kd.taxc.tctrc.common.util.DateUtils;

/** The financial situation checkup: period columns and the income statement rows of SybRowDataMatchEnum. */
class FinTaxSituationUtilTest {

    /**
     * JUnit Jupiter makes a new instance per test by default, so this list starts empty in each
     * test.
     */
    private final List<DynamicObject> rows = new ArrayList<>();

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1L);
    }

    /** An income statement row as the checkup queries it: its declaration id and item name. */
    private void row(String sbbId, String itemName) {
        DynamicObject row = new DynamicObject();
        row.set("sbbid", sbbId);
        row.set("reportitem.name.zh_CN", itemName);
        rows.add(row);
    }

    private List<String> match(SybRowDataMatchEnum rule, String... sbbIds) {
        return rule.matchData(rows, Arrays.asList(sbbIds)).stream()
                .map(r -> r.getString("sbbid") + ":" + r.getString("reportitem.name.zh_CN")).collect(Collectors.toList());
    }

    /** Job 18: the three year columns are labelled and the statement rows of each item found. */
    @Test
    void periodColumnsAndStatementRows() {
        EntryGrid grid = new EntryGrid();
        // The start and end months repeat over three years ending in the end date's year: 2024
        // goes to column 3, 2023 to 2, 2022 to 1.
        FinTaxSituationUtil.setPeriodColText(grid, "amount", DateUtils.stringToDate("2024-02-29"), DateUtils.stringToDate("2024-12-31"));
        assertEquals("2022-02~2022-12", grid.getColumnProperty("amount1", "header"));
        assertEquals("2023-02~2023-12", grid.getColumnProperty("amount2", "header"));
        assertEquals("2024-02~2024-12", grid.getColumnProperty("amount3", "header"));
        Map<Integer, Integer> columns = new HashMap<>();
        columns.put(2024, 3);
        columns.put(2023, 2);
        columns.put(2022, 1);
        // A mid-year date still maps its own year to the last column, 2024 to 3.
        assertEquals(columns, FinTaxSituationUtil.getYearAndColRelation(DateUtils.stringToDate("2024-06-30")));

        row("s1", "销售费用");
        row("s2", "销售费用");
        row("s1", "加：营业外收入");
        // s2 also has the item, but only s1 is asked, so its row is left out.
        assertEquals(Arrays.asList("s1:销售费用"), match(SybRowDataMatchEnum.QZXSFY, "s1"));
        // Both declarations are asked, but only s1 has this row.
        assertEquals(Arrays.asList("s1:加：营业外收入"), match(SybRowDataMatchEnum.QZQTYWSR, "s1", "s2"));
    }

    @Test
    void equalsRulesNeedTheWholeName() {
        row("s1", "销售费用（附注）");
        row("s1", "投资收益（损失以“-”号填列）");
        row("s1", "投资收益");
        row("s1", "三、利润总额");
        // An exact-name rule ignores a name with a note appended.
        assertEquals(Arrays.asList(), match(SybRowDataMatchEnum.QZXSFY, "s1"));
        // Here the full name with its sign note is the one that matches, and the bare name is not.
        assertEquals(Arrays.asList("s1:投资收益（损失以“-”号填列）"), match(SybRowDataMatchEnum.TZSY, "s1"));
        assertEquals(Arrays.asList("s1:三、利润总额"), match(SybRowDataMatchEnum.SQLRZH, "s1"));
    }

    @Test
    void incomeFallsBackFromOperatingToMainToOtherItems() {
        // s1 has the operating income line: it and the finance items are taken
        row("s1", "一、营业收入");
        row("s1", "其中：利息收入");
        row("s1", "主营业务收入");
        // s2 has no operating income line: the main business income is taken
        row("s2", "主营业务收入");
        row("s2", "其他业务收入");
        // s3 has neither: the finance and other items are taken
        row("s3", "已赚保费");
        row("s3", "其他业务收入");
        row("s3", "营业外收入");
        row("s5", "一、营业收入");
        // Results come grouped by declaration in the asked order s3, s1, s2. s4 has no rows and s5
        // is not asked. s1 takes the operating income and interest income lines but not its main
        // business income. s2 takes main business income only. s3 takes its finance and other
        // items but not the non-operating income.
        assertEquals(Arrays.asList("s3:已赚保费", "s3:其他业务收入", "s1:一、营业收入", "s1:其中：利息收入", "s2:主营业务收入"),
                match(SybRowDataMatchEnum.QZZYYWSR, "s3", "s4", "s1", "s2"));
    }

    @Test
    void costFallsBackLikeIncome() {
        row("s1", "减：营业成本");
        row("s1", "利息支出");
        row("s1", "主营业务成本");
        row("s2", "主营业务成本");
        row("s3", "其他业务成本");
        row("s3", "营业外支出");
        // Same fallback for cost: s1 gives the operating cost plus interest expense, s2 the main
        // business cost, s3 the other business cost without the non-operating expense.
        assertEquals(Arrays.asList("s1:减：营业成本", "s1:利息支出", "s2:主营业务成本", "s3:其他业务成本"),
                match(SybRowDataMatchEnum.QZZYYWCB, "s1", "s2", "s3"));
    }
}
