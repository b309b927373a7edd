// Stand-in for the host platform: a reference (basedata) field; the value is a DynamicObject or its id.
package kd.bos.entity.property;

import java.sql.Types;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, Types.BIGINT);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
