package net.evsavo.datasource;

/**
 * A utility class for supporting native variable resolution through a hierarchy of data source nodes.
 * <p>
 * The nodes are searched from the last one to the first, and the search stops as soon as a provider resolves the
 * variable.
 */
public abstract class NativeVariableResolver {
    /**
     * Resolves a native variable by name.
     *
     * @param nodes an array of the node hierarchy.
     * @param varName the name of the variable to resolve.
     * @return the value to which the variable is bound, or null if it is not bound, or is not a native variable.
     */
    protected abstract Object getNativeVariable(DataSourceNode[] nodes, String varName); 

    /**
     * Resolves a native variable by searching through a node hierarchy.
     * 
     * @param nodes an array of the node hierarchy.
     * @param varName the name of the variable being resolved.
     * @return the first non-null value found, or null if no provider resolves the variable.
     */
    protected Object findNativeVariable(DataSourceNode[] nodes, String varName) {
        // Iterates from the last node to the first, so later nodes take precedence. An empty array
        // returns null without asking any provider.
        for (int i = nodes.length - 1; i >= 0; --i) {
            // Every node's provider must be a NativeVariableResolver, or this cast throws
            // ClassCastException. Each provider receives the whole array, not only its own node.
            NativeVariableResolver resolver = (NativeVariableResolver) nodes[i].getDataSourceProvider();
            Object value = resolver.getNativeVariable(nodes, varName);

            if (value != null) {
                return value;
            }
        }
        
        return null;
    }
}
