// Stand-in for the host platform: the column names and types of a data set.
package kd.bos.algo;

public class RowMeta {

    private final String[] fieldNames;
    private final DataType[] dataTypes;

    RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames.clone();
        this.dataTypes = dataTypes.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public DataType[] getDataTypes() {
        return dataTypes.clone();
    }

    public int getFieldCount() {
        return fieldNames.length;
    }
}
