package net.evsavo.xmlreport.xsnv;

import java.util.ArrayList;

import net.evsavo.datasource.DataSourceNode;

/**
 * Maintain two parallel stacks of DataSourceNodes and their corresponding
 * names.
 */
public class DataSourceNodeStack {
	private ArrayList<DataSourceNode> nodes = new ArrayList<DataSourceNode>();
	private ArrayList<String> names = new ArrayList<String>();

	/**
	 * Create an empty DataSourceNodeStack.
	 */
	public DataSourceNodeStack() {
	}

	/**
	 * The name doubles as the exception message.
	 */
	private void checkNotNull(DataSourceNode node, String name) {
		if (node == null)
			throw new NullPointerException(name);

	}

	/**
	 * Create a DataSourceNodeStack initialized with the given node and name.
	 * Throws NullPointerException if node is null.
	 */
	public DataSourceNodeStack(DataSourceNode node, String name) {
		checkNotNull(node, name);
		nodes.add(node);
		names.add(name);
	}

	/**
	 * Return the most deeply nested DataSourceNode with the given name. Return
	 * null if no node has this name.
	 */
	public DataSourceNode findNode(String name) {
		// Searching from the top means an inner node hides an outer node with the same name.
		for (int i = nodes.size() - 1; i >= 0; --i) {
			if (names.get(i).equals(name))
				return nodes.get(i);
		}
		return null;
	}

	/**
	 * Add a new (name, node) pair to the stack. Throw NullPointerException if
	 * node is null.
	 */
	public void pushNode(DataSourceNode node, String name) {
		checkNotNull(node, name);
		nodes.add(node);
		names.add(name);
	}

	/**
	 * Remove the topmost (name, node) pair from the stack.
	 */
	public void popNode() {
		nodes.remove(nodes.size() - 1);
		names.remove(names.size() - 1);
	}

	/**
	 * Return all nodes in the stack.
	 */
	public DataSourceNode[] getNodes() {
		return nodes.toArray(new DataSourceNode[nodes.size()]);
	}

	/**
	 * Return the number of nodes on the stack.
	 */
	public int size() {
		return nodes.size();
	}

	/**
	 * Return the nth node from the bottom of the stack.
	 */
	public DataSourceNode getNode(int i) {

		return nodes.get(i);
	}
}
