/*
 * Checks TreeUtils. build links a flat list of TreeNodes by parent id into a TreeView tree,
 * records each node's level and dot-joined long number, optionally expands it, and stores it in a
 * PageCache under the view's key, where getTreeNode finds nodes later. Other helpers copy nodes,
 * list ids and derive a parent id from a long number. The org queries run against bos_org rows
 * saved into the emptied store and filter them by a HasPermOrgResult.
 */
package kd.taxc.tctrc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.PageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TreeUtilsTest {

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(1L);
    }

    private static TreeNode node(String id, String parentId) {
        TreeNode n = new TreeNode();
        n.setId(id);
        n.setParentid(parentId);
        // The text lets copies be matched back to their source node.
        n.setText("node " + id);
        return n;
    }

    @SuppressWarnings("unchecked")
    private static String level(TreeNode n) {
        // build stores the level as a string in the node's data map; nodes that never went through
        // build have no data.
        return ((Map<String, String>) n.getData()).get("level");
    }

    private static long org(String number, Long parent, String status) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_org");
        o.set("number", number);
        o.set("name", "Org " + number);
        o.set("parent", parent);
        o.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    private static Set<Long> ids(DynamicObjectCollection rows) {
        Set<Long> ids = new HashSet<>();
        rows.forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /** Job 15: a flat list becomes one expanded tree with levels and long numbers, cached and found again. */
    @Test
    void buildExpandsAndCachesTheTree() {
        TreeView view = new TreeView("orgtree");
        PageCache cache = new PageCache();
        // C comes before its parent B and A's parent is null; build links by id whatever the
        // order, and a null parent becomes "".
        TreeUtils.build(view, new ArrayList<>(Arrays.asList(node("C", "B"), node("B", "A"), node("A", null), node("D", "A"))), cache, true);

        // Only A lacks a parent, so there is one top node, with D as A's second child.
        assertEquals(1, view.getNodes().size());
        TreeNode a = view.getNodes().get(0);
        // Each lookup passes a depth at least as large as the node's distance below a.
        TreeNode c = a.getTreeNode("C", 5);
        // The long number is the id path from the top node, and the level counts the top node as
        // 1: A is 1, B is 2, C is 3.
        assertEquals("A.B.C", c.getLongNumber());
        assertEquals("3", level(c));
        assertEquals("B", c.getParentid());
        assertEquals("", a.getParentid());
        // Expanding opens nodes that have children; the leaf C stays closed.
        assertTrue(a.getIsOpened() && a.getTreeNode("B", 1).getIsOpened());
        assertFalse(c.getIsOpened());
        // All descendants are listed depth first: B, then B's child C, then D.
        assertEquals(Arrays.asList("B", "C", "D"), TreeUtils.getChildIdList(a));
        TreeNode cached = TreeUtils.getTreeNode(cache, view, "C");
        assertEquals("A.B.C", cached.getLongNumber());
        // The parent is the segment before the last dot: "A.B.C" gives "B".
        assertEquals("B", TreeUtils.getParentIdByLongNumber(cached.getLongNumber()));
    }

    @Test
    void severalRootsAreCachedUnderTheSyntheticRoot() {
        TreeView view = new TreeView("t");
        PageCache cache = new PageCache();
        List<TreeNode> nodes = new ArrayList<>(Arrays.asList(node("A", ""), node("B", "X"), node("C", "B")));
        // A has parent "" and B names parent X, which is not in the list, so both become top
        // nodes; expand is false.
        TreeUtils.build(view, nodes, cache, false);

        // "B" names a parent that is not in the list, so it is a root as well
        assertEquals(2, view.getNodes().size());
        // The missing parent id is replaced with "" and the node gets level "1".
        assertEquals("", view.getNodes().get(1).getParentid());
        assertEquals("1", level(view.getNodes().get(1)));
        assertFalse(view.getNodes().get(1).getIsOpened());
        // With several top nodes the cache holds a synthetic root with id DEFAULT_ROOT_ID under
        // the view key "t", and the real top nodes are its children.
        TreeNode root = TreeUtils.getCache(cache, "t", TreeNode.class);
        assertEquals(TreeUtils.DEFAULT_ROOT_ID, root.getId());
        // The synthetic root's own id is not in the list, only the real nodes' ids.
        assertEquals(Arrays.asList("A", "B", "C"), TreeUtils.getNodeIdList(root));
        // The long number starts at the real top node B, with no segment for the synthetic root.
        assertEquals("B.C", TreeUtils.getTreeNode(cache, view, "C").getLongNumber());
    }

    @Test
    void pageCacheKeepsTheEarlierValueAndAnswersNullWhenEmpty() {
        PageCache cache = new PageCache();
        TreeUtils.putCache(cache, "k", node("A", ""));
        // Putting null does not overwrite the value already stored under the key.
        TreeUtils.putCache(cache, "k", null);
        assertEquals("A", TreeUtils.getCache(cache, "k", TreeNode.class).getId());
        // An empty cached string reads back as null instead of failing to parse. A view whose key
        // was never cached also gives null from getTreeNode.
        cache.put("empty", "");
        assertNull(TreeUtils.getCache(cache, "empty", TreeNode.class));
        assertNull(TreeUtils.getTreeNode(cache, new TreeView("none"), "A"));
    }

    @Test
    void expandOpensNodesDownToLevelTen() {
        List<TreeNode> chain = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            // A chain n1 → n12, each node the child of the one before it.
            chain.add(node("n" + i, i == 1 ? null : "n" + (i - 1)));
        }
        TreeView view = new TreeView("deep");
        // A null cache is accepted when nothing needs to be looked up later.
        TreeUtils.build(view, chain, null, true);
        TreeNode root = view.getNodes().get(0);
        assertEquals("12", level(root.getTreeNode("n12", 12)));
        // Opening stops at level 10: n10 is opened, but n11 is not, even though it has a child.
        assertTrue(root.getTreeNode("n10", 12).getIsOpened());
        assertFalse(root.getTreeNode("n11", 12).getIsOpened());
    }

    @Test
    void nodeListsCopiesAndParentIds() {
        // "C" appears twice, once under B and once under A, to show how duplicates are counted.
        List<TreeNode> nodes = Arrays.asList(node("A", ""), node("B", "A"), node("C", "B"), node("C", "A"));
        TreeNode a = TreeUtils.buildChildren(nodes, nodes.get(0));
        // buildChildren leaves the list as it is and sets no level
        assertEquals(4, nodes.size());
        assertNull(nodes.get(1).getData());
        // getChildIdList keeps the duplicate C. getNodeIdList includes the starting node and lists
        // each id once.
        assertEquals(Arrays.asList("B", "C", "C"), TreeUtils.getChildIdList(a));
        assertEquals(Arrays.asList("A", "B", "C"), TreeUtils.getNodeIdList(a));
        // The four nodes A, B, C and C are flattened in depth-first order. The returned nodes have
        // no children, yet a still has its two children, so the flattening does not strip the
        // tree.
        List<TreeNode> list = TreeUtils.getNodeList(a);
        assertEquals(4, list.size());
        assertEquals("node C", list.get(2).getText());
        assertTrue(list.stream().allMatch(n -> n.getChildren() == null));
        assertEquals(2, a.getChildren().size());

        Map<String, String> data = new HashMap<>();
        data.put("level", "2");
        TreeNode b = nodes.get(1);
        b.setData(data);
        b.setColor("red");
        // A HashMap in the data is copied into a new equal map and the color is kept, but children
        // are not carried over.
        TreeNode copy = TreeUtils.copyNode(b);
        assertEquals(data, copy.getData());
        assertNotSame(data, copy.getData());
        assertEquals("red", copy.getColor());
        assertNull(copy.getChildren());
        // Data held in a TreeMap is not copied, so the copy's data is null; a null node gives
        // null.
        b.setData(new TreeMap<>(data));
        assertNull(TreeUtils.copyNode(b).getData());
        assertNull(TreeUtils.copyNode(null));

        // With no dot, a leading dot or null, the parent is "-1".
        assertEquals("A", TreeUtils.getParentIdByLongNumber("A.B"));
        assertEquals("-1", TreeUtils.getParentIdByLongNumber("A"));
        assertEquals("-1", TreeUtils.getParentIdByLongNumber(".A"));
        assertEquals("-1", TreeUtils.getParentIdByLongNumber(null));
    }

    @Test
    void orgListsFollowThePermission() {
        // Status "1" marks the enabled orgs; "closed" gets "0".
        long head = org("01", null, "1");
        long branch = org("0101", head, "1");
        long closed = org("0102", head, "0");

        // getOrgLists applies no filter and returns all three.
        assertEquals(new HashSet<>(Arrays.asList(head, branch, closed)), ids(TreeUtils.getOrgLists()));
        // full permission gives every org, enabled or not
        assertEquals(3, TreeUtils.queryOrgListHasPermission(new HasPermOrgResult(true, null), true).size());
        HasPermOrgResult some = new HasPermOrgResult(false, Arrays.asList(branch, closed));
        // A partial result keeps only the listed ids. With the flag true, rows with status "0" are
        // also dropped, which leaves branch.
        assertEquals(new HashSet<>(Arrays.asList(branch, closed)), ids(TreeUtils.queryOrgListHasPermission(some, false)));
        DynamicObjectCollection enabled = TreeUtils.queryOrgListHasPermission(some, true);
        assertEquals(new HashSet<>(Arrays.asList(branch)), ids(enabled));
        // Returned rows carry the parent org as its id.
        assertEquals(head, enabled.get(0).getLong("parent"));
    }
}
