/*
 * Holds a fixed root node and searches beneath it. findNode walks the tree depth-first, checking a
 * node before its children and the children in the order they were added, and returns the first
 * match.
 */
package net.evsavo.util.tree;

/**
 * A tree of nodes under one root node.
 */
public class Tree<T> {

    private final TreeNode<T> root;

    /**
     * Create a tree whose root holds the given data.
     * @param rootData the data of the root node
     */
    public Tree(T rootData) {
        root = new TreeNode<>(rootData);
    }

    public TreeNode<T> getRoot() {
        return root;
    }

    /**
     * Depth-first search, from the root, for the node holding the given data.
     * @param data the data to look for
     * @return the first node whose data is the given object, or null
     */
    public TreeNode<T> findNode(T data) {
        return findNode(root, data);
    }

    private TreeNode<T> findNode(TreeNode<T> node, T data) {
        // Matches by identity (==), not equals, so an equal but distinct object is not found; a
        // null data matches the first node whose data is null.
        if (node.getData() == data) {
            return node;
        }
        for (TreeNode<T> child : node.getChildren()) {
            TreeNode<T> found = findNode(child, data);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
