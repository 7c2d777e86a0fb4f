package net.evsavo.util.macro.function;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * Superclass for all macro tokens, such as strings and operators.
 * Created a hierarchy of a list of operators and all tokens are ultimately associated with those operators.
 */
public abstract class Token {
    /**
     * This is shared by all tokens. It formats java.util.Date values in the JVM default time zone.
     */
    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    // List of tokens that are children of this token.
    protected ArrayList<Token> children = new ArrayList<Token>();

    private Token parent;
    private int priority;

    public Token(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the token's child in the specified position, or
     * null if there is none.
     */
    public Token getChild(int index) {
        // An index at or past the end returns null, but a negative index throws.
        if (children.size() <= index) {
            return null;
        } else {
            return children.get(index);
        }
    }

    public int childCount() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    public void setChild(int index, Token tok) {
        // Index may be at most the current size; an index equal to the size appends. A larger
        // index makes ArrayList throw before the parent link is set.
        if (children.size() <= index) {
            children.add(index, tok);
        } else {
            children.set(index, tok);
        }
        tok.setParent(this);
    }

    public Token getParent() {
        return parent;
    }

    public void setParent(Token parent) {
        this.parent = parent;
    }

    /**
     * Get the priority of this token. This is used to get the correct order when
     * managing parse trees.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isConstant() {
        return false;
    }

    /**
     * Returns the string representation of the *external* form of this token.
     */
    @Override
    public abstract String toString();

    protected static boolean isEmptyOperand(Token token) {
        // A null token, an EmptyToken, or a StringConstant holding "" all count as an empty
        // operand.
        if ((token == null) || (token instanceof EmptyToken) ||
                ((token instanceof StringConstant) && (((StringConstant) token).value.isEmpty()))) {
            return true;
        }
        return false;
    }

    /*
     * Checks to see if param is an Error String.
     * Returns the Error String wrapped in an Object[] if param is an error, null otherwise.
     * @param param  The parameter to check
     * @return The Object[] containing the error string if it is an error, and null otherwise
     */
    public Object[] checkError(Object param) {
        if ((param instanceof String) && (MacroEvaluator.isErrorString((String) param))) {
            return new Object[]{param};
        }
        return null;
    }

    /*
     * Checks two parameters to see if either are errors.
     * Returns the error String of the first error if either are errors, or null if not.
     * @param param1 The first parameter to check
     * @param param2 The second parameter to check
     * @return The Object[] containing the error string if either are errors, and null otherwise.
     */
    public Object[] checkErrors(Object param1, Object param2) {
        // When both parameters are errors, the first one wins.
        Object[] rtn = checkError(param1);
        if (rtn != null) {
            return rtn;
        }
        return checkError(param2);
    }

    /**
     * Same thing as evaluate, but it ensures the result is not an empty array: if it
     * is null or empty it returns an array with a single value of null.
     *
     * @param topNode the top level node.
     * @param nodeStack  The node stack.
     * @return the results array (will never be null or empty, but may have one element set to null).
     * @throws EquationException if unable to evaluate the token
     */
    public Object[] evaluateNonEmpty(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        Object[] ret = evaluate(topNode, nodeStack, locale);

        // Null or empty results become a single null element, so callers can read element 0
        // without a length check.
        if ((ret == null) || (ret.length == 0)) {
            ret = new Object[1];
        }

        return ret;
    }

    /**
     * Evaluate this token and it's children and return the result. This
     * will depend on the type of token.
     * <p>
     * Subclasses will implement this.
     *
     * @param topNode the top level node.
     * @param nodeStack  The node stack.
     * @return The results from this token. If there are multiple elements, return an array of them.
     * @throws EquationException if unable to evaluate the token
     */
    abstract Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException;

    /**
     * Returns true if this token is a variable (word).
     */
    public boolean isVariable() {
        return false;
    }

    /**
     * Adds the token as the last child and makes this token its parent.
     * A null token is ignored.
     */
    public void addChild(Token tok) {
        if (tok == null) {
            return;
        }
        // The parent link is set before the child is added, so the child's parent is already
        // correct when it appears in the list.
        tok.setParent(this);
        children.add(tok);
    }

    /**
     * Format any value according to its type.
     * <p/>
     * Dates are formatted as yyyy-MM-dd'T'HH:mm:ss, anything else uses its toString().
     *
     * @return a formatted string version of this parameter
     */
    protected String formatValue(Object parameter) {
        if (parameter == null) {
            return null;
        }

        // A Date goes through the shared default-zone format. A DateTimeValue formats itself with
        // the same pattern.
        if ((parameter instanceof Date) || (parameter instanceof DateTimeValue)) {
            if (parameter instanceof Date) {
                synchronized (dateFormat) {
                    return dateFormat.format((Date) parameter);
                }
            } else {
                return ((DateTimeValue) parameter).format("yyyy-MM-dd'T'HH:mm:ss");
            }
        } else {
            return parameter.toString();
        }
    }
}
