package net.evsavo.xmlreport.xsnv;

import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;

/**
 * The data sources of one report run: the root node of each data source provider under its name,
 * and above them the nodes of the open loops. It is the DataSourceNodeStack of the run, built from
 * the providers; the names below are the ones the tag processors use.
 */
public class DataSourceRegistry extends DataSourceNodeStack {

	/**
	 * Pushes the root node of each provider under its name, in the map's order.
	 */
	public DataSourceRegistry(Map<String, DataSourceProvider> providers) throws DataSourceException {
		for (Map.Entry<String, DataSourceProvider> entry : providers.entrySet())
			pushNode(entry.getValue().getRootNode(), entry.getKey());
	}

	/**
	 * Return the most deeply nested node with the given name, or null.
	 */
	public DataSourceNode getDataSource(String name) {
		return findNode(name);
	}

	/**
	 * All nodes, from the bottom of the stack up.
	 */
	public DataSourceNode[] getDataStack() {
		return getNodes();
	}

	public DataSourceNode[] getDataSources() {
		return getNodes();
	}

	public DataSourceNode[] getParameters() {
		return getNodes();
	}

	public int getNodeCount() {
		return size();
	}

	public DataSourceNode getNodeAt(int i) {
		return getNode(i);
	}

	public void push(DataSourceNode node, String name) {
		pushNode(node, name);
	}

	/**
	 * Remove the topmost (name, node) pair and return its node.
	 */
	public DataSourceNode pop() {
		DataSourceNode node = getNode(size() - 1);
		popNode();
		return node;
	}
}
