// Stand-in for the host platform's tree node (stubs/, not the real host).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String id;
    private List<TreeNode> children;

    public TreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public TreeNode addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
        return child;
    }
}
