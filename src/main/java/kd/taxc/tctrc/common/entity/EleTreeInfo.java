/*
 * Holds one element code and the codes its formula references, neither reassignable. The child
 * list is stored as given, so later changes the caller makes to it show through.
 */
package kd.taxc.tctrc.common.entity;

import java.util.List;

/**
 * One node of the element tree: an element code and the codes of the elements its formula uses.
 */
public class EleTreeInfo {
    private final String eleCode;// 元素编码
    private final List<String> childEleCodes;// 公式引用的元素编码

    public EleTreeInfo(String eleCode, List<String> childEleCodes) {
        this.eleCode = eleCode;
        this.childEleCodes = childEleCodes;
    }

    public String getEleCode() {
        return eleCode;
    }

    public List<String> getChildEleCodes() {
        return childEleCodes;
    }
}
