/*
 * Tests KSQLExpTable, which describes an entity's main, entry or sub-entry table for SQL queries.
 * It reports the table name, database route key, columns, where text and the base data ids the
 * stored documents refer to. The test entity is registered from a field spec, which includes a
 * localized field (memo#l), a dynamic reference (subject@subjecttype) and two nested entry levels.
 * Documents are saved through SaveServiceHelper, and the tests compare column sets and id maps as
 * unordered sets.
 */
package kd.taxc.tctrc.common.entity.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class KSQLExpTableTest {

    private static final String DOC = "tctrc_doc";

    private MainEntityType type;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1L);
        // Registration returns the entity type, which a test later changes to set a route key.
        type = MemoryStore.register(DOC, "org:bos_org, amount, memo#l, subject@subjecttype, subjecttype,"
                + " entryentity(item:bd_item, qty, subentry(tax:bd_tax, rate))");
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static long basedata(String entity) {
        // The cast to Long relies on primary keys in this store being longs.
        return (Long) save(BusinessDataServiceHelper.newDynamicObject(entity)).getPkValue();
    }

    /** A document of the org with one entry row per item; the first entry row holds a sub-entry row of the tax. */
    private static String doc(Object org, Object tax, Object... items) {
        // At least one item must be passed, because the tax sub-entry row is added to entry row 0.
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(DOC);
        d.set("org", org);
        for (Object item : items) {
            d.getDynamicObjectCollection("entryentity").addNew().set("item", item);
        }
        d.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentry").addNew().set("tax", tax);
        return save(d).getPkValue().toString();
    }

    private static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static Set<String> fields(KSQLExpTable table) {
        // Each column is written as tableGroup:fieldName:type, so the main table's columns show
        // group "null".
        return table.getFields().stream().map(f -> f.getTableGroup() + ":" + f.getFieldName() + ":" + f.getType()).collect(Collectors.toSet());
    }

    /** Job 19: the main table's name, columns, referenced base data and where text. */
    @Test
    void mainTableInformation() {
        long org = basedata("bos_org");
        long item = basedata("bd_item");
        long tax = basedata("bd_tax");
        String id = doc(org, tax, item);

        KSQLExpTable table = new KSQLExpTable(DOC);
        // The table name is "t_" plus the entity name, and the route key is "taxc" unless the type
        // sets one.
        assertEquals("t_tctrc_doc", table.tableName());
        assertEquals("taxc", table.getDbRouteKey());
        // Only main fields are listed. amount and subjecttype are varchar, the references org and
        // subject are bigint, and memo moves to the "l" group with its own fid. Entry fields are
        // left out.
        assertEquals(set("null:fid:bigint", "null:org:bigint", "null:amount:varchar", "null:subject:bigint",
                "null:subjecttype:varchar", "l:fid:bigint", "l:memo:varchar"), fields(table));
        Map<String, Set<Object>> expected = new HashMap<>();
        expected.put("bos_org", set(org));
        expected.put("bd_item", set(item));
        expected.put("bd_tax", set(tax));
        // Base data ids are gathered from the main table, entries and sub-entries alike, keyed by
        // the target entity name.
        assertEquals(expected, table.getBaseDataIds(new String[]{id}));
        assertEquals("fid in (" + id + ")", table.getWhere(id));
    }

    @Test
    void entriesAndSubEntriesReadTheirOwnTables() {
        // The route key set on the entity type also applies to its entry tables.
        type.setDBRouteKey("tax_db");
        KSQLExpTable entry = new KSQLExpTable(DOC, DOC, "entryentity");
        assertEquals("t_tctrc_doc_entryentity", entry.tableName());
        assertEquals("tax_db", entry.getDbRouteKey());
        // Entry tables are keyed by fentryid instead of fid.
        assertEquals(set("null:fentryid:bigint", "null:item:bigint", "null:qty:varchar"), fields(entry));
        // The id list is inserted into the where text exactly as given.
        assertEquals("fid in (1,2)", entry.getWhere("1,2"));

        KSQLExpTable sub = new KSQLExpTable(DOC, "entryentity", "subentry");
        assertEquals("t_tctrc_doc_entryentity_subentry", sub.tableName());
        // A sub-entry is filtered through its parent entry table, selecting the entry ids of the
        // given documents.
        assertEquals("fentryid in (select fentryid from t_tctrc_doc_entryentity where fid in (1,2))", sub.getWhere("1,2"));
        // When the parent and entry names both equal the entity, the main table's where text is
        // used.
        assertEquals("fid in (1,2)", new KSQLExpTable(DOC, DOC, DOC).getWhere("1,2"));
    }

    @Test
    void baseDataIdsAreCollectedOncePerTargetSkippingUnsetValues() {
        DynamicObject org1 = save(BusinessDataServiceHelper.newDynamicObject("bos_org"));
        long org2 = basedata("bos_org");
        long item1 = basedata("bd_item");
        long item2 = basedata("bd_item");
        long customer = basedata("bd_customer");
        // The first document has the org as an object, tax id 0, item1 twice, and an empty and a
        // null item. The expected map shows the org read by its key, item1 counted once, and no
        // bd_tax key at all. The zero, empty and null values are skipped.
        String first = doc(org1, 0L, item1, item1, "", null);
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject(DOC);
        second.set("org", org2);
        // subject is filed under the entity named in subjecttype, here bd_customer.
        second.set("subject", customer);
        second.set("subjecttype", "bd_customer");
        second.getDynamicObjectCollection("entryentity").addNew().set("item", item2);
        // This third document is saved but its id is not queried, so its ids must not appear.
        doc(basedata("bos_org"), basedata("bd_tax"), basedata("bd_item"));

        Map<String, Set<Object>> expected = new HashMap<>();
        expected.put("bos_org", set(org1.getPkValue(), org2));
        expected.put("bd_item", set(item1, item2));
        expected.put("bd_customer", set(customer));
        List<String> ids = Arrays.asList(first, save(second).getPkValue().toString());
        assertEquals(expected, new KSQLExpTable(DOC).getBaseDataIds(ids.toArray(new String[0])));
        // Document ids are parsed as numbers, so "doc-1" raises NumberFormatException.
        assertThrows(NumberFormatException.class, () -> new KSQLExpTable(DOC).getBaseDataIds(new String[]{"doc-1"}));
    }
}
