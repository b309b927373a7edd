/*
 * Records one element that another element depends on, by id and code, together with a start and
 * an end index; the indexes are stored exactly as given, with no check on their order.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.io.Serializable;

public class ElementDependencyElementDo implements Serializable {
    //所依赖的元素id
    private Long elementId;
    //所依赖的元素编码
    private String elementCode;
    //开始下标
    private Integer startIndex;
    //结束下标
    private Integer endIndex;

    /**
     * All four values are boxed, so any of them may be null; nothing here derives or adjusts the
     * indexes.
     */
    public ElementDependencyElementDo(Long elementId, String elementCode, Integer startIndex, Integer endIndex) {
        this.elementId = elementId;
        this.elementCode = elementCode;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getElementCode() {
        return elementCode;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }
}
