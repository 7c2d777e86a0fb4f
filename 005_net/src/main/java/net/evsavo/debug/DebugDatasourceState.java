/*
 * Snapshot of a datasource's debug state: an array of named variables plus two DataTag arrays held
 * as the for-each and query stacks. Each DataTag pairs an attribute map with result trees built
 * from DataNode, whose nodes can carry a truncated flag. Variable.factory turns a plain map into
 * the variable array.
 */
package net.evsavo.debug;

import java.util.Iterator;
import java.util.Map;

public class DebugDatasourceState
{
    public static class Variable
    {
        private String name;
        private Object value;

        public Variable(String name, Object value)
        {
            this.name = name;
            this.value = value;
        }

        /**
         * Builds one Variable per map entry in the map's iteration order; an empty map yields an
         * empty array, and a key that is not a String throws ClassCastException.
         */
        public static Variable[] factory(Map data)
        {
            Variable[] list = new Variable[data.size()];
            int index = 0;

            for (Iterator iterator = data.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                list[index++] = new Variable((String) entry.getKey(), entry.getValue());
            }

            return list;
        }

        public String getName()
        {
            return name;
        }

        public Object getValue()
        {
            return value;
        }
    }

    public static class DataTag
    {
        public static class DataNode
        {
            private String name;
            private Object value;
            /**
             * Children form the tree below this node; truncated is only stored as given, and
             * nothing in this class trims children.
             */
            private DataNode[] children;
            private boolean truncated;

            public DataNode(String name, Object value, DataNode[] children, boolean truncated)
            {
                this.name = name;
                this.value = value;
                this.children = children;
                this.truncated = truncated;
            }

            public String getName()
            {
                return name;
            }

            public Object getValue()
            {
                return value;
            }

            public DataNode[] getChildren()
            {
                return children;
            }

            public boolean isTruncated()
            {
                return truncated;
            }
        }

        /**
         * The attribute map is held as passed, not copied.
         */
        private Map attributes;
        private DataNode[] results;

        public DataTag(Map attributes, DataNode[] results)
        {
            this.attributes = attributes;
            this.results = results;
        }

        public Map getAttributes()
        {
            return attributes;
        }

        public DataNode[] getResults()
        {
            return results;
        }
    }

    private Variable[] variables;
    private DataTag[] forEachStack;
    private DataTag[] queryStack;

    /**
     * This constructor leaves both stacks null, so callers of getForEachStack and getQueryStack
     * must allow for null.
     */
    public DebugDatasourceState(Variable[] variables)
    {
        this.variables = variables;
    }

    public DebugDatasourceState(Variable[] variables, DataTag[] forEachStack, DataTag[] queryStack)
    {
        this.variables = variables;
        this.forEachStack = forEachStack;
        this.queryStack = queryStack;
    }

    public Variable[] getVariables()
    {
        return variables;
    }

    public DataTag[] getForEachStack()
    {
        return forEachStack;
    }

    public DataTag[] getQueryStack()
    {
        return queryStack;
    }
}
