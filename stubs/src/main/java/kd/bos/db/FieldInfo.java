// Stand-in for the host platform: a column of a table.
package kd.bos.db;

public class FieldInfo {

    private final String fieldName;
    private final String dataType;
    private final String fieldComment;

    public FieldInfo(String fieldName, String dataType, String fieldComment) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.fieldComment = fieldComment;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public String getFieldComment() {
        return fieldComment;
    }
}
