/*
 * Keeps named data source nodes as a stack in two parallel lists, where index i of each list
 * describes the same entry. add and removeLast push and pop both lists together. The lookups walk
 * from the newest entry down, so a later node with a name hides an earlier one. findForTag adds
 * one rule for forEach tags: they look past literal data sources to a deeper node with the same
 * name.
 */
package net.evsavo.xmlreport.tagstate;

import java.util.ArrayList;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.literal.LiteralDataSource;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

/**
 * Stack of named data source nodes. Lookups search from the most recently added node.
 */
public class DataSourceStack {
    /**
     * The data source nodes, in the order they were added.
     */
    private ArrayList<DataSourceNode> nodes = new ArrayList<DataSourceNode>();
    /**
     * Name for each node, index for index; every push and pop changes both lists so their sizes
     * stay equal.
     */
    private ArrayList<String> names = new ArrayList<String>();

    public DataSourceStack() {
    }

    /**
     * Rejects a null node with a NullPointerException whose message is the entry's name.
     */
    private void checkNode(DataSourceNode node, String message) {
        if (node == null )
            throw new NullPointerException(message);
    }

    public DataSourceStack(DataSourceNode node, String name) {
        checkNode(node, name);
        nodes.add(node);
        names.add(name);
    }

    public DataSourceNode findByName(String dataName) {
        // Scans from the top down, so with entries [a, b, a] a lookup of a returns the third node;
        // gives null when no name matches.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (names.get(i).equals(dataName))
                return nodes.get(i);
        }

        return null;
    }

    public DataSourceNode findForTag(BaseTag tag, String dataName) {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (names.get(i).equals(dataName)) {
                // a forEach tag skips literal data sources above the base one.
                if (i > 0 && (tag instanceof ForEachTag))
                    if (nodes.get(i).getDataSourceProvider() instanceof LiteralDataSource)
                        continue;
                return nodes.get(i);
            }
        }

        return null;
    }

    public void add(DataSourceNode node, String dataName) {
        checkNode(node, dataName);
        nodes.add(node);
        names.add(dataName);
    }

    public void removeLast() {
        // On an empty stack ArrayList.remove(-1) throws IndexOutOfBoundsException.
        nodes.remove(nodes.size() - 1);
        names.remove(names.size() - 1);
    }

    public DataSourceNode[] toArray() {
        // Array order is oldest first, the reverse of the lookup order.
        return nodes.toArray(new DataSourceNode[0]);
    }

    public int size() {
        return nodes.size();
    }

    public DataSourceNode get(int index) {
        return nodes.get(index);
    }
}
