/*
 * Maps a rule's preset field id to the balance columns to read, and to the select list that
 * fetches them together with the period start.
 */
package kd.taxc.tctrc.common.enums;

/**
 * Amount fields of the balance tables that ElementSqlServiceByFinance reads in its own way. The
 * field id is the id of the preset data source field (tctb_custom_datasource entry) that a rule
 * names in "fieldidd". A balance row counts with fieldCode when its period began in a queried
 * month, and with elseFieldCode, where there is one, when it began earlier.
 */
public enum BalanceFieldEnum {
    /**
     * Opening balance: an older row carries its closing balance forward as the opening one.
     */
    BEGIN_LOCAL("1001", "beginlocal", "endlocal"),
    /**
     * No elseFieldCode here, so getSelectField adds no second amount column.
     */
    DEBIT_LOCAL("1002", "debitlocal", null),
    CREDIT_LOCAL("1003", "creditlocal", null);

    /**
     * Matched by getEnumByFieldId ignoring case.
     */
    private final String fieldId;

    private final String fieldCode;

    private final String elseFieldCode;

    BalanceFieldEnum(String fieldId, String fieldCode, String elseFieldCode) {
        this.fieldId = fieldId;
        this.fieldCode = fieldCode;
        this.elseFieldCode = elseFieldCode;
    }

    /**
     * Matches ignoring case; null or an unknown id gives null.
     */
    public static BalanceFieldEnum getEnumByFieldId(String fieldId) {
        for (BalanceFieldEnum value : values()) {
            // The comparison runs on the constant's own id, which is why a null argument cannot
            // throw.
            if (value.fieldId.equalsIgnoreCase(fieldId)) {
                return value;
            }
        }
        return null;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public String getElseFieldCode() {
        return elseFieldCode;
    }

    /**
     * The fields to query: the amount fields and "period.begindate", which tells when the row's
     * period began.
     */
    public String getSelectField() {
        // BEGIN_LOCAL gives "beginlocal,endlocal,period.begindate" and DEBIT_LOCAL gives
        // "debitlocal,period.begindate".
        return fieldCode + (elseFieldCode == null ? "" : "," + elseFieldCode) + ",period.begindate";
    }
}
