// Stand-in for the host platform: makes RowMeta.
package kd.bos.algo;

public final class RowMetaFactory {

    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        if (fieldNames.length != dataTypes.length) {
            throw new AlgoException("field names and data types differ in number.");
        }
        return new RowMeta(fieldNames, dataTypes);
    }
}
