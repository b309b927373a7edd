/*
 * Mirrors the nested shape of one filter condition with bean getters and setters: element.id names
 * the tested element and contrastValue.element.id the element it is compared with. Every part
 * implements Serializable, so a whole condition can be serialized as one object.
 */
package kd.taxc.tctrc.common.entity;

import java.io.Serializable;

/**
 * One condition of a risk filter as the screen sends it: the element it tests and, when it
 * compares with another element, that element in its contrast value. Ids are texts.
 */
public class FilterElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private ElementRef element;

    /**
     * Null when the condition was built without a contrast value, so check it before reading its
     * element.
     */
    private ContrastValue contrastValue;

    public ElementRef getElement() {
        return element;
    }

    public void setElement(ElementRef element) {
        this.element = element;
    }

    public ContrastValue getContrastValue() {
        return contrastValue;
    }

    public void setContrastValue(ContrastValue contrastValue) {
        this.contrastValue = contrastValue;
    }

    /**
     * An element by id.
     */
    public static class ElementRef implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * What the element is compared with; element is set when that is another element.
     */
    public static class ContrastValue implements Serializable {

        private static final long serialVersionUID = 1L;

        private ElementRef element;

        public ElementRef getElement() {
            return element;
        }

        public void setElement(ElementRef element) {
            this.element = element;
        }
    }
}
