/*
 * Holds a value and links to its parent and children; addChild is the only way to link nodes, and
 * it sets both directions at once.
 */
package net.evsavo.util.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link Tree}: holds its data, its parent and its children in the order they were added.
 */
public class TreeNode<T> {

    private T data;
    private TreeNode<T> parent;
    private final List<TreeNode<T>> children = new ArrayList<>();

    /**
     * Create a node without parent or children.
     * @param data the data of the node
     */
    public TreeNode(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    /**
     * @return the children, in the order they were added; the list is the node's own
     */
    public List<TreeNode<T>> getChildren() {
        return children;
    }

    /**
     * Add a child at the end and make this node its parent.
     * @param child the node to add
     */
    public void addChild(TreeNode<T> child) {
        // The child is not removed from any earlier parent's list, so adding a node twice or under
        // two parents lists it in both, while getParent reports only the last.
        child.parent = this;
        children.add(child);
    }
}
