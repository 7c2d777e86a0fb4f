/*
 * Evaluates formula text such as "sum(a, 2) > 3 and not x" to a Long, Double, Boolean, String or
 * '#'-prefixed error code. evaluate runs three passes. Parser.next splits the text into tokens and
 * asks the optional VariableEval for the values of names. A loop then folds unary minus signs into
 * the numbers after them. buildTree links the tokens into an operator tree by precedence, and
 * getValue on the root evaluates each subtree recursively. The shared state is the static
 * tokenTypes map of operator and function spellings, filled by the static initializer, from which
 * toToken makes a fresh token for each use.
 */
package net.evsavo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.env.DebugTrap;

public class SimpleEvaluator {

    // error values
    public static final String DIV_0 = "#DIV/0!"; // we attempted to divide by zero
    /**
     * Returned when a name cannot be resolved.
     */
    public static final String UNKNOWN_CELL = "#NAME?"; // we don't know what this is
    public static final String NOT_A_NUMBER = "#NUM!"; // need a number here
    public static final String WRONG_TYPE = "#VALUE!"; // wrong data value (e.g. String+boolean)
    public static final String NO_VALUE = "#N/A"; // no value
    /**
     * We have a circular reference.
     */
    public static final String CIRCULAR =  "#" + "CIRCULAR!";

    /**
     * Resolves a name to its values; lookup returns null when the name is unknown. Otherwise each
     * element becomes one token, with commas between them, so a name with several values works as
     * several function arguments. Elements go through toToken with operator lookup on: a Double or
     * Long stays numeric, null becomes an empty operand, and any other object is read from its
     * toString text.
     */
    public interface VariableEval {
        Object[] lookup(String str);
    }

    /**
     * Maps each lowercase operator or function spelling to a prototype token. Prototypes are never
     * put into a tree: toToken instantiates only their classes, and Parser.next tests membership,
     * including for two-character spellings like "<=" while it is still reading the first
     * character.
     */
    private static Map tokenTypes;

    /**
     * Evaluate a boolean expression for true or false.
     *
     * @param expStr
     * The expression to be evaluated.
     * @param evaluator
     * Provides a method to lookup variable values, can be null
     */
    public static boolean evaluateBoolean(String expStr, VariableEval evaluator) {
        // A null result counts as false; it comes from input of only whitespace, or from max or
        // min with no numeric arguments. Any non-Boolean result, including an error code such as
        // "#VALUE!", is rejected below.
        Object obj = evaluate(expStr, evaluator);

        if (obj == null)
            return false;
        try {
            return ((Boolean)obj).booleanValue();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Statement \"" + expStr +
                    "\" does not evaluateBoolean to a boolean result");
        }
    }

    static public Object evaluate(String expStr, VariableEval evaluator) {
        // Null or empty text yields the #VALUE! code instead of throwing. Text of only whitespace
        // tokenizes to nothing and yields null below.
        if ((expStr == null) || (expStr.length() == 0))
            return WRONG_TYPE;

        Parser parser = new Parser(expStr);
        List list = new LinkedList();
        Token[] res = null;
        // Each call to next consumes one lexical item and may return several tokens, because a
        // looked-up name expands to its values separated by commas; null marks the end of input.
        while ((res = parser.next(evaluator)) != null) {
            for (int i = 0; i < res.length; i++)
                list.add(res[i]);
        }
        // We need to check for negative numbers, as the parser does not detect them
        Token prev = null;
        // Stops one short of the end because a minus is folded only into the token after it. A
        // minus is unary when it is first or follows anything but a value, an empty name or ')'.
        // So "3 * -2" becomes 3, *, -2 while "5 - 2" is left alone, and in "5 - -3" the second
        // minus is folded.
        for (int i = 0; i < list.size() - 1; ) {
            Token curr = (Token) list.get(i);
            if (!(curr instanceof SubToken)) {
                prev = curr;
                i++;
                continue;
            }
            if (i != 0 && (prev instanceof ValueToken || prev instanceof CloseParenToken || prev instanceof NullToken)) {
                prev = curr;
                i++;
                continue;
            }
            Token next = (Token) list.get(i + 1);
            if (next instanceof ValueToken) {
                // Negation throws for a boolean or string value, because only LongToken and
                // DoubleToken override negate; so "-'abc'" fails with an IllegalArgumentException.
                list.remove(i);
                ((ValueToken) next).negate();
            } else
                i++;
            // Clearing prev makes a minus that directly follows a skipped minus count as unary
            // too. In "- - 3" the first minus is skipped and the second still folds into 3,
            // leaving minus, -3.
            prev = null;
        }

        if (list.size() == 0)
            return null;
        // At top level buildTree must consume every token. A stray ')' or ',' there, or input
        // ending inside a group, throws the unbalanced-parenthesis error before any evaluation.
        Token rootNode = buildTree(list.iterator(), true).head;

        try {
            // Evaluation is depth first from the root. A NullPointerException from an operator
            // missing an operand, as in "1 +", where Add has no child 1, becomes the
            // illegal-statement error.
            return rootNode.getValue();
        } catch (NullPointerException e) {
            // probably invalid syntax
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Illegal statement \"" + expStr + "\"");
        }
    }

    // Start with 0 level precedence (e.g. no open or matching close paren). Go through tokens. Every time
    // hit open, add to children and increase depth. Every time hit close, decrease depth. Whenever get child,
    // add child next to last leaf of parent unless lesser precedence, then add at top for appropriate depth.
    private static TokenReturn buildTree(Iterator iter, boolean topLevel) {
        // head is the root of the tree built so far at this depth, and last is the most recently
        // placed operator, where the next operand attaches. The returned TokenReturn also carries
        // the ')' or ',' that ended a nested call, or null at top level.
        Token head = null;
        Token last = null;

        while (iter.hasNext()) {
            Token token = (Token) iter.next();

            // A nested call ends at the first ')' or ',' and hands it back, so the caller can tell
            // a closed group from a function argument that has more to follow.
            if (token instanceof CloseParenToken || token instanceof CommaToken) {
                if (topLevel)
                    throw new IllegalArgumentException("ContosoSimpleEvaluator - Unbalanced parenthesis");
                return new TokenReturn(head, token);
            }

            if (token instanceof OpenParenToken) {
                // Function call: each argument becomes its own subtree, attached in order, so
                // "sum(1, 2, 3)" gives Sum three children, and a looked-up name with several
                // values adds one argument per value.
                if (last instanceof FuncToken) {
                    // one subtree per argument, up to the closing paren
                    TokenReturn childNode;
                    do {
                        childNode = buildTree(iter, false);
                        last.addChild(childNode.head);
                    } while (!(childNode.terminator instanceof CloseParenToken));
                    // The placement steps are skipped because the function token was already
                    // placed when its name was read.
                    continue;
                }

                // we have to special handle this for #NAME? since other value processing depends on value being set (e.g. ==)
                if (head instanceof StringToken  &&  ((String) head.getValue()).equalsIgnoreCase(UNKNOWN_CELL))
                    return new TokenReturn(head, token);

                // A plain group is built recursively and then takes the place of the '(' token.
                // Its precedence is set to 1, below every operator's, so later operators attach
                // above the group rather than reaching into it. For "(1 + 2) * 3" the Add root
                // fails the tighter-binding test, so Mult takes Add as its left child.
                TokenReturn valNode = buildTree(iter, false);
                token = valNode.head;
                token.setPrecedence(1);
            }

            // The first token at this depth becomes the root and the attach point.
            if (head == null) {
                head = token;
                last = token;
                continue;
            }

            // A value root is pushed under the incoming token as its left operand. When the
            // incoming token is itself a value, ValueToken.setChild throws the two-literals error,
            // which is how "3 4" is rejected.
            if (head.isValue()) {
                token.setChild(0, head);
                head = token;
                last = token;
                continue;
            }

            // An operand attaches as the next child of the latest operator, after its left
            // operand.
            if (token.isValue()) {
                last.addChild(token);
                continue;
            }

            // Functions and 'not' always nest under the latest operator, and so does any operator
            // that binds tighter (has a lower number). The nested token takes the latest
            // operator's right operand, if any, as its own left operand. In "1 + 2 * 3" Mult
            // arrives with Add (3) as latest, takes 2 from Add and becomes Add's right child,
            // giving 1 + (2 * 3).
            if (token.isVariadic() || last.getPrecedence() > token.getPrecedence()) {
                // setChild cannot add at index 1 while the list is empty, because ArrayList.add
                // needs an index within the size; so a token with no children takes the new one at
                // index 0.
                if (last.getChild(0) == null)
                    last.setChild(0, token);
                else {
                    if (last.getChild(1) != null)
                        token.setChild(0, last.getChild(1));
                    last.setChild(1, token);
                }
                last = token;
                continue;
            }

            // Otherwise the incoming operator binds no tighter, so it climbs from last while the
            // parent's number is not above its own, then adopts the subtree where it stopped.
            // Equal precedence takes this path too, so "8 - 3 - 2" groups as (8 - 3) - 2.
            Token belowHead = last;

            // move to the matching place up the tree
            while (belowHead != head && belowHead.getParent().getPrecedence() <= token.getPrecedence()) {
                belowHead = belowHead.getParent();
            }

            // the child of the return token will be the current belowHead token.
            Token newHead = belowHead.getParent();
            // Example "7 = 2 * 3 + 1": Add arrives with Mult as latest and stops at Mult, because
            // Mult's parent Equals (4) binds looser than Add (3). Add takes Mult as its left child
            // and replaces it as Equals' right child, giving 7 = ((2 * 3) + 1), which is TRUE.
            token.setChild(0, belowHead);

            if (newHead != null) {
                if (newHead.getChild(0) == belowHead)
                    newHead.setChild(0, token);
                else
                    newHead.setChild(1, token);
            }
            // If the climb reached the root, the incoming operator becomes the new root, as Add
            // does in "2 * 3 + 1".
            if (belowHead == head)
                head = token;
            last = token;
        }
        // Running out of tokens is legal only at top level; inside a group or an argument list it
        // means a ')' is missing.
        if (!topLevel)
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Unbalanced parenthesis");
        return new TokenReturn(head, null);
    }

    /**
     * Turns scanned text or a looked-up value into a new token. isString disables only the
     * operator lookup: quoted text such as '12' or 'true' still becomes a LongToken or
     * BooleanToken, while quoted 'and' stays a string.
     */
    private static Token toToken(Object val, boolean isString) {
        // A null looked-up value becomes a NullToken, which evaluates to 0 in operators and is
        // skipped by the list functions.
        if (val == null)
            return new NullToken();
        if (val instanceof Double)
            return new DoubleToken((Double) val);
        if (val instanceof Long)
            return new LongToken((Long) val);

        String str = (val instanceof String) ? (String) val : val.toString();

        if (!isString) {
            // A fresh instance is made for each use because a token carries its own parent and
            // children; placing the shared prototype in a tree would link every use of that
            // spelling together. If the reflective construction throws, the text falls through to
            // the literal checks below.
            Object token = tokenTypes.get(str.toLowerCase());
            if (token != null) {
                try {
                    // create a fresh token of the same type
                    return (Token) token.getClass().getConstructor().newInstance();
                } catch (Exception e) {
                    ;
                }
            }
        }

        // The "()" forms come from the Parser, which without a VariableEval reads "true()" as one
        // text when it is followed by whitespace or the end.
        if ((str.compareToIgnoreCase("true") == 0) || ((str.compareToIgnoreCase("true()") == 0)))
            return new BooleanToken(true);

        if ((str.compareToIgnoreCase("false") == 0) || ((str.compareToIgnoreCase("false()") == 0)))
            return new BooleanToken(false);

        try  {
            // we have a number (we allow numbers of format: 0.3d, -.6)
            boolean digit = str.length() > 0 && Character.isDigit(str.charAt(0));
            if (str.length() > 0 && (str.charAt(0) == '-' || str.charAt(0) == '.'))
                digit = true;
            if (digit) {
                if (str.indexOf('.') == -1)
                    return new LongToken(str);
                return new DoubleToken(str);
            }
        }  catch (Exception e) {
        }

        // anything else is a string
        return new StringToken(str);
    }

    /**
     * Command-line check: evaluates the single argument as a boolean expression with no
     * VariableEval, so names other than true and false are unresolved.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("usage: SimpleEvaluator boolean_expression");
            return;
        }
        System.out.println('\"' + args[0] + "\" is " + evaluateBoolean(args[0], null));
    }

    /**
     * Adds the numeric arguments, skipping empty ones and non-numeric values that are not errors,
     * such as a Boolean or a plain string. The first '#'-prefixed argument is returned at once.
     * The sum stays a Long until a non-Long number appears, then continues as a Double from the
     * running total: sum(1, 2, 0.5) gives Long 3, then 3.0 + 0.5 = Double 3.5. With no numbers it
     * is Long 0.
     */
    private static class SumToken extends FuncToken {
        public SumToken() {
            super(1);
        }

        /**
         * Being variadic sends the token into the branch of buildTree that nests it under the
         * latest operator, before its '(' is read.
         */
        public boolean isVariadic() {
            return true;
        }

        Object getValue() {
            long longResult = 0;
            double doubleResult = 0;
            boolean allLongs = true;
            for (int i = 0; i < children.size(); ++i) {
                Token token = (Token) children.get(i);
                if (token instanceof NullToken)
                    continue;
                
                Object val = token.getValue();
                // if it starts with a #, it must be an error
                if ((val instanceof String && ((String) val).startsWith("#")))
                    return val;
                if (!(val instanceof Number))
                    continue;
                // lets automatically move this up if we start with the first number that is a double
                // we may have previously added integers that we can no longer represent, hence this is safer than always having a double
                if (allLongs && !(val instanceof Long)) {
                    allLongs = false;
                    doubleResult = longResult;
                }
                if (allLongs)
                    longResult += ((Long) val).longValue();
                else
                    doubleResult += ((Number) val).doubleValue();
            }
            if (allLongs)
                return new Long(longResult);
            return new Double(doubleResult);
        }
    }

    private static class AverageToken extends FuncToken {
        private int count = 0;

        public AverageToken() {
            super(1);
        }

        public boolean isVariadic() {
            return true;
        }

        /**
         * Averages only the Long and Double arguments; booleans and plain strings are neither
         * summed nor counted, and an error string is returned at once. With no numbers the result
         * is #DIV/0!. An all-Long average stays a Long only when it divides evenly: average(2, 4)
         * gives 6 / 2 = Long 3, while average(1, 2) gives 3 / 2 = Double 1.5.
         */
        Object getValue() {
            long longResult = 0;
            double doubleResult = 0;
            boolean allLongs = true;
            for (int i = 0; i < children.size(); ++i) {
                Token token = (Token) children.get(i);
                if (token instanceof NullToken)
                    continue;

                Object val = token.getValue();
                // if it starts with a #, it must be an error
                if ((val instanceof String && ((String) val).startsWith("#")))
                    return val;
                // lets automatically move this up if we start with the first number that is a double
                // we may have previously added integers that we can no longer represent, hence this is safer than always having a double
                if (allLongs && val instanceof Double) {
                    allLongs = false;
                    doubleResult = longResult;
                }
                if (allLongs && val instanceof Long) {
                    longResult += ((Long)val).longValue();
                    count++;
                } else if (val instanceof Long  ||  val instanceof Double) {
                    doubleResult += ((Number) val).doubleValue();
                    count++;
                }
            }
            if (count == 0)
                return DIV_0;
            if (allLongs) {
                if ((longResult % count) == 0) {
                    long avg = longResult / count;
                    return new Long(avg);
                }
                double avg = ((double)longResult) / (double)count;
                return new Double(avg);
            }
            return new Double(doubleResult / count);
        }
    }

    private static class CountToken extends FuncToken {
        public CountToken() {
            super(1);
        }

        public boolean isVariadic() {
            return true;
        }

        /**
         * Counts arguments whose value is a Long or Double. Empty arguments, booleans, strings and
         * error codes are not counted and do not propagate, so count(1, 'a', 2.5) is Long 2.
         */
        Object getValue() {
            long count = 0;
            for (int i = 0; i < children.size(); ++i) {
                Token token = (Token) children.get(i);
                if (token instanceof NullToken)
                    continue;

                Object val = token.getValue();
                if (val instanceof Long  ||  val instanceof Double)
                    ++count;
            }
            return new Long(count);
        }
    }

    private static class MaxToken extends FuncToken {
        public MaxToken() {
            super(1);
        }

        public boolean isVariadic() {
            return true;
        }

        /**
         * allLongs tells which of longResult and doubleResult holds the current maximum, so the
         * winner keeps its own type, and a larger value of the other type switches the flag. For
         * max(2, 3.5, 4), 2 is stored as a Long, 3.5 beats it and moves to the Double slot, then 4
         * beats 3.5 and moves back, giving Long 4. With no numeric argument the result is null.
         */
        Object getValue() {
            long longResult = 0;
            double doubleResult = 0;
            boolean allLongs = true;
            boolean exists = false;
            for (int i = 0; i < children.size(); ++i) {
                Token token = (Token) children.get(i);
                if (token instanceof NullToken)
                    continue;
                
                Object val = token.getValue();
                // if it starts with a #, it must be an error
                if ((val instanceof String && ((String) val).startsWith("#")))
                        return val;
                // Values that are neither numbers nor errors fail both type tests below and are
                // ignored.
                if (val instanceof Long) {
                    if (!exists) {
                        exists = true;
                        longResult = ((Long) val).longValue();
                        allLongs = true;
                        continue;
                    }
                    if (allLongs) {
                        if (longResult < ((Long) val).longValue())
                            longResult = ((Long) val).longValue();
                    } else if (doubleResult < ((Long) val).longValue()) {
                        allLongs = true;
                        longResult = ((Long) val).longValue();
                    }
                }
                if (val instanceof Double) {
                    if (!exists) {
                        exists = true;
                        doubleResult = ((Double) val).doubleValue();
                        allLongs = false;
                        continue;
                    }
                    if (!allLongs) {
                        if (doubleResult < ((Double) val).doubleValue())
                            doubleResult = ((Double) val).doubleValue();
                    } else {
                        if (longResult < ((Double) val).doubleValue()) {
                            allLongs = false;
                            doubleResult = ((Double) val).doubleValue();
                        }
                    }
                }
            }
            // no numbers at all
            if (!exists)
                return null;
            if (allLongs)
                return new Long(longResult);
            return new Double(doubleResult);
        }
    }

    private static class MinToken extends FuncToken {
        public MinToken() {
            super(1);
        }

        public boolean isVariadic() {
            return true;
        }

        /**
         * Same scheme as MaxToken, with boxed slots and the comparisons reversed: min(5, 2.5, 1)
         * keeps Long 5, moves to Double 2.5, then back to Long 1. With no numeric argument
         * allLongs stays true and the null longResult is returned.
         */
        Object getValue() {
            Long longResult = null;
            Double doubleResult = null;
            boolean allLongs = true;
            boolean exists = false;
            for (int i = 0; i < children.size(); ++i) {
                Token token = (Token) children.get(i);
                if (token instanceof NullToken)
                    continue;
                
                Object val = token.getValue();
                // if it starts with a #, it must be an error
                if ((val instanceof String && ((String) val).startsWith("#")))
                    return val;
                if (val instanceof Long) {
                    if (!exists) {
                        exists = true;
                        longResult = new Long(((Long) val).longValue());
                        allLongs = true;
                        continue;
                    }
                    if (allLongs) {
                        if (longResult > ((Long) val).longValue())
                            longResult = new Long(((Long) val).longValue());
                    } else if (doubleResult > ((Long) val).longValue()) {
                        allLongs = true;
                        longResult = new Long(((Long) val).longValue());
                    }
                }
                if (val instanceof Double) {
                    if (!exists) {
                        exists = true;
                        doubleResult = new Double(((Double) val).doubleValue());
                        allLongs = false;
                        continue;
                    }
                    if (!allLongs) {
                        if (doubleResult > ((Double) val).doubleValue())
                            doubleResult = new Double(((Double) val).doubleValue());
                    } else {
                        if (longResult.longValue() > ((Double) val).doubleValue()) {
                            allLongs = false;
                            doubleResult = new Double(((Double) val).doubleValue());
                        }
                    }
                }
            }
            if (allLongs)
                return longResult;
            return doubleResult;
        }
    }

    private static class NotToken extends LogicToken {
        public NotToken() {
            super(5);
        }

        public boolean isVariadic() {
            return true; // just to get it to the special parsing
        }

        /**
         * Unlike And and Or, a non-Boolean operand throws rather than returning #VALUE!, so "not
         * 1" fails. A second child appears when another operand follows directly, as in "not true
         * false", where both literals are added to Not.
         */
        Object getValue() {
            Token one = getChild(0);
            if (getChild(1) != null)
                throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only have 1 operand for not");
            Object firstVal = one.getValue();
            if (!(firstVal instanceof Boolean))
                throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only perform boolean operation " +
                        "on boolean values");
            return (((Boolean) firstVal).booleanValue() == false) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static class OrToken extends LogicToken {
        public OrToken() {
            super(5);
        }

        /**
         * Both operands are evaluated, with no short-circuit, and a non-Boolean on either side,
         * error codes included, gives #VALUE!.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if (!(firstVal instanceof Boolean) || !(secondVal instanceof Boolean))
                return WRONG_TYPE;
            return (((Boolean) firstVal).booleanValue() || ((Boolean) secondVal).booleanValue()) ?
                    (Object) Boolean.TRUE : (Object) Boolean.FALSE;
        }
    }

    private static class AndToken extends LogicToken {
        public AndToken() {
            super(5);
        }

        /**
         * Same rules as OrToken, so "1 and true" gives #VALUE!.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if (!(firstVal instanceof Boolean) || !(secondVal instanceof Boolean))
                return WRONG_TYPE;
            return (((Boolean) firstVal).booleanValue() && ((Boolean) secondVal).booleanValue()) ?
                    (Object) Boolean.TRUE : (Object) Boolean.FALSE;
        }
    }

    private static class GreaterThanEqualsToken extends LogicToken {
        public GreaterThanEqualsToken() {
            super(4);
        }

        /**
         * Two Longs compare exactly as longs, and any Long/Double mix compares as doubles.
         * Anything else, including strings and error codes, gives #VALUE!. Comparisons sit at
         * precedence 4, above arithmetic, so "1 + 2 >= 3" compares 3 with 3.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Long) && (secondVal instanceof Long))
                return (((Long) firstVal).longValue() >= ((Long) secondVal).longValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return (((Number) firstVal).doubleValue() >= ((Number) secondVal).doubleValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            return WRONG_TYPE;
        }
    }

    private static class LessThanEqualsToken extends LogicToken {
        public LessThanEqualsToken() {
            super(4);
        }

        /**
         * The mixed case is written as the negation of >. A NaN operand compares false both ways,
         * so here it yields TRUE, where GreaterThanEqualsToken yields FALSE.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Long) && (secondVal instanceof Long))
                return (((Long) firstVal).longValue() <= ((Long) secondVal).longValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return (!(((Number) firstVal).doubleValue() > ((Number) secondVal).doubleValue())) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            return WRONG_TYPE;
        }
    }

    private static class GreaterThanToken extends LogicToken {
        public GreaterThanToken() {
            super(4);
        }

        /**
         * As in LessThanEqualsToken, the mixed case negates the opposite test, so a NaN operand
         * gives TRUE.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Long) && (secondVal instanceof Long))
                return (((Long) firstVal).longValue() > ((Long) secondVal).longValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return (!(((Number) firstVal).doubleValue() <= ((Number) secondVal).doubleValue())) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            return WRONG_TYPE;
        }
    }

    private static class LessThanToken extends LogicToken {
        public LessThanToken() {
            super(4);
        }

        /**
         * Same type rules as GreaterThanEqualsToken: Long pairs compare exactly, numeric mixes
         * compare as doubles, and other pairs give #VALUE!.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Long) && (secondVal instanceof Long))
                return (((Long) firstVal).longValue() < ((Long) secondVal).longValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return (((Number) firstVal).doubleValue() < ((Number) secondVal).doubleValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            return WRONG_TYPE;
        }
    }

    private static class NotEqualsToken extends LogicToken {
        public NotEqualsToken() {
            super(4);
        }

        /**
         * Booleans, Long pairs and numeric mixes compare by value, so 1 != 1.0 is FALSE. Any other
         * pair compares toString texts: 'abc' != 'abd' is TRUE, and true != 1 is TRUE because
         * "true" and "1" differ. Error codes are compared as text, not passed on.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Boolean) && (secondVal instanceof Boolean))
                return (((Boolean) firstVal).booleanValue() != ((Boolean) secondVal).booleanValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            if ((firstVal instanceof Long) && (secondVal instanceof Long))
                return (((Long) firstVal).longValue() != ((Long) secondVal).longValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return (((Number) firstVal).doubleValue() != ((Number) secondVal).doubleValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            return !firstVal.toString().equals(secondVal.toString()) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static class EqualsToken extends LogicToken {
        public EqualsToken() {
            super(4);
        }

        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Boolean) && (secondVal instanceof Boolean))
                return (((Boolean) firstVal).booleanValue() == ((Boolean) secondVal).booleanValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            if ((firstVal instanceof Long) && (secondVal instanceof Long))
                return (((Long) firstVal).longValue() == ((Long) secondVal).longValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return (((Number) firstVal).doubleValue() == ((Number) secondVal).doubleValue()) ?
                        (Object) Boolean.TRUE : (Object) Boolean.FALSE;

            // an unresolved name on either side is returned as the result
            if (firstVal instanceof String  &&  ((String) firstVal).equals(UNKNOWN_CELL))
                return firstVal;
            if (secondVal instanceof String  &&  ((String) secondVal).equals(UNKNOWN_CELL))
                return secondVal;

            // Any remaining pair compares by text, so 'abc' = 'abc' is TRUE and true = 1 is FALSE.
            return firstVal.toString().equals(secondVal.toString()) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static class SubToken extends ArithToken {
        public SubToken() {
            super(3);
        }

        /**
         * Two Longs give a Long, wrapping on overflow as Java long arithmetic does; a numeric mix
         * gives a Double. Any other pair, error codes included, gives #VALUE!. So 5 - 2 is Long 3
         * and 5 - 2.5 is Double 2.5.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Long) && (secondVal instanceof Long))
                return new Long(((Long) firstVal).longValue() - ((Long) secondVal).longValue());
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return new Double(((Number) firstVal).doubleValue() - ((Number) secondVal).doubleValue());
            return WRONG_TYPE;
        }
    }

    private static class AddToken extends ArithToken {
        public AddToken() {
            super(3);
        }

        /**
         * Same type rules as SubToken: 1 + 2 is Long 3 and 1 + 0.5 is Double 1.5. Precedence 3
         * places it below the multiplicative operators at 2.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Long) && (secondVal instanceof Long))
                return new Long(((Long) firstVal).longValue() + ((Long) secondVal).longValue());
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return new Double(((Number) firstVal).doubleValue() + ((Number) secondVal).doubleValue());
            return WRONG_TYPE;
        }
    }

    private static class ModToken extends ArithToken {
        public ModToken() {
            super(2);
        }

        /**
         * Long operands use Java's %, whose result takes the dividend's sign, so -7 % 3 is Long
         * -1, and a zero Long divisor gives #DIV/0!. Mixed operands use double %. Non-numeric
         * operands throw rather than returning an error code.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Long) && (secondVal instanceof Long)) {
                if (((Long) secondVal).longValue() == 0)
                    return DIV_0;
                return new Long(((Long) firstVal).longValue() % ((Long) secondVal).longValue());
            }
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return new Double(((Number) firstVal).doubleValue() % ((Number) secondVal).doubleValue());
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only perform arithmetic on numbers");
        }
    }

    private static class DivToken extends ArithToken {
        public DivToken() {
            super(2);
        }

        /**
         * Long division stays a Long only when it is exact, which is checked by multiplying the
         * quotient back. 6 / 3 gives 2 * 3 = 6, so Long 2, while 7 / 2 gives 3 * 2 = 6, not 7, and
         * falls through to Double 3.5. A zero Long divisor gives #DIV/0!, while a Double zero
         * divisor follows double arithmetic.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            // watch for divide by 0, and for (long/long) that does not divide evenly, which must be a double
            try {
                if ((firstVal instanceof Long) && (secondVal instanceof Long)) {
                    if (((Long) secondVal).longValue() == 0)
                        return DIV_0;
                    // if this comes out an even number, not a float
                    if ((((Long) firstVal).longValue() / ((Long) secondVal).longValue()) * ((Long) secondVal).longValue() ==
                            ((Long) firstVal).longValue())
                        return new Long(((Long) firstVal).longValue() / ((Long) secondVal).longValue());
                }
                if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                        ((secondVal instanceof Long) || (secondVal instanceof Double)))
                    return new Double(((Number) firstVal).doubleValue() / ((Number) secondVal).doubleValue());
                 // an error value is passed on
                if (firstVal instanceof String  &&  ((String) firstVal).startsWith("#"))
                    return (String) firstVal;
                if (secondVal instanceof String  &&  ((String) secondVal).startsWith("#"))
                    return (String) secondVal;
                throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only perform arithmetic on numbers");
            } catch (ArithmeticException e) {
                return DIV_0;
            }
        }
    }

    private static class MultToken extends ArithToken {
        public MultToken() {
            super(2);
        }

        /**
         * Long pairs multiply as longs and mixes as doubles. Unlike AddToken and SubToken,
         * non-numeric operands, error codes included, throw an IllegalArgumentException instead of
         * giving #VALUE!.
         */
        Object getValue() {
            Token one = getChild(0);
            Token two = getChild(1);
            Object firstVal = one.getValue();
            Object secondVal = two.getValue();

            if ((firstVal instanceof Long) && (secondVal instanceof Long))
                return new Long(((Long) firstVal).longValue() * ((Long) secondVal).longValue());
            if (((firstVal instanceof Long) || (firstVal instanceof Double)) &&
                    ((secondVal instanceof Long) || (secondVal instanceof Double)))
                return new Double(((Number) firstVal).doubleValue() * ((Number) secondVal).doubleValue());
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only perform arithmetic on numbers");
        }
    }

    /**
     * Made by toToken from true and false text, so a Boolean returned by a VariableEval arrives
     * here through its toString text.
     */
    private static class BooleanToken extends ValueToken {
        boolean value;

        public BooleanToken(boolean bool) {
            value = bool;
        }

        boolean isValue() {
            return true;
        }

        Object getValue() {
            return this.value ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static class LongToken extends ValueToken {
        long longValue;

        public LongToken(Long val) {
            longValue = val.longValue();
        }

        /**
         * Parses decimal digits with an optional sign; toToken catches the exception for text that
         * is not a valid long.
         */
        public LongToken(String str) {
            longValue = Long.parseLong(str);
        }

        /**
         * Called only by the unary-minus folding in evaluate, which turns minus, 5 into -5.
         */
        public void negate() {
            longValue = -longValue;
        }

        boolean isValue() {
            return true;
        }

        Object getValue() {
            return new Long(longValue);
        }
    }

    private static class DoubleToken extends ValueToken {
        double doubleValue;

        public DoubleToken(Double val) {
            doubleValue = val.doubleValue();
        }

        /**
         * Parser lets forms such as "1.5E3" through, which this parses as 1500.0.
         */
        public DoubleToken(String str) {
            doubleValue = Double.parseDouble(str);
        }

        public void negate() {
            doubleValue = -doubleValue;
        }

        boolean isValue() {
            return true;
        }

        Object getValue() {
            return new Double(doubleValue);
        }
    }

    /**
     * Holds quoted text, error codes such as #NAME?, and non-numeric string values returned by a
     * VariableEval.
     */
    private static class StringToken extends ValueToken {
        String str;

        StringToken(String str) {
            this.str = str;
        }

        boolean isValue() {
            return true;
        }

        Object getValue() {
            return str;
        }
    }

    /**
     * Stands for an empty looked-up value: it evaluates to Long 0 in operators, but the list
     * functions skip it. It is not a value token, but its precedence 0 is below every operator's,
     * so buildTree still places it as an operand through the tighter-binding branch, as in "1 + x"
     * with x empty.
     */
    private static class NullToken extends Token {
        public NullToken() {
            super(0);
        }

        boolean isValue() {
            return false;
        }

        Object getValue() {
            return new Long(0);
        }
    }

    /**
     * Node of the expression tree. Precedence is 0 for operands, 1 for groups and functions, 2 for
     * * / %, 3 for + -, 4 for comparisons, 5 for and, or and not, and 100 for the comma; a lower
     * number binds tighter.
     */
    private abstract static class Token {
        private Token parent;
        /**
         * Operands in order: binary operators use indexes 0 and 1, and functions have one child
         * per argument.
         */
        protected ArrayList children = new ArrayList();
        private int precedence;

        public Token(int precedence) {
            this.precedence = precedence;
        }

        public Token getChild(int pos) {
            if (children.size() <= pos)
                return null;
            return (Token) children.get(pos);
        }

        /**
         * Replaces the child at pos, or appends when pos equals the size; a pos beyond the size
         * makes ArrayList.add throw. The new child's parent link is set, which the climb in
         * buildTree follows.
         */
        public void setChild(int pos, Token token) {
            if (children.size() <= pos)
                children.add(pos, token);
            else
                children.set(pos, token);
            token.setParent(this);
        }

        public Token getParent() {
            return parent;
        }

        public void setParent(Token inval) {
            parent = inval;
        }

        public int getPrecedence() {
            return precedence;
        }

        public void setPrecedence(int p) {
            precedence = p;
        }

        public boolean isVariadic() {
            return false;
        }

        abstract Object getValue();

        boolean isValue() {
            return false;
        }

        /**
         * Appends without checking the count; buildTree attaches right operands and function
         * arguments this way.
         */
        void addChild(Token token) {
            token.setParent(this);
            children.add(token);
        }
    }

    /**
     * Leaf for literal and looked-up values, at precedence 0.
     */
    private abstract static class ValueToken extends Token {
        ValueToken() {
            super(0);
        }

        public void negate() {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Cannot call this for types other than " +
                    "long or double");
        }

        public void setChild(int pos, Token token) {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Cannot have two literals in a row");
        }
    }

    /**
     * buildTree checks for this type to treat a following '(' as an argument list rather than a
     * group.
     */
    private abstract static class FuncToken extends Token {
        public FuncToken(int precedence) {
            super(precedence);
        }
    }

    private abstract static class LogicToken extends Token {
        public LogicToken(int precendence) {
            super(precendence);
        }
    }

    private abstract static class ArithToken extends Token {
        public ArithToken(int precendence) {
            super(precendence);
        }
    }

    /**
     * buildTree consumes each '(' and returns at each ')' or ',', so these tokens are not placed
     * in a tree; getValue throws for them.
     */
    private static class OpenParenToken extends Token {
        public OpenParenToken() {
            super(0);
        }

        Object getValue() {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    private static class CloseParenToken extends Token {
        public CloseParenToken() {
            super(0);
        }

        Object getValue() {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    private static class CommaToken extends Token {
        public CommaToken() {
            super(100);
        }

        Object getValue() {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    /**
     * Scanner over the trimmed input: pos is the read position that each call to next advances,
     * and end is the trimmed length.
     */
    private static class Parser {
        private StringBuffer input;
        private int pos = 0;
        private int end;

        Parser(String str) {
            input = new StringBuffer(str.trim());
            end = input.length();
        }

        // converts looked-up values to tokens, separated by comma tokens
        private static Token[] toTokens(Object[] tests) {
            // n values give 2n - 1 tokens in the order value, comma, value, and so on. {1, 2, 3}
            // becomes 1 , 2 , 3, so "sum(r)" with r looked up as those values gives sum three
            // arguments. Commas are made through toToken, so each one is a fresh CommaToken.
            Token[] res = new Token[tests.length * 2 - 1];
            for (int i = 0; i < res.length; i += 2) {
                res[i] = toToken(tests[i / 2], false);
                if (i < res.length - 1)
                    res[i + 1] = toToken(",", false);
            }
            return res;
        }

        /**
         * Reads one item starting at pos and leaves pos just after it. Each pass of the main loop
         * appends one character, then decides whether the text so far is complete and, if so,
         * whether it is an operator or function, a name to look up, or the end of a number. The
         * loop stops once handled is set, at whitespace outside quotes, or at the end of input.
         */
        Token[] next(VariableEval evaluator) {
            while (pos < end && Character.isWhitespace(input.charAt(pos))) {
                pos++;
                continue;
            }
            if (pos >= end)
                return null;

            StringBuffer chars = new StringBuffer();
            // numbers may start with a digit, a minus sign or a decimal point
            char startChar = input.charAt(pos);
            // A leading '-' is classed as numeric, but "-" is itself an operator spelling, so the
            // minus is returned alone as soon as it is complete; evaluate later folds it into the
            // number.
            boolean digit = Character.isDigit(startChar) || startChar == '-' || startChar == '.';
            boolean isString = (startChar == '\"' || startChar == '\'');
            boolean isLetter = Character.isLetter(startChar);
            char terminator = startChar;
            // The opening quote is skipped, and terminator keeps it, so a string opened with '
            // closes only at the next '.
            if (isString)
                pos++;

            boolean handled = false;
            boolean containsDecimal = false;
            boolean containsExponent = false;
            while (!handled && pos < end && (isString || !Character.isWhitespace(input.charAt(pos)))) {
                char ch = input.charAt(pos);
                chars.append(ch);

                if (isString) {
                    // Inside quotes a backslash followed by a double quote becomes one double
                    // quote, and both characters are consumed.
                    if (ch == '\\' && input.charAt(pos + 1) == '\"') {
                        chars.setCharAt(chars.length() - 1, '\"');
                        pos++;
                    } else if (ch == terminator) {
                        chars.deleteCharAt(chars.length() - 1);
                        handled = true;
                    }
                }
                // done means the text so far could be a whole token: at the last input character,
                // at the end of a name, before a letter, digit or space for other text, or when
                // adding the next character would not form a known spelling. Reaching done does
                // not end the loop, which is how a number such as 12 keeps reading digits.
                boolean done = (pos >= (input.length() - 1));
                char nextChar = pos < (input.length() - 1) ? input.charAt(pos + 1) : '\0';

                if (!done && !handled)
                    if (Character.isLetter(chars.charAt(0))) {
                        // a name ends at the first character that is not a letter or digit
                        done = !(Character.isLetterOrDigit(nextChar));
                    }
                    else if (Character.isLetterOrDigit(nextChar) || Character.isWhitespace(nextChar))
                        done = true;
                    else {
                        // Lookahead for two-character operators: at '<' followed by '=', "<=" is a
                        // known spelling, so '<' is not yet complete and the next pass reads "<="
                        // as one token.
                        String str = chars.toString() + input.charAt(pos + 1);
                        done = (tokenTypes.get(str.toLowerCase()) == null);
                    }

                Object[] tests = null;
                // A complete known spelling ends the item. So do bare true and false when there is
                // no VariableEval and no '(' follows; with a VariableEval, true and false are
                // looked up first, like any name.
                boolean isFunction = (!isString && done && tokenTypes.get(chars.toString().toLowerCase()) != null);
                if (isFunction || (!isString && done && evaluator == null && nextChar != '('
                        && (chars.toString().equalsIgnoreCase("true") || chars.toString().equalsIgnoreCase("false")))) {
                    handled = true;
                } else {
                    // A complete text that is neither numeric nor an operator is looked up. An
                    // unknown name sets handled and ends the item. A known one is returned by the
                    // check below when it began with a letter and no ':' follows.
                    if (!digit && !isString && done && evaluator != null && tokenTypes.get(chars.toString().toLowerCase()) == null) {
                        if ((tests = evaluator.lookup(chars.toString())) == null)
                            handled = true;
                    }

                    // Numeric text accepts one '.' and one uppercase 'E'. Any other non-digit ends
                    // the number and is put back for the next call, so "12+3" yields 12 here and
                    // '+' next, and "3.2.1" yields 3.2.
                    if (digit && !Character.isDigit(ch)) {
                        if (ch == '.' && !containsDecimal)
                            containsDecimal = true;
                        else if (ch == 'E' && !containsExponent)
                            containsExponent = true;
                        else {
                            handled = true;
                            chars.deleteCharAt(chars.length() - 1);
                            pos--;
                        }
                    }
                }

                // watch for a variable that is the start of a string (next is not a number or letter). if it is we need to break out and pull in the string
                if (evaluator != null && isLetter && nextChar != ':' && !Character.isLetterOrDigit(nextChar)) {
                    // This runs even after a known spelling matched, so with a VariableEval a name
                    // the evaluator resolves, such as "sum", yields its values instead of the
                    // function. When the part before a ':' resolves, this block is skipped and the
                    // scan runs on, so the text joined by the colon is looked up again when it
                    // completes.
                    if (tests == null)
                        tests = evaluator.lookup(chars.toString());
                    if (tests != null) {
                        // Returning here skips the pos++ at the end of the loop, so pos is
                        // advanced past the name's last character by hand.
                        pos++;
                        return toTokens(tests);
                    }
                    // hmmm, can't find this one - lets assume that anything that looks like a string will never really match up and go with it
                    if (chars.toString().indexOf(' ') != -1 || chars.toString().indexOf('(') != -1 ||
                            chars.toString().indexOf(')') != -1 || chars.toString().indexOf(',') != -1) {
                        DebugTrap.check();
                        pos++;
                        return new Token[] {new StringToken(UNKNOWN_CELL)};
                    }
                }
                pos++;
            }
            // A name that ended at whitespace or at the input's end without being settled in the
            // loop gets one more lookup of its whole text.
            if (!handled && evaluator != null && isLetter) {
                Object[] tests = evaluator.lookup(chars.toString());
                if (tests != null) {
                    return toTokens(tests);
                }
            }

            // Final classification: a closed quoted string is returned as it is, and so is any
            // text that toToken makes into a number, boolean, operator or function.
            Token ret = toToken(chars.toString(), isString);
            if (isString  &&  handled  ||  !(ret instanceof StringToken))
                return new Token[] {ret};
            // Unquoted or unclosed text starting with '#' is kept as that string instead of
            // becoming #NAME?.
            if (((StringToken) ret).str.startsWith("#"))
                return new Token[] {ret};
            // an unresolved name
            return new Token[] {new StringToken(UNKNOWN_CELL)};
        }
    }

    /**
     * Result of one buildTree call: the subtree root, which can be null for an empty group, and
     * the ')' or ',' that ended it, or null at top level.
     */
    private static class TokenReturn {
        public Token head;
        public Token terminator;

        public TokenReturn(Token inhead, Token interminator) {
            this.head = inhead;
            this.terminator = interminator;
        }
    }

    static {
        // Registers each spelling once, with several spellings sharing a class: "/" and "div" both
        // make a DivToken, and "=", "==" and "eq" all make an EqualsToken. Word spellings such as
        // "and" or "mod" match in any letter case, because lookups lower-case the text first.
        tokenTypes = new HashMap();

        tokenTypes.put("(", new OpenParenToken());
        tokenTypes.put(")", new CloseParenToken());
        tokenTypes.put(",", new CommaToken());

        tokenTypes.put("*", new MultToken());
        tokenTypes.put("/", new DivToken());
        tokenTypes.put("div", new DivToken());
        tokenTypes.put("%", new ModToken());
        tokenTypes.put("mod", new ModToken());

        tokenTypes.put("+", new AddToken());
        tokenTypes.put("-", new SubToken());

        tokenTypes.put("=", new EqualsToken());
        tokenTypes.put("==", new EqualsToken());
        tokenTypes.put("eq", new EqualsToken());
        tokenTypes.put("!=", new NotEqualsToken());
        tokenTypes.put("ne", new NotEqualsToken());

        tokenTypes.put("<", new LessThanToken());
        tokenTypes.put("lt", new LessThanToken());
        tokenTypes.put(">", new GreaterThanToken());
        tokenTypes.put("gt", new GreaterThanToken());
        tokenTypes.put("<=", new LessThanEqualsToken());
        tokenTypes.put("le", new LessThanEqualsToken());
        tokenTypes.put(">=", new GreaterThanEqualsToken());
        tokenTypes.put("ge", new GreaterThanEqualsToken());

        tokenTypes.put("&&", new AndToken());
        tokenTypes.put("and", new AndToken());
        tokenTypes.put("||", new OrToken());
        tokenTypes.put("or", new OrToken());

        tokenTypes.put("!", new NotToken());
        tokenTypes.put("not", new NotToken());

        tokenTypes.put("sum", new SumToken());
        tokenTypes.put("average", new AverageToken());
        tokenTypes.put("count", new CountToken());
        tokenTypes.put("max", new MaxToken());
        tokenTypes.put("min", new MinToken());
    }
}
