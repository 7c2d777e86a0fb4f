package net.evsavo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.env.Checks;

/**
 * This class evaluates a Evsavo simple boolean expression and returns true if evaluates to a boolean expression of true.
 * <p/>
 * The following expression types are supported:
 * <p/>
 * paraenthesis: ()
 * <p/>
 * math operators: + - * / %(mod)
 * 1+2.5/((3+4)*5)
 * <p/>
 * operator precendence: Proper operator precedence is respected.
 * 1+2*3 -> 7
 * 1*2+3 -> 5
 * <p/>
 * comparison operators: for all 6 types (ie, > < == != >= <=)
 * 1>2 -> false
 * 1<2 -> true
 * <p/>
 * logical boolean operators: || or, && and, ! not
 * <p/>
 * boolean values: true or false
 * <p/>
 * values: all are turned into java objects:
 * unquoted strings converted to Booleans if they are True() False() true() or False(), else Longs if they are an integer,
 * else Doubles if are a number, else Strings.
 * Quoted strings (either single or double quotes) are converted to Strings. Embedded quotes are accepted if prefixed with a backslash.
 */
public class SimpleEvaluator {

    // reserved functions
    private static Map<String, SimpleEvaluator.Token> tokens = new HashMap<String, Token>();

    // Excel error found where we do not find the named value.
    public final static String DIV_0 = "#DIV/0!";
    public final static String UNKNOWN_CELL = "#NAME?";
    public final static String NOT_A_NUMBER = "#NUM!";
    public final static String WRONG_TYPE = "#VALUE!";
    public final static String NO_VALUE = "#N/A";
    public final static String CIRCULAR = "#CIRCULAR!";
    /**
     * Every error string starts with '#'. DivToken and the aggregate functions return the first
     * '#'-prefixed string operand unchanged.
     */
    public final static String[] INVALID_RESULT_STRINGS = new String[]{DIV_0, UNKNOWN_CELL, NOT_A_NUMBER, WRONG_TYPE, NO_VALUE, CIRCULAR};

    static {
        // Keys are lower case because lookups lower the input first. The entries are prototypes
        // copied with createToken, and several spellings map to the same operator, such as "%" and
        // "mod".
        tokens.put("(", new OpenParenToken());
        tokens.put(")", new CloseParenToken());
        tokens.put(",", new CommaToken());
        tokens.put("*", new MultToken());
        tokens.put("/", new DivToken());
        tokens.put("div", new DivToken());
        tokens.put("%", new ModToken());
        tokens.put("mod", new ModToken());
        tokens.put("+", new AddToken());
        tokens.put("-", new SubToken());
        tokens.put("=", new EqualsToken());
        tokens.put("==", new EqualsToken());
        tokens.put("eq", new EqualsToken());
        tokens.put("!=", new NotEqualsToken());
        tokens.put("ne", new NotEqualsToken());
        tokens.put("<", new LessThanToken());
        tokens.put("lt", new LessThanToken());
        tokens.put(">", new GreaterThanToken());
        tokens.put("gt", new GreaterThanToken());
        tokens.put("<=", new LessThanEqualsToken());
        tokens.put("le", new LessThanEqualsToken());
        tokens.put(">=", new GreaterThanEqualsToken());
        tokens.put("ge", new GreaterThanEqualsToken());
        tokens.put("&&", new AndToken());
        tokens.put("and", new AndToken());
        tokens.put("||", new OrToken());
        tokens.put("or", new OrToken());
        tokens.put("!", new NotToken());
        tokens.put("not", new NotToken());
        tokens.put("sum", new SumToken());
        tokens.put("average", new AverageToken());
        tokens.put("count", new CountToken());
        tokens.put("max", new MaxToken());
        tokens.put("min", new MinToken());
    }

    /**
     * Interface for the callback used to resolve any variables in the statement.
     */
    public interface VariableEval {
        /**
         * Return the value for the passed variable name.
         *
         * @param name real user specified name.
         * @return list of values for this variable. If null, then the variable "looks" like a variable, but is not.
         */
        Object[] getValue(String name);
    }

    /**
     * Evaluates the boolean expression and returns true|false depending on it's value. This is soley a boolean evaluator.
     * Uses the optional variable name callback for any names in the statement.
     *
     * @param statement  the operation
     * @param eval       username callback - if null, all names are assumed to be literal values
     * @return true if it was a valid statement and has a value of true; otherwise false.
     */
    public static boolean evaluateBoolean(final String statement, VariableEval eval) {

        // we must return a Boolean
        Object obj = evaluate(statement, eval);
        if (obj == null) {
            return false;
        }
        // Any non-Boolean result fails the cast and is reported as IllegalArgumentException,
        // including error strings such as DIV_0 or UNKNOWN_CELL. Only a null result gives false.
        try {
            return ((Boolean)obj).booleanValue();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Statement \"" + statement +
                    "\" does not evaluateBoolean to a boolean result");
        }
    }

    /**
     * Evaluates the expression and returns a value depending on it's value.
     *
     * @param statement  the operation
     * @param eval       username callback - if null, all names are assumed to be literal values
     * @return a Long, Double, Boolean, or String value.
     */
    public static Object evaluate(String statement, VariableEval eval) {

        // A null or empty statement returns the WRONG_TYPE string rather than null. So
        // evaluateBoolean throws for "" but returns false for "   ".
        if ((statement == null) || (statement.length() == 0)) {
            return WRONG_TYPE;
        }
        Object result = null;

        // parse the formula into operators, operands and functions.
        Parser parser = new Parser(statement);
        List<Token> l = new ArrayList<Token>();
        Token[] toks;
        // A variable may expand to several tokens, so all of them are flattened into one list.
        while ((toks = parser.next(eval)) != null) {
            l.addAll(Arrays.asList(toks));
        }

        // Handle negative signs correctly
        int i = 0;
        Token lastNonParen = null;
        // A '-' is unary when it comes first, or when the last token examined is neither a value,
        // ')' nor NullToken. A unary minus directly before a value is removed and the value
        // negated, so "2*-3" becomes 2, *, -3. The loop stops one short of the end because a minus
        // needs a following token.
        while (i < l.size()-1) {
            Token t = l.get(i);
            if ((t instanceof SubToken) && ((i == 0) || (!(lastNonParen instanceof ValueToken) && !(lastNonParen instanceof CloseParenToken) &&
                    !(lastNonParen instanceof NullToken)))) {
                Token c = l.get(i + 1);
                if (c instanceof ValueToken) {
                    l.remove(i);
                    ((ValueToken)c).negate();
                } else {
                    i++;
                }
                // Cleared so the token after a handled minus is judged afresh. A minus before a
                // non-value, as in "-(1)", is stepped over and stays in the list.
                lastNonParen = null;
                continue;
            }

            lastNonParen = t;
            i++;
        }

        // Input of only whitespace yields no tokens and a null result, which evaluateBoolean maps
        // to false.
        if (l.size() == 0) {
            return null;
        }

        // tear tokens down into a single tree structure in a single recursive depth-first pass
        Token root = buildTree(l.iterator(), true).root;

        // do it
        try {
            // An operator with a missing operand has a null child, so its eval throws
            // NullPointerException, reported here as an illegal statement.
            result = root.eval();
        } catch (NullPointerException ex) {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal statement \"" + statement + "\"");
        }

        return result;
    }

    /**
     * Holds the result of one buildTree call: the root of the subtree, and the ')' or ',' that
     * ended it, or null when the input ran out.
     */
    private static class TokenReturn {
        /**
         * Build the token and return the last token it did (if it stopped at a ')' or ','.
         *
         * @param root      the root token
         * @param stopToken the token it stopped on.
         */
        public TokenReturn(Token root, Token stopToken) {
            this.root = root;
            this.stopToken = stopToken;
        }

        public Token root;
        public Token stopToken;
    }

    /**
     * Builds the evaluation tree recursively
     *
     * @param tokens        iterator over the tokens
     * @param throwIllegals true if we should throw any illegal arguments; otherwise we assume we have a sub tree to parse - we should
     *                      stop when we run into a close paren or comma (useful for functions like
     *                      SUM(2) as we can basically build a tree inside the parens and attack it
     *                      as the first child of the SUM node.
     * @return the root of this sub tree and the token it stopped on.
     */
    private static TokenReturn buildTree(Iterator tokens, boolean throwIllegals) {
        Token last;
        Token root = last = null;
        Token t;

        while (tokens.hasNext()) {
            t = (Token)tokens.next();

            // sub tree tokens - always stop here (so it is only the inner most tokens that process commas)
            if ((t instanceof CloseParenToken) || (t instanceof CommaToken)) {
                // At top level there is no function call to consume a ')' or ',', so meeting one
                // is an error.
                if (throwIllegals) {
                    throw new IllegalArgumentException("EvsavoSimpleEvaluator - Unbalanced parenthesis");
                }
                return new TokenReturn(root, t);
            }

            // special handling for paren's
            if (t instanceof OpenParenToken) {
                // we treat functions like parenethis (lower precendence) as long as the next token does not
                // resolve to the special NAME? token we use to quote a user variable name that looks like a function
                if (last instanceof FuncToken) {
                    // Each argument is built by a recursive call that stops at ',' or ')'. The
                    // stop token decides whether another argument follows: "sum(1,2+3)" gives the
                    // SumToken children 1 and the + node. A nested "( )" inside an argument is
                    // consumed by a deeper call, so a ')' seen here closes this function.
                    TokenReturn tr;
                    do {
                        tr = buildTree(tokens, false);
                        last.addChild(tr.root);
                    } while (!(tr.stopToken instanceof CloseParenToken)); // only the inner most parseTree stops on the close paren
                    continue;
                } else if ((root instanceof StringToken) && (((String)root.eval()).equalsIgnoreCase(UNKNOWN_CELL))) {
                    // an unknown name followed by a paren always fails, so we return right away.
                    return new TokenReturn(root, t);
                }

                // A plain group is built by a recursive call that reads up to the next ')' or ','
                // at its own depth.
                t = buildTree(tokens, false).root;

                // if we hit a close paren, we want the sub-tree to have rights.
                t.setPrecedence(1);
            }

            // we are a leaf node
            if (root == null) {
                last = root = t;

                // we started with a value, we must have a parent
            } else if (root.isValue()) {

                // use the value as the child for us
                t.setChild(0, root);
                last = root = t;

                // they just inserted a value
            } else if (t.isValue()) {
                // A value after an operator is appended as that operator's next operand.
                last.addChild(t);

                // functions have the lowest precedence for parents. and they are okay
            } else if (t.isFunction() || (last.getPrecedence() > t.getPrecedence())) {
                if (last.getChild(0) == null) {
                    last.setChild(0, t);
                } else {
                    if (last.getChild(1) != null) {
                        t.setChild(0, last.getChild(1));
                    }
                    last.setChild(1, t);
                }
                last = t;

                // need to do some juggling
            } else {
                // This branch runs when the new operator binds the same or looser. Climb from last
                // while the parent binds the same or tighter, then put the new operator in that node's place
                // with the node as its left child. For "1+2*3<9" the climb goes from * up to +,
                // and the < takes the whole sum. Equal precedence climbs on, so "8-2-1" builds
                // (8-2)-1.
                Token current = last;
                while ((current != root) && (current.getParent().getPrecedence() <= t.getPrecedence())) {
                    current = current.getParent();
                }

                Token p = current.getParent();
                t.setChild(0, current);
                if (p != null) {
                    if (p.getChild(0) == current) {
                        p.setChild(0, t);
                    } else {
                        p.setChild(1, t);
                    }
                }
                if (current == root) {
                    root = t;
                }
                last = t;
            }
        }

        if (throwIllegals) {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Unbalanced parenthesis");
        }

        return new TokenReturn(root, null);
    }

    /**
     * turn a String into a Token.
     *
     * @param vobj       The value to convert
     * @param forceValue true if this is definitely a value (quoted).
     * @return Token for literal
     */
    private static Token tokenFor(Object vobj, boolean forceValue) {
        // A null value from the callback becomes a NullToken.
        if (vobj == null) {
            return new NullToken();
        } else if (vobj instanceof Double) {
            return new DoubleToken((Double)vobj);
        } else if (vobj instanceof Long) {
            return new LongToken((Long)vobj);
        }

        String val;
        if (vobj instanceof String) {
            val = (String)vobj;
        } else {
            val = vobj.toString();
        }

        String val1 = val.toLowerCase();
        // forceValue only skips the operator lookup. A quoted "and" stays text, but a quoted
        // "true" or "12" still becomes a Boolean or number below.
        if (!forceValue) {
            Token tok = tokens.get(val1);
            if (tok != null) {
                try {
                    // Each lookup returns a new instance from the prototype, because tokens store
                    // their children and parent and cannot be shared between trees.
                    return (Token)tok.createToken();
                } catch (Exception e) {
                    // eat - just assume not an operation
                }
            }
        }

        // okay, it is not an operation - see what it is
        if (val1.equals("true") || val1.equals("true()")) {
            return new BooleanToken(true);
        } else if (val1.equals("false") || val1.equals("false()")) {
            return new BooleanToken(false);
        }

        // if we can turn it to a number, we will.
        try {
            // Text starting with a digit, '-' or '.' is tried as a number: as a Long when it has
            // no '.', otherwise as a Double ("2.5E1" gives 25.0). A failed parse falls through to
            // a string.
            if (((val.length() > 0) && Character.isDigit(val.charAt(0))) ||
                    ((val.length() > 0) && ((val.charAt(0) == '-') || (val.charAt(0) == '.')))) {
                if (val.indexOf('.') == -1) {
                    return new LongToken(val);
                } else {
                    return new DoubleToken(val);
                }
            }
        } catch (Exception e) {
            // eat it
        }

        // it is a string
        return new StringToken(val);
    }

    /**
     * a little tester - dumps the operation to stdout.
     *
     * @param args the first element is the expression to parse.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("usage: SimpleEvaluator boolean_expression");
            return;
        }

        // Runs with no callback, so unquoted names in the argument become UNKNOWN_CELL.
        System.out.println("\"" + args[0] + "\" is " + SimpleEvaluator.evaluateBoolean(args[0], null));
    }

    /**
     * a special class for parsing a statement as it has lots of internalized variables.
     */
    private static class Parser {

        /**
         * ctor
         *
         * @param in the formula to parse.
         */
        Parser(String in) {
            // position and end refer to the trimmed text.
            input = new StringBuffer(in.trim());
            end = input.length();
        }

        /**
         * return the next Token(s), or null at the end of the input.
         */
        Token[] next(VariableEval eval) {
            // skip leading empty space
            while ((position < end) && Character.isWhitespace(input.charAt(position))) {
                position++;
            }

            if (position >= end) {
                return null;
            }

            // read the first token
            StringBuilder build = new StringBuilder();
            char c = input.charAt(position);
            boolean is_number = Character.isDigit(c) || (c == '-') || (c == '.');
            boolean is_quoted = ((c == '"') || (c == '\''));
            boolean is_name = Character.isLetter(c) || (c == '$');
            char endquote = c;

            // skip the opening quote
            if (is_quoted) {
                // The opening quote is skipped so it is not part of the value; endquote remembers
                // which quote must close it.
                position++;
            }

            boolean done = false;
            boolean isDecimal = false;
            boolean isExp = false;

            // Unquoted tokens end at whitespace; quoted text reads through spaces until the
            // closing quote.
            while (!done && (position < end) && (is_quoted || !Character.isWhitespace(input.charAt(position)))) {
                c = input.charAt(position);

                build.append(c);

                // we must always lower since we are not case sensitive - even though we
                // return the real value later on in our token
                String lowered = build.toString().toLowerCase();

                // if a quoted string, we found end
                if (is_quoted) {
                    // a backslash before a double quote embeds the quote
                    if ((c == '\\') && (input.charAt(position + 1) == '"')) {
                        // Only a double quote can be embedded this way, also inside single quotes.
                        // The backslash is replaced by the quote, and the quote itself is skipped.
                        build.setCharAt(build.length() - 1, '"');
                        position++;

                    } else if (c == endquote) {
                        done = true;

                        // remove the last char, which is the endquote
                        build.deleteCharAt(build.length() - 1);
                    }
                }

                // spaces are ok in strings
                boolean last;
                last = (position >= (input.length() - 1));
                // n is 0 past the last char, and 0 counts as neither letter, digit nor space.
                char n = ((position < (input.length() - 1))) ? input.charAt(position + 1) : (char)0;

                // if we hit an ending token, we are done
                // look at the current char and the next char to figure out if we hit something
                // if we have to, we test the current token to see if it is paren/comma
                if (!last && !done) {
                    // if the first char of what we're building is a letter, stop at the first non-number after that
                    if (Character.isLetter(build.charAt(0)) || (build.charAt(0) == '$')) {
                        // A name, which starts with a letter or '$', runs until the next char is
                        // not a letter, digit or '$'.
                        last = !Character.isLetterOrDigit(n) && (n != '$');

                        // otherwise, it isn't a name - we stop on anything we have a token with for the next char.
                    } else if (Character.isLetterOrDigit(n) || Character.isWhitespace(n)) {
                        // For anything else, a following letter, digit or space ends the token.
                        last = true;
                    } else {
                        // Two-char lookahead: the token goes on only while its text plus the next
                        // char is a known operator. So "<" followed by "=" becomes "<=", and "!="
                        // and "&&" are read whole.
                        String mline = lowered + Character.toLowerCase(input.charAt(position + 1));
                        SimpleEvaluator.Token t2 = tokens.get(mline);
                        last = t2 == null;
                    }
                }

                // we also have to treat "a1,a2" as unquoted strings, so if this looks like a varible, do a quick eval to see what we have.
                boolean mayBeName = (eval != null) && is_name && (n != ':') && (n != '$') && (!Character.isLetterOrDigit(n));
                Object[] vals = null;
                // Operators are checked before number handling, so a leading '-' ends at once and
                // "-3" is read as "-" then "3", leaving the sign to evaluate(). Reserved words
                // such as "and", "sum" or "mod" also match here, case-insensitively.
                if (!is_quoted && last && ((tokens.get(lowered) != null) ||
                        ((eval == null) && (n != '(') && (lowered.equals("true") || lowered.equals("false"))))) {
                    done = true;
                } else {
                    if (!is_number && !is_quoted && last && (eval != null) && tokens.get(lowered) == null) {
                        // The callback gets the text in its original case; only the operator
                        // lookup is case-insensitive.
                        vals = eval.getValue(build.toString());
                        if (vals == null) {
                            AssertException._assert(mayBeName);
                            done = true;
                        }
                    }
                    // Numbers ignore last and end only at the first char that is not a digit, the
                    // first '.' or the first 'E'. That char is dropped, and position-- cancels the
                    // increment at the end of the loop so the char starts the next token: "12)"
                    // gives "12" then ")".
                    if (is_number && !Character.isDigit(c)) {
                        if ((c == '.') && !isDecimal) {
                            isDecimal = true;

                        } else if ((c == 'E') && !isExp) {
                            isExp = true;

                        } else {
                            done = true;

                            // remove character. should be a paren or comma - if not, that is okay
                            build.deleteCharAt(build.length() - 1);
                            position--;
                        }
                    }
                }

                if (mayBeName) {
                    if (vals == null) {
                        vals = eval.getValue(build.toString());
                    }
                    if (vals != null) {
                        // Returning here skips the increment at the end of the loop, so the
                        // position is advanced first.
                        position++;
                        // A variable with several values expands to value, comma, value and so on,
                        // filling several argument slots inside a function call.
                        return toTokens(vals);
                    } else if (build.toString().indexOf(' ') != -1 || build.toString().indexOf('(') != -1 || build.toString().indexOf(')') != -1 || build.toString().indexOf(',') != -1) {
                        Checks.check();
                        position++;
                        return new Token[]{new SimpleEvaluator.StringToken(UNKNOWN_CELL)};
                    }

                    // just assume name was being used as sub token
                }

                position++;
            }

            // A name that ended without being resolved in the loop gets one more lookup before
            // falling back to tokenFor.
            if ((done == false) && (eval != null) && is_name) {
                Object[] val = eval.getValue(build.toString());
                if (val != null) {
                    return toTokens(val);
                }
            }

            Token t = tokenFor(build.toString(), is_quoted);

            // if unquoted and a string value, we may be a named cell we didn't find
            // okay, we treat this as an error. Using Excel convention, we will treat the entire statement
            // as an error when we evaluate it.
            if (!is_quoted || !done) {
                if (t instanceof StringToken) {
                    if (((StringToken)t).text.startsWith("#")) {
                        // if the cell is in error, return the error
                        return new Token[]{t};
                    }
                    return new Token[]{new SimpleEvaluator.StringToken(UNKNOWN_CELL)};
                }
                return new Token[]{t};
            }

            return new Token[]{t};
        }

        /**
         * turn the list of values into a list of Tokens, putting a Comma token inbetween each.
         *
         * @param vals the object list
         * @return a simple Token[] to use.
         */
        private static Token[] toTokens(Object[] vals) {
            // For n values the array holds n values and n-1 commas, so 3 values give 5 tokens.
            // vals must hold at least one entry, since an empty array gives a size of -1.
            Token[] toks = new Token[vals.length * 2 - 1];
            for (int i = 0; i < toks.length; i += 2) {
                toks[i] = tokenFor(vals[i / 2], false);
                if (i < toks.length - 1) {
                    toks[i + 1] = tokenFor(",", false);
                }
            }
            return toks;
        }

        /**
         * our input
         */
        private StringBuffer input;

        /**
         * current position
         */
        private int position = 0;

        /**
         * size of acceptable input.
         */
        private int end;
    }

    /**
     * Base tree node. A smaller precedence binds tighter: values, parens and NullToken 0,
     * parenthesised groups and functions 1, * / % 2, + - 3, comparisons 4, && || ! 5, comma 100.
     */
    private static abstract class Token {
        /**
         * ctor
         *
         * @param p the precedence of this operation.
         */
        public Token(int p) {
            precedence = p;
        }

        public abstract Token createToken();

        /**
         * get a child for this operation
         *
         * @param pos
         * @return the child (null if DNE)
         */
        public Token getChild(int pos) {
            return (children.size() <= pos) ? null : (Token)children.get(pos);
        }

        /**
         * set a child for this operation
         *
         * @param pos zero based
         * @param c   the child
         */
        public void setChild(int pos, Token c) {
            // Appends when pos equals the current size and replaces otherwise. The child's parent
            // is set either way, which the climb in buildTree relies on.
            if (children.size() <= pos) {
                children.add(pos, c);
            } else {
                children.set(pos, c);
            }
            c.setParent(this);
        }

        /**
         * get my parent
         *
         * @return the parent (null if DNE)
         */
        public Token getParent() {
            return parent;
        }

        /**
         * set my parent
         *
         * @param p parent
         */
        public void setParent(Token p) {
            parent = p;
        }

        /**
         * get my precedence
         *
         * @return the precedence
         */
        public int getPrecedence() {
            return precedence;
        }

        /**
         * set my precedence
         *
         * @param prec
         */
        public void setPrecedence(int prec) {
            precedence = prec;
        }

        /**
         * return true if this a value token.
         *
         * @return true if it is.
         */
        boolean isValue() {
            return false;
        }

        /**
         * return true if this a function (lowest precedence for parents).
         *
         * @return true if it is.
         */
        public boolean isFunction() {
            return false;
        }

        /**
         * evaluate this operation
         *
         * @return the result
         */
        abstract Object eval();

        /**
         * add a child - this is used for optimizing sub-ops that have more than 2 children - this is allowed
         * since the operations are all associative, so we do not need to keep them in the correct children
         * positions, only multi-child operations
         *
         * @param child the child to add.
         */
        void addChild(Token child) {
            // Appends without a slot index. buildTree uses this for operands after the first and
            // for function arguments, so a function can hold any number of children.
            child.setParent(this);
            children.add(child);
        }

        protected ArrayList children = new ArrayList();
        private Token parent;
        private int precedence;
    }

    private static abstract class ValueToken extends Token {
        ValueToken() {
            super(0);
        }

        /**
         * Only LongToken and DoubleToken override this, so a unary minus before text or a Boolean
         * throws here.
         */
        public void negate() {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Cannot call this for types other than long or double");
        }

        @Override
        public void setChild(int pos, Token c) {
            // buildTree calls setChild(0, root) on the incoming token when the root is a value. If
            // the incoming token is also a value, as in "1 2", this is where that is rejected.
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Cannot have two literals in a row");
        }
    }

    /**
     * NullToken is not a value for buildTree, so it is placed by precedence: with precedence 0 it
     * becomes the right child of the operator before it. It evaluates to Long 0 in arithmetic and
     * comparisons, while the aggregate functions skip it.
     */
    private static class NullToken extends Token {
        public NullToken() {
            super(0);
        }

        @Override
        public Token createToken() {
            return new NullToken();
        }

        @Override
        boolean isValue() {
            return false;
        }

        @Override
        Object eval() {
            return new Long(0);
        }
    }

    private static class StringToken extends ValueToken {
        StringToken(String v) {
            text = v;
        }

        @Override
        public Token createToken() {
            // should never call this
            throw new UnsupportedOperationException("not an op");
        }

        @Override
        boolean isValue() {
            return true;
        }

        @Override
        Object eval() {
            return text;
        }

        String text;
    }

    private static class DoubleToken extends ValueToken {
        public DoubleToken(Double n) {
            number = n;
        }

        public DoubleToken(String n) {
            number = Double.parseDouble(n);
        }

        @Override
        public Token createToken() {
            // should never call this
            throw new UnsupportedOperationException("not an op");
        }

        @Override
        public void negate() {
            number = -number;
        }

        @Override
        boolean isValue() {
            return true;
        }

        @Override
        Object eval() {
            return new Double(number);
        }

        double number;
    }

    private static class LongToken extends ValueToken {
        public LongToken(Long n) {
            number = n;
        }

        public LongToken(String n) {
            number = Long.parseLong(n);
        }

        @Override
        public Token createToken() {
            // should never call this
            throw new UnsupportedOperationException("not an op");
        }

        @Override
        public void negate() {
            number = -number;
        }

        @Override
        boolean isValue() {
            return true;
        }

        @Override
        Object eval() {
            return new Long(number);
        }

        long number;
    }

    private static class BooleanToken extends ValueToken {
        public BooleanToken(boolean t) {
            value = t;
        }

        @Override
        public Token createToken() {
            // should never call this
            throw new UnsupportedOperationException("not an op");
        }

        @Override
        boolean isValue() {
            return true;
        }

        @Override
        Object eval() {
            return value ? Boolean.TRUE : Boolean.FALSE;
        }

        boolean value;
    }

    private static class OpenParenToken extends Token {
        public OpenParenToken() {
            super(0);
        }

        @Override
        public Token createToken() {
            return new OpenParenToken();
        }

        @Override
        Object eval() {
            // should never be called - we should purge all OpenParenToken's before the eval
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    private static class CloseParenToken extends Token {
        public CloseParenToken() {
            super(0);
        }

        @Override
        public Token createToken() {
            return new CloseParenToken();
        }

        @Override
        Object eval() {
            // should never be called - we should purge all CloseParenToken's before the eval
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    private static class CommaToken extends Token {
        public CommaToken() {
            // buildTree treats a comma as a stop token, so it does not become a tree node.
            super(100);
        }

        @Override
        public Token createToken() {
            return new CommaToken();
        }

        @Override
        Object eval() {
            // should never be called - we should purge all CommaToken's before the eval
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    private static abstract class ArithToken extends Token {
        public ArithToken(int p) {
            super(p);
        }
    }

    private static abstract class LogicToken extends Token {
        public LogicToken(int p) {
            super(p);
        }
    }

    private static abstract class FuncToken extends Token {
        public FuncToken(int p) {
            super(p);
        }
    }

    private static class MultToken extends ArithToken {
        public MultToken() {
            super(2);
        }

        @Override
        public Token createToken() {
            return new MultToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Long) && (b instanceof Long)) {
                return new Long(((Long)a).longValue() * ((Long)b).longValue());
            }
            if (((a instanceof Double) || (a instanceof Long)) && ((b instanceof Double) || (b instanceof Long))) {
                return new Double(((Number)a).doubleValue() * ((Number)b).doubleValue());
            }
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform arithmetic on numbers");
        }
    }

    private static class DivToken extends ArithToken {
        public DivToken() {
            super(2);
        }

        @Override
        public Token createToken() {
            return new DivToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            try {
                // Two Longs give a Long only when the division is exact: 6/3 gives 2, while 7/2
                // goes on to give Double 3.5. A Long zero divisor gives DIV_0; a Double zero
                // divisor follows double arithmetic.
                if ((a instanceof Long) && (b instanceof Long)) {
                    long val1 = (Long)a;
                    long val2 = (Long)b;
                    if (val2 == 0) {
                        return DIV_0;
                    } else if ((val1 % val2) == 0) {
                        return new Long(val1 / val2);
                    }
                }
                if (((a instanceof Double) || (a instanceof Long)) && ((b instanceof Double) || (b instanceof Long))) {
                    return new Double(((Number)a).doubleValue() / ((Number)b).doubleValue());
                }
                // Error strings pass through, the left operand first; any other non-number throws.
                if ((a instanceof String) && (((String)a).startsWith("#"))) {
                    return (String)a;
                } else if ((b instanceof String) && (((String)b).startsWith("#"))) {
                    return (String)b;
                }
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform arithmetic on numbers");
            }
            catch (ArithmeticException e) {
                return DIV_0;
            }
        }
    }

    private static class ModToken extends ArithToken {
        public ModToken() {
            super(2);
        }

        @Override
        public Token createToken() {
            return new ModToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Long) && (b instanceof Long)) {
                if (((Long)b).longValue() == 0) {
                    return DIV_0;
                }
                return new Long(((Long)a).longValue() % ((Long)b).longValue());
            }
            if (((a instanceof Double) || (a instanceof Long)) && ((b instanceof Double) || (b instanceof Long))) {
                return new Double(((Number)a).doubleValue() % ((Number)b).doubleValue());
            }
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform arithmetic on numbers");
        }
    }

    private static class AddToken extends ArithToken {
        public AddToken() {
            super(3);
        }

        @Override
        public Token createToken() {
            return new AddToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Long) && (b instanceof Long)) {
                return new Long((((Long)a).longValue() + ((Long)b).longValue()));
            } else if (((a instanceof Double) || (a instanceof Long)) && ((b instanceof Double) || (b instanceof Long))) {
                return new Double((((Number)a).doubleValue() + ((Number)b).doubleValue()));
            } else {
                // Unlike *, / and %, any non-numeric operand here, including a Boolean or an error
                // string, gives WRONG_TYPE rather than an exception.
                return WRONG_TYPE;
            }
        }
    }

    private static class SubToken extends ArithToken {
        public SubToken() {
            super(3);
        }

        @Override
        public Token createToken() {
            return new SubToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Long) && (b instanceof Long)) {
                return new Long((((Long)a).longValue() - ((Long)b).longValue()));
            } else if (((a instanceof Double) || (a instanceof Long)) && ((b instanceof Double) || (b instanceof Long))) {
                return new Double((((Number)a).doubleValue() - ((Number)b).doubleValue()));
            } else {
                return WRONG_TYPE;
            }
        }
    }

    private static class EqualsToken extends LogicToken {
        public EqualsToken() {
            super(4);
        }

        @Override
        public Token createToken() {
            return new EqualsToken();
        }


        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            // A Boolean paired with a non-Boolean falls through to the toString comparison.
            if ((a instanceof Boolean) && (b instanceof Boolean)) {
                return (((Boolean)a).booleanValue() == ((Boolean)b).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
            }
            // Mixed Long and Double compare as doubles, so 1 == 1.0 is TRUE. UNKNOWN_CELL on
            // either side is returned as the result, and other pairs compare by toString, so text
            // comparison is case-sensitive.
            if (!(a instanceof Long) || !(b instanceof Long)) {
                if (((a instanceof Long) || (a instanceof Double)) && ((b instanceof Long) || (b instanceof Double))) {
                    return (((Number)a).doubleValue() == ((Number)b).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
                }
                if ((a instanceof String) && (((String)a).equals(UNKNOWN_CELL))) {
                    return a;
                } else if ((b instanceof String) && (((String)b).equals(UNKNOWN_CELL))) {
                    return b;
                }
                return (a.toString().equals(b.toString())) ? Boolean.TRUE : Boolean.FALSE;
            }
            return (((Long)a).longValue() == ((Long)b).longValue()) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static class NotEqualsToken extends LogicToken {
        public NotEqualsToken() {
            super(4);
        }

        @Override
        public Token createToken() {
            return new NotEqualsToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Boolean) && (b instanceof Boolean)) {
                return ((Boolean)a).booleanValue() != ((Boolean)b).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            if ((a instanceof Long) && (b instanceof Long)) {
                return ((Long)a).longValue() != ((Long)b).longValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            if (((a instanceof Long) || (a instanceof Double)) && ((b instanceof Long) || (b instanceof Double))) {
                return ((Number)a).doubleValue() != ((Number)b).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
            }
            return (!a.toString().equals(b.toString())) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static class LessThanEqualsToken extends LogicToken {
        public LessThanEqualsToken() {
            super(4);
        }

        @Override
        public Token createToken() {
            return new LessThanEqualsToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Long) && (b instanceof Long)) {
                return (((Long)a).longValue() <= ((Long)b).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            } else if (((a instanceof Long) || (a instanceof Double)) && ((b instanceof Long) || (b instanceof Double))) {
                // Written as the negation of '>', so a NaN operand gives TRUE here, where '<' and
                // '>=' give FALSE.
                return (!(((Number)a).doubleValue() > ((Number)b).doubleValue())) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                return WRONG_TYPE;
            }
        }
    }

    private static class GreaterThanEqualsToken extends LogicToken {
        public GreaterThanEqualsToken() {
            super(4);
        }

        @Override
        public Token createToken() {
            return new GreaterThanEqualsToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Long) && (b instanceof Long)) {
                return (((Long)a).longValue() >= ((Long)b).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            } else if (((a instanceof Long) || (a instanceof Double)) && ((b instanceof Long) || (b instanceof Double))) {
                return (((Number)a).doubleValue() >= ((Number)b).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                return WRONG_TYPE;
            }
        }
    }

    private static class LessThanToken extends LogicToken {
        public LessThanToken() {
            super(4);
        }

        @Override
        public Token createToken() {
            return new LessThanToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Long) && (b instanceof Long)) {
                return (((Long)a).longValue() < ((Long)b).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            } else if (((a instanceof Long) || (a instanceof Double)) && ((b instanceof Long) || (b instanceof Double))) {
                return (((Number)a).doubleValue() < ((Number)b).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                // Ordering is numeric only; text or Boolean operands give WRONG_TYPE.
                return WRONG_TYPE;
            }
        }
    }

    private static class GreaterThanToken extends LogicToken {
        public GreaterThanToken() {
            super(4);
        }

        @Override
        public Token createToken() {
            return new GreaterThanToken();
        }

        @Override
        Object eval() {
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Long) && (b instanceof Long)) {
                return (((Long)a).longValue() > ((Long)b).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            } else if (((a instanceof Long) || (a instanceof Double)) && ((b instanceof Long) || (b instanceof Double))) {
                // Written as the negation of '<=', so a NaN operand gives TRUE here.
                return (!(((Number)a).doubleValue() <= ((Number)b).doubleValue())) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                return WRONG_TYPE;
            }
        }
    }

    private static class AndToken extends LogicToken {
        public AndToken() {
            super(5);
        }

        @Override
        public Token createToken() {
            return new AndToken();
        }

        @Override
        Object eval() {
            // Both operands are evaluated before the check, so there is no short-circuit. Anything
            // but two Booleans gives WRONG_TYPE.
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Boolean) && (b instanceof Boolean)) {
                return (((Boolean)a).booleanValue() && ((Boolean)b).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                return WRONG_TYPE;
            }
        }
    }

    private static class OrToken extends LogicToken {
        public OrToken() {
            super(5);
        }

        @Override
        public Token createToken() {
            return new OrToken();
        }

        @Override
        Object eval() {
            // As with AndToken, both sides are evaluated and both must be Boolean.
            Object a = getChild(0).eval();
            Object b = getChild(1).eval();

            if ((a instanceof Boolean) && (b instanceof Boolean)) {
                return ((((Boolean)a).booleanValue()) || (((Boolean)b).booleanValue())) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                return WRONG_TYPE;
            }
        }
    }

    private static class NotToken extends LogicToken {
        public NotToken() {
            super(5);
        }

        @Override
        public Token createToken() {
            return new NotToken();
        }

        /**
         * Reporting itself as a function makes buildTree place "!" as the right child of the
         * preceding operator whatever its precedence. So "a && !b" gives And(a, Not(b)), and the
         * operand is then appended with addChild.
         */
        @Override
        public boolean isFunction() {
            return true;
        }


        @Override
        Object eval() {
            // Two values following "!" are both appended as children; that is rejected here.
            if (getChild(1) != null) {
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only have 1 operand for not");
            }
            Object a = getChild(0).eval();

            if (a instanceof Boolean) {
                return (((Boolean)a).booleanValue() == false) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform boolean operation on boolean values");
            }
        }
    }


    private static class AverageToken extends FuncToken {
        public AverageToken() {
            super(1);
        }

        @Override
        public Token createToken() {
            return new AverageToken();
        }

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        Object eval() {
            long longValue = 0;
            double dbl = 0.0;
            boolean l = true;

            for (int i = 0; i < children.size(); i++) {
                Token t = (Token)children.get(i);
                if (t instanceof NullToken) {
                    continue;
                }

                Object o = t.eval();

                // return the error
                if ((o instanceof String) && (((String)o).startsWith("#"))) {
                    return o;
                }

                // The first Double switches to double accumulation and carries the Long total
                // over: avg(1,2.5) sums 1, then 3.5, and gives 1.75. All-Long input stays exact
                // where it can: avg(2,4) gives Long 3, and avg(1,2) gives Double 1.5. Booleans and
                // plain strings are neither summed nor counted.
                if (l && (o instanceof Double)) {
                    l = false;
                    dbl = longValue;
                }
                if (l && (o instanceof Long)) {
                    longValue += ((Long)o).longValue();
                    count++;
                } else if ((o instanceof Long) || (o instanceof Double)) {
                    dbl += ((Number)o).doubleValue();
                    count++;
                }
            }

            // No numeric argument, for example only NullTokens, gives DIV_0.
            if (count == 0) {
                return DIV_0;
            }

            if (l) {
                if ((longValue % count) == 0L) {
                    return new Long(longValue / count);
                }

                return new Double((double)longValue / count);
            }

            return new Double(dbl / (double)count);
        }

        // number of numeric values averaged
        private int count = 0;
    }

    private static class SumToken extends FuncToken {
        public SumToken() {
            super(1);
        }

        @Override
        public Token createToken() {
            return new SumToken();
        }

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        Object eval() {
            long longValue = 0;
            double dbl = 0.0;
            boolean l = true;

            for (int i = 0; i < children.size(); i++) {
                Token t = (Token)children.get(i);
                if (t instanceof NullToken) {
                    continue;
                }

                Object o = t.eval();

                // return the error
                if ((o instanceof String) && (((String)o).startsWith("#"))) {
                    return o;
                }

                if (!(o instanceof Long) && !(o instanceof Double)) {
                    continue;
                }

                // The first non-Long value switches to double and carries the running total over:
                // sum(1,2.5,3) gives Double 6.5. All Longs give a Long, and only NullTokens give
                // Long 0.
                if (l && !(o instanceof Long)) {
                    l = false;
                    dbl = longValue;
                }
                if (l) {
                    longValue += ((Long)o).longValue();
                } else {
                    dbl += ((Number)o).doubleValue();
                }
            }

            if (l) {
                return new Long(longValue);
            }

            return new Double(dbl);
        }
    }

    private static class CountToken extends FuncToken {
        public CountToken() {
            super(1);
        }

        @Override
        public Token createToken() {
            return new CountToken();
        }

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        Object eval() {
            long longValue = 0;

            for (int i = 0; i < children.size(); i++) {
                Token t = (Token)children.get(i);
                if (t instanceof NullToken) {
                    continue;
                }

                Object o = t.eval();

                // Only numeric results are counted. Strings, Booleans and error strings are
                // skipped and do not end the count, so count(1,"a",2.5) gives 2.
                if ((o instanceof Long) || (o instanceof Double)) {
                    longValue++;
                }
            }

            return new Long(longValue);
        }
    }

    private static class MinToken extends FuncToken {
        public MinToken() {
            super(1);
        }

        @Override
        public Token createToken() {
            return new MinToken();
        }

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        Object eval() {
            Long longValue = null;
            Double dbl = null;
            boolean l = true;
            boolean firstValue = true;

            for (int i = 0; i < children.size(); i++) {
                Token t = (Token)children.get(i);
                if (t instanceof NullToken) {
                    continue;
                }

                Object o = t.eval();

                // return the error
                if ((o instanceof String) && (((String)o).startsWith("#"))) {
                    return o;
                }

                // The best value so far is held in longValue or dbl, and l says which. Comparisons
                // are strict, so on a tie the earlier value and its type win: min(2, 2.0) gives
                // Long 2, and min(3, 2.5, 2) gives Long 2. Non-numeric arguments are skipped, and
                // with no numbers the result is null.
                if (o instanceof Long) {
                    if (firstValue == true) {
                        firstValue = false;
                        l = true;
                        longValue = new Long((Long)o);
                    } else if (!l) {
                        // something already in dbl, this is a long - adjust if necc
                        if (dbl > ((Long)o)) {
                            l = true;
                            longValue = new Long((Long)o);
                        }
                    } else {
                        // something already in longValue, this is a long - adjust if necc
                        if (longValue > ((Long)o)) {
                            l = true;
                            longValue = new Long((Long)o);
                        }
                    }
                }
                if ((o instanceof Double)) {
                    if (firstValue == true) {
                        firstValue = false;
                        l = false;
                        dbl = new Double((Double)o);
                    } else if (!l) {
                        // something already in dbl, this is a Double - adjust if necc
                        if (dbl > ((Double)o)) {
                            l = false;
                            dbl = new Double((Double)o);
                        }
                    } else {
                        // something already in longValue, this is a Double - adjust if necc
                        if (longValue > ((Double)o)) {
                            l = false;
                            dbl = new Double((Double)o);
                        }
                    }
                }
            }

            if (l) {
                return longValue;
            }

            return dbl;
        }
    }

    private static class MaxToken extends FuncToken {
        public MaxToken() {
            super(1);
        }

        @Override
        public Token createToken() {
            return new MaxToken();
        }

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        Object eval() {
            Long longValue = null;
            Double dbl = null;
            boolean l = true;
            boolean firstValue = true;

            for (int i = 0; i < children.size(); i++) {
                Token t = (Token)children.get(i);
                if (t instanceof NullToken) {
                    continue;
                }
                Object o = t.eval();
                // return the error
                if ((o instanceof String) && (((String)o).startsWith("#"))) {
                    return o;
                }

                // Same scheme as MinToken with the comparisons reversed: max(2, 2.5, 1) gives
                // Double 2.5, and max(2, 2.0) keeps Long 2.
                if (o instanceof Long) {
                    if (firstValue == true) {
                        firstValue = false;
                        l = true;
                        longValue = new Long((Long)o);
                    } else if (!l) {
                        // something already in dbl, this is a long - adjust if necc
                        if (dbl < ((Long)o)) {
                            l = true;
                            longValue = new Long((Long)o);
                        }
                    } else {
                        // something already in longValue, this is a long - adjust if necc
                        if (longValue < ((Long)o)) {
                            l = true;
                            longValue = new Long((Long)o);
                        }
                    }
                }
                if ((o instanceof Double)) {
                    if (firstValue == true) {
                        firstValue = false;
                        l = false;
                        dbl = new Double((Double)o);
                    } else if (!l) {
                        // something already in dbl, this is a Double - adjust if necc
                        if (dbl < ((Double)o)) {
                            l = false;
                            dbl = new Double((Double)o);
                        }
                    } else {
                        // something already in longValue, this is a Double - adjust if necc
                        if (longValue < ((Double)o)) {
                            l = false;
                            dbl = new Double((Double)o);
                        }
                    }
                }
            }

            if (l) {
                return longValue;
            }

            return dbl;
        }
    }
}
