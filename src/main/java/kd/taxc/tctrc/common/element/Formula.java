/*
 * A mutable token built with a type code from TypeEnum and, for an element, a name and code;
 * value, flags and dates are set later, when the element is computed for a period. The flags
 * isEmptyField and isDenominatorZero hold the texts "true" or "false" rather than booleans, and
 * type holds the code text rather than the enum.
 */
package kd.taxc.tctrc.common.element;

import java.util.Date;

/**
 * One token of an element formula: an element (name and code, later its value for the period),
 * an operator or bracket, or a constant. Flags are the texts "true"/"false".
 */
public class Formula {

    /**
     * type holds the code text, such as "1", to be compared with TypeEnum.getFormulaType rather
     * than with the enum itself.
     */
    private String type;

    private String name;

    private String code;

    /**
     * value is text, and for an element token it stays null until it is filled.
     */
    private String value;

    private String describe;

    private String isEmptyField;

    private String isDenominatorZero;

    /**
     * startDate and endDate are the period the value was computed for, and stay null until set.
     */
    private Date startDate;

    private Date endDate;

    public Formula(String type) {
        this.type = type;
    }

    public Formula(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public Formula(String type, String name, String code) {
        this.type = type;
        this.name = name;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getIsEmptyField() {
        return isEmptyField;
    }

    public void setIsEmptyField(String isEmptyField) {
        this.isEmptyField = isEmptyField;
    }

    public String getIsDenominatorZero() {
        return isDenominatorZero;
    }

    public void setIsDenominatorZero(String isDenominatorZero) {
        this.isDenominatorZero = isDenominatorZero;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Token types: "1" element, "2" operator or bracket, "3" constant.
     */
    public enum TypeEnum {
        ELEMENT("1"),
        OPERATOR("2"),
        CONSTANT("3");

        private final String formulaType;

        TypeEnum(String formulaType) {
            this.formulaType = formulaType;
        }

        public String getFormulaType() {
            return formulaType;
        }
    }
}
