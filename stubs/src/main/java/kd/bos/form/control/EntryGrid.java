// Stand-in for the host platform: an entry grid that keeps the column properties it is given.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryGrid {

    private final Map<String, Object> columnProperties = new HashMap<>();

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "." + property);
    }
}
