/*
 * Pairs a column name with its kd.bos.algo DataType. Both are fixed at construction and may be
 * null, since nothing checks them.
 */
package kd.taxc.tctrc.common.entity.risk;

import kd.bos.algo.DataType;

/**
 * One column of a row meta: its name and data type.
 */
public class RowMetaMsgInfo {

    private final String displayField;

    private final DataType dataType;

    public RowMetaMsgInfo(String displayField, DataType dataType) {
        this.displayField = displayField;
        this.dataType = dataType;
    }

    public String getDisplayField() {
        return displayField;
    }

    public DataType getDataType() {
        return dataType;
    }
}
