/*
 * Builds, for every element, the list of distinct element codes that its formula refers to, then
 * climbs that list upward from given bottom codes to the elements nothing else uses. createEleTree
 * takes each element's next-level formula tokens from ElementUtil and reduces each token to a
 * code. findNestTopEleCodesByBottoms inverts those child lists into a child-to-parents map. It
 * then runs a depth-first climb from each requested code. One visited set is shared across all the
 * codes, so an element reached from two bottoms is climbed only once.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.EleTreeInfo;

/**
 * 元素依赖树：each element with the elements its formula uses.
 */
public class EleTreeUtil {

    /**
     * The tree of all enabled elements.
     */
    public static List<EleTreeInfo> createEleTree() {
        return createEleTree(ElementSqlService.queryAllEnableEleInfoMap());
    }

    /**
     * One node per element of the map; a formula token "${name|code}" gives the code.
     */
    public static List<EleTreeInfo> createEleTree(Map<String, DynamicObject> eleCode2InfoMap) {
        // Sized to the map because exactly one node is added per map entry.
        List<EleTreeInfo> eleTree = new ArrayList<>(eleCode2InfoMap.size());
        for (Map.Entry<String, DynamicObject> entry : eleCode2InfoMap.entrySet()) {
            List<String> childEleCodes = ElementUtil.getUnBottomNextLevelEles(entry.getValue(), eleCode2InfoMap).stream()
                    .map(ElementUtil::splitElementFormula).distinct().collect(Collectors.toList());
            eleTree.add(new EleTreeInfo(entry.getKey(), childEleCodes));
        }
        return eleTree;
    }

    /**
     * 根据底层元素找出顶层元素：the elements used by no other that reach any of the codes, in the
     * order found. A code used by no element is its own top.
     */
    public static List<String> findNestTopEleCodesByBottoms(List<EleTreeInfo> eleTree, List<String> codes) {
        // Reverses the tree: an element with no children adds nothing, and a code that is never a
        // child gets no entry at all.
        Map<String, List<String>> code2ParentCodes = new HashMap<>(eleTree.size());
        for (EleTreeInfo eleTreeInfo : eleTree) {
            for (String childEleCode : eleTreeInfo.getChildEleCodes()) {
                code2ParentCodes.computeIfAbsent(childEleCode, k -> new ArrayList<>()).add(eleTreeInfo.getEleCode());
            }
        }
        // Insertion order keeps tops in the order they are first reached, and the set drops a top
        // reached again from a second bottom.
        Set<String> topCodes = new LinkedHashSet<>();
        // Shared across all codes, so a later bottom whose ancestors were already climbed adds
        // nothing, because their tops are already in topCodes.
        Set<String> visited = new HashSet<>();
        for (String code : codes) {
            addTopCodes(code, code2ParentCodes, visited, topCodes);
        }
        return new ArrayList<>(topCodes);
    }

    private static void addTopCodes(String code, Map<String, List<String>> code2ParentCodes, Set<String> visited, Set<String> topCodes) {
        // visited also ends a loop of elements that use each other
        if (!visited.add(code)) {
            return;
        }
        List<String> parentCodes = code2ParentCodes.get(code);
        // get gives null for a code that no element uses, and isEmpty treats null as empty. Such a
        // code becomes its own top even if it is absent from the tree. Example: with ratio using
        // inc and dbl using ratio, the climb goes inc to ratio to dbl, and dbl has no parents, so
        // it is the top.
        if (EmptyCheckUtils.isEmpty(parentCodes)) {
            topCodes.add(code);
            return;
        }
        // Recursion depth grows with the longest chain of users above the code.
        for (String parentCode : parentCodes) {
            addTopCodes(parentCode, code2ParentCodes, visited, topCodes);
        }
    }
}
