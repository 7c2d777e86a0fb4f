/*
 * Evaluates a text expression of numbers, quoted strings, booleans, names and operators to a Long,
 * Double, Boolean, String or null. evaluate first hands the input to MacroEvaluator, and only when
 * that throws does it run its own pipeline. In that pipeline the Tokenizer splits the text into
 * Token objects, asking the caller's NameResolver to turn names into values. A pass then folds
 * prefix + and - into the following number, and buildTree arranges the tokens into a tree by
 * precedence. Calling evaluate2 on the root computes the result recursively. Operator nodes are
 * fresh copies of prototypes held in the shared OPERATORS map, and errors surface either as
 * exceptions or as result strings that start with '#'.
 */
package net.evsavo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.util.macro.MacroEvaluator;

/**
 * An interpreter of simple math and logical expressions.
 * The simple evaluator can handle expressions of the form '2*2', '2 * 2', 'A1 + B1', '2==2' and 'A1 or B2'.
 * The following operators and functions are supported (listed from the loosest to the tightest binding):<br>
 *  or, and, not<br>
 *  equals, not equals, less than, greater than, less than or equal to, greater than or equal to<br>
 *  add, subtract<br>
 *  multiply, divide, mod<br>
 *  sum, average, count, max, min<br>
 *  opening and closing paranthesis group a sub expression<br><p>
 *
 * The following aliases are also supported:<br>
 * / - divide<br>
 * div - divide<br>
 * % - mod<br>
 * mod - mod<br>
 * || - or<br>
 * && - and<br>
 * !  - not<br>
 * = - equals<br>
 * == - equals<br>
 * eq - equals<br>
 * != - not equals<br>
 * ne - not equals<br>
 * lt - less than<br>
 * gt - greater than<br>
 * le - less than or equal to<br>
 * ge - greater than or equal to<br>
 * <p>
 * Strings are wrapped in double or single quotes.
 * SimpleEvaluator.evaluate will resolve any names it finds in the expression using the passed in <a href="MacroEvaluator.NameResolver">NameResolver</a>.
 */
public class SimpleEvaluator {
    /**
     * Error results are plain strings; the operators and functions below recognise an error by its
     * leading '#', so any string starting with '#' is passed along the same way.
     */
    public static final String DIV0_ERROR = "#DIV/0!";
    public static final String NAME_ERROR = "#NAME?";
    public static final String NUM_ERROR = "#NUM!";
    public static final String VALUE_ERROR = "#VALUE!";
    public static final String NA_ERROR = "#N/A";
    public static final String CIRCULAR_ERROR = "#CIRCULAR!";

    public static final String[] ERRORS = new String[] { DIV0_ERROR, NAME_ERROR, NUM_ERROR, VALUE_ERROR, NA_ERROR, CIRCULAR_ERROR };

    /**
     * A map of the string operator to it's object
     */
    private static Map<String, Token> OPERATORS = new HashMap<String, Token>();

    static {
        // Keys are lower case because both the Tokenizer and toToken look up lower-cased text, so
        // "AND" or "Div" match too. The values are prototypes only: toToken hands out copy(),
        // since every node stores its own operands and parent and must not be shared between
        // parses.
        OPERATORS.put("(", new OpenParenToken());
        OPERATORS.put(")", new CloseParenToken());
        OPERATORS.put(",", new CommaToken());
        OPERATORS.put("*", new MultiplyOperator());
        OPERATORS.put("/", new DivideOperator());
        OPERATORS.put("div", new DivideOperator());
        OPERATORS.put("%", new ModuloOperator());
        OPERATORS.put("mod", new ModuloOperator());
        OPERATORS.put("+", new AddOperator());
        OPERATORS.put("-", new SubtractOperator());

        OPERATORS.put("=", new EqualOperator());
        OPERATORS.put("==", new EqualOperator());
        OPERATORS.put("eq", new EqualOperator());
        OPERATORS.put("!=", new NotEqualOperator());
        OPERATORS.put("ne", new NotEqualOperator());
        OPERATORS.put("<", new LessThanOperator());
        OPERATORS.put("lt", new LessThanOperator());
        OPERATORS.put(">", new GreaterThanOperator());
        OPERATORS.put("gt", new GreaterThanOperator());
        OPERATORS.put("<=", new LessEqualOperator());
        OPERATORS.put("le", new LessEqualOperator());
        OPERATORS.put(">=", new GreaterEqualOperator());
        OPERATORS.put("ge", new GreaterEqualOperator());
        OPERATORS.put("&&", new AndOperator());
        OPERATORS.put("and", new AndOperator());
        OPERATORS.put("||", new OrOperator());
        OPERATORS.put("or", new OrOperator());
        OPERATORS.put("!", new NotOperator());
        OPERATORS.put("not", new NotOperator());

        // Function names get precedence 1 and are prefix tokens; buildTree collects their
        // comma-separated arguments when a '(' follows them.
        OPERATORS.put("sum", new SumFunction());
        OPERATORS.put("average", new AverageFunction());
        OPERATORS.put("count", new CountFunction());
        OPERATORS.put("max", new MaxFunction());
        OPERATORS.put("min", new MinFunction());
    }

    /**
     * Parses a simple math expression returning a boolean result.
     *
     * Names in the expression are resolved with the passed in resolver.
     *
     * @param input the input expression to parse
     * @param resolver the object to resolve names in the macros or null (any name will error)
     * @return a boolean result for the input, false if the expression evaluates to null
     *
     * @throws IllegalArgumentException if the expression cannot be parsed into a boolean result
     */
    public static boolean evaluateBoolean(String input, MacroEvaluator.NameResolver resolver) {
        // A null result counts as false, for example when the input yields no tokens or max or min
        // saw no number; an error string such as the VALUE_ERROR returned for empty input is not a
        // Boolean and ends in the IllegalArgumentException below.
        Object t = evaluate(input, resolver);
        if (t == null) {
            return false;
        }

        try {
            return ((Boolean) t).booleanValue();
        } catch (ClassCastException ignore) {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Statement \"" + input + "\" does not evaluateBoolean to a boolean result");
        }
    }

    /**
     * Evaluates a simple math expression.
     *
     * Names in the expression are resolved with the passed in resolver.
     *
     * @param input the input expression to parse
     * @param resolver the object to resolve names in the macros or null (any name will error)
     * @return the result for the input, VALUE_ERROR for a null or empty input
     */
    public static Object evaluate(String input, MacroEvaluator.NameResolver resolver) {
        if ((input == null) || (input.length() == 0)) {
            return VALUE_ERROR;
        }

        // first try the macro evaluator
        try {
            // MacroEvaluator receives the input with a leading '=' added when it is missing;
            // whatever it returns wins, and any exception it throws only selects the fallback
            // parser below.
            return MacroEvaluator.evaluate((input.startsWith("=")) ? input : '=' + input, resolver, null);
        } catch (Exception ignore) {
            // the macro evaluator failed so execute using the simple expression evaluator.
        }

        // One nextTokens call may return several tokens, because a name that resolves to several
        // values expands into those values separated by commas; null marks the end of the input.
        Tokenizer t = new Tokenizer(input);
        List<Token> tokens = new ArrayList<Token>();
        Token[] tk;
        while ((tk = t.nextTokens(resolver)) != null)
            tokens.addAll(Arrays.asList(tk));

        // convert any prefix operators (ex: '-3+2'). A + or - is a prefix if it is at the start of the expression
        // or does not follow a value or a closing paren
        {
            Token prev = null;
            int i = 0;
            // Example: "-3+2" tokenizes as [-, 3, +, 2]; the leading minus is removed and 3
            // negated, giving [-3, +, 2] and the result -1. The loop stops before the last token
            // because a prefix sign needs a token after it. When a sign is removed, i stays put so
            // the token that moved into slot i is examined next, with prev cleared; "+-3"
            // therefore ends as the single value -3.
            while (i < tokens.size() - 1) {
                Token tk2 = tokens.get(i);

                if ((tk2 instanceof SubtractOperator) || (tk2 instanceof AddOperator)) {
                    // In "2*-3" the minus follows '*', so it is a prefix and the 3 becomes -3; in
                    // "2-3" it follows a value and stays the binary minus.
                    if ((i == 0) || (!((prev instanceof Literal) || (prev instanceof CloseParenToken) || (prev instanceof NullLiteral)))) {
                        boolean inv = (tk2 instanceof SubtractOperator);
                        tk2 = tokens.get(i + 1);

                        // Literal.negate throws unless the value is a long or double, so "-'a'"
                        // raises IllegalArgumentException; a minus before anything that is not a
                        // Literal is kept as a token.
                        if (!inv) {
                            // a prefix + does nothing
                            tokens.remove(i);
                        } else if (tk2 instanceof Literal) {
                            // a prefix - followed by a value negates the value
                            tokens.remove(i);
                            ((Literal) tk2).negate();
                        }
                        else
                            i++;    // any other prefix - is left in place
                        prev = null;
                    }
                    else {
                        prev = tk2;
                        i++;
                    }
                } else {
                    prev = tk2;
                    i++;
                }
            }
        }

        // Input that yields no tokens, such as only spaces, evaluates to null.
        if (tokens.size() == 0)
            return null;

        // At the top level a stray ')' or ',' throws, and the whole token stream must be consumed.
        ParseResult r = buildTree(tokens.iterator(), true);

        try {
            // Missing operands are null children, so "1+" builds an add node with one operand; the
            // NullPointerException raised while evaluating it is reported as an illegal statement.
            return r.node.evaluate2();
        } catch (NullPointerException npe) {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Illegal statement \"" + input + "\"");
        }
    }

    /**
     * Builds the tree by insertion: root is the top of the tree and temp the node placed most
     * recently, to which the next value is attached. An operator that binds tighter than temp
     * (lower number) or is a prefix goes below temp. Any other operator climbs toward root and
     * takes the place of the node where it stops. Equal precedence climbs, so one level groups
     * left to right: "8-2-1" is (8-2)-1 = 5. Nested calls parse one group or argument and report
     * in ParseResult.end the token that stopped them.
     */
    private static ParseResult buildTree(Iterator<Token> iter, boolean top) {
        Token root = null;
        Token temp = null;
        while (iter.hasNext()) {
            Token tk = iter.next();

            // In a nested call the ')' or ',' is returned rather than placed in the tree, so the
            // caller can tell the last argument from one followed by another.
            if (tk instanceof CloseParenToken || tk instanceof CommaToken)
                if (top)
                    throw new IllegalArgumentException("ContosoSimpleEvaluator - Unbalanced parenthesis");
                else
                    return new ParseResult(root, tk);
            else if (tk instanceof OpenParenToken) {
                // A '(' right after a function starts its argument list: each nested call yields
                // one argument, and reading stops at the argument that ended with ')', so
                // "sum(1,2,3)" takes three calls ending at ',', ',' and ')'. The function node is
                // already in the tree, so the loop simply continues. If the tree so far is only a
                // NAME_ERROR literal, meaning an unknown name followed by '(', parsing stops and
                // that error becomes the node.
                if (temp instanceof VariadicFunction) {
                    // read each argument up to the closing paren
                    ParseResult r;
                    do {
                        r = buildTree(iter, false);
                        temp.addOperand(r.node);
                    } while (!(r.end instanceof CloseParenToken));
                    continue;
                } else if (root instanceof StringLiteral && ((String) root.evaluate2()).equalsIgnoreCase(NAME_ERROR))
                    return new ParseResult(root, tk);
                else {
                    // The group is parsed by a nested call and inserted as one token with
                    // precedence 1, so later operators cannot reach inside it: in "(1+2)*3" the
                    // add node becomes the multiply's left operand.
                    ParseResult r = buildTree(iter, false);
                    tk = r.node;
                    tk.setPrecedence(1);
                }
            }

            if (root == null) {
                temp = tk;
                root = tk;
            } else if (root.isOperand()) {
                temp = tk;
                tk.setOperand(0, root);
                root = tk;
            } else if (tk.isOperand())
                temp.addOperand(tk);
            else {
                // A descending token fills temp's empty first slot, as when one "not" follows
                // another. Otherwise it takes temp's right operand as its own left and becomes
                // temp's right operand. In "1+2*3" the 2 moves under '*', giving 1+(2*3) = 7.
                if (tk.isPrefix() || temp.getPrecedence() > tk.getPrecedence()) {
                    if (temp.getOperand(0) == null)
                        temp.setOperand(0, tk);
                    else {
                        if (temp.getOperand(1) != null)
                            tk.setOperand(0, temp.getOperand(1));
                        temp.setOperand(1, tk);
                    }
                    temp = tk;
                } else {
                    // The climb passes nodes that bind tighter than tk, then tk takes the stopping
                    // node as its left operand, replaces it in that node's parent, and becomes
                    // root if that node was root; a trailing "-4" after "1+2*3" climbs from '*' to
                    // '+', giving (1+(2*3))-4 = 3.
                    while (temp != root && temp.getPrecedence() < tk.getPrecedence())
                        temp = temp.getParent();

                    Token parent = temp.getParent();

                    tk.setOperand(0, temp);

                    // The parent's slot is found by identity: the first slot if it holds temp,
                    // otherwise the second.
                    if (parent != null)
                        if (parent.getOperand(0) == temp)
                            parent.setOperand(0, tk);
                        else
                            parent.setOperand(1, tk);

                    if (temp == root)
                        root = tk;
                    temp = tk;
                }
            }
        }

        // At the top level, running out of tokens ends the parse; in a nested call it means a '('
        // was never closed.
        if (top)
            return new ParseResult(root, null);

        throw new IllegalArgumentException("ContosoSimpleEvaluator - Unbalanced parenthesis");
    }

    /**
     * For a value constructs one of the subclasses (ex: StringLiteral or LongLiteral)
     * @param val the value to tokenize
     * @param escaped if true then the token was escaped and is a string (this of course is only applicable for string tokens).
     * @return the new token
     */
    private static Token toToken(Object val, boolean escaped) {
        // Values that are neither null, Double, Long nor String are converted with toString and
        // then classified like typed text.
        if (val == null)
            return new NullLiteral();
        else if (val instanceof Double)
            return new DoubleLiteral((Double) val);
        else if (val instanceof Long)
            return new LongLiteral((Long) val);
        else if (val instanceof String)
            val = (String) val;
        else
            val = val.toString();

        String token = (String) val;
        String lc = token.toLowerCase();

        // Quoted text skips the operator lookup, so "'and'" stays the string and.
        if (!escaped) {
            Token t = OPERATORS.get(lc);
            if (t != null) {
                try {
                    return t.copy();
                } catch (Exception ignore) {
                }
            }
        }

        // The boolean and number checks apply to quoted text as well, so "'12'" becomes the number
        // 12 and "'TRUE'" a boolean.
        if (lc.equals("true") || lc.equals("true()"))
            return new BooleanLiteral(true);
        else if (lc.equals("false") || lc.equals("false()"))
            return new BooleanLiteral(false);
        else {
            try {
                // Text starting with a digit, '-' or '.' is parsed as a long when it has no dot
                // and as a double otherwise; if parsing fails, as for "12x" or a whole number
                // beyond the long range, the text falls through to a StringLiteral.
                boolean isNum = ((token.length() > 0) && Character.isDigit(token.charAt(0)));
                isNum |= (token.length() > 0) && (token.charAt(0) == '-' || token.charAt(0) == '.');
                if (isNum) {
                    if (token.indexOf('.') == -1)
                        return new LongLiteral(token);
                    else
                        return new DoubleLiteral(token);
                }
            } catch (Exception ignore) {
                // do nothing - just treat as string
            }

            return new StringLiteral(token);
        }
    }

    // Utility class to help store results during the tree building process.
    private static class ParseResult {
        /**
         * node is the root of the parsed part and is null when nothing was read; end is the token
         * that stopped a nested parse, normally ')' or ',', and null when the top level ran out of
         * tokens.
         */
        public Token node;
        public Token end;

        public ParseResult(Token node, Token end) {
            this.node = node;
            this.end = end;
        }
    }

    /**
     * Tokenizes an input string
     */
    private static class Tokenizer {
        /**
         * The input is trimmed once; pos is the read cursor shared by successive nextTokens calls,
         * and length is the size of the trimmed text.
         */
        private StringBuffer text;
        private int pos = 0;
        private int length;

        Tokenizer(String t) {
            text = new StringBuffer(t.trim());
            length = text.length();
        }

        // Reads the next token. A name that the resolver resolves to several values is returned as those values
        // separated by comma tokens. Returns null at the end of the input.
        Token[] nextTokens(MacroEvaluator.NameResolver resolver) {
            while (pos < length && Character.isWhitespace(text.charAt(pos)))
                pos++;

            if (pos >= length)
                return null;

            StringBuilder token = new StringBuilder();

            // The first character fixes the kind of token: a digit, '-' or '.' starts a number, a
            // quote starts a string, and a letter or '$' starts a name; anything else, such as an
            // operator sign or '#', is none of these.
            char first = text.charAt(pos);   // the first character - used to guess if this is a string or not
            boolean isNum = Character.isDigit(first) || first == '-' || first == '.';
            boolean isString = (first == '\"' || first == '\'');
            boolean isName = Character.isLetter(first) || (first == '$');

            // A string ends only at the same quote character that opened it, so the other kind of
            // quote may appear inside.
            char quote = first;

            if (isString) {
                pos++;
            }

            boolean gotToken = false;
            boolean floatNum = false;
            boolean expframe = false;
            // Strings may contain whitespace, but any other token ends at whitespace; each pass
            // appends one character, and the loop ends when gotToken is set or the input runs out.
            while (!gotToken && pos < length && (isString || !Character.isWhitespace(text.charAt(pos)))) {
                char c = text.charAt(pos);

                token.append(c);
                String s = token.toString().toLowerCase();

                if (isString) {
                    // The only escape is a backslash before a double quote: the quote takes the
                    // backslash's place and is skipped, so 'a\"b' reads as a"b.
                    if (c == '\\' && text.charAt(pos + 1) == '\"') {    // escaped
                        token.setCharAt(token.length() - 1, '\"');
                        pos++;
                    } else if (c == quote) {    // end of string
                        token.deleteCharAt(token.length() - 1);
                        gotToken = true;
                    }
                }


                // atEnd is true on the last input character, and next is the following character,
                // or 0 when there is none.
                boolean atEnd = (pos >= text.length() - 1);
                char next = (pos < text.length() - 1) ? text.charAt(pos + 1) : 0;

                // decide if the token ends here: a name ends at the next character that cannot continue it,
                // anything else ends unless the next character extends it to a known operator.
                if (!atEnd && !gotToken) {
                    {
                        if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '$') {
                            atEnd = (!(Character.isLetterOrDigit(next) || next == '$'));
                        } else {
                            // Example: after '<' in "<=3" the next character '=' forms the known
                            // operator "<=", so atEnd stays false and '=' is read too; after '='
                            // the next character is a digit, so the operator ends there.
                            atEnd = ((Character.isLetterOrDigit(next) || Character.isWhitespace(next)) || OPERATORS.get(s + Character.toLowerCase(text.charAt(pos + 1))) == null);
                        }
                    }
                }

                // scan4var marks a name whose next character ends it; ':' and '$' do not end it,
                // so such a name is read further before any lookup.
                boolean scan4var = ((resolver != null) && isName && (next != ':') && (next != '$') && !Character.isLetterOrDigit(next));
                Object[] vals = null;
                // An operator text ends the token once it can grow no further, words such as "and"
                // included.
                if (!isString && atEnd && OPERATORS.get(s) != null) {
                    gotToken = true;
                } else {
                    // A token that is not a number, string or operator is looked up when it ends;
                    // if the resolver knows nothing (null), the token ends and later becomes
                    // NAME_ERROR.
                    if (!isNum && !isString && atEnd && (resolver != null) && (OPERATORS.get(s) == null)) {
                        vals = resolver.lookup(token.toString());
                        if (vals == null)
                            gotToken = true;
                    }

                    // A number accepts one '.' and one 'E'; any other non-digit is removed and pos
                    // stepped back, so the pos++ below leaves the cursor on that character. In
                    // "3+2" the '+' is read, dropped, and returned by the next call.
                    if (isNum && !Character.isDigit(c)) {
                        if (c == '.' && !floatNum) {
                            floatNum = true;
                        } else if (c == 'E' && !expframe) {
                            expframe = true;
                        } else {
                            gotToken = true;
                            token.deleteCharAt(token.length() - 1);
                            pos--;
                        }
                    }
                }

                // This lookup also runs for operator words such as "sum" or "and", so a resolver
                // that returns values for such a word overrides the operator. Resolved values
                // return as tokens, pos first stepping past the name's last character.
                if (scan4var) {
                    if (vals == null) {
                        vals = resolver.lookup(token.toString());
                    }
                    if (vals != null) {
                        pos++;
                        return tokensFrom(vals);
                    }
                    if (token.toString().indexOf(' ') != -1 || token.toString().indexOf('(') != -1 || token.toString().indexOf(')') != -1 || token.toString().indexOf(',') != -1) {
                        net.evsavo.env.Diagnostics.report();
                        pos++;
                        return new Token[] { new StringLiteral(NAME_ERROR) };
                    }
                }

                pos++;
            }

            // A name that the loop left unfinished at the end of the input gets one more lookup.
            if (!gotToken && (resolver != null) && isName) {
                Object[] val = resolver.lookup(token.toString());
                if (val != null)
                    return tokensFrom(val);
            }

            // The isString flag is passed as escaped so that operator words inside quotes stay
            // strings.
            Token tk = toToken(token.toString(), isString);
            // a string that is not a closed quoted string is an unknown name unless it is an error value
            if (!(isString && gotToken) && tk instanceof StringLiteral) {
                // Unquoted or unclosed text that did not become an operator, boolean or number is
                // an unknown name, unless it starts with '#', in which case it is kept as an error
                // value.
                if (((StringLiteral) tk).value.startsWith("#"))
                    return new Token[] { tk };
                else
                    return new Token[] { new StringLiteral(NAME_ERROR) };
            } else
                return new Token[] { tk };
        }

        /**
         * Interleaves the resolved values with comma tokens, n values giving 2n-1 tokens, so {1,
         * 2.5} becomes 1 , 2.5; inside a function's parentheses the commas split them into
         * separate arguments. Each value goes through toToken unescaped, so a string value that
         * spells an operator becomes that operator.
         */
        private static Token[] tokensFrom(Object[] vals) {
            Token[] tokens = new Token[vals.length * 2 - 1];
            for (int i = 0; i < tokens.length; i+=2) {
                tokens[i] = toToken(vals[i/2], false);
                if (i < tokens.length - 1)
                    tokens[i + 1] = toToken(",", false);
            }
            return tokens;
        }
    }

    // Classes below this comment represent all of the tokens.
    // Their base class contains members which assist with the construction of the tree

    private static abstract class Token {
        /**
         * This token's precedence - the lower the number the tighter the token binds.
         * A value of 0 is used for values and parenthesis.
         */
        private int precedence;

        // list of child nodes - binary operators have 2, not has 1 and functions any number
        protected ArrayList<Token> operands = new ArrayList<Token>();

        // each token knows it's parent
        private Token parent;

        /**
         * @param prec the precedence
         */
        public Token(int prec) {
            // Precedences used: 0 for values and parentheses, 1 for functions and parenthesized
            // groups, 2 for * / %, 3 for + -, 4 for comparisons, 5 for and, or and not, and 100
            // for the comma.
            precedence = prec;
        }

        /**
         * Must return a new instance of exactly the same class as this is.
         * Used at parsing time of each expression so that each token has it's own children.
         * For literals an UnsupportedOperationException is thrown
         * @return a clean version of the class.
         */
        public abstract Token copy();

        /**
         * A missing slot gives null rather than an exception; buildTree and NotOperator test for
         * that null.
         */
        public Token getOperand(int i) {
            if (operands.size() <= i)
                return null;
            else
                return operands.get(i);
        }

        /**
         * An index equal to the current size appends; buildTree only ever sets slots 0 and 1.
         * Recording the parent is what lets buildTree climb the tree and splice a node into its
         * parent's slot.
         */
        public void setOperand(int i, Token tk) {
            if (operands.size() <= i)
                operands.add(i, tk);
            else
                operands.set(i, tk);
            tk.setParent(this);    // each node knows about it's parent - helps build tree
        }

        public Token getParent() {
            return parent;
        }

        public void setParent(Token parent) {
            this.parent = parent;
        }

        public int getPrecedence() {
            return precedence;
        }

        public void setPrecedence(int p) {
            precedence = p;
        }

        /**
         * Returns if this token is a prefix operator. For most all classes this will be false.
         * However the not operator and the functions will return true.
         *
         * @return if this token is a prefix operator
         */
        public boolean isPrefix() {
            return false;
        }

        /**
         * Computes this node's value by first evaluating its operands; the result is a Long,
         * Double, Boolean, String or null.
         */
        abstract Object evaluate2();

        /**
         * Returns if this token is a value (a literal) rather than an operator or function.
         * @return if this token is an operand
         */
        boolean isOperand() {
            // buildTree attaches a token that is an operand as a child of the current node and
            // places every other token as an operator.
            return false;
        }

        /**
         * Helper function for adding a child operand to the end of the list of operands - used during parsing only.
         * Also sets up parent
         * @param child the operand to add
         */
        void addOperand(Token child) {
            // Unlike setOperand, this appends after any existing operands, which is how a function
            // gathers any number of arguments.
            child.setParent(this);
            operands.add(child);
        }
    }


    /**
     * Values have precedence 0, and setOperand throws so a value can never receive children; that
     * throw is how two adjacent values are rejected.
     */
    private static abstract class Literal extends Token {
        Literal() {
            super(0);
        }

        /**
         * Only LongLiteral and DoubleLiteral override negate, which the prefix-minus pass in
         * evaluate calls.
         */
        public void negate() {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Cannot call this for types other than long or double");
        }

        public void setOperand(int i, Token tk) {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Cannot have two literals in a row");
        }

        public void insertOperand(int i, Token tk) {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Cannot have two literals in a row");
        }
    }

    /**
     * Stands for a null value given to toToken and evaluates to 0, yet the functions skip it, so
     * sum, average, count, max and min ignore it. It extends Token directly, so isOperand is
     * false, while the prefix pass in evaluate counts it as a value.
     */
    private static class NullLiteral  extends Token {
        public NullLiteral() {
            super(0);
        }

        public Token copy() {
            return new NullLiteral();
        }

        boolean isOperand() {
            return false;
        }

        Object evaluate2() {
            return Long.valueOf(0L);
        }
    }

    private static class StringLiteral extends Literal {
        String value;

        StringLiteral(String val) {
            value = val;
        }

        public Token copy() {
            throw new UnsupportedOperationException("not an op");
        }

        boolean isOperand() {
            return true;
        }

        Object evaluate2() {
            return value;
        }
    }

    private static class DoubleLiteral extends Literal {
        double value;

        public DoubleLiteral(Double n) {
            value = n;
        }

        public DoubleLiteral(String token) {
            value = Double.parseDouble(token);
        }

        public Token copy() {
            throw new UnsupportedOperationException("not an op");
        }

        public void negate() {
            value = -value;
        }

        boolean isOperand() {
            return true;
        }

        Object evaluate2() {
            return Double.valueOf(value);
        }
    }

    private static class LongLiteral extends Literal {
        long value;

        public LongLiteral(Long n) {
            value = n;
        }

        public LongLiteral(String token) {
            value = Long.parseLong(token);
        }

        public Token copy() {
            throw new UnsupportedOperationException("not an op");
        }

        public void negate() {
            value = -value;
        }

        boolean isOperand() {
            return true;
        }

        Object evaluate2() {
            return Long.valueOf(value);
        }
    }

    private static class BooleanLiteral extends Literal {
        boolean value;

        public BooleanLiteral(boolean val) {
            value = val;
        }

        public Token copy() {
            throw new UnsupportedOperationException("not an op");
        }

        boolean isOperand() {
            return true;
        }

        Object evaluate2() {
            return (value) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Parentheses serve only as delimiters that buildTree consumes; evaluate2 throws if one is
     * ever evaluated.
     */
    private static class OpenParenToken extends Token {
        public OpenParenToken() {
            super(0);
        }

        public Token copy() {
            return new OpenParenToken();
        }

        Object evaluate2() {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    private static class CloseParenToken extends Token {
        public CloseParenToken() {
            super(0);
        }

        public Token copy() {
            return new CloseParenToken();
        }

        Object evaluate2() {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    private static class CommaToken extends Token {
        public CommaToken() {
            // The comma's precedence is never compared, because buildTree handles a comma as an
            // argument delimiter before any precedence test.
            super(100);
        }

        public Token copy() {
            return new CommaToken();
        }

        Object evaluate2() {
            throw new IllegalArgumentException("ContosoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    /**
     * buildTree checks only for VariadicFunction, to collect arguments when '(' follows; the other
     * two bases just group the operators.
     */
    private static abstract class ArithmeticOperator extends Token {
        public ArithmeticOperator(int prec) {
            super(prec);
        }
    }

    private static abstract class BinaryOperator extends Token {
        public BinaryOperator(int prec) {
            super(prec);
        }
    }
    private static abstract class VariadicFunction extends Token {
        public VariadicFunction(int prec) {
            super(prec);
        }
    }

    private static class MultiplyOperator extends ArithmeticOperator {
        public MultiplyOperator() {
            super(2);
        }

        public Token copy() {
            return new MultiplyOperator();
        }

        /**
         * Two longs give a long, wrapping on overflow; a long and a double give a double, so 2*2.5
         * = 5.0; any other operand, error strings included, throws.
         */
        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            if ((o1 instanceof Long) && (o2 instanceof Long))
                return (Long) o1 * (Long) o2;
            else if (((o1 instanceof Long) || (o1 instanceof Double)) && ((o2 instanceof Long) || (o2 instanceof Double)))
                return ((Number) o1).doubleValue() * ((Number) o2).doubleValue();
            else
                throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only perform arithmetic on numbers");
        }
    }

    private static class DivideOperator extends ArithmeticOperator {
        public DivideOperator() {
            super(2);
        }

        public Token copy() {
            return new DivideOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            try {
                // Long division stays long only when exact, so 6/3 = 2, while 7/2 falls through to
                // double division and gives 3.5; a long zero divisor gives DIV0_ERROR.
                if ((o1 instanceof Long) && (o2 instanceof Long)) {
                    long l1 = (Long) o1;
                    long l2 = (Long) o2;
                    if (l2 == 0)
                        return DIV0_ERROR;
                    else if ((l1 % l2) == 0)
                        return l1 / l2;
                }

                // A non-number operand passes an error string through, the left one first, and
                // otherwise throws; a double divisor of 0.0 goes through plain double division.
                if (!((o1 instanceof Long) || (o1 instanceof Double)) || !((o2 instanceof Long) || (o2 instanceof Double))) {
                    if ((o1 instanceof String) && ((String) o1).startsWith("#"))
                        return o1;
                    else if ((o2 instanceof String) && ((String) o2).startsWith("#"))
                        return o2;
                    else
                        throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only perform arithmetic on numbers");
                }

                return ((Number) o1).doubleValue() / ((Number) o2).doubleValue();
            } catch (ArithmeticException e) {
                return DIV0_ERROR;
            }
        }
    }

    private static class ModuloOperator extends ArithmeticOperator {
        public ModuloOperator() {
            super(2);
        }

        public Token copy() {
            return new ModuloOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Two longs use the long remainder and other numeric pairs the double remainder, so
            // 7.5 % 2 = 1.5; non-numbers throw rather than returning an error string.
            if ((o1 instanceof Long) && (o2 instanceof Long))
                return (Long) o1 % (Long) o2;

            if (!((o1 instanceof Long) || (o1 instanceof Double)) || !((o2 instanceof Long) || (o2 instanceof Double)))
                throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only perform arithmetic on numbers");

            return ((Number) o1).doubleValue() % ((Number) o2).doubleValue();
        }
    }

    private static class AddOperator extends ArithmeticOperator {
        public AddOperator() {
            super(3);
        }

        public Token copy() {
            return new AddOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Unlike multiply and divide, a non-numeric operand gives VALUE_ERROR instead of an
            // exception, so "'a'+1" yields "#VALUE!".
            if ((o1 instanceof Long) && (o2 instanceof Long))
                return (Long) o1 + (Long) o2;
            else if (((o1 instanceof Long) || (o1 instanceof Double)) && ((o2 instanceof Long) || (o2 instanceof Double)))
                return ((Number) o1).doubleValue() + ((Number) o2).doubleValue();
            else
                return VALUE_ERROR;
        }
    }

    private static class SubtractOperator extends ArithmeticOperator {
        public SubtractOperator() {
            super(3);
        }

        public Token copy() {
            return new SubtractOperator();
        }


        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Same type rules as AddOperator: long minus long stays long, mixed numbers give a
            // double, anything else VALUE_ERROR.
            if ((o1 instanceof Long) && (o2 instanceof Long))
                return (Long) o1 - (Long) o2;
            else if (((o1 instanceof Long) || (o1 instanceof Double)) && ((o2 instanceof Long) || (o2 instanceof Double)))
                return ((Number) o1).doubleValue() - ((Number) o2).doubleValue();
            else
                return VALUE_ERROR;
        }
    }

    private static class EqualOperator extends BinaryOperator {
        public EqualOperator() {
            super(4);
        }

        public Token copy() {
            return new EqualOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Booleans and longs compare by value, and mixed numbers as doubles, so 2 == 2.0 is
            // true. A NAME_ERROR on either side becomes the result. Any other pair compares by
            // text, so 'abc' == 'abc' is true and 1 == true is false.
            if ((o1 instanceof Boolean) && (o2 instanceof Boolean))
                return (((Boolean) o1).booleanValue() == ((Boolean) o2).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
            else if ((o1 instanceof Long) && (o2 instanceof Long))
                return (((Long) o1).longValue() == ((Long) o2).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            else if (((o1 instanceof Long) || (o1 instanceof Double)) && ((o2 instanceof Long) || (o2 instanceof Double)))
                return (((Number) o1).doubleValue() == ((Number) o2).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            else if ((o1 instanceof String) && o1.equals(NAME_ERROR))
                return o1;
            else if ((o2 instanceof String) && o2.equals(NAME_ERROR))
                return o2;
            else
                return (o1.toString().equals(o2.toString())) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static class NotEqualOperator extends BinaryOperator {
        public NotEqualOperator() {
            super(4);
        }

        public Token copy() {
            return new NotEqualOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Same comparisons as EqualOperator, except that NAME_ERROR is not passed through; it
            // is compared as text like any other string.
            if ((o1 instanceof Boolean) && (o2 instanceof Boolean))
                return (((Boolean) o1).booleanValue() != ((Boolean) o2).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
            if ((o1 instanceof Long) && (o2 instanceof Long))
                return (((Long) o1).longValue() != ((Long) o2).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            else if (((o1 instanceof Long) || (o1 instanceof Double)) && ((o2 instanceof Long) || (o2 instanceof Double)))
                return (((Number) o1).doubleValue() != ((Number) o2).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            else
                return (!o1.toString().equals(o2.toString())) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static class LessThanOperator extends BinaryOperator {
        public LessThanOperator() {
            super(4);
        }

        public Token copy() {
            return new LessThanOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Only numbers are compared, mixed pairs as doubles; any other operand gives
            // VALUE_ERROR rather than an exception.
            if ((o1 instanceof Long) && (o2 instanceof Long))
                return (((Long) o1).longValue() < ((Long) o2).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            else if (((o1 instanceof Long) || (o1 instanceof Double)) && ((o2 instanceof Long) || (o2 instanceof Double)))
                return (((Number) o1).doubleValue() < ((Number) o2).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            else
                return VALUE_ERROR;
        }
    }

    private static class GreaterThanOperator extends BinaryOperator {
        public GreaterThanOperator() {
            super(4);
        }

        public Token copy() {
            return new GreaterThanOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Numeric pairs only, as in LessThanOperator; other operands give VALUE_ERROR.
            if ((o1 instanceof Long) && (o2 instanceof Long))
                return (((Long) o1).longValue() > ((Long) o2).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            else if (((o1 instanceof Long) || (o1 instanceof Double)) && ((o2 instanceof Long) || (o2 instanceof Double)))
                return (!(((Number) o1).doubleValue() <= ((Number) o2).doubleValue())) ? Boolean.TRUE : Boolean.FALSE;
            else
                return VALUE_ERROR;
        }
    }

    private static class LessEqualOperator extends BinaryOperator {
        public LessEqualOperator() {
            super(4);
        }

        public Token copy() {
            return new LessEqualOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Numeric pairs only, as in LessThanOperator; other operands give VALUE_ERROR.
            if ((o1 instanceof Long) && (o2 instanceof Long))
                return (((Long) o1).longValue() <= ((Long) o2).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            else if (((o1 instanceof Long) || (o1 instanceof Double)) && ((o2 instanceof Long) || (o2 instanceof Double)))
                return (!(((Number) o1).doubleValue() > ((Number) o2).doubleValue())) ? Boolean.TRUE : Boolean.FALSE;
            else
                return VALUE_ERROR;
        }
    }

    private static class GreaterEqualOperator extends BinaryOperator {
        public GreaterEqualOperator() {
            super(4);
        }

        public Token copy() {
            return new GreaterEqualOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Numeric pairs only, as in LessThanOperator; other operands give VALUE_ERROR.
            if ((o1 instanceof Long) && (o2 instanceof Long))
                return (((Long) o1).longValue() >= ((Long) o2).longValue()) ? Boolean.TRUE : Boolean.FALSE;
            else if (((o1 instanceof Long) || (o1 instanceof Double)) && ((o2 instanceof Long) || (o2 instanceof Double)))
                return (((Number) o1).doubleValue() >= ((Number) o2).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            else
                return VALUE_ERROR;
        }
    }

    private static class AndOperator extends BinaryOperator {
        public AndOperator() {
            super(5);
        }

        public Token copy() {
            return new AndOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // Both operands are evaluated before the check, with no short-circuit; any non-boolean
            // gives VALUE_ERROR.
            if ((o1 instanceof Boolean) && (o2 instanceof Boolean))
                return (((Boolean) o1) && ((Boolean) o2)) ? Boolean.TRUE : Boolean.FALSE;
            else
                return VALUE_ERROR;
        }
    }

    private static class OrOperator extends BinaryOperator {
        public OrOperator() {
            super(5);
        }

        public Token copy() {
            return new OrOperator();
        }

        Object evaluate2() {
            Object o1 = getOperand(0).evaluate2();
            Object o2 = getOperand(1).evaluate2();

            // As in AndOperator, both sides are always evaluated, and a non-boolean gives
            // VALUE_ERROR.
            if ((o1 instanceof Boolean) && (o2 instanceof Boolean))
                return (((Boolean) o1) || ((Boolean) o2)) ? Boolean.TRUE : Boolean.FALSE;
            else
                return VALUE_ERROR;
        }
    }

    /**
     * Shares precedence 5 with and and or but is a prefix, so buildTree places it above the single
     * value that follows: "not true and false" groups as (not true) and false, which is false.
     */
    private static class NotOperator extends BinaryOperator {
        public NotOperator() {
            super(5);
        }

        public Token copy() {
            return new NotOperator();
        }

        public boolean isPrefix() {
            return true;
        }

        Object evaluate2() {
            // A second operand appears when a tighter operator follows not's value, as in "not 1
            // == 2", which throws here; "not (1 == 2)" gives true.
            if (getOperand(1) != null)
                throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only have 1 operand for not");

            Object o1 = getOperand(0).evaluate2();

            if (!(o1 instanceof Boolean))
                throw new IllegalArgumentException("ContosoSimpleEvaluator - Can only perform boolean operation on boolean values");
            else
                return (!((Boolean) o1)) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private static class SumFunction extends VariadicFunction {
        public SumFunction() {
            super(1);
        }

        public Token copy() {
            return new SumFunction();
        }

        public boolean isPrefix() {
            return true;
        }

        /**
         * The total stays a long while every operand is a long and switches to double at the first
         * other value, carrying the long total: sum(1, 2.5, 3) runs 1, then 3.5, then 6.5. An
         * error string is returned at once.
         */
        Object evaluate2() {
            long lsum = 0;
            double sum = 0F;
            boolean isLong = true;

            for (int i = 0; i < operands.size(); i++) {
                Token tk = operands.get(i);

                if (tk instanceof NullLiteral)
                    continue;

                Object t = tk.evaluate2();
                if ((t instanceof String) && ((String) t).startsWith("#"))
                    return t;

                if (isLong && !(t instanceof Long)) {
                    isLong = false;
                    sum = lsum;
                }

                if (isLong)
                    lsum += (Long) t;
                else
                    sum += ((Number) t).doubleValue();
            }

            return (isLong) ? (Object) lsum : (Object) sum;
        }
    }

    /**
     * Computes the average of the numeric operands. Returns a long if all are longs and the average is a whole number.
     */
    private static class AverageFunction extends VariadicFunction {
        /**
         * Number of numeric operands seen by evaluate2; each parse gets its own instance through
         * copy().
         */
        private int count = 0;

        public Token copy() {
            return new AverageFunction();
        }

        public AverageFunction() {
            super(1);
        }

        public boolean isPrefix() {
            return true;
        }

        Object evaluate2() {
            long lsum = 0;
            double sum = 0F;
            boolean isLong = true;

            for (int i = 0; i < operands.size(); i++) {
                Token tk = operands.get(i);

                if (tk instanceof NullLiteral)
                    continue;

                Object t = tk.evaluate2();
                if ((t instanceof String) && ((String) t).startsWith("#"))
                    return t;

                // Only a Double switches to double arithmetic; values that are neither numbers nor
                // errors are skipped and not counted.
                if (isLong && (t instanceof Double)) {
                    isLong = false;
                    sum = lsum;
                }

                if (isLong && (t instanceof Long)) {
                    lsum += (Long) t;
                    count++;
                } else if ((t instanceof Long) || (t instanceof Double)) {
                    sum += ((Number) t).doubleValue();
                    count++;
                }
            }
            // With no numeric operand there is nothing to divide by, so the result is DIV0_ERROR.
            if (count == 0)
                return DIV0_ERROR;
            // A long total divisible by the count stays a long, so average(2,4) = 3, while
            // average(1,2) = 1.5.
            if (isLong)
                if (lsum % count == 0)
                    return Long.valueOf(lsum / count);
                else
                    return (double) lsum / (double) count;
            return sum / (double) count;
        }
    }

    private static class CountFunction extends VariadicFunction {
        public CountFunction() {
            super(1);
        }

        public Token copy() {
            return new CountFunction();
        }

        public boolean isPrefix() {
            return true;
        }

        Object evaluate2() {
            // Counts operands that evaluate to a number; strings, error strings included, and
            // booleans are not counted, and no error is passed on.
            long count = 0;
            for (int i = 0; i < operands.size(); i++) {
                Token tk = operands.get(i);

                if (tk instanceof NullLiteral)
                    continue;

                Object t = tk.evaluate2();
                if ((t instanceof Long) || (t instanceof Double))
                    count++;
            }

            return count;
        }
    }

    private static class MaxFunction extends VariadicFunction {
        public MaxFunction() {
            super(1);
        }

        public Token copy() {
            return new MaxFunction();
        }

        public boolean isPrefix() {
            return true;
        }

        Object evaluate2() {
            // The running maximum is held in rl or rd, with useDouble telling which one; a mixed
            // comparison promotes the long, and the winning value fixes the result type. max(2,
            // 3.5, 4) moves from 2 to 3.5 and then to the long 4. Values that are neither numbers
            // nor errors are ignored; with no numbers the result is null.
            Double rd = null;
            Long rl = null;
            boolean useDouble = false;
            boolean first = true;

            for (int i = 0; i < operands.size(); i++) {
                Token tk = operands.get(i);
                if (tk instanceof NullLiteral)
                    continue;
                Object t = tk.evaluate2();
                if ((t instanceof String) && ((String) t).startsWith("#"))
                    return t;

                if (t instanceof Long) {
                    if (first) {
                        first = false;
                        useDouble = false;
                        rl = (Long) t;
                    } else if (!useDouble) {
                        if (rl < (Long) t)
                            rl = (Long) t;
                    } else {
                        if (rd < (Long) t) {
                            useDouble = false;
                            rl = (Long) t;
                        }
                    }
                }
                if (t instanceof Double) {
                    if (first) {
                        first = false;
                        useDouble = true;
                        rd = (Double) t;
                    } else if (useDouble) {
                        if (rd < (Double) t)
                            rd = (Double) t;
                    } else {
                        if (rl < (Double) t) {
                            useDouble = true;
                            rd = (Double) t;
                        }
                    }
                }
            }

            return (useDouble) ? (Object) rd : (Object) rl;
        }
    }

    private static class MinFunction extends VariadicFunction {
        public MinFunction() {
            super(1);
        }

        public Token copy() {
            return new MinFunction();
        }

        public boolean isPrefix() {
            return true;
        }

        Object evaluate2() {
            // Mirrors MaxFunction but keeps the smallest value: min(3, 2.5, 1) moves from 3 to 2.5
            // and ends with the long 1; with no numbers the result is null.
            Double rd = null;
            Long rl = null;
            boolean useDouble = false;
            boolean first = true;

            for (int i = 0; i < operands.size(); i++) {
                Token tk = operands.get(i);
                if (tk instanceof NullLiteral)
                    continue;
                Object t = tk.evaluate2();
                if ((t instanceof String) && ((String) t).startsWith("#"))
                    return t;

                if (t instanceof Long) {
                    if (first) {
                        first = false;
                        useDouble = false;
                        rl = (Long) t;
                    } else if (!useDouble) {
                        if (rl > (Long) t)
                            rl = (Long) t;
                    } else {
                        if (rd > (Long) t) {
                            useDouble = false;
                            rl = (Long) t;
                        }
                    }
                }
                if (t instanceof Double) {
                    if (first) {
                        first = false;
                        useDouble = true;
                        rd = (Double) t;
                    } else if (useDouble) {
                        if (rd > (Double) t)
                            rd = (Double) t;
                    } else {
                        if (rl > (Double) t) {
                            useDouble = true;
                            rd = (Double) t;
                        }
                    }
                }
            }

            return (useDouble) ? (Object) rd : (Object) rl;
        }
    }


    /**
     * Test code that reads in values from the command line.
     *
     * @param args command line arguments
     */
    public static void main(String args[]) {
        // The single argument is evaluated without a resolver and the boolean printed; a
        // non-boolean result ends in the IllegalArgumentException from evaluateBoolean.
        if (args.length != 1) {
            System.out.println("usage: SimpleEvaluator boolean_expression");
            return;
        }

        System.out.println("\"" + args[0] + "\" is " + evaluateBoolean(args[0], null));
    }
}
