/*
 * A holder of text fields that queryElementValue fills through the one-text setters; only id has a
 * getter.
 */
package kd.taxc.tctrc.common.element;

/**
 * A stored element result (tdm_element_result) as ElementSqlService.queryElementValue reads it:
 * each field is filled by reflection from the same-named column, through its one-text setter.
 */
public class Element {

    private String id;

    private String name;

    /**
     * Field names must match their column names exactly, including the spellings startdata and
     * enddata, or the reflective fill finds no setter.
     */
    private String startdata;

    private String enddata;

    private String value;

    private String isemptyfield;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartdata(String startdata) {
        this.startdata = startdata;
    }

    public void setEnddata(String enddata) {
        this.enddata = enddata;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setIsemptyfield(String isemptyfield) {
        this.isemptyfield = isemptyfield;
    }
}
