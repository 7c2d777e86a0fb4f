package app.template;

import java.util.ArrayList;

import net.evsavo.datasource.DataSourceNode;

/**
 * All the DataSourceNode's forming the current data source context for the current scope. Each item is a name/node
 * pair.
 *
 */
public class DataSourceStack {

    /**
     * All the DataSourceNode's forming the current data source context for the current scope, in the order added.
     */
    private ArrayList nodes = new ArrayList();

    /**
     * The name for each node, parallel to nodes.
     */
    private ArrayList names = new ArrayList();

    public DataSourceStack() {
    }

    public DataSourceNode findNodeByName(String name) {
        // Searching from the top lets a later node with the same name shadow earlier ones. Stored
        // names must be non-null, because equals is called on them.
        for (int i = this.nodes.size() - 1; i >= 0; i--) {
            if (((String) names.get(i)).equals(name))
                return (DataSourceNode) this.nodes.get(i);
        }
        return null;
    }

    public void pushNode(DataSourceNode node, String name) {
        this.nodes.add(node);
        this.names.add(name);
    }

    public void popNode() {
        // Both lists are popped together to stay parallel. Popping an empty stack throws
        // IndexOutOfBoundsException.
        this.nodes.remove(nodes.size() -1);
        this.names.remove(names.size() -1);
    }

    public DataSourceNode[] getNodes() {
        // Returns a new array; changing it does not change the stack.
        return (DataSourceNode[]) nodes.toArray(new DataSourceNode[nodes.size()]);
    }

    public int getDepth() {
        return nodes.size();
    }

    public DataSourceNode getNode(int i) {
        return (DataSourceNode) nodes.get(i);
    }
}
