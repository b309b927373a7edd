/*
 * Lets a table type become its declaration template type id directly, without querying the
 * template types.
 */
package kd.taxc.tctrc.common.enums;

/**
 * Data source table types (tctb_custom_datasource "type") whose declaration template type is
 * known without a lookup, with the id of that template type (tpo_template_type).
 */
public enum TableTypeMapTemplateTypeEnum {
    /**
     * Property and behaviour taxes: the header is not filtered by date, the sub table is.
     */
    CCXWS("ccxws", 2001L);

    private final String tableType;

    private final Long templateType;

    TableTypeMapTemplateTypeEnum(String tableType, Long templateType) {
        this.tableType = tableType;
        this.templateType = templateType;
    }

    /**
     * Exact match; null or an unknown table type gives null.
     */
    public static TableTypeMapTemplateTypeEnum getEnumByTableType(String tableType) {
        for (TableTypeMapTemplateTypeEnum value : values()) {
            // Case-sensitive: only "ccxws" matches, "CCXWS" gives null. equals runs on the
            // constant's type, so a null input cannot throw.
            if (value.tableType.equals(tableType)) {
                return value;
            }
        }
        return null;
    }

    /**
     * A boxed Long, e.g. 2001 for ccxws.
     */
    public Long getTemplateType() {
        return templateType;
    }
}
