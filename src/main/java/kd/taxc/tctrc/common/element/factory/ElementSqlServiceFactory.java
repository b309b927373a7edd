/*
 * Maps a data source table name and its child-table flag to one of three ElementSqlService
 * implementations, and builds a new instance on every call.
 */
package kd.taxc.tctrc.common.element.factory;

/**
 * Picks the element data service for a data source table.
 */
public class ElementSqlServiceFactory {

    /**
     * The balance tables get the finance service, a table with a child table the main-table
     * service, any other table the single-table service.
     */
    public static ElementSqlService factory(boolean isChild, String name) {
        // Names match exactly and case-sensitively, and this test runs before isChild, so a
        // balance table always gets the finance service.
        if ("tdm_balance_new".equals(name) || "gl_balance".equals(name)) {
            return new ElementSqlServiceByFinance();
        }
        return isChild ? new ElementSqlServiceByMain() : new ElementSqlServiceByDefault();
    }
}
