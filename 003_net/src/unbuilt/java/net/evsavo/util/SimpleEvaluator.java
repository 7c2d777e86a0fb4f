/*
 * Evaluates a spreadsheet-style expression string to a Long, Double, Boolean or String value.
 * Parser.next splits the text into tokens and resolves names to values through a caller-supplied
 * VariableEval. evaluate then folds unary minus into literals, buildTree arranges the tokens into
 * an operator tree by precedence, and evaluate3 on the root computes the result, each operator
 * evaluating its operands before combining them. Operator, parenthesis and function tokens are
 * fresh copies of prototypes in the shared TOKENS map, so each evaluation owns its own tree.
 * Errors such as division by zero or unknown names surface as '#' marker strings, while input such
 * as unbalanced parentheses or two literals in a row throws IllegalArgumentException.
 */
package net.evsavo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.env.Debug;


/**
 * Has no instance state; every entry point is static, and each call builds its own parser and
 * token tree.
 */
public class SimpleEvaluator
{

    /**
     * Error markers returned as String results. Each begins with '#', the prefix that DivToken,
     * SumToken, AverageToken, MaxToken, MinToken and Parser.next test for to recognize an error
     * value and keep it.
     */
    public static final String DIV_0 = "#DIV/0!";
    public static final String UNKNOWN_CELL = "#NAME?";
    public static final String NOT_A_NUMBER = "#NUM!";
    public static final String WRONG_TYPE = "#VALUE!";
    public static final String NO_VALUE = "#N/A";
    public static final String CIRCULAR = "#CIRCULAR!";

    /**
     * All six markers above, gathered in one array.
     */
    public static final String[] INVALID_RESULT_STRINGS = {DIV_0, UNKNOWN_CELL, NOT_A_NUMBER, WRONG_TYPE, NO_VALUE, CIRCULAR};


    /**
     * Prototype tokens keyed by lowercase spelling, with several spellings sharing a class ("&&"
     * and "and" both give AndToken). toToken hands out a copy of the matching prototype, because
     * tokens store parent, children and precedence while a tree is built. Parser.next also probes
     * this map to grow an operator by one char, so "<" followed by "=" reads as "<=".
     */
    private static Map TOKENS = new HashMap();
    static
    {
        TOKENS.put("(", new OpenParenToken());
        TOKENS.put(")", new CloseParenToken());
        TOKENS.put(",", new CommaToken());
        TOKENS.put("*", new MultToken());
        TOKENS.put("/", new DivToken());
        TOKENS.put("div", new DivToken());
        TOKENS.put("%", new ModToken());
        TOKENS.put("mod", new ModToken());
        TOKENS.put("+", new AddToken());
        TOKENS.put("-", new SubToken());
        TOKENS.put("=", new EqualsToken());
        TOKENS.put("==", new EqualsToken());
        TOKENS.put("eq", new EqualsToken());
        TOKENS.put("!=", new NotEqualsToken());
        TOKENS.put("ne", new NotEqualsToken());
        TOKENS.put("<", new LessThanToken());
        TOKENS.put("lt", new LessThanToken());
        TOKENS.put(">", new GreaterThanToken());
        TOKENS.put("gt", new GreaterThanToken());
        TOKENS.put("<=", new LessThanEqualsToken());
        TOKENS.put("le", new LessThanEqualsToken());
        TOKENS.put(">=", new GreaterThanEqualsToken());
        TOKENS.put("ge", new GreaterThanEqualsToken());
        TOKENS.put("&&", new AndToken());
        TOKENS.put("and", new AndToken());
        TOKENS.put("||", new OrToken());
        TOKENS.put("or", new OrToken());
        TOKENS.put("!", new NotToken());
        TOKENS.put("not", new NotToken());
        TOKENS.put("sum", new SumToken());
        TOKENS.put("average", new AverageToken());
        TOKENS.put("count", new CountToken());
        TOKENS.put("max", new MaxToken());
        TOKENS.put("min", new MinToken());
    }



    /**
     * Resolves a name found in the expression to its values, or returns null when the name is
     * unknown. One value becomes one token; several become a comma separated run, which lets a
     * name fill a function's argument list. A Double or Long stays numeric, null becomes
     * NullToken, and anything else is read through toString as unquoted text.
     */
    public interface VariableEval
    {

        public Object[] lookup(String variable);
    }


    /**
     * Evaluates expr and requires a Boolean result. A null result, as from an expression of only
     * whitespace, gives false. Any other non-Boolean result throws IllegalArgumentException,
     * including the "#VALUE!" marker that evaluate returns for an empty expr.
     */
    public static boolean evaluateBoolean(String expr, VariableEval vevi)
    {
        Object val;
        if ((val = evaluate(expr, vevi)) == null)
            return false;
        try
        {
            return ((Boolean) val).booleanValue();
        }
        catch (ClassCastException e)
        {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Statement \"" + expr + "\" does not evaluateBoolean to a boolean result");
        }
    }

    /**
     * Returns WRONG_TYPE for a null or empty expr and null when the text yields no tokens. A
     * NullPointerException during evaluation, as when "1 +" leaves + without a right operand and
     * getChild returns null, is rethrown as IllegalArgumentException naming the expression.
     */
    public static Object evaluate(String expr, VariableEval vevi)
    {

        if(expr == null || expr.length() == 0)
            return WRONG_TYPE;
        Parser p = new Parser(expr);

        List allTokens = new ArrayList();
        Token[] tokens;
        // next returns null at the end of the text; one call may return several tokens when a name
        // resolves to many values.
        while ((tokens = p.next(vevi)) != null)
        {
            allTokens.addAll(Arrays.asList(tokens));
        }

        Token token, prev = null;

        // a minus that does not follow an operand is folded into the literal after it
        int i = 0;
        // Stops one short of the end because a minus needs a literal after it. Example "3 - -2":
        // the first minus follows 3 and stays binary; the second follows a minus, so it is removed
        // and 2 becomes -2, leaving 3 - (-2) = 5.
        while (i < allTokens.size() - 1)
        {
            token = (Token) allTokens.get(i);
            // A minus is unary at the start or after anything other than an operand. NullToken
            // counts as an operand here, although isValue is false for it.
            if (token instanceof SubToken && (i == 0 || !(prev instanceof ValueToken ||
                    prev instanceof CloseParenToken || prev instanceof NullToken)))
            {
                Token nextToken = (Token) allTokens.get(i + 1);
                if (nextToken instanceof ValueToken)
                {
                    // Removing keeps i on the negated literal, which the next pass records as
                    // prev. negate throws for a String or Boolean literal, so "-true" fails.
                    allTokens.remove(i);
                    ((ValueToken) nextToken).negate();
                }
                else
                {
                    // A unary minus before a non-literal, as in "-(2)", stays in the list as a
                    // SubToken.
                    i += 1;
                }
                // Clearing prev makes the token after this minus count as following an operator.
                prev = null;
            }
            else
            {
                prev = token;
                i += 1;
            }
        }

        // An expression of only whitespace leaves no tokens; Parser trims the text before reading.
        if(allTokens.size() == 0)
            return null;

        // The top-level call throws on a stray ')' or ','.
        Token tree = buildTree(allTokens.iterator(), true).token;
        try
        {
            return tree.evaluate3();
        }
        catch(NullPointerException e)
        {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal statement \"" + expr + "\"");
        }
    }

    /**
     * Consumes tokens until a ')' or ',' (returned as next) or, at the top level, until the
     * iterator ends, and returns the root of the subtree built. result is the root so far and
     * lastToken the node most recently placed; each new token is placed relative to lastToken by
     * comparing precedence numbers, smaller binding tighter. A nested call with top false must end
     * at a delimiter and the top call must not meet one; otherwise IllegalArgumentException
     * reports unbalanced parentheses.
     */
    private static TokenReturn buildTree(Iterator iter, boolean top)
    {
        Token result = null, lastToken = null, token;
        while (iter.hasNext())
        {
            token = (Token) iter.next();
            if (token instanceof CloseParenToken || token instanceof CommaToken)
            {
                if(top)
                    throw new IllegalArgumentException("EvsavoSimpleEvaluator - Unbalanced parenthesis");
                // The delimiter goes back to the caller; the function-argument loop keeps reading
                // arguments until it gets ')'.
                return new TokenReturn(result, token);
            }

            if (token instanceof OpenParenToken)
            {
                // function call: each comma separated argument becomes a child of the function
                if (lastToken instanceof FuncToken)
                {
                    TokenReturn tr;
                    // Example "sum(1, 2+3)": the first nested call stops at ',' with 1, the second
                    // at ')' with the + subtree, so sum gets two children.
                    do
                    {
                        tr = buildTree(iter, false);
                        lastToken.addChild(tr.token);
                    } while (!(tr.next instanceof CloseParenToken));
                    // The function stays lastToken, so an operator after ')' climbs from it: in
                    // "sum(1,2)+3" the + takes the whole sum as its left operand.
                    continue;
                }
                // When the tree so far is just the #NAME? marker and '(' follows, as for an
                // unknown function name in "foo(1)", this call ends with the marker as its
                // subtree. At the top level the whole expression then evaluates to "#NAME?"
                // without reading the rest.
                if (result instanceof StringToken && ((String) result.evaluate3()).equalsIgnoreCase("#NAME?"))
                    return new TokenReturn(result, token);

                // A plain group is built by a nested call and treated as one operand. Setting its
                // root to precedence 1 keeps later operators from reaching inside: in "(1 + 2) *
                // 3" the + root (at 3) would otherwise lose its right operand 2 to the tighter *,
                // giving 1 + 6 = 7 instead of 9.
                token = buildTree(iter, false).token;
                token.setPrecedence(1);
            }

            // The first token becomes the root, whether literal, operator or group.
            if (result == null)
            {
                lastToken = token;
                result = token;
            }

            else if (result.isValue())
            {
                // A lone literal root becomes the left operand of the operator that follows. If
                // token is itself a literal, ValueToken.setChild throws, which rejects "3 4".
                token.setChild(0, result);
                lastToken = token;
                result = token;
            }

            else if (token.isValue())
            {
                // A literal after an operator is appended as its next operand: 2 in "1 + 2"
                // becomes the second child of +.
                lastToken.addChild(token);
                continue;
            }

            else if (!token.isVariadic() && lastToken.getPrecedence() <= token.getPrecedence())
            {

                // An operator whose precedence number is equal to or larger than the last one's
                // binds as loosely or more loosely. It climbs to the highest ancestor that binds
                // as tightly or tighter and takes that subtree as its left operand. Smaller numbers bind
                // tighter. In "1 + 2 * 3 = 7" the climb goes from * (2) to + (3) and stops at the
                // root, so = takes the whole sum as its left side. Equal numbers climb too,
                // which makes operators left-associative: "8 - 3 - 2" becomes (8 - 3) - 2 = 3.
                while (lastToken != result && lastToken.getParent().getPrecedence() <= token.getPrecedence())
                {
                    lastToken = lastToken.getParent();
                }
                // The climbed-to node's parent is relinked to the new operator in the same child
                // slot, so the rest of the tree stays intact.
                Token parent = lastToken.getParent();

                token.setChild(0, lastToken);
                if (parent != null)
                {
                    if (parent.getChild(0) == lastToken)
                    {
                        parent.setChild(0, token);
                    }
                    else
                    {
                        parent.setChild(1, token);
                    }
                }

                // If the climb reached the root, the new operator becomes the new root.
                if (lastToken == result)
                    result = token;

                lastToken = token;
            }

            else
            {
                // Reached when token binds tighter or is variadic (not, or a function), since
                // those never climb. It goes under lastToken: as the first operand if lastToken
                // has none yet, as after a prefix not; otherwise as its right operand, taking any
                // existing right operand as its own left. In "1 + 2 * 3" the * takes 2 and becomes
                // the right child of +, so the result is 1 + 6 = 7.
                if (lastToken.getChild(0) == null)
                {
                    lastToken.setChild(0, token);
                }
                else
                {
                    if (lastToken.getChild(1) != null)
                        token.setChild(0, lastToken.getChild(1));
                    lastToken.setChild(1, token);
                }
                lastToken = token;
            }
        }
        // Running out of tokens is correct only at the top level.
        if(!top)
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Unbalanced parenthesis");
        else
            return new TokenReturn(result, null);
    }



    /**
     * Turns token text, or a value from VariableEval, into a token. Unquoted text matching a
     * TOKENS key gives a fresh copy of that operator. Then true/false (also "true()"/"false()")
     * give booleans, even when quoted. Text starting with a digit, '-' or '.' is parsed as a Long
     * when it has no '.', else as a Double, so quoted "12" is a number too. Anything else,
     * including text that fails to parse such as "1E5" with no '.', becomes a StringToken.
     */
    private static Token toToken(Object ob, boolean quoted)
    {
        if (ob == null)
            return new NullToken();

        // Numeric values from a lookup keep their type.
        if (ob instanceof Double)
            return new DoubleToken((Double) ob);
        if (ob instanceof Long)
            return new LongToken((Long) ob);
        String str = ob instanceof String ? (String) ob : ob.toString();
        String lower = str.toLowerCase();
        if (!quoted)
        {
            // The lowercased lookup makes keywords case-insensitive: "AND" and "Sum" both match.
            Token t = (Token) TOKENS.get(lower);
            if (t != null)
            {
                try
                {
                    return t.copy();
                }
                catch (Exception e)
                {
                }
            }
        }
        if (lower.equals("true") || lower.equals("true()"))
            return new BooleanToken(true);
        if (lower.equals("false") || lower.equals("false()"))
            return new BooleanToken(false);

        try
        {
            if (((str.length() > 0) && Character.isDigit(str.charAt(0))) ||
                str.length() > 0 && (str.charAt(0) == '-' || str.charAt(0) == '.'))
            {
                // Examples: "42" gives Long 42, "2.50" gives Double 2.5, "-.5" gives Double -0.5.
                if (str.indexOf('.') == -1)
                    return new LongToken(str);
                else
                    return new DoubleToken(str);
            }
        }
        catch (Exception e)
        {
        }
        return new StringToken(str);
    }

    /**
     * Evaluates the single argument as a boolean with no VariableEval. Other unquoted words, those
     * that are not an operator, function, true or false, become the #NAME? marker.
     */
    public static void main(String[] args)
    {
        if (args.length != 1)
        {
            System.out.println("usage: SimpleEvaluator boolean_expression");
            return;
        }
        System.out.println("\"" + args[0] + "\" is " + evaluateBoolean(args[0], null));
    }

    /**
     * Reads one token at a time from the trimmed text; pos is the index of the next unread char
     * and end the text length. Callers call next until it returns null.
     */
    private static class Parser
    {

        private StringBuffer text;
        private int pos = 0;
        private int end;

        Parser(String text)
        {
            this.text = new StringBuffer(text.trim());
            this.end = this.text.length();
        }

        /**
         * Skips whitespace, then reads one token whose kind is set by its first char: a digit, '-'
         * or '.' starts a number, a quote starts a string, a letter or '$' starts a name, and
         * anything else starts an operator. Operators are read to the longest TOKENS spelling. A
         * name is resolved through vevi when possible and its values returned as tokens; otherwise
         * it becomes #NAME?. pos is left just past the token.
         */
        Token[] next(VariableEval vevi)
        {
            while ((pos < end) && Character.isWhitespace(text.charAt(pos)))
                pos += 1;
            if (pos >= end)
                return null;

            StringBuilder token = new StringBuilder();
            boolean digit = false;
            boolean strn = false;
            boolean variable = false;
            boolean lastDig = false, lastE = false;

            char c = text.charAt(pos);
            // A bare '-' is itself a TOKENS key and is returned alone, so "-2" yields a minus and
            // 2, which evaluate then folds into -2.
            if (Character.isDigit(c) || c == '-' || c == '.')
                digit = true;
            if (c == '"' || c == '\'')
                strn = true;
            if (Character.isLetter(c) || c == '$')
                variable = true;
            // The opening quote, ' or ", which must also close the string.
            char quote = c;
            if (strn)
                pos += 1;
            boolean done = false;
            // Whitespace ends any token except inside a quoted string.
            while (!done && (pos < end) && (strn || !Character.isWhitespace(text.charAt(pos))))
            {
                c = text.charAt(pos);
                token.append(c);
                String tstr = token.toString().toLowerCase();
                if (strn)
                {
                    // Inside a string, a backslash followed by a double quote yields a literal
                    // double quote, and the matching closing quote ends the string and is dropped:
                    // the text "a\"b" reads as a"b.
                    if (c == '\\' && text.charAt(pos + 1) == '"')
                    {
                        token.setCharAt(token.length() - 1, '"');
                        pos += 1;
                    }
                    else if (c == quote)
                    {
                        token.deleteCharAt(token.length() - 1);
                        done = true;
                    }
                }
                // end2 tells whether the token should stop after c; at the last char it is true.
                // Otherwise a token not starting with a letter or '$' stops before a letter, digit
                // or space, or when adding the next char would not spell a TOKENS key, so "<=" is
                // read whole but "((" as two tokens. A token starting with a letter or '$' stops
                // before any char that is not a letter, digit or '$'.
                boolean end2 = pos >= text.length() - 1;
                char next = '\0';
                if ((pos < text.length() - 1))
                    next = text.charAt(pos + 1);
                if (!end2 && !done)
                {
                    if (!Character.isLetter(token.charAt(0)) && (token.charAt(0) != '$'))
                    {
                        if (Character.isLetterOrDigit(next) || Character.isWhitespace(next))
                            end2 = true;
                        else
                            end2 = TOKENS.get(tstr + Character.toLowerCase(text.charAt(pos + 1))) == null;
                    }
                    else
                        end2 = (!Character.isLetterOrDigit(next) && (next != '$'));
                }

                // possibleName is true when lookups are possible, the token began as a name and
                // the next char neither continues it nor is ':' or '$'. Being false before ':'
                // means the early return below is not taken at "A1" in a reference such as
                // "A1:B3".
                boolean possibleName = (vevi != null && variable && (next != ':') && (next != '$') && !Character
                        .isLetterOrDigit(next));
                Object[] vars = null;

                // Entered unless the token is already a complete TOKENS key outside a string; in
                // that case the else ends the token at once.
                if (strn || !end2 || (TOKENS.get(tstr) == null))
                {
                    // A finished name that is not a keyword is looked up; an unknown one ends the
                    // token here.
                    if (!digit && !strn && end2 && (vevi != null) && (TOKENS.get(tstr) == null))
                    {
                        vars = vevi.lookup(token.toString());
                        if (vars == null)
                        {
                            AssertException._assert(possibleName);
                            done = true;
                        }
                    }
                    // A number accepts digits, one '.' and one uppercase 'E'. Any other char is
                    // given back by deleting it and stepping pos back, so "3+4" reads 3 first and
                    // the next call starts at '+'.
                    if (digit && !Character.isDigit(c))
                    {
                        if ((c == '.') && !lastDig)
                        {
                            lastDig = true;
                        }
                        else if ((c == 'E') && !lastE)
                        {
                            lastE = true;
                        }
                        else
                        {
                            done = true;
                            token.deleteCharAt(token.length() - 1);
                            pos -= 1;
                        }
                    }
                }
                else
                {
                    done = true;
                }

                if (possibleName)
                {
                    if (vars == null)
                        vars = vevi.lookup(token.toString());
                    if (vars != null)
                    {
                        // The return skips the increment at the bottom of the loop, so pos is
                        // advanced past the name here.
                        pos += 1;
                        return toTokens(vars);
                    }
                    // A name that has taken in a space, parenthesis or comma and still resolves to
                    // nothing gives #NAME? at once.
                    if(token.toString().indexOf(' ') != -1 ||  token.toString().indexOf('(') != -1 ||
                       token.toString().indexOf(')') != -1 ||  token.toString().indexOf(',') != -1)
                    {
                        Debug.trace();
                        pos += 1;
                        return new Token[]{new StringToken(UNKNOWN_CELL)};
                    }
                }

                pos += 1;
            }

            // A name that left the loop without done set is looked up once more as a whole.
            if (!done && (vevi != null) && variable)
            {
                Object[] vars = vevi.lookup(token.toString());
                if (vars != null)
                    return toTokens(vars);
            }

            // Quoted text goes to toToken with quoted true, so a string such as 'and' stays text.
            // Unquoted text that is not a keyword, boolean or number, and an unterminated quoted
            // string, become the #NAME? marker unless they already start with '#'. Example: 'abc'
            // gives the string abc, while abc gives #NAME?.
            Token tok = toToken(token.toString(), strn);
            if((tok instanceof StringToken) && (!strn || !done) && !((StringToken) tok).text.startsWith("#"))
                tok = new StringToken(UNKNOWN_CELL);
            return new Token[]{tok};
        }


        /**
         * Lays the values out with comma tokens between them, 2n - 1 tokens for n values: [4, 5,
         * 6] becomes 4 , 5 , 6. Inside a function call this supplies one argument per value. Each
         * value goes through toToken unquoted, like text typed into the expression.
         */
        private static Token[] toTokens(Object[] objs)
        {
            Token[] toks = new Token[objs.length * 2 - 1];
            for (int i = 0; i < toks.length; i += 2)
            {
                toks[i] = toToken(objs[i / 2], false);
                if (i < toks.length - 1)
                    toks[i + 1] = toToken(",", false);
            }
            return toks;
        }
    }


    /**
     * What buildTree returns: token is the subtree built, and next is the delimiter that ended it,
     * ')' or ',' (or '(' after an unknown name), or null at the end of the top level.
     */
    private static class TokenReturn
    {
        public Token token;
        public Token next;

        public TokenReturn(Token t, Token n)
        {
            token = t;
            next = n;
        }
    }

    /**
     * A node of the expression tree. children holds operands in order, parent the enclosing node,
     * and precedence the binding strength used by buildTree, where smaller binds tighter: 0 for
     * literals and parentheses, 1 for functions and parenthesized groups, 2 for * / %, 3 for + -,
     * 4 for comparisons, 5 for and, or, not, and 100 for comma.
     */
    private abstract static class Token
    {
        protected ArrayList children = new ArrayList();
        private Token parent;
        private int precedence;

        public Token(int precedence)
        {
            this.precedence = precedence;
        }

        public abstract Token copy();

        /**
         * Returns null for a missing operand; evaluating that null raises the NullPointerException
         * that evaluate turns into IllegalArgumentException.
         */
        public Token getChild(int key)
        {
            if (children.size() <= key)
                return null;
            else
                return (Token) children.get(key);
        }

        /**
         * Adds at position key when the list is not that long yet and replaces otherwise; the
         * child's parent is set either way.
         */
        public void setChild(int key, Token childNode)
        {
            if (children.size() <= key)
                children.add(key, childNode);
            else
                children.set(key, childNode);
            childNode.setParent(this);
        }

        public Token getParent()
        {
            return parent;
        }

        public void setParent(Token parent)
        {
            this.parent = parent;
        }

        public int getPrecedence()
        {
            return precedence;
        }

        public void setPrecedence(int precedence)
        {
            this.precedence = precedence;
        }

        /**
         * True for tokens that take operands by addChild and never climb in buildTree, namely not
         * and the functions.
         */
        public boolean isVariadic()
        {
            return false;
        }

        abstract Object evaluate3();

        /**
         * True only for literal tokens, which buildTree attaches as operands rather than as
         * operators.
         */
        boolean isValue()
        {
            return false;
        }


        /**
         * Appends an operand; used for function arguments and for literals after an operator.
         */
        void addChild(Token token)
        {
            token.setParent(this);
            children.add(token);
        }
    }


    /**
     * Base of the literal tokens, all at precedence 0. setChild throws, which is how two literals
     * in a row are rejected; only LongToken and DoubleToken support negate.
     */
    private abstract static class ValueToken extends Token
    {
        ValueToken()
         {
             super(0);
         }

        public void negate()
        {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Cannot call this for types other than long or double");
        }

        public void setChild(int key, Token childNode)
        {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Cannot have two literals in a row");
        }
    }

    /**
     * A text literal or an error marker; evaluates to its text. copy applies only to TOKENS
     * prototypes, so literals reject it.
     */
    private static class StringToken extends ValueToken
    {
        String text;

        StringToken(String text)
        {
            this.text = text;
        }

        public Token copy()
        {
            throw new UnsupportedOperationException("not an op");
        }

        boolean isValue()
        {
            return true;
        }

        Object evaluate3()
        {
            return text;
        }
    }

    /**
     * Integer literal. The String constructor uses Long.parseLong, whose NumberFormatException
     * toToken catches so it can fall back to text.
     */
    private static class LongToken extends ValueToken
    {
        long longValue;

        public LongToken(Long longValue)
        {
            this.longValue = longValue;
        }

        public LongToken(String longValue)
        {
            this.longValue = Long.parseLong(longValue);
        }

        public Token copy()
        {
            throw new UnsupportedOperationException("not an op");
        }

        /**
         * Used by evaluate to fold a unary minus: the literal 5 after a unary minus becomes -5.
         */
        public void negate()
        {
            longValue = -longValue;
        }

        boolean isValue()
        {
            return true;
        }

        Object evaluate3()
        {
            return new Long(longValue);
        }
    }

    /**
     * Floating-point literal, parsed with Double.parseDouble from text that contains a '.'.
     */
    private static class DoubleToken extends ValueToken
    {
        double doubleValue;

        public DoubleToken(Double doubleValue)
        {
            this.doubleValue = doubleValue;
        }

        public DoubleToken(String doubleValue)
        {
            this.doubleValue = Double.parseDouble(doubleValue);
        }

        public Token copy()
        {
            throw new UnsupportedOperationException("not an op");
        }

        public void negate()
        {
            doubleValue = -doubleValue;
        }

        boolean isValue()
        {
            return true;
        }

        Object evaluate3()
        {
            return new Double(doubleValue);
        }
    }

    /**
     * Literal for true or false; evaluates to the shared Boolean constants.
     */
    private static class BooleanToken extends ValueToken
    {

        boolean value;

        public BooleanToken(boolean value)
        {
            this.value = value;
        }

        public Token copy()
        {
            throw new UnsupportedOperationException("not an op");
        }

        boolean isValue()
        {
            return true;
        }

        Object evaluate3()
        {
            return value ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Stands for a null value from VariableEval. An operator reads it as Long 0, so x + 1 with x
     * null gives 1, but the aggregate functions skip it, so count(1, x) gives 1. isValue is false,
     * so buildTree places it through the operator branches.
     */
    private static class NullToken extends Token
    {
        public NullToken()
         {
             super(0);
         }

        public Token copy()
        {
            return new NullToken();
        }

        boolean isValue()
        {
            return false;
        }

        Object evaluate3()
        {
            return new Long(0);
        }

    }



    /**
     * Consumed by buildTree as a delimiter, so evaluating one throws.
     */
    private static class OpenParenToken extends Token
    {
        public OpenParenToken()
         {
             super(0);
         }

        public Token copy()
        {
            return new OpenParenToken();
        }

        Object evaluate3()
        {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    /**
     * Ends a group or argument list in buildTree; evaluating one throws.
     */
    private static class CloseParenToken extends Token
    {
        public CloseParenToken()
         {
             super(0);
         }

        public Token copy()
        {
            return new CloseParenToken();
        }

        Object evaluate3()
        {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    /**
     * Argument separator consumed by buildTree; evaluating one throws.
     */
    private static class CommaToken extends Token
    {

        public CommaToken()
        {
            super(100);
        }

        @Override
        public Token copy()
        {
            return new CommaToken();
        }

        @Override
        Object evaluate3()
        {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal paranthesis usage");
        }
    }


    /**
     * Groups the arithmetic operators and adds no behavior.
     */
    private abstract static class ArithToken extends Token
    {
        public ArithToken(int precedence)
        {
            super(precedence);
        }
    }

    /**
     * Long times Long stays Long, with Java's wrapping on overflow; any Double makes the product
     * Double, so 2 * 1.5 = 3.0. Non-numbers throw.
     */
    private static class MultToken extends ArithToken
    {
        public MultToken()
        {
            super(2);
        }

        @Override
        public Token copy()
        {
            return new MultToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();

            if (left instanceof Long && right instanceof Long)
            {
                return new Long(((Long) left).longValue() * ((Long) right).longValue());
            }
            else if ((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                double d = ((Number) left).doubleValue() * ((Number) right).doubleValue();
                return new Double(d);
            }
            else
            {
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform arithmetic on numbers");
            }

        }
    }

    /**
     * Long by Long gives a Long only when the division is exact, so 6 / 3 = 2; otherwise it gives
     * the double quotient, so 7 / 2 = 3.5. A Double division follows Java and can yield Infinity
     * or NaN. An error marker on either side, the left checked first, is returned instead of a
     * result.
     */
    private static class DivToken extends ArithToken
    {
        public DivToken()
        {
            super(2);
        }

        @Override
        public Token copy()
        {
            return new DivToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();
            try
            {
                if (left instanceof Long && right instanceof Long)
                {
                    long rl = ((Long) left).longValue();
                    long rr = ((Long) right).longValue();
                    // A Long zero divisor gives the DIV_0 marker before any % or / is attempted.
                    if(rr == 0)
                        return DIV_0;
                    if ((rl % rr) == 0)
                        return new Long(rl / rr);
                }
                if ((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
                {
                    double d = ((Number) left).doubleValue() / ((Number) right).doubleValue();
                    return new Double(d);
                }
                else if(left instanceof String && ((String) left).startsWith("#"))
                    return (String) left;
                else if(right instanceof String && ((String) right).startsWith("#"))
                    return (String) right;
                else
                {
                    throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform arithmetic on numbers");
                }
            }
            catch (ArithmeticException e)
            {
                return DIV_0;
            }
        }
    }

    /**
     * Long % Long keeps Java's sign rule, taking the sign of the left side: -7 % 3 = -1. A Long
     * zero divisor gives DIV_0, and mixed operands use the double remainder: 7.5 % 2 = 1.5.
     */
    private static class ModToken extends ArithToken
    {
        public ModToken()
        {
            super(2);
        }

        @Override
        public Token copy()
        {
            return new ModToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();

            if (left instanceof Long && right instanceof Long)
            {
                if (((Long) right).longValue() == 0)
                    return DIV_0;
                return new Long(((Long) left).longValue() % ((Long) right).longValue());
            }
            else if ((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                double d = ((Number) left).doubleValue() % ((Number) right).doubleValue();
                return new Double(d);
            }
            else
            {
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform arithmetic on numbers");
            }

        }
    }

    /**
     * Same Long/Double rule as MultToken, but a non-numeric side gives WRONG_TYPE instead of
     * throwing, so 'a' + 1 is "#VALUE!".
     */
    private static class AddToken extends ArithToken
    {
        public AddToken()
        {
            super(3);
        }

        @Override
        public Token copy()
        {
            return new AddToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();

            if (left instanceof Long && right instanceof Long)
            {
                return new Long(((Long) left).longValue() + ((Long) right).longValue());
            }
            else if ((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                double d = ((Number) left).doubleValue() + ((Number) right).doubleValue();
                return new Double(d);
            }
            else
            {
                return WRONG_TYPE;
            }

        }
    }

    /**
     * Binary minus; a unary minus before a literal has already been folded away by evaluate. A
     * non-numeric side gives WRONG_TYPE.
     */
    private static class SubToken extends ArithToken
    {
        public SubToken()
        {
            super(3);
        }

        @Override
        public Token copy()
        {
            return new SubToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();

            if (left instanceof Long && right instanceof Long)
            {
                return new Long(((Long) left).longValue() - ((Long) right).longValue());
            }
            else if ((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                double d = ((Number) left).doubleValue() - ((Number) right).doubleValue();
                return new Double(d);
            }
            else
            {
                return WRONG_TYPE;
            }
        }
    }


    /**
     * Groups the comparison and boolean operators and adds no behavior.
     */
    private abstract static class LogicToken extends Token
    {
        public LogicToken(int precedence)
        {
            super(precedence);
        }
    }

    /**
     * Compares by kind. Two Booleans or two Longs compare directly, and mixed numbers compare as
     * doubles, so 2 = 2.0 is true. A #NAME? marker on either side is returned as the result.
     * Anything else compares toString texts, so 'abc' = 'abc' is true and true = 1 is false.
     */
    private static class EqualsToken extends LogicToken
    {
        public EqualsToken()
        {
            super(4);
        }

        @Override
        public Token copy()
        {
            return new EqualsToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();
            if(left instanceof Boolean && right instanceof Boolean)
            {
                return (((Boolean) left).booleanValue() == ((Boolean) right).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
            }
            else if(left instanceof Long && right instanceof Long)
            {
                return ((Long) left).longValue() == ((Long) right).longValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else if((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                return ((Number) left).doubleValue() == ((Number) right).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else if(left instanceof String && ((String) left).equals(UNKNOWN_CELL))
                return left;
            else if(right instanceof String && ((String) right).equals(UNKNOWN_CELL))
                return right;
            else
            {
                return left.toString().equals(right.toString()) ? Boolean.TRUE : Boolean.FALSE;
            }
        }
    }

    /**
     * Negates the same kind-by-kind comparisons; a #NAME? marker is compared as text like any
     * other string.
     */
    private static class NotEqualsToken extends LogicToken
    {
        public NotEqualsToken()
        {
            super(4);
        }

        @Override
        public Token copy()
        {
            return new NotEqualsToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();
            if(left instanceof Boolean && right instanceof Boolean)
            {
                return (((Boolean) left).booleanValue() != ((Boolean) right).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
            }
            else if(left instanceof Long && right instanceof Long)
            {
                return ((Long) left).longValue() != ((Long) right).longValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else if((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                return ((Number) left).doubleValue() != ((Number) right).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                return !left.toString().equals(right.toString()) ? Boolean.TRUE : Boolean.FALSE;
            }
        }
    }

    /**
     * Numeric only: two Longs compare exactly, mixed pairs compare as doubles, and anything else
     * gives WRONG_TYPE.
     */
    private static class LessThanToken extends LogicToken
    {
        public LessThanToken()
        {
            super(4);
        }

        @Override
        public Token copy()
        {
            return new LessThanToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();
            if(left instanceof Long && right instanceof Long)
            {
                return ((Long) left).longValue() < ((Long) right).longValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else if((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                return ((Number) left).doubleValue() < ((Number) right).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                return WRONG_TYPE;
            }

        }
    }

    /**
     * Same type rules as LessThanToken.
     */
    private static class GreaterThanToken extends LogicToken
    {
        public GreaterThanToken()
        {
            super(4);
        }

        @Override
        public Token copy()
        {
            return new GreaterThanToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();
            if(left instanceof Long && right instanceof Long)
            {
                return ((Long) left).longValue() > ((Long) right).longValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else if((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                // Written as not-less-or-equal, so the result is true when either side is NaN.
                return !(((Number) left).doubleValue() <= ((Number) right).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                return WRONG_TYPE;
            }
        }
    }

    /**
     * Same type rules as LessThanToken.
     */
    private static class LessThanEqualsToken extends LogicToken
    {
        public LessThanEqualsToken()
        {
            super(4);
        }

        @Override
        public Token copy()
        {
            return new LessThanEqualsToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();
            if(left instanceof Long && right instanceof Long)
            {
                return ((Long) left).longValue() <= ((Long) right).longValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else if((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                // Written as not-greater, so the result is true when either side is NaN.
                return !(((Number) left).doubleValue() > ((Number) right).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                return WRONG_TYPE;
            }
        }
    }

    /**
     * Same type rules as LessThanToken; the double case compares directly.
     */
    private static class GreaterThanEqualsToken extends LogicToken
    {
        public GreaterThanEqualsToken()
        {
            super(4);
        }

        @Override
        public Token copy()
        {
            return new GreaterThanEqualsToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();
            if(left instanceof Long && right instanceof Long)
            {
                return ((Long) left).longValue() >= ((Long) right).longValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else if((left instanceof Long || left instanceof Double) && (right instanceof Long || right instanceof Double))
            {
                return ((Number) left).doubleValue() >= ((Number) right).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                return WRONG_TYPE;
            }
        }
    }


    /**
     * Both operands are always evaluated, so there is no short-circuit; only two Booleans combine,
     * and anything else gives WRONG_TYPE. and and or share precedence 5 and group left to right:
     * "true or false and false" is (true or false) and false, which is false.
     */
    private static class AndToken extends LogicToken
    {
        public AndToken()
        {
            super(5);
        }

        @Override
        public Token copy()
        {
            return new AndToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();
            if(left instanceof Boolean && right instanceof Boolean)
            {
                return (((Boolean) left).booleanValue() && ((Boolean) right).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                return WRONG_TYPE;
            }
        }
    }

    /**
     * Same rules as AndToken: both sides are evaluated, and only two Booleans combine.
     */
    private static class OrToken extends LogicToken
    {
        public OrToken()
        {
            super(5);
        }

        @Override
        public Token copy()
        {
            return new OrToken();
        }

        Object evaluate3()
        {
            Object left = getChild(0).evaluate3();
            Object right = getChild(1).evaluate3();
            if(left instanceof Boolean && right instanceof Boolean)
            {
                return (((Boolean) left).booleanValue() || ((Boolean) right).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                return WRONG_TYPE;
            }
        }
    }

    /**
     * Prefix operator. Being variadic, it is placed under lastToken and receives the next literal
     * by addChild, so "true and not false" is true and (not false). A second operand or a
     * non-Boolean operand throws.
     */
    private static class NotToken extends LogicToken
    {
        public NotToken()
        {
            super(5);
        }

        @Override
        public Token copy()
        {
            return new NotToken();
        }

        public boolean isVariadic()
        {
            return true;
        }

        Object evaluate3()
        {
            if (getChild(1) != null)
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only have 1 operand for not");
            Object arg = getChild(0).evaluate3();

            if (arg instanceof Boolean)
            {
                return (((Boolean) arg).booleanValue() ? Boolean.FALSE : Boolean.TRUE);
            }
            else
            {
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform boolean operation on boolean values");
            }
        }
    }



    /**
     * Base of the aggregate functions; buildTree reads the parenthesized list after one as its
     * arguments.
     */
    private abstract static class FuncToken extends Token
    {
        public FuncToken(int precedence)
        {
            super(precedence);
        }
    }

    /**
     * Adds its arguments, skipping NullToken children; with only nulls the result is Long 0. The
     * first error marker met is returned at once.
     */
    private static class SumToken extends FuncToken
    {
        public SumToken()
        {
            super(1);
        }

        @Override
        public Token copy()
        {
            return new SumToken();
        }

        public boolean isVariadic()
        {
            return true;
        }

        Object evaluate3()
        {
            long sumi = 0;
            double sumd = 0;

            boolean isLong = true;
            for (int i = 0; i < children.size(); ++i)
            {
                Token t = (Token) children.get(i);
                if(t instanceof NullToken)
                    continue;
                Object o = t.evaluate3();
                if(o instanceof String && ((String) o).startsWith("#"))
                    return o;
                // The total stays Long while every value is Long and switches to double at the
                // first other value, carrying the running total over: sum(1, 2, 2.5) runs 1, 3,
                // then 5.5 as a Double.
                if (isLong && !(o instanceof Long))
                {
                    isLong = false;
                    sumd = sumi;
                }
                if (isLong)
                    sumi += (Long) o;
                else
                    sumd += ((Number) o).doubleValue();
            }
            if (isLong)
                return new Long(sumi);
            else
                return new Double(sumd);
        }
    }

    /**
     * Averages the Long and Double arguments. NullToken children and other non-error values such
     * as booleans are skipped and not counted, and the first error marker is returned at once. A
     * Double switches the running sum to double, carrying the Long total over.
     */
    private static class AverageToken extends FuncToken
    {
        /**
         * Number of numeric arguments added, the divisor of the average.
         */
        private int numericCount = 0;

        @Override
        public Token copy()
        {
            return new AverageToken();
        }

        public AverageToken()
        {
            super(1);
        }

        public boolean isVariadic()
        {
            return true;
        }

        Object evaluate3()
        {
            long sumi = 0;
            double sumd = 0;

            boolean isLong = true;
            for (int i = 0; i < children.size(); ++i)
            {
                Token t = (Token) children.get(i);
                if(t instanceof NullToken)
                    continue;
                Object o = t.evaluate3();
                if(o instanceof String && ((String) o).startsWith("#"))
                    return o;
                if (isLong && (o instanceof Double))
                {
                    isLong = false;
                    sumd = sumi;
                }
                if (isLong && (o instanceof Long))
                {
                    sumi += (Long) o;
                    numericCount += 1;
                }
                else if((o instanceof Long) || (o instanceof Double))
                {
                    sumd += ((Number) o).doubleValue();
                    numericCount += 1;
                }
            }
            // With no numeric argument there is nothing to divide by, so the result is DIV_0.
            if(numericCount == 0)
                return DIV_0;
            if (isLong)
            {
                // An all-Long sum stays Long when it divides evenly: average(2, 4) = 3, while
                // average(1, 2) = 1.5 as a Double.
                if((sumi % numericCount) == 0)
                    return new Long(sumi / numericCount);
                else
                    return new Double(((double) sumi) / numericCount);
            }
            else
                return new Double(sumd / numericCount);

        }
    }

    /**
     * Counts the arguments that evaluate to a Long or Double. It does not stop at error markers;
     * those, booleans, text and NullToken children are simply not counted, so count(1, 'a', 2.5) =
     * 2.
     */
    private static class CountToken extends FuncToken
    {
        public CountToken()
        {
            super(1);
        }

        @Override
        public Token copy()
        {
            return new CountToken();
        }

        public boolean isVariadic()
        {
            return true;
        }

        Object evaluate3()
        {
            long count = 0;

            for (int i = 0; i < children.size(); ++i)
            {
                Token t = (Token) children.get(i);
                if(t instanceof NullToken)
                    continue;
                Object o = t.evaluate3();
                if ((o instanceof Long) || (o instanceof Double))
                    ++count;
            }
                return new Long(count);
        }
    }

    /**
     * Keeps the largest value either as a long (maxl) or as a double (maxd), with isLong naming
     * which one holds it; non-numeric values other than error markers are ignored. Example max(1,
     * 2.5, 3): 1 goes into maxl, 2.5 moves it to maxd, and 3 beats 2.5 and moves it back to maxl,
     * so the result is Long 3.
     */
    private static class MaxToken extends FuncToken
    {
        public MaxToken()
        {
            super(1);
        }

        @Override
        public Token copy()
        {
            return new MaxToken();
        }

        public boolean isVariadic()
        {
            return true;
        }

        Object evaluate3()
        {
            long maxl = 0;
            double maxd = 0;

            boolean isLong = true;
            boolean isFirst = true;
            for (int i = 0; i < children.size(); ++i)
            {
                Token t = (Token) children.get(i);
                if(t instanceof NullToken)
                    continue;
                Object o = t.evaluate3();
                if(o instanceof String && ((String) o).startsWith("#"))
                    return o;
                if (o instanceof Long)
                {
                    if (isFirst)
                    {
                        isLong = true;
                        maxl = (Long) o;
                        isFirst = false;
                    }
                    else if (isLong)
                    {
                        if(maxl < (Long) o)
                            maxl = (Long) o;
                    }
                    else
                    {
                        // A Long replaces the double maximum only when strictly larger, and then
                        // the long slot holds the maximum.
                        if(maxd < (Long) o)
                        {
                            isLong = true;
                            maxl = (Long) o;
                        }
                    }
                }
                if (o instanceof Double)
                {
                    if (isFirst)
                    {
                        isLong = false;
                        maxd = (Double) o;
                        isFirst = false;
                    }
                    else if (isLong)
                    {
                        if(maxl < ((Double) o))
                        {
                            isLong = false;
                            maxd = (Double) o;
                        }
                    }
                    else
                    {
                        if(maxd < ((Double) o))
                            maxd = (Double) o;
                    }
                }
            }
            // no numeric argument at all
            if (isFirst)
                return null;
            return isLong ? new Long(maxl) : new Double(maxd);
        }
    }

    /**
     * Mirror of MaxToken that keeps the smallest value: min(3, 2.5, 2) holds 3, then 2.5 as a
     * double, then 2 as a long, giving Long 2.
     */
    private static class MinToken extends FuncToken
    {
        public MinToken()
        {
            super(1);
        }

        @Override
        public Token copy()
        {
            return new MinToken();
        }

        public boolean isVariadic()
        {
            return true;
        }

        Object evaluate3()
        {
            long minl = 0;
            double mind = 0;
            boolean isLong = true;
            boolean isFirst = true;
            for (int i = 0; i < children.size(); ++i)
            {
                Token t = (Token) children.get(i);
                if(t instanceof NullToken)
                    continue;
                Object o = t.evaluate3();
                if(o instanceof String && ((String) o).startsWith("#"))
                    return o;
                if (o instanceof Long)
                {
                    if (isFirst)
                    {
                        isLong = true;
                        minl = (Long) o;
                        isFirst = false;
                    }
                    else if (isLong)
                    {
                        if(minl > ((Long) o))
                            minl = (Long) o;
                    }
                    else
                    {
                        if(mind > ((Long) o))
                        {
                            isLong = true;
                            minl = (Long) o;
                        }
                    }
                }
                if (o instanceof Double)
                {
                    if (isFirst)
                    {
                        isLong = false;
                        mind = (Double) o;
                        isFirst = false;
                    }
                    else if (isLong)
                    {
                        if(minl > ((Double) o))
                        {
                            isLong = false;
                            mind = (Double) o;
                        }
                    }
                    else
                    {
                        if(mind > ((Double) o))
                            mind = (Double) o;
                    }
                }
            }
            // no numeric argument at all
            if (isFirst)
                return null;
            return isLong ? new Long(minl) : new Double(mind);
        }
    }

}
