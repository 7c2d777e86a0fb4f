/*
 * Keeps a stack of data source nodes, each paired with a string key, in two parallel lists that
 * pushNode and popNode always change together, so index i in one list matches index i in the
 * other.
 */
package app.tag;

import java.util.ArrayList;

import net.evsavo.datasource.DataSourceNode;

public class DataSourceStack
{
    private ArrayList nodes = new ArrayList();
    private ArrayList names = new ArrayList();

    public DataSourceNode findNode(String key)
    {
        // Searching from the top down means the newest node pushed under a key hides older ones:
        // with "a" pushed twice, the later node is returned.
        for (int i = this.nodes.size()-1; i >= 0; i --)
        {
            if (((String)this.names.get(i)).equals(key))
                return ((DataSourceNode)this.nodes.get(i));
        }
        return null;
    }

    public void pushNode(DataSourceNode node, String key)
    {
        this.nodes.add(node);
        this.names.add(key);
    }

    public void popNode()
    {
        // Popping an empty stack throws IndexOutOfBoundsException.
        this.nodes.remove(this.nodes.size()-1);
        this.names.remove(this.names.size()-1);
    }
    
    public DataSourceNode[] toArray()
    {
    	DataSourceNode[] nArray = new DataSourceNode[this.nodes.size()];
    	this.nodes.toArray(nArray);
    	return nArray;
    }
    
    public int size()
    {
    	return this.nodes.size();
    }
    
    public DataSourceNode getNode(int i)
    {
    	return (DataSourceNode)this.nodes.get(i);
    }
}
