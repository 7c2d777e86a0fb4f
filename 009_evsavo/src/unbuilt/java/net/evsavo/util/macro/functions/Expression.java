package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * A node of a macro expression tree: arguments are its children and parent is the back link set
 * when a child is attached.
 */
public abstract class Expression
{
	protected ArrayList<Expression> arguments = new ArrayList<Expression>();
	private Expression parent;
	private int paramCount;

	public Expression(int paramCount) {
		this.paramCount = paramCount;
	}

	/**
	 * An index past the end returns null instead of throwing.
	 */
	public Expression getArgument(int i)
	{
		if (arguments.size() <= i)
			return null;
		return arguments.get(i);
	}

	public int getArgumentCount() {
		if (arguments == null) {
			return 0;
		}
		return arguments.size();
	}

	/**
	 * An index equal to the size appends. A larger index makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public void setArgument(int i, Expression newNode)
	{
		if (arguments.size() <= i)
			arguments.add(i, newNode);
		else
			arguments.set(i, newNode);
		newNode.setParent(this);
	}


	public Expression getParent() {
		return parent;
	}

	public void setParent(Expression parent) {
		this.parent = parent;
	}

	public int getParamCount() {
		return paramCount;
	}

	public void setParamCount(int paramCount) {
		this.paramCount = paramCount;
	}

	/**
	 * Functions that are volatile are not required to have valid arguments. When an argument references invalid data, the error is passed to this function.
	 * @return true if this is volatile
	 */
	public boolean isVolatile() {
		return false;
	}

	/**
	 * A null argument, a RangeNode and an empty ListNode all count as missing.
	 */
	static protected boolean isMissingArgument(Expression expr)
	{
		if ((expr == null) || (expr instanceof RangeNode))
			return true;
		boolean missing = (expr instanceof ListNode) && ((ListNode) expr).items.isEmpty();
		return missing;
	}

	/**
	 * Only strings MacroEvaluator recognises as errors are returned, wrapped in an array; anything
	 * else gives null.
	 */
	public Object[] checkError(Object obj)
	{
		if ((obj instanceof String) && MacroEvaluator.isErrorString((String) obj))
			return new Object[] {obj};
		return null;
	}

	/**
	 * When both values are errors, the first one wins.
	 */
	public Object[] firstError(Object obj1, Object obj2)
	{
		Object[] rc = checkError(obj1);
		if (rc != null)
			return rc;
		return checkError(obj2);
	}

	/**
	 *
	 * @param focus - the node this is executing on (not all commands require)
	 * @param allNodes - ALL nodes of the data source (not all commands require). Note that note is probably the first node of this array.
	 * @param locale - the locale (default language) to use.
	 * @return an array of results for this function at this node. In most cases it will be an array of length 1, but a command like UNIQUE
	 * can return more than one result.
	 */
	public Object[] evaluate(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
	{
		// A null or empty result becomes {null}, so callers can always read element 0.
		Object[] results = compute(focus, allNodes, locale);
		if ((results == null) || (results.length == 0))
			results = new Object[] {null};
		return results;
	}

	abstract Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException;

	public boolean isRange() { return false; }

	/**
	 * Null nodes are ignored, so the argument list never holds null through this method.
	 */
	public void addArgument(Expression node)
	{
		if (node != null)
		{
			node.setParent(this);
			arguments.add(node);
		}
	}

	abstract public String toString();

}
