package net.evsavo.debug;

import java.util.Iterator;
import java.util.Map;

/** The variables and stack values from one datasource (or text file - really any source of variables and/or data-tree).
 * Only one object in the collection if we are not processing a loop; if we have multiple loops in the stack we will
 * have multiple instances of these objects (possible 0 at the start of processing).
 * We also have the separate current values from the express or for-each in this token (which can be null).
 *
 */
public class DebugDatasourceState {

	/**
	 * All three fields are set only by the constructors and hold the caller's arrays by reference,
	 * not copies.
	 */
	private Variable[] variables;
	private DataTag[] forEachStack;
	private DataTag[] queryStack;

	/** Create a new instance of the object.
	 * 
	 * @param variables variables defined in the datasource.
	 */
	public DebugDatasourceState(Variable[] variables) {
		// forEachStack and queryStack stay null with this constructor, so their getters return
		// null rather than empty arrays.
		this.variables = variables;
	}

	/** Create a new instance of the object.
	 * 
	 * @param variables variables defined in the datasource.
	 * @param forEachStack Current data from each element on the for-each stack.
	 * @param queryStack Current data from each element on the sql query stack (used in QUERY_MULTIPLE tags which can be nested).
	 */
	public DebugDatasourceState(Variable[] variables, DataTag[] forEachStack, DataTag[] queryStack) {
		// Any of the three arrays may be null or empty; they are kept as passed.
		this.variables = variables;
		this.forEachStack = forEachStack;
		this.queryStack = queryStack;
	}

	/**
	 * Variables defined in the datasource.
	 * @return variables defined in the datasource.
	 */
	public Variable[] getVariables() {
		return variables;
	}

	/**
	 * Values for the current element in each foreach on the stack.
	 * @return values for the current element in each foreach on the stack.
	 */
	public DataTag[] getForEachStack() {
		return forEachStack;
	}

	/**
	 * Values for the current element in each query on the stack (these can be nested).
	 * @return values for the current element in each query on the stack.
	 */
	public DataTag[] getQueryStack() {
		return queryStack;
	}

	/** A variable.
	 *
	 */
	public static class Variable {

		private String name;
		private Object value;

		/** Create  new instance of the object.
		 * @param name variable name.
		 * @param value variable value.
		 */
		public Variable(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		/** Convert a map to a list of Variable objects.
		 * @param vars Map of values.
		 * @return list of Variable objects.
		 */
		public static Variable[] factory(Map vars) {
			// The array has one slot per map entry, filled in the map's iteration order. With a
			// HashMap that order is unspecified, so the variables may not come out in any fixed
			// order. An empty map gives a zero-length array, and a null map throws
			// NullPointerException.
			Variable[] ret = new Variable[vars.size()];
			int i = 0;
			Iterator it = vars.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry pair = (Map.Entry)it.next();
				// Every key is cast to String, so a map with a non-String key throws
				// ClassCastException partway through the copy. Values are kept as-is and may be
				// null.
				ret[i++] = new Variable((String) pair.getKey(), pair.getValue());
			}
			return ret;
		}

		/**
		 * Variable name.
		 * @return variable name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Variable value.
		 * @return variable value.
		 */
		public Object getValue() {
			return value;
		}

	}

	/** A data-tree value (only used if the datasource is a data-tree, including XML).
	 *
	 */
	public static class DataTag {

		private Map attributes;
		private DataNode[] results;

		/** Create an instance of the object.
		 * @param attributes attributes of the datatree node.
		 * @param results Values within the datatree node.
		 */
		public DataTag(Map attributes, DataNode[] results) {
			// The attribute map and the results array are kept by reference, not copied.
			this.attributes = attributes;
			this.results = results;
		}

		/** Attributes of the datatree node.
		 * @return attributes of the datatree node.
		 */
		public Map getAttributes() {
			return attributes;
		}

		/** Values within the datatree node.
		 * @return values within the datatree node.
		 */
		public DataNode[] getResults() {
			return results;
		}

		/**
		 * A node in the data tree. A null children array means the node has no children. The
		 * truncated flag means the children array is incomplete, so it must not be read as the
		 * full list.
		 */
		public static class DataNode {

			private String name;
			private Object value;
			private DataNode[] children;
			private boolean truncated;

			/** Create a new instance of the object.
			 * @param name node name.
			 * @param value node value. May be null.
			 * @param children child values; may be null.
			 * @param truncated true if we have trucated the number of children contained below for memory space (usually really long lists of data).
			 */
			public DataNode(String name, Object value, DataNode[] children, boolean truncated) {
				this.name = name;
				this.value = value;
				this.children = children;
				this.truncated = truncated;
			}

			/** Return node name.
			 * @return node name.
			 */
			public String getName() {
				return name;
			}

			/** Return node value.
			 * @return node value. May be null.
			 */
			public Object getValue() {
				return value;
			}

			/** Return child values; may be null).
			 * @return child values (if any).
			 */
			public DataNode[] getChildren() {
				return children;
			}

			/** Return true if we are truncated the number of children contained below for memory space (usually really long lists of data).
			 * @return true if truncated.
			 */
			public boolean isTruncated() {
				return truncated;
			}

		}

	}
}
