/*
 * Holds one element result's identifying fields in string form: organization, element number,
 * write-back start, fetch start and end, and a calculation type; the dates are strings here, so
 * their format is whatever the caller supplies.
 */
package kd.taxc.tctrc.common.entity.calculate;

public class ElementResultDo {
    private String ogrId;
    private String originalStartDate;
    private String elementNumber;
    private String startDate;
    private String endDate;
    private String calType;

    /**
     * Argument order is ogrId, elementNumber, originalStartDate, startDate, endDate, calType,
     * while the fields list originalStartDate second; passing arguments in field order would swap
     * the element number and the write-back date.
     */
    public ElementResultDo(String ogrId, String elementNumber, String originalStartDate, String startDate, String endDate, String calType) {
        this.ogrId = ogrId;
        this.originalStartDate = originalStartDate;
        this.elementNumber = elementNumber;
        this.startDate= startDate;
        this.endDate = endDate;
        this.calType = calType;
    }

    public String getOgrId() {
        return ogrId;
    }

    public void setOgrId(String ogrId) {
        this.ogrId = ogrId;
    }

    public String getElementNumber() {
        return elementNumber;
    }

    public void setElementNumber(String elementNumber) {
        this.elementNumber = elementNumber;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public String getOriginalStartDate() {
        return originalStartDate;
    }

    public void setOriginalStartDate(String originalStartDate) {
        this.originalStartDate = originalStartDate;
    }
}
