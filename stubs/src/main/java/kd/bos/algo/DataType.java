// Stand-in for the host platform: the column types of a RowMeta.
package kd.bos.algo;

public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, DateType, BooleanType
}
