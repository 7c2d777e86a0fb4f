package net.evsavo.util.macro.functions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A node of a parsed macro equation.
 */
public abstract class Token {
    /**
     * Shared by all tokens. Its pattern matches the one valueToString passes to
     * DateTimeValue.format, so Date and DateTimeValue values render alike.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Child tokens in parameter order; getToken returns null past the end.
     */
    protected ArrayList<Token> tokens = new ArrayList<Token>();
    /**
     * The parent of this token.
     */
    private Token parent;
    /**
     * The priority of this token (such as multiplication happens first).
     */
    private int priority;

    /**
     * Create a token with the given priority.
     */
    public Token(int priority) {
        this.priority = priority;
    }

    /**
     * Get the child token at the given index.
     *
     * @param index index
     * @return the token, or null if there is no token at that index.
     */
    public Token getToken(int index) {
        if (tokens.size() <= index)
            return null;
        return tokens.get(index);
    }

    /**
     * Get the size of the token list. This is the number of tokens associated
     * with the operator.
     *
     * @return the size of the token list.
     */
    public int getTokenCount() {
        if (tokens == null)
            return 0;
        return tokens.size();
    }

    /**
     * Set the token at the given index.
     *
     * @param index index
     * @param tok   token
     */
    public void setToken(int index, Token tok) {
        // Only index == size appends, since an index beyond the size makes ArrayList.add throw. A
        // replaced token keeps its old parent link.
        if (tokens.size() <= index)
            tokens.add(index, tok);
        else
            tokens.set(index, tok);
        tok.setParent(this);
    }

    /**
     * Get the parent of this token. The parent is the token who contains this
     * token as a child.
     *
     * @return the parent token.
     */
    public Token getParent() {
        return (parent);
    }

    /**
     * Set the parent of this token. The parent is the token who contains this
     * token as a child.
     *
     * @param parent the parent token.
     */
    public void setParent(Token parent) {
        this.parent = parent;
    }


    /**
     * Get the priority of this token. The priority determines the order of
     * operation.
     *
     * @return the priority.
     */
    public int getPriority() {
        return (priority);
    }


    /**
     * Set the priority of this token. The priority determines the order of
     * operation.
     *
     * @param pri the new priority.
     */
    public void setPriority(int pri) {
        priority = pri;
    }

    /**
     * Some functions have unlimited tokens (such as sum(a,b,c,d...)). This returns
     * false if the function expects a set number of tokens (such as power(x,y)).
     *
     * @return true if it can have unlimited parameters, false if not
     */
    public boolean isVariadic() {
        return false;
    }

    /**
     * Negates a numeric constant; the number tokens override it, every other token throws.
     */
    public void negate() {
        throw new IllegalArgumentException("EvsavoMacroEvaluatoruator:ValueToken - Cannot call this for types other than long or double");
    }

    /**
     * Returns whether a given token is an empty argument.
     *
     * @param token the token to check
     * @return true if the token is missing, an empty token or an empty text constant
     */
    protected static boolean isEmptyArgument(Token token) {
        // && binds tighter than ||, so an empty text constant counts as empty but a non-empty one
        // does not.
        return token == null || token instanceof EmptyToken ||
                token instanceof TextConstant && ((TextConstant) token).value.isEmpty();
    }

    /**
     * Returns the parameter as a result if it is an error string, else null.
     */
    public Object[] checkError(Object param) {
        // Only strings that MacroEvaluator reports as errors count. Any other value returns null
        // so evaluation goes on.
        if (param instanceof String && MacroEvaluator.isErrorString((String) param))
            return new Object[]{param};
        return null;
    }

    /**
     * Returns the first of the two parameters that is an error string as a result, else null.
     */
    public Object[] firstError(Object param1, Object param2) {
        // param1 is checked first, so when both are errors the left one wins.
        Object[] rtn = checkError(param1);
        if (rtn != null)
            return rtn;
        return checkError(param2);
    }


    /**
     * Evaluate this token.
     *
     * @return an array of values; never empty.
     * @throws EquationException if the equation can not be evaluated
     */
    public Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        Object[] ret = computeValues(topNode, nodeStack, locale, properties);

        // never return an empty array
        if (ret == null || ret.length == 0) {
            // A single null entry, so callers can always read [0].
            ret = new Object[]{null};
        }
        return ret;
    }

    /**
     * Perform the operation of this token and return the result.
     *
     * @return an array of values.
     * @throws EquationException if the equation can not be evaluated
     */
    abstract Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException;


    /**
     * Returns if the parameter that this token represents is an array.
     *
     * @return true if this token represents an array, else false
     */
    public boolean isArrayArgument() {
        return false;
    }

    public void addToken(Token tok) {
        // A null child is ignored, and the token count is unchanged.
        if (tok == null)
            return;
        tok.setParent(this);
        tokens.add(tok);
    }

    protected String valueToString(Object parameter) {
        String tmp = "";
        // Null maps to null, not to an empty string.
        if (parameter == null)
            tmp = null;
        else if (parameter instanceof Date || parameter instanceof DateTimeValue) {
            if (parameter instanceof Date)
                synchronized (dateFormat) {
                    tmp = dateFormat.format((Date) parameter);
                }
            else
                tmp = ((DateTimeValue) parameter).format("yyyy-MM-dd'T'HH:mm:ss");
        } else
            tmp = parameter.toString();
        return tmp;
    }

    @Override
    public abstract String toString();
}
