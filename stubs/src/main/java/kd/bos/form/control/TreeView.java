// Stand-in for the host platform: a tree view that keeps the top nodes it is given.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView {

    private final String key;
    private final List<TreeNode> nodes = new ArrayList<>();

    public TreeView(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteNode(String nodeId) {
        nodes.removeIf(n -> n.getId().equals(nodeId));
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }
}
