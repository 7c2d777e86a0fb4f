package net.evsavo.util.macro;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.EquationException;
import net.evsavo.env.ExcelNumberFormat;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.TextUtil;
import net.evsavo.xmlreport.ReportTagProcessor;

import org.apache.log4j.Logger;

/**
 * Class that resolves simple Excel/JavaScript equations and other macros.
 * Types of macros currently supported:<br><tt>
 * Simple boolean expressions - "12 &lt; 12"<br>
 * Simple equations - "12*3-13"<br>
 * Variables - "${price}"<br>
 * </tt>
 */
public class MacroEvaluator {
    /**
     * Error values travel through evaluation as ordinary strings. Division, SUM, AVERAGE, MAX and
     * MIN return any operand string that starts with '#' unchanged instead of computing, and the
     * parser keeps unknown text that starts with '#' as it is.
     */
    public static final String DIV_0 = "#DIV/0!";
    public static final String UNKNOWN_CELL = "#NAME?";
    public static final String NOT_A_NUMBER = "#NUM!";
    public static final String WRONG_TYPE = "#VALUE!";
    public static final String NO_VALUE = "#N/A";
    public static final String CIRCULAR = "#CIRCULAR!";

    /**
     * Any new error constant must be listed here as well, or isErrorString misses it.
     */
    private static final String[] ERROR_STRINGS = {
            DIV_0, UNKNOWN_CELL, NOT_A_NUMBER, WRONG_TYPE, NO_VALUE, CIRCULAR
    };

    /** Return true if this is one of the standard Excel error strings (see the constants above). */
    public static boolean isErrorString(String str) {
        // The match is exact and case-sensitive, and null is not an error string.
        for (String err : ERROR_STRINGS) {
            if (err.equals(str))
                return true;
        }

        return false;
    }

    /**
     * The different category names of the function returned by the getFunctions() method. For reference.
     */
    public static final String[] CATEGORIES =
            {"Date & Time", "Math & Trig", "Statistical", "Database", "Text", "Logical", "Custom"};

    private static Logger logger = Logger.getLogger(MacroEvaluator.class);

    /**
     * Maps each lowercased function or operator name to a prototype token. Prototypes are never
     * placed in a tree: toToken builds a new instance for every occurrence, because each token
     * holds its own children and parent link.
     */
    private static Map tokenPrototypes;
    /**
     * Holds the no-argument constructor of each built-in prototype class, keyed by the lowercased
     * name found in the formula. Custom tokens are copied through their own constructor and are
     * never stored here.
     */
    private static Map constructorCache;

    /**
     * Interface defines the one method to resolve variables. Note whatever variables are resolved must be resolved to
     * Java classes, not Excel ones - so "String", "Double", etc, not "Text" and "Numeric".
     */
    public static interface VariableEval {
        /**
         * Called to resolve a variable so we can evaluate it. Note whatever variables are resolved must be resolved to
         * Java classes, not Excel ones - so "String", "Double", etc, not "Text" and "Numeric". If you return 2 or more
         * objects (an array), then the returned list will be e.g.: "Object1, Object2, Object3" (don't worry about using
         * parens, etc).
         *
         * @param varname the name of the variable we did not define. Never null.
         * @return the string value to use in the evaluation. Null if the variable is undefined.
         */
        public Object[] resolve(String varname);
    }

    /**
     * Load all the default tokens.
     */
    static {
        // Any later put under the same lowercased name replaces the earlier prototype; for
        // example, a custom function called "sum" replaces the built-in SUM.
        tokenPrototypes = new HashMap();
        tokenPrototypes.put("(", new OpenParenToken());
        tokenPrototypes.put(")", new CloseParenToken());
        tokenPrototypes.put(",", new CommaToken());

        // Aliases are separate instances of one class: "=", "==" and "eq" all give EqualsToken.
        // Word forms such as "and" or "mod" match in any case, because every lookup lowercases the
        // text.
        tokenPrototypes.put("*", new MultToken());
        tokenPrototypes.put("/", new DivToken());
        tokenPrototypes.put("div", new DivToken());
        tokenPrototypes.put("%", new ModToken());
        tokenPrototypes.put("mod", new ModToken());
        tokenPrototypes.put("+", new AddToken());
        tokenPrototypes.put("-", new SubToken());
        tokenPrototypes.put("=", new EqualsToken());
        tokenPrototypes.put("==", new EqualsToken());
        tokenPrototypes.put("eq", new EqualsToken());
        tokenPrototypes.put("!=", new NotEqualsToken());
        tokenPrototypes.put("ne", new NotEqualsToken());
        tokenPrototypes.put("<", new LessThanToken());
        tokenPrototypes.put("lt", new LessThanToken());
        tokenPrototypes.put(">", new GreaterThanToken());
        tokenPrototypes.put("gt", new GreaterThanToken());
        tokenPrototypes.put("<=", new LessThanEqualsToken());
        tokenPrototypes.put("le", new LessThanEqualsToken());
        tokenPrototypes.put(">=", new GreaterThanEqualsToken());
        tokenPrototypes.put("ge", new GreaterThanEqualsToken());
        tokenPrototypes.put("&&", new AndToken());
        tokenPrototypes.put("and", new AndToken());
        tokenPrototypes.put("||", new OrToken());
        tokenPrototypes.put("or", new OrToken());
        tokenPrototypes.put("!", new NotToken());
        tokenPrototypes.put("not", new NotToken());

        //  functions
        tokenPrototypes.put("abs", new AbsToken());
        tokenPrototypes.put("average", new AverageToken());
        tokenPrototypes.put("contains", new ContainsToken());
        tokenPrototypes.put("count", new CountToken());
        tokenPrototypes.put("data", new DataToken());
        tokenPrototypes.put("datedata", new DateDataToken());
        tokenPrototypes.put("date", new DateToken());
        tokenPrototypes.put("if", new IfToken());
        tokenPrototypes.put("indexof", new IndexOfToken());
        tokenPrototypes.put("lastindexof", new LastIndexOfToken());
        tokenPrototypes.put("max", new MaxToken());
        tokenPrototypes.put("mid", new MidToken());
        tokenPrototypes.put("min", new MinToken());
        tokenPrototypes.put("now", new NowToken());
        tokenPrototypes.put("substring", new SubstringToken());
        tokenPrototypes.put("sum", new SumToken());
        tokenPrototypes.put("time", new TimeToken());
        tokenPrototypes.put("trim", new TrimToken());
        tokenPrototypes.put("datespan", new DateSpanToken());
        tokenPrototypes.put("timespan", new TimeSpanToken());
        tokenPrototypes.put("power", new PowerToken());

        // "true", "false" and "null" are function tokens, so an unquoted TRUE becomes a TrueToken.
        // The same text in quotes skips the name lookup and becomes a BooleanToken in toToken.
        tokenPrototypes.put("null", new NullFunctionToken());
        tokenPrototypes.put("true", new TrueToken());
        tokenPrototypes.put("false", new FalseToken());
        tokenPrototypes.put("upper", new UpperToken());
        tokenPrototypes.put("lower", new LowerToken());
        tokenPrototypes.put("len", new LenToken());
        tokenPrototypes.put("value", new ValueFuncToken());

        constructorCache = new HashMap();

        SystemWrapper.registerCustomFunctions();
        SystemWrapper.loadUserCustomFunctions();
    }

    /**
     * Register all the custom functions (i.e. static methods) of the specified object.
     *
     * @param customObject is the object instance defining the custom functions (i.e. static methods) to be
     *                     made available within the macro equation parsing.
     */
    public static void registerCustomFunctions(Object customObject) {
        // Metadata is read from public fields with get(null), so those fields must be static. They
        // are parallel arrays named functionName, functionFullName, functionDescription,
        // functionNumberOfArgument, functionArgumentName, functionArgumentDescription and
        // functionArgumentType, with one index per function.
        Class customClass = customObject.getClass();
        Field[] customFields = customClass.getFields();

        String[] customFunctionNames = null;
        String[] customFunctionFullNames = null;
        String[] customFunctionDescriptions = null;
        Integer[] customFunctionNumberOfArguments = null;
        String[][] customFunctionArgumentNames = null;
        String[][] customFunctionArgumentDescriptions = null;
        String[][] customFunctionArgumentTypes = null;

        try {
            for (int j = 0; j < customFields.length; j++) {
                String currentName = customFields[j].getName();

                if (currentName.compareTo("functionName") == 0)
                    customFunctionNames = (String[]) customFields[j].get(null);
                else if (currentName.compareTo("functionFullName") == 0)
                    customFunctionFullNames = (String[]) customFields[j].get(null);
                else if (currentName.compareTo("functionDescription") == 0)
                    customFunctionDescriptions = (String[]) customFields[j].get(null);
                else if (currentName.compareTo("functionNumberOfArgument") == 0)
                    customFunctionNumberOfArguments = (Integer[]) customFields[j].get(null);
                else if (currentName.compareTo("functionArgumentName") == 0)
                    customFunctionArgumentNames = (String[][]) customFields[j].get(null);
                else if (currentName.compareTo("functionArgumentDescription") == 0)
                    customFunctionArgumentDescriptions = (String[][]) customFields[j].get(null);
                else if (currentName.compareTo("functionArgumentType") == 0)
                    customFunctionArgumentTypes = (String[][]) customFields[j].get(null);
            }

            // Every declared method is registered, whatever its modifiers, including helpers not
            // listed in functionName. Those get their lowercased method name as display name, no
            // metadata, and an argument count taken from the signature. Overloads share one
            // lowercased key, so the one getDeclaredMethods lists last wins.
            Method[] methods = customClass.getDeclaredMethods();

            for (int i = 0; i < methods.length; i++) {
                String methodName = methods[i].getName().toLowerCase();
                Integer currentIndex = null;

                if (customFunctionNames != null) {
                    for (int j = 0; j < customFunctionNames.length; j++) {
                        // Matching ignores case. Once a method matches entry j, index j is read
                        // from every metadata array, so each array must be present and at least as
                        // long as functionName. Otherwise the exception ends the loop: methods
                        // handled earlier stay registered and the rest are skipped.
                        if (customFunctionNames[j] != null && methodName.compareTo(customFunctionNames[j].toLowerCase()) == 0) {
                            currentIndex = new Integer(j);
                            break;
                        }
                    }
                }

                if (currentIndex != null) {
                    tokenPrototypes.put(
                            methods[i].getName().toLowerCase(),
                            new CustomToken(
                                    methods[i],
                                    customFunctionNames[currentIndex.intValue()],
                                    customFunctionFullNames[currentIndex.intValue()],
                                    customFunctionDescriptions[currentIndex.intValue()],
                                    customFunctionNumberOfArguments[currentIndex.intValue()],
                                    customFunctionArgumentNames[currentIndex.intValue()],
                                    customFunctionArgumentDescriptions[currentIndex.intValue()],
                                    customFunctionArgumentTypes[currentIndex.intValue()]));
                } else {
                    tokenPrototypes.put(methods[i].getName().toLowerCase(),
                            new CustomToken(methods[i], methods[i].getName().toLowerCase(), null, null, new Integer(methods[i].getParameterTypes().length), null, null, null));
                }
            }
        }
        catch (Exception ex) {
            // Registration failures are only logged at debug level; the caller sees no exception.
            if (logger.isDebugEnabled())
                logger.debug("Failed to load default Evsavo custom functions. Message = " + ex.getMessage() + ".");
        }
    }

    /**
     * Register a custom function on the engine.
     *
     * @param customObject           is the object instance defining the method for our custom function.
     * @param name                   is the name of the custom function you would like to register on the engine.
     * @param fullName               is the full usage name of the custom function.
     * @param description            is the description of the custom function.
     * @param argumentNames          is the names for the arguments for this custom function.
     * @param argumentDescriptions   is the descriptions for the arguments for this custom function.
     * @param argumentTypes          is the types for the arguments for this custom function.
     */
    public static void registerCustomFunction(Object customObject, String name, String fullName, String description, String[] argumentNames, String[] argumentDescriptions, String[] argumentTypes) {
        // When no declared method has the name, findMethod returns null. The NullPointerException
        // that follows in putCustomFunction is swallowed here, and the function is simply absent.
        try {
            putCustomFunction(findMethod(customObject, name), name, fullName, description, argumentNames, argumentDescriptions, argumentTypes);
        }
        catch (Exception ex) {
            if (logger.isDebugEnabled())
                logger.debug("Failed to load default Evsavo custom functions. Message = " + ex.getMessage());
        }
    }

    /**
     * Put a custom function on the engine.
     *
     * @param customMethod           is the Method instance defining the custom function.
     * @param name                   is the name of the custom function you would like to register on the engine.
     * @param fullName               is the full usage name of the custom function.
     * @param description            is the description of the custom function.
     * @param argumentNames          is the names for the arguments for this custom function.
     * @param argumentDescriptions   is the descriptions for the arguments for this custom function.
     * @param argumentTypes          is the types for the arguments for this custom function.
     */
    private static void putCustomFunction(Method customMethod, String name, String fullName, String description, String[] argumentNames, String[] argumentDescriptions, String[] argumentTypes) {
        // The argument count always comes from the Java signature, never from argumentNames. The
        // map key is the method's own lowercased name; the name parameter is kept only as the
        // display name that getName2 returns.
        CustomToken tmpToken = null;
        tmpToken = new CustomToken(
                customMethod,
                name,
                fullName,
                description,
                new Integer(customMethod.getParameterTypes().length),
                argumentNames,
                argumentDescriptions,
                argumentTypes);
        tokenPrototypes.put(customMethod.getName().toLowerCase(), tmpToken);
    }

    /**
     * Find the Method object for a custom function.
     *
     * @param customObject is the object instance defining the method for our custom function.
     * @param name         is the name of the custom function you would like to find.
     * @return the Method object for the custom method.
     */
    private static Method findMethod(Object customObject, String name) {
        // Compares names ignoring case and returns the first match in getDeclaredMethods order,
        // which is unspecified when overloads exist. Returns null when nothing matches.
        Method[] declaredMethods = customObject.getClass().getDeclaredMethods();

        for (int i = 0; i < declaredMethods.length; i++)
            if (declaredMethods[i].getName().toLowerCase().equals(name.toLowerCase()))
                return declaredMethods[i];

        return null;
    }

    /**
     * Evaluates a expression as a <code>Boolean</code> value. Returns the actual evaluated
     * result as an object.
     *
     * @param expression the expression to evaluate
     * @param eval       if non-null, this is used to convert any unresolved text into a value - e.g. $(amt). See VariableEval.
     * @param node       is the current Data node you are inside. Used for reporting script.
     * @param query      is the recordset object.  This is used for reporting script aggregate functions.
     * @param locale     is the locale for which we are processing.  Used to parse locale specific formats.
     * @param macroState is the state passed on to custom functions.
     * @return the current state of the evaluation as the boolean format of the evaluation.
     */
    public static boolean evaluateBoolean(String expression, VariableEval eval, DataSourceNode node, DataSourceNode[] query,
                                          Locale locale, IMacroState macroState) throws DataSourceException {
        // A null result reads as false, and a Boolean passes through. A String is accepted only
        // when it equals "true" or "false" ignoring case. Every other result reaches a Boolean
        // cast, and the ClassCastException is reported as an IllegalArgumentException that names
        // the result's class.
        Object result = null;
        try {
            result = evaluate(macroState, expression, eval, node, query, locale);
            if (result == null)
                return false;
            else if (result instanceof Boolean)
                return ((Boolean) result).booleanValue();
            else if (result instanceof Number && result == new Integer(0))
                return false;
            else if (result instanceof String)
                if (((String) result).toLowerCase().equals("true"))
                    return true;
                else if (((String) result).toLowerCase().equals("false"))
                    return false;
                else
                    return ((Boolean) result).booleanValue();
            else
                return ((Boolean) result).booleanValue();
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("evaluateBoolean(\"" + expression +
                    "\") = " + result + " class:" + (result == null ? "null" : result.getClass().getName()) +
                    ", requires a boolean result. ", ex);
        } catch (Exception ex) {
            // Every other failure, including the DataSourceException thrown by evaluate, also
            // surfaces as IllegalArgumentException.
            throw new IllegalArgumentException("evaluateBoolean(\"" + expression + "\")", ex);
        }
    }

    /**
     * Evaluates a expression as a <code>Boolean</code> value. Returns the actual evaluated
     * result as an object.
     *
     * @param expression the expression to evaluate
     * @param eval       if non-null, this is used to convert any unresolved text into a value - e.g. $(amt). See VariableEval.
     * @return the current state of the evaluation as the boolean format of the evaluation.
     */
    public static boolean evaluateBoolean(String expression, VariableEval eval) throws DataSourceException {
        // Passes a null node, query, locale and macroState. ${...} variables and DATA need a node,
        // so formulas that use them fail through this overload.
        return evaluateBoolean(expression, eval, null, null, null, null);
    }

    /**
     * Evaluate a string equation into its simplest state. This is the equivalent of the JavaScript "eval" method.
     * If the expression starts with a singlequote, anything after the singlequote will be returned, literally,
     * without any alteration. If the expression does not start with '=', it is returned unchanged. Otherwise
     * everything after the '=' is evaluated.
     *
     * @param macroState is the state passed on to custom functions. If null, a new one is created.
     * @param expression the expression to evaluate
     * @param eval       if non-null, this is used to convert any unresolved text into a value - e.g. $(amt). See VariableEval.
     * @param node       is the current Data node you are inside. Used for reporting script.
     * @param query      is the recordset object.  This is used for reporting script aggregate functions.
     * @param locale     is the locale for which we are processing.  Used to parse locale specific formats.
     * @return the current state of the evaluation as the object of the type returned by the evaluation.
     */
    public static Object evaluate(IMacroState macroState, String expression, VariableEval eval, DataSourceNode node, DataSourceNode[] query, Locale locale)
            throws DataSourceException {
        // A null expression fails at the first startsWith inside the try and, like every other
        // failure here, is reported as DataSourceException.
        Object result = null;
        try {
            if (logger.isDebugEnabled())
                logger.debug("evaluate( " + expression + ", " + eval + ", ...)");

            // Singlequote to force string. This is part of Excel macro syntax.
            if (expression.startsWith("'"))
                return expression.substring(1);

            // Text without a leading '=' is data, not a formula: "12*3" comes back as the string
            // "12*3".
            if (!expression.startsWith("="))
                return expression;

            // A bare "=" has nothing to evaluate and yields null.
            if (expression.equals("="))
                return null;

            //  must now start with an "=", strip this
            expression = expression.substring(1);
            if ((expression == null) || (expression.length() == 0))
                return WRONG_TYPE;

            // A name that eval resolves to n values becomes those values with n-1 commas between
            // them. Only whitespace after the '=' yields no tokens, and null is returned below.
            Parser tokens = new Parser(expression);
            List tokensList = new ArrayList();
            Token[] t;
            while ((t = tokens.next(eval)) != null)
                tokensList.addAll(Arrays.asList(t));

            Token lastToken = null;
            //  check for negative numbers
            int i = 0;
            // Unary minus is folded into the number that follows it before the tree is built.
            // buildTree has no notion of a one-operand minus. The loop stops one token short of
            // the end because it always looks one token ahead.
            while (i < tokensList.size() - 1) {
                Token current = (Token) (tokensList.get(i));
                // Every custom token visited here gets the caller's state, or a new state object
                // with null arguments when none was given. The last token is never visited.
                // CustomToken.calculate creates its own state when this field is still null.
                if (current instanceof CustomToken)
                    if (macroState != null)
                        ((CustomToken) current).macroState = macroState;
                    else
                        ((CustomToken) current).macroState = new ReportTagProcessor.EvsavoMacroState(null, null);

                // A "-" is unary when it comes first or follows anything other than a value or a
                // ")". "3*-2" becomes 3 * (-2), and "5--3" becomes 5 - (-3), which is 8. Before a
                // string, boolean or ${...} variable, folding reaches ValueToken.negate, which
                // throws. Before "(" or a function name, the minus stays a SubToken with no left
                // operand.
                if ((current instanceof SubToken) && (i == 0 || (!(lastToken instanceof ValueToken) && !(lastToken instanceof CloseParenToken)))) {
                    //  check next code for value
                    Token next = (Token) (tokensList.get(i + 1));
                    if (next instanceof ValueToken) {
                        tokensList.remove(i);
                        ((ValueToken) next).negate();
                    } else
                        i++;
                    // After folding, the index stays on the negated number, and the next pass
                    // records that number as lastToken.
                    lastToken = null;
                } else {
                    lastToken = current;
                    i++;
                }
            }

            if (tokensList.size() == 0)
                return null;

            // Only the first element of the root's result is returned, so a formula whose result
            // has several values, such as a bare DATA query, yields its first value.
            TokenReturn tokenRoot = buildTree(tokensList.iterator(), true, node, query, locale);
            result = tokenRoot.operand.evaluate4(node, query, locale)[0];

            if (logger.isDebugEnabled())
                logger.debug("evaluate( " + expression + ", " + eval + ", ...) = " + result + " ; "
                        + (result != null ? result.getClass().getName() : null));

            return EvsavoWrapper.unbox(result);
        } catch (Exception ex) {
            throw new DataSourceException("evaluate(\"" + expression + "\")", ex, 9);
        }
    }

    /**
     * Evaluate a string equation into its simplest state. This is the equivalent of the JavaScript "eval" method.
     * If the expression starts with a singlequote, anything after the singlequote will be returned, literally,
     * without any alteration. If the expression does not start with '=', it is returned unchanged. Otherwise
     * everything after the '=' is evaluated.
     *
     * @param expression the expression to evaluate
     * @param eval       if non-null, this is used to convert any unresolved text into a value - e.g. $(amt). See VariableEval.
     * @param macroState is the state passed on to custom functions. If null, a new one is created.
     * @return the current state of the evaluation as the object of the type returned by the evaluation.
     */
    public static Object evaluate(String expression, VariableEval eval, IMacroState macroState) throws DataSourceException {
        return evaluate(macroState, expression, eval, null, null, null);
    }

    /**
     * Evaluate a string equation into a FunctionInfo object.  The FunctionInfo object contains information (if any)
     * about the function (if any) which is located near the location you supply.
     *
     * @param expression the expression to evaluate.
     * @param eval       if non-null, this is used to convert any unresolved text into a value - e.g. $(amt). See VariableEval.
     * @param node       is the current Data node you are inside. Used for reporting script.
     * @param query      is the recordset object.  This is used for reporting script aggregate functions.
     * @param locale     is the locale for which we are processing.  Used to parse locale specific formats.
     * @param position   is the position of the function-text you would like to have data about.
     * @return a FunctionInfo object with information about the function whose text is near the location you supplied.
     */
    public static FunctionInfo evaluate(String expression, VariableEval eval, DataSourceNode node, DataSourceNode[] query, Locale locale, Number position)
            throws DataSourceException {
        // A bare "=" returns a FunctionInfo holding "=". A formula that tokenizes to nothing
        // returns null rather than a FunctionInfo.
        try {
            // Singlequote to force string. This is part of Excel macro syntax.
            if (expression.startsWith("'"))
                return new FunctionInfo(expression.substring(1));
            if (!(expression.startsWith("=")) || (expression.equals("=")))
                return new FunctionInfo(expression);

            //  Must now start with an "=" -- we need to strip it off.
            expression = expression.substring(1);
            // position indexes the text including the leading '=', so it drops by one once the '='
            // is gone. 0 stays 0, so positions 0 and 1 both point at the first character after the
            // '='. In "=IF(1==1,1,2)+1", position 4, the first "1" inside the parentheses, becomes
            // 3.
            position = position.intValue() != 0 ? new Integer(position.intValue() - 1) : position;

            if ((expression == null) || (expression.length() == 0))
                return new FunctionInfo("#VALUE!");

            // The tokens are the same as Parser would give; the parser also remembers the target
            // function and where it ends.
            FunctionParser parser = new FunctionParser(expression, position.intValue());
            List tokensList = new ArrayList();
            Token[] t;
            while ((t = parser.next(eval)) != null)
                tokensList.addAll(Arrays.asList(t));

            Token lastToken = null;

            int i = 0;
            // Same unary-minus folding as in evaluate(IMacroState, ...), without the custom-token
            // state step. Both loops must stay alike so that both overloads read a formula the
            // same way.
            while (i < tokensList.size() - 1) {
                Token current = (Token) (tokensList.get(i));

                if ((current instanceof SubToken) && (i == 0 || (!(lastToken instanceof ValueToken) && !(lastToken instanceof CloseParenToken)))) {
                    //  Negative number:
                    //  check next code for value:
                    Token next = (Token) (tokensList.get(i + 1));
                    if (next instanceof ValueToken) {
                        tokensList.remove(i);
                        ((ValueToken) next).negate();
                    } else
                        i++;
                    lastToken = null;
                } else {
                    lastToken = current;
                    i++;
                }
            }

            //  Is there anything left to process?
            if (tokensList.size() == 0)
                return null;

            //  Get the result of the non-function...
            TokenReturn tokenRoot = buildTree(tokensList.iterator(), true, node, query, locale);
            FunctionInfo fr = new FunctionInfo();

            //  Save the target-result:
            FuncToken t2 = parser.getTargetFunction();
            // With no function around the cursor, only the equation value is filled in. An
            // EquationException during evaluation becomes "" instead of an error.
            if (t2 == null) {
                try {
                    fr.setValue(tokenRoot.operand.evaluate4(node, query, locale)[0]);
                } catch (EquationException ex) {
                    fr.setValue("");
                }
                fr.setName(null);
                return fr;
            }

            // Searching back, up to and including the position where the target was chosen, for
            // "name(" ignoring case finds where the call starts. targetFunctionEnd is one past its
            // ")". With the cursor on the first "1" of "IF(1==1,1,2)+1", start is 0 and end is 12,
            // which gives "IF(1==1,1,2)".
            int targetFunctionPos = parser.getTargetFunctionPos();
            int targetFunctionStartPos = expression.toLowerCase().substring(0, Math.min(targetFunctionPos + 1, expression.length())).lastIndexOf(t2.getName2().toLowerCase() + "(");
            // If the target's ")" never arrives, targetFunctionEnd stays -1 and the substring
            // below throws. The failure is reported as DataSourceException.
            int targetFunctionEndPos = parser.getTargetFunctionEnd();
            String fullTargetFunction = expression.substring(targetFunctionStartPos, targetFunctionEndPos).trim();

            //  Try to get the raw args:
            int nestedLevel;
            String expr;
            List argsList = new ArrayList();
            expr = "";

            // Drops everything up to the first "(" and the final ")", leaving the raw argument
            // text, for example "1==1,1,2".
            fullTargetFunction = fullTargetFunction.substring(fullTargetFunction.indexOf("(") + 1, fullTargetFunction.length() - 1);
            nestedLevel = 0;
            i = 0;
            int quotesFound = 0;
            // Splits the raw text at commas that are outside nested parentheses and outside double
            // quotes. A quote preceded by a backslash does not toggle the quoted state. "1==1,1,2"
            // gives ["1==1", "1", "2"]. The arguments of CONTAINS("a,b","b") give ["\"a,b\"",
            // "\"b\""], with their quotes kept.
            while (i < fullTargetFunction.length()) {
                if (fullTargetFunction.charAt(i) == '(' && quotesFound == 0)
                    nestedLevel++;
                else if (fullTargetFunction.charAt(i) == ')' && quotesFound == 0)
                    nestedLevel--;

                if (fullTargetFunction.charAt(i) == '"')
                    if (i == 0)
                        quotesFound = Math.abs(quotesFound - 1);
                    else if (fullTargetFunction.charAt(i - 1) != '\\')
                        quotesFound = Math.abs(quotesFound - 1);

                if (fullTargetFunction.charAt(i) == ',' && nestedLevel == 0 && quotesFound == 0) {
                    argsList.add(argsList.size(), expr);
                    expr = "";
                } else
                    expr += fullTargetFunction.charAt(i);
                i++;
            }
            // An empty last argument adds no text, so "F(1,)" yields only ["1"].
            if (!expr.equals(""))
                argsList.add(argsList.size(), expr);

            //  Assign results:
            String[] argumentText = (String[]) argsList.toArray(new String[argsList.size()]);
            // Each argument is evaluated on its own, and an EquationException blanks only that
            // value. argumentText and argumentValue are built separately. A name that eval
            // resolves to several values adds several children but only one text.
            Object[] argumentValue = new Object[t2.getChildCount()];
            for (i = 0; i < t2.getChildCount(); i++) {
                try {
                    argumentValue[i] = t2.getChild(i).evaluate4(node, query, locale)[0];
                } catch (EquationException eqex) {
                    argumentValue[i] = "";
                }
            }

            // The whole equation is evaluated again after the arguments. An EquationException
            // blanks only this value; any other exception ends the call.
            try {
                fr.setValue(tokenRoot.operand.evaluate4(node, query, locale)[0]);
            } catch (EquationException eqex) {
                fr.setValue("");
            }
            fr.setName(t2.getName2());
            fr.setDescription(t2.getDescription());
            try {
                // The target's value is computed from its own subtree, separately from the whole
                // equation.
                fr.setDefaultValue(t2.evaluate4(node, query, locale)[0]);
            } catch (EquationException eqex) {
                fr.setDefaultValue("");
            }
            // For custom functions this count comes from the Java signature. Variadic built-ins
            // report -255.
            fr.setArity(t2.getNumberOfArguments().intValue());
            fr.setNames(t2.getArgumentNames());
            fr.setDescriptions(t2.getArgumentDescriptions());
            fr.setValues(argumentValue);
            fr.setTypes(t2.getArgumentTypes());
            fr.setExamples(argumentText);
            // The prefix, the call text and the suffix together rebuild the expression without its
            // '='.
            fr.setPrefix(expression.substring(0, targetFunctionStartPos));
            fr.setSuffix(expression.substring(targetFunctionEndPos));
            return fr;
        } catch (Exception ex) {
            DebugTrace.trace();
            throw new DataSourceException("evaluate(\"" + expression + "\")", ex, 9);
        }
    }

    /**
     * Returns whether the given equation text contains a function.
     *
     * @param expression the text to determine whether it contains a function.
     * @param eval       if non-null, this is used to convert any unresolved text into a value - e.g. $(amt). See VariableEval.
     * @return a boolean indicating whether the given equation text contains a function.
     */
    public static boolean containsFunction(String expression, VariableEval eval) throws DataSourceException {
        // Returns false for null, for text of one character or less, for text starting with a
        // quote, and for anything that is not a formula. TRUE, FALSE and NULL are function tokens,
        // so "=TRUE" counts as containing a function.
        if ((expression == null) || (expression.length() <= 1) || (expression.startsWith("'")) || !(expression.startsWith("=")) || (expression.equals("=")))
            return false;

        //  must now start with an "=", strip this
        expression = expression.substring(1);

        Parser tokens = new Parser(expression);
        Token[] t;

        while ((t = tokens.next(eval)) != null)
            for (int i = 0; i < t.length; i++)
                if (t[i] instanceof FuncToken)
                    return true;

        return false;
    }

    /**
     * Returns all the tokens (operators and functions) currently registered on the engine.
     *
     * @return an array of the registered token prototypes.
     */
    public static Object[] getFunctions() {
        // Lists operators and punctuation as well as functions, with one entry per alias, so "/"
        // and "div" appear as two DivToken instances. The order is that of the HashMap and is not
        // stable.
        return tokenPrototypes.values().toArray();
    }

    /**
     * Builds the expression tree from the token stream. A smaller precedence number binds tighter:
     * values 0, functions and parenthesized groups 1, "*", "/" and "%" 2, "+" and "-" 3,
     * comparisons 4, "&&", "||" and "!" 5. root is the tree built so far, and top is the node that
     * receives the next operand. The method calls itself for each parenthesized group and each
     * function argument, and a nested call returns at the first "," or ")" together with that
     * terminator. For "1+2*3" the result is +(1, *(2,3)); for "2*3+1" it is +(*(2,3), 1).
     */
    private static TokenReturn buildTree(Iterator i, boolean topLevel, DataSourceNode node, DataSourceNode[] query, Locale locale)
            throws EquationException {
        Token src = null;
        Token root = null;
        Token top = null;

        while (i.hasNext()) {
            src = (Token) i.next();

            if ((src instanceof CloseParenToken) || (src instanceof CommaToken)) {
                // At top level a "," or ")" has no group to end, so it is reported as unbalanced
                // parentheses. In a nested call it ends the current group or argument and is
                // handed back as the terminator.
                if (topLevel)
                    throw new IllegalArgumentException("EvsavoMacroEvaluator - Unbalanced parenthesis");
                else
                    return new TokenReturn(root, src);
            }

            //  handle parens
            if (src instanceof OpenParenToken) {
                // A "(" right after a function name starts its argument list. Each argument is
                // built by a recursive call and added as a child, until a call ends with ")".
                // "TRUE()" adds no child, because the first call ends at once with a null operand.
                if (top instanceof FuncToken) {
                    TokenReturn tri;
                    //  keep creating expressions for each function argument
                    do {
                        tri = buildTree(i, false, node, query, locale);
                        top.addChild(tri.operand);
                    } while (!(tri.terminator instanceof CloseParenToken));

                    continue;
                }
                // When the tree so far is the #NAME? string and a "(" follows, building stops
                // here. The #NAME? text becomes the result, the "(" is returned as terminator, and
                // the remaining tokens are not read.
                if (root instanceof StringToken) {
                    if (((String) root.evaluate4(node, query, locale)[0]).equalsIgnoreCase(UNKNOWN_CELL))
                        return new TokenReturn(root, src);
                }

                // A plain parenthesized group is built by a recursive call. Its root gets
                // precedence 1, which binds tighter than every operator, so no later operator
                // climbs into it: "2*(3+4)" keeps + under *, and "(3+4)*2" puts the whole group
                // under *.
                TokenReturn tri = buildTree(i, false, node, query, locale);
                src = tri.operand;
                src.setPrecedence(1);
            }

            //  this is a start, need to start tree
            if (root == null) {
                // The first token starts the tree, whatever its kind.
                top = src;
                root = src;
                continue;
            }

            //  handle values
            if (root.isValue()) {
                // A value at the root is handed to the next token as its left operand. If that
                // token is also a value, its setChild throws, and this is how "1 2" is rejected.
                src.setChild(0, root);
                top = src;
                root = src;
                continue;
            }

            //  handle values
            if (src.isValue()) {
                // A value after an operator fills the operator's next free operand slot. addChild
                // appends, so the left operand stays at index 0.
                top.addChild(src);
                continue;
            }

            //  non-values here on end,  check precedence & build tree
            if (src.isEager() || (top.getPrecedence() > src.getPrecedence())) {
                //  if child is null, put it there
                if (top.getChild(0) == null) {
                    // This branch places an eager token, or one that binds tighter than top, below
                    // top. It goes into the empty left slot when there is one, as for the operand
                    // of "!". Otherwise it goes onto the right leg and takes top's current right
                    // operand as its own left operand.
                    top.setChild(0, src);
                    top = src;
                    continue;
                }

                //  give last leaf to src
                if (top.getChild(1) != null)
                    src.setChild(0, top.getChild(1));

                //  put new one on right leg
                top.setChild(1, src);
                // top moves down to src, so the next value becomes src's right operand.
                top = src;
                continue;
            }

            //  src & top have same precedence or top goes up
            while ((top != root) && (top.getPrecedence() <= src.getPrecedence()) && (top.getParent().getPrecedence() <= src.getPrecedence()))
                top = top.getParent();

            //  get the parent, if any, and put src in place of top
            Token p = top.getParent();
            // Otherwise top climbs while it and its parent bind at least as tightly as src. src
            // then replaces top under top's parent and takes top as its left operand. Climbing
            // past equal precedence groups operators of one level from the left: "8-3-2" builds
            // -(-(8,3),2), which is 3.
            src.setChild(0, top);

            if (p != null)
                if (p.getChild(0) == top)
                    p.setChild(0, src);
                else
                    p.setChild(1, src);

            // When top was the root, src becomes the new root.
            if (top == root)
                root = src;
            top = src;
        }

        // Running out of tokens inside a nested call means a "(" was never closed.
        if (!topLevel)
            throw new IllegalArgumentException("EvsavoMacroEvaluator - Unbalanced parenthesis");

        return new TokenReturn(root, null);
    }

    /**
     * Turns one piece of text, or one resolved value, into a new token. Double and Long values are
     * wrapped directly, and any other object goes through its toString. Unless isString is set,
     * the text is first looked up as a function or operator name.
     */
    private static Token toToken(Object obj, boolean isString) {
        if (obj == null)
            return new NullToken();

        // this is already completely resolved to Long/Double
        if (obj instanceof Double)
            return new DoubleToken((Double) obj);

        if (obj instanceof Long)
            return new LongToken((Long) obj);

        String ch;
        if (obj instanceof String)
            ch = (String) obj;
        else
            ch = obj.toString();

        //  If the string is obviously from a String, then treat as text; don't even
        //  check the function names
        if (!isString) {
            //  check all the function names and see if we have a match
            Object t = tokenPrototypes.get(ch.toLowerCase());
            if (t != null)
                try {
                    // check first to see if we have a custom token,
                    // if so, clone the token and return
                    if (t instanceof CustomToken) {
                        // A custom token is copied through its eight-argument constructor with the
                        // same method and metadata, so each occurrence in a formula has its own
                        // children and its own macroState.
                        CustomToken tmpToken = (CustomToken) t;
                        return (Token) tmpToken.getClass().getConstructor(new Class[]{Method.class, String.class, String.class, String.class, Integer.class, String[].class, String[].class, String[].class}).newInstance(new Object[]{tmpToken.method, tmpToken.getName2(), tmpToken.getFullName(), tmpToken.getDescription(), tmpToken.getNumberOfArguments(), tmpToken.getArgumentNames(), tmpToken.getArgumentDescriptions(), tmpToken.getArgumentTypes()});
                    }

                    // Any failure while creating the instance falls through to the literal checks
                    // below, and the name is then treated as text.
                    Constructor cnst = (Constructor) constructorCache.get(ch.toLowerCase());
                    if (cnst == null)
                        constructorCache.put(ch.toLowerCase(), cnst = t.getClass().getConstructor(new Class[]{}));
                    return (Token) cnst.newInstance(new Object[]{});
                } catch (Exception ex) {
                    //  fall through logic works for this
                }
        }

        // These checks also run for quoted text, because isString only skips the name lookup.
        // "true" in quotes becomes a BooleanToken, and quoted text that TextUtil.isNumber accepts
        // becomes a number.
        String lowerCh = ch.toLowerCase().trim();
        if (lowerCh.equals("true") || lowerCh.equals("true()"))
            return new BooleanToken(true);

        if (lowerCh.equals("false") || lowerCh.equals("false()"))
            return new BooleanToken(false);

        // check if this is numeric
        try {
            boolean isNumber = TextUtil.isNumber(ch);
            // A number with a leading zero followed by another digit stays text, so "007" is kept
            // as a string. "0" and "0.5" are not held back by this rule. Text without '.' is
            // parsed as a long and text with '.' as a double. A parse failure, such as a value
            // beyond the long range, falls through to the checks below.
            boolean leadingZero = false;
            //  If its a number that starts with 0 and the next char is also a number, then leave as a string
            if (isNumber)
                leadingZero = ch.length() > 1 && ch.charAt(0) == '0' && Character.isDigit(ch.charAt(1));
            if (isNumber && !leadingZero)
                if (ch.indexOf('.') == -1)
                    return new LongToken(ch);
                else
                    return new DoubleToken(ch);
        } catch (Exception ex) {
            //  fall through
        }

        // Only text that both starts with "${" and ends with "}" becomes a variable. Anything else
        // left over is plain text.
        if (ch.startsWith("${") && ch.endsWith("}"))
            return new VariableToken(ch);

        // treat as text
        return new StringToken(ch);
    }

    /**
     * Used by ==, !=, <, >, <= and >= for two Date operands. Because of the tolerance, a date 40
     * ms later than another is neither < nor > it. A difference of exactly 50 ms still counts as
     * equal.
     */
    public static int compareDates(Date date1, Date date2) {
        // dates within 50 milliseconds of each other are treated as equal
        long diff = Math.abs(date1.getTime() - date2.getTime());
        return diff <= 50 ? 0 : date1.compareTo(date2);
    }


    /**
     * Prints the result for one sample formula, then the function found at every cursor position.
     * Positions 0 and 1 give the same answer because position 0 is not decremented.
     */
    public static void main(String[] args)
            throws DataSourceException {
        String expr;
        FunctionInfo result;

        Integer position = 0;
        expr = "=IF(1==1,1,2)+1";
        result = evaluate(expr, null, null, null, null, new Integer(position));
        System.out.println();
        System.out.println("Equation text: " + expr);
        System.out.println("Equation position: " + position);
        System.out.println("Equation value: " + result.getValue());
        System.out.println();
        System.out.println("Function name: " + result.getName());
        System.out.println("Function description: " + result.getDescription());
        System.out.println("Function value: " + result.getDefaultValue());
        System.out.println();
        System.out.println("Number of arguments: " + result.getArity());
        if (result.getNames() == null) System.out.println("No argument names found.");
        else
            for (int j = 0; j < result.getNames().length; j++) System.out.println("Argument name: " + result.getNames()[j]);
        if (result.getDescriptions() == null) System.out.println("No argument descriptions found.");
        else
            for (int j = 0; j < result.getDescriptions().length; j++)
                System.out.println("Argument description: " + result.getDescriptions()[j]);
        if (result.getValues() == null) System.out.println("No argument values found.");
        else
            for (int j = 0; j < result.getValues().length; j++) System.out.println("Argument value: " + result.getValues()[j]);
        if (result.getTypes() == null) System.out.println("No argument types found.");
        else
            for (int j = 0; j < result.getTypes().length; j++) System.out.println("Argument type: " + result.getTypes()[j]);
        if (result.getExamples() == null) System.out.println("No argument text values found.");
        else
            for (int j = 0; j < result.getExamples().length; j++) System.out.println("Argument text: " + result.getExamples()[j]);

        System.out.println();

        for (int j = 0; j < expr.length(); j++)
            System.out.println("Position " + j + "(" + expr.charAt(j) + "): " + evaluate(expr, null, null, null, null, new Integer(j)).getName());
    }

    /**
     * Node of the expression tree, and before building an item of the token stream. children holds
     * the operands in order; binary operators keep the left operand at index 0 and the right at 1.
     * evaluate4 always returns an array: one element for ordinary values, several for tokens such
     * as DATA.
     */
    private abstract static class Token {
        private Token parent;
        private int precedence;
        protected ArrayList children = new ArrayList();

        /**
         * Constructor for a token object.
         *
         * @param precedence is the precedence level for this token.  Used to evaluate what gets resolved first.
         */
        public Token(int precedence) {
            this.precedence = precedence;
        }

        /**
         * Gets a specific operand nodal child. Returns the operand
         * or null if it does not have one at the specified index.
         *
         * @param idx is the index on which to look for the child.
         * @return the operand or null.
         */
        public Token getChild(int idx) {
            // Returns null for a missing operand, so an operator without a right operand, as in
            // "=1+", fails with a NullPointerException when it evaluates.
            if (children.size() <= idx)
                return null;

            return (Token) children.get(idx);
        }

        /**
         * Gets a number of operands of this nodal child.
         *
         * @return number of operands of this nodal child.
         */
        public int getChildCount() {
            if (children == null)
                return 0;

            return children.size();
        }

        /**
         * Sets a childen at a specific index. Must be an operand either
         * numerical or another operand
         *
         * @param idx   is the index to set the new child. Left is 0, right is 1.
         * @param child is the operand to add.
         */
        public void setChild(int idx, Token child) {
            // idx may be at most the current size, and setting index 1 on a token with no children
            // throws IndexOutOfBoundsException. child must not be null.
            if (children.size() <= idx)
                children.add(idx, child);
            else
                children.set(idx, child);
            child.setParent(this);
        }

        /**
         * Gets the parent operand of this recursive data structure.
         *
         * @return the parent operand or null if one is not assigned.
         */
        public Token getParent() {
            return parent;
        }

        /**
         * Sets a parent operand of this current recursive structure.
         *
         * @param parent is the operand to store as the parent.
         */
        public void setParent(Token parent) {
            this.parent = parent;
        }

        /**
         * Gets the precedence level of this current operation.
         *
         * @return the precedence level of the operation.
         */
        public int getPrecedence() {
            return precedence;
        }

        /**
         * Sets the precedence level of this current operation.
         *
         * @param precedence is the level to set the precedence.
         */
        public void setPrecedence(int precedence) {
            this.precedence = precedence;
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return a boolean indicating whether this operation is eager, precedence over others.
         */
        public boolean isEager() {
            // buildTree always places an eager token below the current top, whatever the
            // precedences. NOT, TRUE, FALSE, DATA, DATEDATA, SUM, COUNT, AVERAGE, MAX, MIN, POWER
            // and ABS are eager.
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        public Object[] evaluate4(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            return calculate(node, query, locale);
        }

        abstract Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException;

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        abstract public String toString();

        boolean isValue() {
            return false;
        }

        /**
         * A null child is ignored; buildTree passes null for an empty argument.
         */
        void addChild(Token child) {
            if (child != null) {
                child.setParent(this);
                children.add(child);
            }
        }
    }

    /**
     * operand is the root of the subtree that was built. terminator is the "," or ")" that ended
     * it, the "(" after an unknown name, or null when the top level ran out of tokens.
     */
    private static class TokenReturn {
        public Token operand;
        public Token terminator;

        public TokenReturn(Token operand, Token terminator) {
            this.operand = operand;
            this.terminator = terminator;
        }
    }

    /**
     * Splits formula text into tokens. Each call to next returns one token, or several when eval
     * resolves a name to more than one value. The text is trimmed once, and position always points
     * at the next unread character.
     */
    private static class Parser {
        // source text
        private StringBuffer expression;
        // current position in the source text
        private int position = 0;
        private int end;

        Parser(String expression) {
            this.expression = new StringBuffer(expression.trim());
            end = this.expression.length();
        }

        /**
         * Returns null at the end of the text. Reading starts at the first non-blank character,
         * and its kind decides how the token ends: a digit, "-" or "." starts a number, a quote
         * starts quoted text, and a letter starts a name. A lone "-" is still returned as the
         * operator.
         */
        Token[] next(VariableEval eval) {
            Token token;
            char tCh;
            char quoteChar, c, nextC;
            boolean quoted, number, isToken, isLetter, done;
            boolean exp, decimal;
            Object[] varValues;
            StringBuffer token_;

            while ((position < end) && Character.isWhitespace(expression.charAt(position)))
                position++;

            if (position >= end)
                return null;

            // check char at current position
            token_ = new StringBuffer();
            tCh = expression.charAt(position);
            number = Character.isDigit(tCh) || (tCh == '-') || (tCh == '.');
            // Single and double quotes both start quoted text, and the text ends only at the same
            // quote character.
            quoted = (tCh == '"') || (tCh == '\'');
            isLetter = Character.isLetter(tCh);

            quoteChar = tCh;
            if (quoted)
                position++;

            done = exp = decimal = false;

            // Unquoted tokens also end at whitespace. Quoted text runs until its closing quote or
            // the end of the text.
            while (!done && (position < end) && (quoted || (!Character.isWhitespace(expression.charAt(position))))) {
                c = expression.charAt(position);
                // suck up next character
                token_.append(c);

                // process \" escape character for quote handling
                if (quoted)
                    if (c == '\\' && expression.charAt(position + 1) == '"') {
                        // Inside quotes, \" becomes a literal double quote and the backslash is
                        // dropped. The closing quote itself is removed from the token.
                        token_.setCharAt(token_.length() - 1, '"');
                        position++;
                    } else if (c == quoteChar) {
                        token_.deleteCharAt(token_.length() - 1);
                        done = true;
                    }

                // check for token delineators
                isToken = (position >= expression.length() - 1);

                // pull in a whole ${...} variable at once
                if (token_.length() == 2 && token_.toString().equals("${")) {
                    // Once the text read so far is exactly "${", everything up to the first "}" is
                    // taken in one step, so spaces and operator characters inside the braces stay
                    // part of the name. With no "}", nothing extra is taken.
                    int variableEnd = expression.toString().indexOf('}', position);
                    if (variableEnd != -1) {
                        token_.append(expression.substring(position + 1, variableEnd + 1));
                        position = variableEnd;
                        c = '}';
                    } else
                        DebugTrace.trace();
                }

                // Decides whether the text so far could be a complete token. A word ends when the
                // next character is not a letter or digit. Other text ends before a letter, digit
                // or blank. It also ends before any other character, unless adding that character
                // would form a longer known operator; this is how "<=", "==", "!=", "&&" and "||"
                // are read whole.
                nextC = (position < expression.length() - 1) ? expression.charAt(position + 1) : 0;
                // check if this is enough to resolve it to a function
                if (!isToken && !done)
                    if (Character.isLetter(token_.charAt(0))) {
                        // see if there is a non-alpha char following the word
                        isToken = !Character.isLetterOrDigit(nextC);
                    } else if (Character.isLetterOrDigit(nextC) || Character.isWhitespace(nextC))
                        isToken = true;
                        //  we do not have a pure function name,  check if we have one w/ a non-alphanumeric character
                    else
                        isToken = (tokenPrototypes.get((token_.toString() + nextC).toLowerCase()) == null);

                // A known name or operator ends the token at once.
                varValues = null;
                // check if we found something in our function list
                if (!quoted && isToken && (tokenPrototypes.get(token_.toString().toLowerCase()) != null))
                    done = true;
                else {
                    // An unknown word that eval cannot resolve ends here, but only when eval is
                    // set. With a null eval such a word keeps reading until whitespace or the end
                    // of the text, so "abc+1" is read whole and later becomes #NAME?.
                    if (!number && !quoted && isToken && (eval != null) && (tokenPrototypes.get(token_.toString().toLowerCase()) == null)) {
                        // see if we can resolve it, can't check len as _LT_ could resolve to < or null
                        varValues = eval.resolve(token_.toString());
                        if (varValues == null)
                            done = true;
                    }

                    // check if this is a number that we haven't finished up yet
                    if (number && !Character.isDigit(c)) {
                        // A number may take one '.' and one 'E'. The first other non-digit ends it
                        // and is given back, so the next call starts on it: "12+3" reads "12" and
                        // leaves "+3".
                        if ((c == '.') && !decimal)
                            decimal = true;
                        else if ((c == 'E') && !exp)
                            exp = true;
                        else {
                            done = true;
                            token_.deleteCharAt(token_.length() - 1);
                            position--;
                        }
                    }
                }

                // The earlier isToken only served name matching and is reset here. From this point
                // an unquoted token is complete only at the end of the text, or at its "}" when it
                // started with "$".
                isToken = (position >= expression.length() - 1);
                // a ${...} variable ends at its closing brace
                if (!isToken && !done && token_.charAt(0) == '$')
                    isToken = (c == '}');

                //  If we've processed a full token, we are done
                if (!quoted && isToken)
                    done = true;

                // look for global variable reference
                if ((eval != null) && isLetter && (nextC != ':') && !Character.isLetterOrDigit(nextC)) {
                    // try to find this Named cell or - no validation on it
                    if (varValues == null)
                        varValues = eval.resolve(token_.toString());

                    // For a word followed by neither a letter, a digit nor ':', eval gets a chance
                    // to resolve it. Resolved values replace the word, and the call returns at
                    // once, past the word's last character.
                    if (varValues != null) {
                        position++;
                        return toTokens(varValues);
                    }

                    // An unresolved word that contains a space, a parenthesis or a comma is
                    // returned as #NAME? right away.
                    if ((token_.toString().indexOf(' ') != -1) || (token_.toString().indexOf('(') != -1) ||
                            (token_.toString().indexOf(')') != -1) || (token_.toString().indexOf(',') != -1)) {
                        DebugTrace.trace();
                        position++;
                        return new Token[]{new StringToken(UNKNOWN_CELL)};
                    }
                }

                // advance the pointer
                position++;
            }

            // look for global variable reference
            if (!done && (eval != null) && isLetter) {
                // try to find this Named cell or address
                varValues = eval.resolve(token_.toString());
                // A word that ran to the end of the text without being finished gets one more
                // chance to be resolved here.
                if (varValues != null)
                    return toTokens(varValues);
            }

            // convert token to a Token
            token = toToken(token_.toString(), quoted);
            // Quoted text with its closing quote, and every token that is not text, are returned
            // as they are. Leftover unquoted text, and quoted text with no closing quote, become
            // #NAME? unless they start with '#'.
            if (quoted && done || !(token instanceof StringToken))
                return new Token[]{token};

            // if it is a string (due to unknown cell) and started off with a "#", then pass it through
            if (((StringToken) token).text.startsWith("#"))
                return new Token[]{token};

            // could not resolve string, return as unknown cell
            return new Token[]{new StringToken(UNKNOWN_CELL)};
        }

        /**
         * Interleaves the values with commas: three values give [v0, ",", v1, ",", v2], so they
         * read as an argument list inside a function call. Outside a call, buildTree rejects the
         * comma as unbalanced parentheses. objs must hold at least one value; otherwise the array
         * length is negative.
         */
        private static Token[] toTokens(Object[] objs) {
            Token[] tokens = new Token[objs.length * 2 - 1];
            for (int i = 0; i < tokens.length; i += 2) {
                tokens[i] = toToken(objs[i / 2], false);
                if (i < tokens.length - 1)
                    tokens[i + 1] = toToken(",", false);
            }
            return tokens;
        }
    }


    /**
     * Tokenizes like Parser, without taking ${...} in one step, and also tracks which function
     * call contains targetPosition. openFunctions gains an entry for each function token and loses
     * its last entry at each ")". All positions refer to the trimmed text after the '=' has been
     * removed.
     */
    private static class FunctionParser {
        private StringBuffer expression;
        private int position = 0;
        private int end;
        private int targetPosition = -1;
        private ArrayList openFunctions = new ArrayList();
        private FuncToken targetFunction = null;
        private int targetFunctionPos = -1;
        private int targetFunctionEnd = -1;

        FunctionParser(String expression, int targetPosition) {
            this.expression = new StringBuffer(expression.trim());
            end = this.expression.length();
            this.targetPosition = targetPosition;
        }

        Token[] next(VariableEval eval) {
            Token token;
            char tCh;
            char quoteChar, c, nextC;
            boolean quoted, number, isToken, isLetter, done, exp, decimal;
            Object[] varValues;
            StringBuffer token_;

            while ((position < end) && Character.isWhitespace(expression.charAt(position)))
                position++;

            if (position >= end)
                return null;

            // check char at current position
            token_ = new StringBuffer();
            tCh = expression.charAt(position);
            number = Character.isDigit(tCh) || (tCh == '-') || (tCh == '.');
            quoted = (tCh == '"') || (tCh == '\'');
            isLetter = Character.isLetter(tCh);

            quoteChar = tCh;
            if (quoted)
                position++;

            done = exp = decimal = false;

            while (!done && (position < end) && (quoted || (!Character.isWhitespace(expression.charAt(position))))) {
                c = expression.charAt(position);
                // suck up next character
                token_.append(c);

                // process \" escape character for quote handling
                if (quoted)
                    if (c == '\\' && expression.charAt(position + 1) == '"') {
                        token_.setCharAt(token_.length() - 1, '"');
                        position++;
                    } else if (c == quoteChar) {
                        token_.deleteCharAt(token_.length() - 1);
                        done = true;
                    }

                // check for token delineators
                isToken = (position >= expression.length() - 1);

                nextC = (position < expression.length() - 1) ? expression.charAt(position + 1) : 0;
                // check if this is enough to resolve it to a function
                if (!isToken && !done)
                    if (Character.isLetter(token_.charAt(0)))
                        // see if there is a non-alpha char following the word
                        isToken = !Character.isLetterOrDigit(nextC);
                    else if (Character.isLetterOrDigit(nextC) || Character.isWhitespace(nextC))
                        isToken = true;
                        //  we do not have a pure function name,  check if we have one w/ a non-alphanumeric character
                    else
                        isToken = (tokenPrototypes.get((token_.toString() + nextC).toLowerCase()) == null);

                varValues = null;
                // check if we found something in our function list
                if (!quoted && isToken && (tokenPrototypes.get(token_.toString().toLowerCase()) != null))
                    done = true;
                else {
                    if (!number && !quoted && isToken && (eval != null) && (tokenPrototypes.get(token_.toString().toLowerCase()) == null)) {
                        // see if we can resolve it, can't check len as _LT_ could resolve to < or null
                        varValues = eval.resolve(token_.toString());
                        if (varValues == null)
                            done = true;
                    }

                    // check if this is a number that we haven't finished up yet
                    if (number && !Character.isDigit(c)) {
                        if ((c == '.') && !decimal)
                            decimal = true;
                        else if ((c == 'E') && !exp)
                            exp = true;
                        else {
                            done = true;
                            token_.deleteCharAt(token_.length() - 1);
                            position--;
                        }
                    }
                }

                isToken = (position >= expression.length() - 1);
                // a ${...} variable ends at its closing brace
                if (!isToken && !done && token_.charAt(0) == '$')
                    isToken = (c == '}');

                //  If we've processed a full token, we are done
                if (!quoted && isToken)
                    done = true;

                // look for global variable reference
                if ((eval != null) && isLetter && (nextC != ':') && !Character.isLetterOrDigit(nextC)) {
                    // try to find this Named cell or - no validation on it
                    if (varValues == null)
                        varValues = eval.resolve(token_.toString());

                    if (varValues != null) {
                        position++;
                        return toTokens(varValues);
                    }

                    if ((token_.toString().indexOf(' ') != -1) || (token_.toString().indexOf('(') != -1) ||
                            (token_.toString().indexOf(')') != -1) || (token_.toString().indexOf(',') != -1)) {
                        DebugTrace.trace();
                        position++;
                        return new Token[]{new StringToken(UNKNOWN_CELL)};
                    }
                }

                // advance the pointer
                position++;
            }

            // look for global variable reference
            if (!done && (eval != null) && isLetter) {
                // try to find this Named cell or address
                varValues = eval.resolve(token_.toString());
                if (varValues != null)
                    return toTokens(varValues);
            }

            // convert token to a Token
            token = toToken(token_.toString(), quoted);
            // The bookkeeping runs only for tokens returned as they are; unresolved text never
            // opens or closes a call.
            if (quoted && done || !(token instanceof StringToken)) {

                if (token instanceof FuncToken) {
                    openFunctions.add(token);
                }
                // The target is the innermost open function at the first token that ends at or
                // after targetPosition. position is already past the token here, so a cursor on a
                // function's name selects that function. The target is chosen once and never
                // replaced.
                if (targetPosition != -1 && targetFunction == null && targetPosition <= position && openFunctions.size() > 0) {
                    targetFunction = (FuncToken) openFunctions.get(openFunctions.size() - 1);
                    targetFunctionPos = position;
                }
                if (token instanceof CloseParenToken && openFunctions.size() > 0) {
                    // Closing the target records its end as the position just past its ")", which
                    // later serves as an exclusive substring end.
                    if (targetFunction == openFunctions.get(openFunctions.size() - 1)) targetFunctionEnd = position;
                    if (openFunctions != null && openFunctions.size() > 0)
                        openFunctions.remove(openFunctions.size() - 1);
                }
                return new Token[]{token};
            }

            // if it is a string (due to unknown cell) and started off with a "#", then pass it through
            if (((StringToken) token).text.startsWith("#"))
                return new Token[]{token};

            // could not resolve string, return as unknown cell
            return new Token[]{new StringToken(UNKNOWN_CELL)};
        }

        private static Token[] toTokens(Object[] objs) {
            if (objs.length == 0)
                return new Token[0];
            Token[] tokens = new Token[objs.length * 2 - 1];
            for (int i = 0; i < tokens.length; i += 2) {
                tokens[i] = toToken(objs[i / 2], false);
                if (i < tokens.length - 1)
                    tokens[i + 1] = toToken(",", false);
            }
            return tokens;
        }

        FuncToken getTargetFunction() {
            return targetFunction;
        }

        int getTargetFunctionPos() {
            return targetFunctionPos;
        }

        int getTargetFunctionEnd() {
            return targetFunctionEnd;
        }
    }


    /**
     * Leaf of the tree, with precedence 0. Only LongToken and DoubleToken accept negate.
     */
    private abstract static class ValueToken extends Token {

        ValueToken() {
            super(0);
        }

        public void negate() {
            throw new IllegalArgumentException("EvsavoMacroEvaluator:ValueToken - Cannot call this for types other than long or double");
        }

        /**
         * Values take no operands; buildTree reaches this when two values follow each other.
         */
        @Override
        public void setChild(int idx, Token child) {
            throw new IllegalArgumentException("EvsavoMacroEvaluator:ValueToken - Cannot have two literals in a row");
        }

    }

    /**
     * text keeps the literal as written, for example "12.50", when the token comes from the
     * formula. It stays null for a resolved Double. SUBSTRING reads it.
     */
    private static class DoubleToken extends ValueToken {
        public String text;
        double val;

        public DoubleToken(Double val) {
            this.val = val;
        }

        public DoubleToken(String val) {
            text = val;
            this.val = Double.parseDouble(val);
        }

        @Override
        public void negate() {
            val = -val;
        }

        @Override
        boolean isValue() {
            return true;
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) {
            return new Object[]{new Double(val)};
        }

        @Override
        public String toString() {
            return Double.toString(val);
        }
    }

    /**
     * Long.parseLong throws NumberFormatException beyond the long range, and toToken then treats
     * the literal as text.
     */
    private static class LongToken extends ValueToken {
        public String text;
        long val;

        public LongToken(Long val) {
            this.val = val;
        }

        public LongToken(String val) {
            text = val;
            this.val = Long.parseLong(val);
        }

        @Override
        public void negate() {
            val = -val;
        }

        @Override
        boolean isValue() {
            return true;
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) {
            return new Object[]{new Long(val)};
        }

        @Override
        public String toString() {
            return Long.toString(val);
        }
    }

    /**
     * Needs a non-null node. Values returned as String, Integer or BigDecimal are read again as
     * quoted text, so numeric text becomes a Long or Double and "true" or "false" becomes a
     * Boolean. Other text stays a string, and other types pass through unchanged.
     */
    private static class VariableToken extends ValueToken {

        String var_;

        VariableToken(String var) {
            var_ = var;
        }

        @Override
        boolean isValue() {
            return true;
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            try {
                //  Get the value of the variable and resolve it if it is a string or integer
                Object[] result = node.getVariableValue(var_, query, locale);
                for (int j = 0; j < result.length; j++) {
                    result[j] = EvsavoWrapper.unbox(result[j]);
                    if ((result[j] instanceof String) || (result[j] instanceof Integer) || (result[j] instanceof BigDecimal)) {
                        Object[] tmpResult = toToken(result[j].toString(), true).evaluate4(node, query, locale);
                        if (tmpResult.length >= 1)
                            result[j] = tmpResult[0];
                    }
                }
                return result;
            }
            catch (DataSourceException eqex) {
                // Only DataSourceException is converted. Other exceptions, including the
                // NullPointerException caused by a null node, propagate unchanged.
                throw new EquationException("Problem evaluating variable: " + var_, eqex, 5);
            }
        }

        @Override
        public String toString() {
            return var_;
        }

    }

    private static class BooleanToken extends ValueToken {
        boolean value;

        public BooleanToken(boolean value) {
            this.value = value;
        }

        @Override
        boolean isValue() {
            return true;
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) {
            return new Object[]{value ? Boolean.TRUE : Boolean.FALSE};
        }

        @Override
        public String toString() {
            return (value ? "true" : "false");
        }
    }

    private static class StringToken extends ValueToken {
        String text;

        StringToken(String s) {
            text = s;
        }

        @Override
        public String toString() {
            return text;
        }

        @Override
        boolean isValue() {
            return true;
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) {
            return new Object[]{text};
        }
    }

    /**
     * Stands for a null resolved value. It is not a value for buildTree, so it becomes an operand
     * through the precedence path. SUM, COUNT, AVERAGE, MAX and MIN skip it.
     */
    private static class NullToken extends Token {
        public NullToken() {
            super(0);
        }

        @Override
        public String toString() {
            return "";
        }

        @Override
        boolean isValue() {
            return false;
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) {
            return new Object[]{null};
        }
    }

    /**
     * Punctuation tokens only steer buildTree and never stay in the tree. Evaluating one means the
     * formula was malformed.
     */
    private static class CloseParenToken extends Token {
        public CloseParenToken() {
            super(0);
        }

        @Override
        public String toString() {
            return ")";
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            throw new EquationException("EvsavoMacroEvaluator:CloseParenToken - Illegal paranthesis usage", 1);
        }
    }

    private static class OpenParenToken extends Token {
        public OpenParenToken() {
            super(0);
        }

        @Override
        public String toString() {
            return "(";
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            throw new EquationException("EvsavoMacroEvaluator:OpenParenToken - Illegal paranthesis usage", 1);
        }
    }

    private static class CommaToken extends Token {
        public CommaToken() {
            super(100);
        }

        @Override
        public String toString() {
            return ",";
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            throw new EquationException("EvsavoMacroEvaluator:CommaToken - Illegal paranthesis usage", 1);
        }
    }

    private abstract static class ArithToken extends Token {

        public ArithToken(int precedence) {
            super(precedence);
        }
    }

    /**
     * Long minus Long stays a Long and wraps on overflow. Any other pair of numbers gives a
     * Double, so Integer results such as LEN take the Double path.
     */
    private static class SubToken extends ArithToken {
        public SubToken() {
            super(3);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];
            // check types of what we have
            if (op1 instanceof Long && op2 instanceof Long)
                return new Object[]{new Long(((Long) op1).longValue() - ((Long) op2).longValue())};
            else if (op1 instanceof Number && op2 instanceof Number)
                return new Object[]{new Double(((Number) op1).doubleValue() - ((Number) op2).doubleValue())};
                //  is one of the operands a date?
            else if ((op1 instanceof Date) || (op2 instanceof Date)) {
                Date tmpDate;
                Number tmpDiff = null;
                DateTimeSpan tmpDateTimeSpan = null;

                //  One is a date, figure out which one
                if (((op1 instanceof Date) && (op2 instanceof Long)) || (op2 instanceof Double)) {
                    tmpDate = (Date) op1;
                    tmpDiff = (Number) op2;
                } else if (((op2 instanceof Date) && (op1 instanceof Long)) || (op1 instanceof Double)) {
                    tmpDate = (Date) op2;
                    tmpDiff = (Number) op1;
                } else if ((op1 instanceof Date) && (op2 instanceof DateTimeSpan)) {
                    tmpDate = (Date) op1;
                    tmpDateTimeSpan = (DateTimeSpan) op2;
                } else if ((op2 instanceof Date) && (op1 instanceof DateTimeSpan)) {
                    tmpDate = (Date) op2;
                    tmpDateTimeSpan = (DateTimeSpan) op1;
                } else
                    throw new EquationException("EvsavoMacroEvaluator - If one of the arguments is a date/time, the other must be a number", 2);

                Calendar tmpCal = Calendar.getInstance();
                tmpCal.setTime(tmpDate);

                //  convert days subtracted to seconds
                if (tmpDiff != null) {
                    // A number counts days. The offset is days × 86400 seconds, rounded to the
                    // nearest second, so 1.5 moves the date back 129600 seconds.
                    tmpCal.add(Calendar.SECOND, (int) Math.rint(tmpDiff.doubleValue() * 24 * 60 * 60 * -1));

                    return new Object[]{tmpCal.getTime()};
                }
                //  subtract the span
                else if (tmpDateTimeSpan != null) {
                    // Span fields are applied one Calendar.add at a time, from years down to
                    // seconds, so a month is subtracted before the days move. From the 31st,
                    // DATESPAN(0,1,1) first falls back to the last day of the shorter previous
                    // month, then one day more. Fractions in span fields are dropped by intValue.
                    tmpCal.add(Calendar.YEAR, tmpDateTimeSpan.years.intValue() * -1);
                    tmpCal.add(Calendar.MONTH, tmpDateTimeSpan.months.intValue() * -1);
                    tmpCal.add(Calendar.DAY_OF_MONTH, tmpDateTimeSpan.days.intValue() * -1);
                    tmpCal.add(Calendar.HOUR, tmpDateTimeSpan.hours.intValue() * -1);
                    tmpCal.add(Calendar.MINUTE, tmpDateTimeSpan.minutes.intValue() * -1);
                    tmpCal.add(Calendar.SECOND, tmpDateTimeSpan.seconds.intValue() * -1);

                    return new Object[]{tmpCal.getTime()};
                }
            }
            //  We must have something else as an operand that is none of the above
            return new Object[]{WRONG_TYPE};
        }

        @Override
        public String toString() {
            return "-";
        }
    }

    /**
     * If either operand is a string and no number or date rule applied, both are joined as text:
     * "a"+1 gives "a1". Quoted digits have already become numbers in toToken, so "1"+"2" gives 3,
     * not "12".
     */
    private static class AddToken extends ArithToken {
        public AddToken() {
            super(3);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check types of what we have
            if (op1 instanceof Long && op2 instanceof Long)
                return new Object[]{new Long(((Long) op1).longValue() + ((Long) op2).longValue())};
            else if (op1 instanceof Number && op2 instanceof Number)
                return new Object[]{new Double(((Number) op1).doubleValue() + ((Number) op2).doubleValue())};
                //  is one of the operands a date?
            else if ((op1 instanceof Date) || (op2 instanceof Date)) {
                Date tmpDate;
                Number tmpDiff = null;
                DateTimeSpan tmpDateTimeSpan = null;

                //  One is a date, figure out which one
                if ((op1 instanceof Date) && (op2 instanceof Number)) {
                    tmpDate = (Date) op1;
                    tmpDiff = (Number) op2;
                } else if ((op2 instanceof Date) && (op1 instanceof Number)) {
                    tmpDate = (Date) op2;
                    tmpDiff = (Number) op1;
                } else if ((op1 instanceof Date) && (op2 instanceof DateTimeSpan)) {
                    tmpDate = (Date) op1;
                    tmpDateTimeSpan = (DateTimeSpan) op2;
                } else if ((op2 instanceof Date) && (op1 instanceof DateTimeSpan)) {
                    tmpDate = (Date) op2;
                    tmpDateTimeSpan = (DateTimeSpan) op1;
                } else
                    throw new EquationException("EvsavoMacroEvaluator:AddToken - If one of the arguments is a date/time, the other must be a number", 2);

                Calendar tmpCal = Calendar.getInstance();
                tmpCal.setTime(tmpDate);

                //  convert days added to seconds
                if (tmpDiff != null) {
                    // Days become seconds, rounded to the nearest second: 0.25 adds 21600 seconds,
                    // which is 6 hours. Offsets beyond about 24855 days exceed the int range and
                    // are clamped by the double-to-int conversion.
                    tmpCal.add(Calendar.SECOND, (int) Math.rint(tmpDiff.doubleValue() * 24 * 60 * 60));

                    return new Object[]{tmpCal.getTime()};
                }
                //  add the span
                else if (tmpDateTimeSpan != null) {
                    // The month is added before the day, so the 31st plus DATESPAN(0,1,1) first
                    // lands on the last day of a shorter next month, then moves one day on.
                    tmpCal.add(Calendar.YEAR, tmpDateTimeSpan.years.intValue());
                    tmpCal.add(Calendar.MONTH, tmpDateTimeSpan.months.intValue());
                    tmpCal.add(Calendar.DAY_OF_MONTH, tmpDateTimeSpan.days.intValue());
                    tmpCal.add(Calendar.HOUR, tmpDateTimeSpan.hours.intValue());
                    tmpCal.add(Calendar.MINUTE, tmpDateTimeSpan.minutes.intValue());
                    tmpCal.add(Calendar.SECOND, tmpDateTimeSpan.seconds.intValue());

                    return new Object[]{tmpCal.getTime()};
                }
            }
            // not number, so treat as string
            else if (op1 instanceof String || op2 instanceof String)
                return new Object[]{(op1.toString() + op2.toString())};
            //	Must be something else besides number/string.
            return new Object[]{WRONG_TYPE};
        }

        @Override
        public String toString() {
            return "+";
        }
    }

    /**
     * Long % Long follows Java's sign rule, where the sign follows the dividend: -7 % 3 is -1. A
     * zero Long divisor throws ArithmeticException, which evaluate reports as DataSourceException.
     * A zero Double divisor gives NaN.
     */
    private static class ModToken extends ArithToken {
        public ModToken() {
            super(2);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check types of what we have
            if (op1 instanceof Long && op2 instanceof Long)
                return new Object[]{new Long(((Long) op1).longValue() % ((Long) op2).longValue())};
            else if (op1 instanceof Number && op2 instanceof Number)
                return new Object[]{new Double(((Number) op1).doubleValue() % ((Number) op2).doubleValue())};

            throw new EquationException("EvsavoMacroEvaluator:ModToken - Can only perform arithmetic on numbers", 2);
        }

        @Override
        public String toString() {
            return "%";
        }
    }

    private static class DivToken extends ArithToken {
        public DivToken() {
            super(2);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check for possible divide by 0
            try {
                // check types of what we have
                if (op1 instanceof Long && op2 instanceof Long) {
                    // Long division stays a Long only when it is exact: 6/3 gives 2, while 7/2
                    // falls through and gives Double 3.5.
                    long numerator = ((Long) op1).longValue();
                    long denominator = ((Long) op2).longValue();
                    if (denominator == 0)
                        return new Object[]{DIV_0};
                    else if ((numerator % denominator) == 0)
                        return new Object[]{new Long(numerator / denominator)};
                }

                // Error strings pass through before the number check, so a #DIV/0! from an inner
                // division reaches the result instead of failing here.
                if (op1 instanceof String && ((String) op1).startsWith("#"))
                    return new Object[]{(String) op1};

                if (op2 instanceof String && ((String) op2).startsWith("#"))
                    return new Object[]{(String) op2};

                // Mixed or Double operands follow IEEE rules: 1/0.0 gives Infinity, not #DIV/0!.
                if (op1 instanceof Number && op2 instanceof Number)
                    return new Object[]{new Double(((Number) op1).doubleValue() / ((Number) op2).doubleValue())};

                throw new EquationException("EvsavoMacroEvaluator:DivToken - Can only perform arithmetic on numbers", 2);
            } catch (ArithmeticException ex) {
                return new Object[]{DIV_0};
            }
        }

        @Override
        public String toString() {
            return "/";
        }
    }

    /**
     * Long times Long stays a Long and wraps on overflow.
     */
    private static class MultToken extends ArithToken {
        public MultToken() {
            super(2);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // Only this operator and LessThanToken unbox their operands. The others see the values
            // exactly as their children returned them.
            op1 = EvsavoWrapper.unbox(op1);
            op2 = EvsavoWrapper.unbox(op2);

            // check types of what we have
            if (op1 instanceof Long && op2 instanceof Long)
                return new Object[]{new Long(((Long) op1).longValue() * ((Long) op2).longValue())};
            else if (op1 instanceof Number && op2 instanceof Number)
                return new Object[]{new Double(((Number) op1).doubleValue() * ((Number) op2).doubleValue())};

            else throw new EquationException("EvsavoMacroEvaluator:MultToken - Can only perform arithmetic on numbers", 2);
        }

        @Override
        public String toString() {
            return "*";
        }
    }

    /**
     * Both operands are always evaluated, with no short-circuit, so an error in the right operand
     * surfaces even when the left one decides the result. A non-Boolean operand gives #VALUE!.
     */
    private static class OrToken extends LogicToken {
        public OrToken() {
            super(5);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check types of what we have
            if (op1 instanceof Boolean && op2 instanceof Boolean)
                return new Object[]{((((Boolean) op1).booleanValue()) || (((Boolean) op2).booleanValue()) ? Boolean.TRUE
                        : Boolean.FALSE)};
            else
                return new Object[]{WRONG_TYPE};
        }

        @Override
        public String toString() {
            return "||";
        }
    }

    /**
     * Both operands are evaluated even when the left one is FALSE. A non-Boolean operand gives
     * #VALUE!.
     */
    private static class AndToken extends LogicToken {
        public AndToken() {
            super(5);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check types of what we have
            if (op1 instanceof Boolean && op2 instanceof Boolean)
                return new Object[]{((((Boolean) op1).booleanValue()) && (((Boolean) op2).booleanValue()) ? Boolean.TRUE
                        : Boolean.FALSE)};
            else
                return new Object[]{WRONG_TYPE};
        }

        @Override
        public String toString() {
            return "&&";
        }
    }

    /**
     * Two nulls are equal; one null is not. Long and Double compare numerically, so 1 == 1.0 is
     * TRUE. A #NAME? string on either side becomes the result instead of a Boolean. Remaining
     * mixed types compare by toString, so Boolean TRUE equals the text "true".
     */
    private static class EqualsToken extends LogicToken {
        public EqualsToken() {
            super(4);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check types of what we have
            if (op1 == null && op2 == null)
                return new Object[]{Boolean.TRUE};
            else if (op1 != null && op2 != null)

                if (op1 instanceof Boolean && op2 instanceof Boolean)
                    return new Object[]{((((Boolean) op1).booleanValue()) == (((Boolean) op2).booleanValue()) ? Boolean.TRUE
                            : Boolean.FALSE)};
                else if (op1 instanceof Long && op2 instanceof Long)
                    return new Object[]{(((Long) op1).longValue() == ((Long) op2).longValue() ? Boolean.TRUE
                            : Boolean.FALSE)};
                else if (op1 instanceof Number && op2 instanceof Number)
                    return new Object[]{(((Number) op1).doubleValue() == ((Number) op2).doubleValue() ? Boolean.TRUE
                            : Boolean.FALSE)};
                else if (op1 instanceof String && ((String) op1).equals(UNKNOWN_CELL))
                    return new Object[]{op1};
                else if (op2 instanceof String && ((String) op2).equals(UNKNOWN_CELL))
                    return new Object[]{op2};
                else if ((op1 instanceof Date) && (op2 instanceof Date))
                    return new Object[]{new Boolean(compareDates((Date) op1, (Date) op2) == 0)};
                else
                    return new Object[]{(op1.toString().equals(op2.toString()) ? Boolean.TRUE : Boolean.FALSE)};
            else
                return new Object[]{Boolean.FALSE};
        }

        @Override
        public String toString() {
            return "==";
        }
    }

    /**
     * Unlike ==, this operator does not pass #NAME? through; #NAME? is compared as text like any
     * other string.
     */
    private static class NotEqualsToken extends LogicToken {
        public NotEqualsToken() {
            super(4);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check types of what we have
            if ((op1 == null) && (op2 == null))
                return new Object[]{Boolean.FALSE};
            else if ((op1 == null) || (op2 == null))
                return new Object[]{Boolean.TRUE};

            if (op1 instanceof Boolean && op2 instanceof Boolean)
                return new Object[]{((((Boolean) op1).booleanValue()) != (((Boolean) op2).booleanValue()) ? Boolean.TRUE
                        : Boolean.FALSE)};
            else if (op1 instanceof Long && op2 instanceof Long)
                return new Object[]{(((Long) op1).longValue() != ((Long) op2).longValue() ? Boolean.TRUE : Boolean.FALSE)};
            else if (op1 instanceof Number && op2 instanceof Number)
                return new Object[]{(((Number) op1).doubleValue() != ((Number) op2).doubleValue() ? Boolean.TRUE
                        : Boolean.FALSE)};
            else if ((op1 instanceof Date) && (op2 instanceof Date))
                return new Object[]{(new Boolean(compareDates((Date) op1, (Date) op2) != 0))};
            // not number, so compare strings
            else
                return new Object[]{(op1.toString().equals(op2.toString()) ? Boolean.FALSE : Boolean.TRUE)};
        }

        @Override
        public String toString() {
            return "!=";
        }
    }

    /**
     * Strings and booleans are not ordered here. Any pair that is not two numbers or two dates
     * gives #VALUE!.
     */
    private static class LessThanToken extends LogicToken {
        public LessThanToken() {
            super(4);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            op1 = EvsavoWrapper.unbox(op1);
            op2 = EvsavoWrapper.unbox(op2);

            // check types of what we have
            if (op1 instanceof Long && op2 instanceof Long)
                return new Object[]{(((Long) op1).longValue() < ((Long) op2).longValue() ? Boolean.TRUE : Boolean.FALSE)};
            else if (op1 instanceof Number && op2 instanceof Number)
                return new Object[]{(((Number) op1).doubleValue() < ((Number) op2).doubleValue() ? Boolean.TRUE
                        : Boolean.FALSE)};
            else if ((op1 instanceof Date) && (op2 instanceof Date))
                return new Object[]{(new Boolean(compareDates((Date) op1, (Date) op2) < 0))};
            else
                return new Object[]{WRONG_TYPE};
        }

        @Override
        public String toString() {
            return "<";
        }
    }

    /**
     * Written as !(a <= b), so a NaN operand gives TRUE, where a plain > would give FALSE.
     */
    private static class GreaterThanToken extends LogicToken {
        public GreaterThanToken() {
            super(4);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check types of what we have
            if (op1 instanceof Long && op2 instanceof Long)
                return new Object[]{(((Long) op1).longValue() > ((Long) op2).longValue() ? Boolean.TRUE : Boolean.FALSE)};
            else if (op1 instanceof Number && op2 instanceof Number)
                return new Object[]{(!(((Number) op1).doubleValue() <= ((Number) op2).doubleValue()) ? Boolean.TRUE
                        : Boolean.FALSE)};
            else if ((op1 instanceof Date) && (op2 instanceof Date))
                return new Object[]{(new Boolean(compareDates((Date) op1, (Date) op2) > 0))};
            else
                return new Object[]{WRONG_TYPE};
        }

        @Override
        public String toString() {
            return ">";
        }
    }

    /**
     * Written as !(a > b), so a NaN operand gives TRUE.
     */
    private static class LessThanEqualsToken extends LogicToken {
        public LessThanEqualsToken() {
            super(4);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check types of what we have
            if (op1 instanceof Long && op2 instanceof Long)
                return new Object[]{(((Long) op1).longValue() <= ((Long) op2).longValue() ? Boolean.TRUE : Boolean.FALSE)};
            else if (op1 instanceof Number && op2 instanceof Number)
                return new Object[]{(!(((Number) op1).doubleValue() > ((Number) op2).doubleValue()) ? Boolean.TRUE
                        : Boolean.FALSE)};
            else if ((op1 instanceof Date) && (op2 instanceof Date))
                return new Object[]{(new Boolean(compareDates((Date) op1, (Date) op2) <= 0))};
            else
                return new Object[]{WRONG_TYPE};
        }

        @Override
        public String toString() {
            return "<=";
        }
    }

    /**
     * Uses a plain >=, so a NaN operand gives FALSE here, unlike > and <=.
     */
    private static class GreaterThanEqualsToken extends LogicToken {
        public GreaterThanEqualsToken() {
            super(4);
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // evaluate both args
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];
            Object op2 = getChild(1).evaluate4(node, query, locale)[0];

            // check types of what we have
            if (op1 instanceof Long && op2 instanceof Long)
                return new Object[]{(((Long) op1).longValue() >= ((Long) op2).longValue() ? Boolean.TRUE : Boolean.FALSE)};
            else if (op1 instanceof Number && op2 instanceof Number)
                return new Object[]{(((Number) op1).doubleValue() >= ((Number) op2).doubleValue() ? Boolean.TRUE
                        : Boolean.FALSE)};
            else if ((op1 instanceof Date) && (op2 instanceof Date))
                return new Object[]{(new Boolean(compareDates((Date) op1, (Date) op2) >= 0))};
            else
                return new Object[]{WRONG_TYPE};
        }

        @Override
        public String toString() {
            return ">=";
        }
    }

    /**
     * Eager, so it takes the next operand even under an operator of equal precedence: "a && !b"
     * puts ! beneath &&. A non-Boolean operand throws instead of giving #VALUE!.
     */
    private static class NotToken extends LogicToken {
        public NotToken() {
            super(5);
        }

        @Override
        public boolean isEager() {
            return true;
        }

        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChild(1) != null)
                throw new EquationException("EvsavoMacroEvaluator:NotToken - Can only have 1 operand for not", 1);

            // evaluate arg
            Object op1 = getChild(0).evaluate4(node, query, locale)[0];

            // should be boolean
            if ((op1 instanceof Boolean))
                return new Object[]{(!(((Boolean) op1).booleanValue()) ? Boolean.TRUE : Boolean.FALSE)};
            else
                throw new EquationException("EvsavoMacroEvaluator:NotToken - Can only perform boolean operation on boolean values", 2);
        }

        @Override
        public String toString() {
            return "!";
        }
    }

    private abstract static class LogicToken extends Token {
        public LogicToken(int precedence) {
            super(precedence);
        }
    }

    /**
     * Every function binds with precedence 1, tighter than any operator. The metadata fields only
     * describe the function to getFunctions and to the cursor overload of evaluate. Nothing checks
     * argument counts against numberOfArguments, and variadic built-ins store -255 there.
     */
    public abstract static class FuncToken extends Token {
        protected String name = "";
        protected String fullName = "";
        protected String description = "";
        protected Integer numberOfArguments = new Integer(0);
        protected String[] argumentNames;
        protected String[] argumentDescriptions;
        protected String[] argumentTypes;
        protected String category = "";

        /**
         * Constructor for a Token that is used to define a built-in function.
         *
         * @param precedence is the precedence level for this function.
         */
        public FuncToken(int precedence) {
            super(precedence);
        }

        /**
         * Returns the name of the function this token represents.
         *
         * @return the name of the function this token represents.
         */
        public String getName2() {
            return name;
        }

        /**
         * Returns the full name of the function this token represents.  It will include the argument names.
         *
         * @return the full name of the function this token represents.
         */
        public String getFullName() {
            return fullName;
        }

        /**
         * Returns the description of the function this token represents.
         *
         * @return the description of the function this token represents.
         */
        public String getDescription() {
            return description;
        }

        /**
         * Returns the number of arguments for the function this token represents.
         *
         * @return the number of arguments for the function this token represents.
         */
        public Integer getNumberOfArguments() {
            return numberOfArguments;
        }

        /**
         * Returns an array of names for the arguments for the function this token represents.  The first entry
         * will hold the name of the first argument, the second will hold the name of the second argument, etc.
         *
         * @return an array of names for the arguments for the function this token represents.
         */
        public String[] getArgumentNames() {
            return argumentNames;
        }

        /**
         * Returns an array of descriptions for the arguments for the function this token represents.  The first entry
         * will hold the description of the first argument, the second will hold the description of the second argument, etc.
         *
         * @return an array of descriptions for the arguments for the function this token represents.
         */
        public String[] getArgumentDescriptions() {
            return argumentDescriptions;
        }

        /**
         * Returns an array of types for the arguments for the function this token represents.  The first entry
         * will hold the type of the first argument, the second will hold the type of the second argument, etc.
         *
         * @return an array of types for the arguments for the function this token represents.
         */
        public String[] getArgumentTypes() {
            return argumentTypes;
        }
    }

    private static class TrueToken extends FuncToken {
        /**
         * Constructor for TrueToken.  Used to evaluate the TRUE() function.
         */
        public TrueToken() {
            super(1);
            name = "TRUE";
            fullName = "TRUE()";
            description = "Returns the logical value TRUE.";
            numberOfArguments = new Integer(0);
            argumentNames = new String[]{};
            argumentDescriptions = new String[]{};
            argumentTypes = new String[]{};
            category = "Logical";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE indicating it wants precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            return new Object[]{Boolean.TRUE};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "TRUE";
        }
    }

    private static class FalseToken extends FuncToken {
        /**
         * Constructor for FalseToken.  Used to evaluate the FALSE() function.
         */
        public FalseToken() {
            super(1);
            name = "FALSE";
            fullName = "FALSE()";
            description = "Returns the logical value FALSE.";
            numberOfArguments = new Integer(0);
            argumentNames = new String[]{};
            argumentDescriptions = new String[]{};
            argumentTypes = new String[]{};
            category = "Logical";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE indicating it wants precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            return new Object[]{Boolean.FALSE};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "FALSE";
        }
    }

    /**
     * NULL() evaluates to null, so NULL() == DATA(q) is TRUE when the query returns nothing,
     * because DATA then returns a single null.
     */
    private static class NullFunctionToken extends FuncToken {
        /**
         * Constructor for NullFunctionToken.  Used to evaluate the NULL() function.
         */
        public NullFunctionToken() {
            super(1);
            name = "NULL";
            fullName = "NULL()";
            description = "Returns a null value.  Primarily used to compare against the value of DATA.";
            numberOfArguments = new Integer(0);
            argumentNames = new String[]{};
            argumentDescriptions = new String[]{};
            argumentTypes = new String[]{};
            category = "Database";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            return new Object[]{null};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "NULL";
        }
    }

    private static class IfToken extends FuncToken {
        /**
         * Constructor for IfToken.  Used to evaluate the IF() function.
         */
        public IfToken() {
            super(1);
            name = "IF";
            fullName = "IF(logical_test,value_if_true,value_if_false)";
            description = "Checks whether a condition is met, and returns one value if TRUE, and another value if FALSE.";
            numberOfArguments = new Integer(3);
            argumentNames = new String[]{"Logical_test", "Value_if_true", "Value_if_false"};
            argumentDescriptions = new String[]{"is any value or expression that can be evaluated to TRUE or FALSE.", "is the value that is returned if Logical_test is TRUE.", "is the value that is returned if Logical_test is FALSE."};
            argumentTypes = new String[]{"logical", "any", "any"};
            category = "Logical";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            //  Get the 1st arg (this is the if statement that everything hinges on
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for if()", 1);

            // Only the chosen branch is evaluated, so the other branch may be missing or failing:
            // IF(TRUE,1) gives 1. A condition that is not a Boolean, such as the number 1, gives
            // #N/A, and so does a branch that yields null.
            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 != null) && (op1[0] != null) && (op1[0] instanceof Boolean)) {
                if (((Boolean) op1[0]).booleanValue()) {
                    if (getChildCount() < 2)
                        throw new EquationException("Missing parameter for if()", 1);
                    else {
                        Object[] op2 = getChild(1).evaluate4(node, query, locale);

                        //  Get the 2nd expression (the if case)
                        if ((op2 == null) || (op2[0] == null))
                            return new Object[]{NO_VALUE};
                        else
                            return new Object[]{op2[0]};
                    }
                } else {
                    if (getChildCount() < 3)
                        throw new EquationException("Missing parameter for if()", 1);
                    else {
                        Object[] op3 = getChild(2).evaluate4(node, query, locale);

                        //  Get the 3rd expression (the else case)
                        if ((op3 == null) || (op3[0] == null))
                            return new Object[]{NO_VALUE};
                        else
                            return new Object[]{op3[0]};
                    }
                }
            }

            return new Object[]{NO_VALUE};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "IF";
        }
    }

    private static class DateToken extends FuncToken {
        /**
         * Constructor for DATE token.  Used to evaluate the DATE() function.
         */
        public DateToken() {
            super(1);
            name = "DATE";
            fullName = "DATE(year,month,day)";
            description = "Returns the date of the given year, month, and day.";
            numberOfArguments = new Integer(3);
            argumentNames = new String[]{"Year", "Month", "Day"};
            argumentDescriptions = new String[]{"is the number for the year.", "is the number for the month.", "is the number for the day."};
            argumentTypes = new String[]{"number", "number", "number"};
            category = "Date & Time";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // Exactly three arguments are needed. A non-number in any of them gives #N/A rather
            // than an error, and the later arguments are then not evaluated.
            if (getChildCount() != 3)
                throw new EquationException("Invalid number of parameters for Date() (need 3; found " + getChildCount() + ")", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null) || !(op1[0] instanceof Number))
                return new Object[]{NO_VALUE};
            else {
                Number year = (Number) op1[0];

                Object[] op2 = getChild(1).evaluate4(node, query, locale);

                if ((op2 == null) || (op2[0] == null) || !(op2[0] instanceof Number))
                    return new Object[]{NO_VALUE};
                else {
                    Number month = (Number) op2[0];

                    Object[] op3 = getChild(2).evaluate4(node, query, locale);

                    if ((op3 == null) || (op3[0] == null) || !(op3[0] instanceof Number))
                        return new Object[]{NO_VALUE};
                    else {
                        Number day = (Number) op3[0];

                        Calendar tmpCal = Calendar.getInstance();

                        // The month is 1-based here and converted to Calendar's 0-based month. The
                        // Calendar is lenient by default, so parts out of range roll over: month
                        // 13 becomes January of the following year, and day 0 is the last day of
                        // the previous month. Fractional arguments are truncated by intValue.
                        tmpCal.set(year.intValue(), month.intValue() - 1, day.intValue(), 0, 0, 0);
                        tmpCal.set(Calendar.MILLISECOND, 0);

                        return new Object[]{tmpCal.getTime()};
                    }
                }
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "DATE";
        }
    }

    private static class TimeToken extends FuncToken {
        /**
         * Constructor for TIME token.  Used to evaluate the TIME() function.
         */
        public TimeToken() {
            super(1);
            name = "TIME";
            fullName = "TIME(hour,minute,second)";
            description = "Returns the time of the given hour, minute, and second.";
            numberOfArguments = new Integer(3);
            argumentNames = new String[]{"Hour", "Minute", "Second"};
            argumentDescriptions = new String[]{"is the number for the hour.", "is the number for the minute.", "is the number for the second."};
            argumentTypes = new String[]{"number", "number", "number"};
            category = "Date & Time";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() != 3)
                throw new EquationException("Invalid number of parameters for Time() (need 3; found " + getChildCount() + ")", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null) || !(op1[0] instanceof Number))
                return new Object[]{NO_VALUE};
            else {
                Number hour = (Number) op1[0];

                Object[] op2 = getChild(1).evaluate4(node, query, locale);

                if ((op2 == null) || (op2[0] == null) || !(op2[0] instanceof Number))
                    return new Object[]{NO_VALUE};
                else {
                    Number minute = (Number) op2[0];

                    Object[] op3 = getChild(2).evaluate4(node, query, locale);

                    if ((op3 == null) || (op3[0] == null) || !(op3[0] instanceof Number))
                        return new Object[]{NO_VALUE};
                    else {
                        Number second = (Number) op3[0];

                        Calendar tmpCal = Calendar.getInstance();

                        // Year, month and day are all set to 0, which the lenient Calendar turns
                        // into an early date. Only the hour, minute and second carry the
                        // arguments, and 25 hours rolls into the next day.
                        tmpCal.set(0, 0, 0, hour.intValue(), minute.intValue(), second.intValue());

                        return new Object[]{tmpCal.getTime()};
                    }
                }
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "TIME";
        }
    }

    private static class NowToken extends FuncToken {
        /**
         * Constructor for NOW token.  Used to evaluate the NOW() function.
         */
        public NowToken() {
            super(1);
            name = "NOW";
            fullName = "NOW()";
            description = "Returns the current date and time formatted as a date and time.";
            numberOfArguments = new Integer(0);
            argumentNames = new String[]{};
            argumentDescriptions = new String[]{};
            argumentTypes = new String[]{};
            category = "Date & Time";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // Reads the clock again on every evaluation, in the default time zone.
            Calendar tmpCal = Calendar.getInstance();

            return new Object[]{tmpCal.getTime()};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "NOW";
        }
    }

    private static class TimeSpanToken extends FuncToken {
        /**
         * Constructor for TIMESPAN token.  Used to evaluate the TIMESPAN() function.
         */
        public TimeSpanToken() {
            super(1);
            name = "TIMESPAN";
            fullName = "TIMESPAN(hours,minutes,seconds)";
            description = "Can be added to a time to offset it.";
            numberOfArguments = new Integer(3);
            argumentNames = new String[]{"Hours", "Minutes", "Seconds"};
            argumentDescriptions = new String[]{"is the number of hours to offset.", "is the number of minutes to offset.", "is the number of seconds to offset."};
            argumentTypes = new String[]{"number", "number", "number"};
            category = "Date & Time";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() != 3)
                throw new EquationException("Invalid number of parameters for TIMESPAN() (need 3; found " + getChildCount() + ")", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null) || !(op1[0] instanceof Number))
                return new Object[]{NO_VALUE};
            else {
                Number hours = (Number) op1[0];

                Object[] op2 = getChild(1).evaluate4(node, query, locale);

                if ((op2 == null) || (op2[0] == null) || !(op2[0] instanceof Number))
                    return new Object[]{NO_VALUE};
                else {
                    Number minutes = (Number) op2[0];

                    Object[] op3 = getChild(2).evaluate4(node, query, locale);

                    if ((op3 == null) || (op3[0] == null) || !(op3[0] instanceof Number))
                        return new Object[]{NO_VALUE};
                    else {
                        Number seconds = (Number) op3[0];

                        // Arguments are kept as given and truncated only when the span is applied,
                        // so TIMESPAN(1.5,0,0) moves a date by one hour.
                        return new Object[]{new DateTimeSpan(new Integer(0), new Integer(0), new Integer(0), hours, minutes, seconds)};
                    }
                }
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "TIMESPAN";
        }
    }

    private static class DateSpanToken extends FuncToken {
        /**
         * Constructor for DATESPAN token.  Used to evaluate the DATESPAN() function.
         */
        public DateSpanToken() {
            super(1);
            name = "DATESPAN";
            fullName = "DATESPAN(years,months,days)";
            description = "Can be added to a date to offset it.";
            numberOfArguments = new Integer(3);
            argumentNames = new String[]{"Years", "Months", "Days"};
            argumentDescriptions = new String[]{"is the number of years to offset.", "is the number of months to offset.", "is the number of days to offset."};
            argumentTypes = new String[]{"number", "number", "number"};
            category = "Date & Time";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() != 3)
                throw new EquationException("Invalid number of parameters for DATESPAN() (need 3; found " + getChildCount() + ")", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null) || !(op1[0] instanceof Number))
                return new Object[]{NO_VALUE};
            else {
                Number years = (Number) op1[0];

                Object[] op2 = getChild(1).evaluate4(node, query, locale);

                if ((op2 == null) || (op2[0] == null) || !(op2[0] instanceof Number))
                    return new Object[]{NO_VALUE};
                else {
                    Number months = (Number) op2[0];

                    Object[] op3 = getChild(2).evaluate4(node, query, locale);

                    if ((op3 == null) || (op3[0] == null) || !(op3[0] instanceof Number))
                        return new Object[]{NO_VALUE};
                    else {
                        Number days = (Number) op3[0];

                        // Arguments are kept as given and truncated only when the span is applied,
                        // so DATESPAN(0,0,1.5) moves a date by one day.
                        return new Object[]{new DateTimeSpan(years, months, days, new Integer(0), new Integer(0), new Integer(0))};
                    }
                }
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "DATESPAN";
        }
    }

    private static class DateDataToken extends FuncToken {
        /**
         * Constructor for DATEDATA token.  Used to evaluate the DATEDATA() function.
         */
        public DateDataToken() {
            super(1);
            name = "DATEDATA";
            fullName = "DATEDATA(text, input)";
            description = "Returns a date type dataset using the text, using input as the date format.";
            numberOfArguments = new Integer(2);
            argumentNames = new String[]{"Text", "Text"};
            argumentDescriptions = new String[]{"is the data query for which you would like to retrieve data", "is the date format to use (SimpleDateFormat)"};
            argumentTypes = new String[]{"text", "text"};
            category = "Database";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE as this operation takes precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // At least two arguments are needed; any further ones are ignored.
            if (getChildCount() < 2)
                throw new EquationException("Missing parameter for datedata()", 1);

            Object op1 = getChild(0).evaluate4(node, query, locale)[0];

            try {
                if (op1 instanceof String) {
                    String query_ = (String) op1;
                    Object[] retVals;
                    // A ${...} argument is itself the value, not a query to run. Every value that
                    // is not already a Date is parsed with the pattern given as the second
                    // argument, in the given locale, which must not be null. One unparsable value
                    // fails the whole call.
                    if (getChild(0) instanceof VariableToken)
                        retVals = new Object[]{query_};
                    else
                        retVals = node.getEquationData(query_, query, locale);
                    //  Let's verify that we have dates:
                    SimpleDateFormat sdf = new SimpleDateFormat(getChild(1).evaluate4(node, query, locale)[0].toString(), locale);

                    for (int i = 0; i < retVals.length; i++)
                        if (!(retVals[i] instanceof Date)) {
                            try {
                                if (retVals[i] == null)
                                    throw new DataSourceException("Error getting date data from: " + op1, 1);
                                retVals[i] = sdf.parse(retVals[i].toString());
                            } catch (ParseException pex) {
                                throw new DataSourceException("Error getting date data from: " + op1.toString(), 1);
                            }
                        }
                    return retVals;
                } else
                    throw new DataSourceException("Error getting data from: " + op1, 1);
            } catch (DataSourceException ex) {
                throw new EquationException("Problem evaluating DATEDATA function for query: " + op1, ex, 4);

            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "DATEDATA";
        }
    }

    private static class DataToken extends FuncToken {
        /**
         * Constructor for DATA token.  Used to evaluate the DATA() function.
         */
        public DataToken() {
            super(1);
            name = "DATA";
            fullName = "DATA(text)";
            description = "Returns a dataset using the text.";
            numberOfArguments = new Integer(1);
            argumentNames = new String[]{"Text"};
            argumentDescriptions = new String[]{"is the data query for which you would like to retrieve data"};
            argumentTypes = new String[]{"text"};
            category = "Database";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE as this operation takes precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // Only the first argument is used; any further ones are ignored.
            if (getChildCount() < 1)
                throw new EquationException("Missing parameter for data()", 1);

            Object op1 = null, query_ = null;

            try {
                op1 = getChild(0).evaluate4(node, query, locale)[0];
                // A null argument, or a query that returns nothing, yields a single null rather
                // than an empty array, so callers can always read element 0.
                if (op1 == null)
                    return new Object[]{null};
                if (op1 instanceof String) {

                    query_ = (String) op1;
                    Object[] retVals;
                    // A ${...} argument is used as the value itself rather than run as a query.
                    if (getChild(0) instanceof VariableToken)
                        retVals = new Object[]{query_};
                    else
                        retVals = node.getEquationData((String) query_, query, locale);

                    if (retVals.length == 0)
                        return new Object[]{null};
                    else {
                        for (int i = 0; i < retVals.length; i++)
                            retVals[i] = EvsavoWrapper.unbox(retVals[i]);

                        //  Resolve leading String/Integer entries to numbers where they look like numbers, so
                        //  SUM() et al work off text returned from a query.
                        for (int j = 0; j < retVals.length; j++) {
                            // ["1", "2", 3.0, "4"] becomes [1, 2, 3.0, "4"]: conversion stops at
                            // the first value of another type.
                            if ((retVals[j] instanceof String) || (retVals[j] instanceof Integer)) {
                                Object[] tmpArray = null;
                                tmpArray = toToken(retVals[j].toString(), true).evaluate4(node, query, locale);
                                if (tmpArray.length >= 1)
                                    retVals[j] = tmpArray[0];
                            } else
                                break;
                        }

                    }

                    return retVals;
                } else
                    throw new DataSourceException("Error getting data from: " + op1.toString(), 1);

            } catch (DataSourceException ex) {
                throw new EquationException("DataToken.eval: getToken(0).eval requires a string, returned " + op1 +
                        " class:" + ((op1 == null) ? "null" : op1.getClass().getName()), ex, 4);
            } catch (Exception ex) {
                // Any other failure, including a null node, is also reported as EquationException.
                throw new EquationException("DataToken.eval() getToken(0).eval returned " + op1 +
                        " class:" + ((op1 == null) ? "null" : op1.getClass().getName()), ex, 4);
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "DATA";
        }
    }

    private static class LowerToken extends FuncToken {
        /**
         * Constructor for LOWER token.  Used to evaluate the LOWER() function.
         */
        public LowerToken() {
            super(1);
            name = "LOWER";
            fullName = "LOWER(text)";
            description = "Converts all letters in a text string to lowercase.";
            numberOfArguments = new Integer(1);
            argumentNames = new String[]{"Text"};
            argumentDescriptions = new String[]{"is the text you want to convert to lowercase."};
            argumentTypes = new String[]{"text"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for LOWER()", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null))
                return new Object[]{NO_VALUE};
            else {
                // Any value is converted with toString, so LOWER(TRUE) gives "true". Only the
                // first value of a multi-valued argument is used.
                String text = op1[0].toString();

                return new Object[]{(text != null ? text.toLowerCase() : "")};
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "LOWER";
        }
    }

    private static class UpperToken extends FuncToken {
        /**
         * Constructor for UPPER token.  Used to evaluate the UPPER() function.
         */
        public UpperToken() {
            super(1);
            name = "UPPER";
            fullName = "UPPER(text)";
            description = "Converts a text string to all uppercase letters.";
            numberOfArguments = new Integer(1);
            argumentNames = new String[]{"Text"};
            argumentDescriptions = new String[]{"is the text you want to convert to uppercase."};
            argumentTypes = new String[]{"text"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for contains()", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null))
                return new Object[]{NO_VALUE};
            else {
                // Any value is converted with toString, so UPPER(1.5) gives "1.5". Only the first
                // value of a multi-valued argument is used.
                String text = op1[0].toString();

                return new Object[]{(text != null ? text.toUpperCase() : "")};
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "UPPER";
        }
    }

    private static class LenToken extends FuncToken {
        /**
         * Constructor for LEN token.  Used to evaluate the LEN() function.
         */
        public LenToken() {
            super(1);
            name = "LEN";
            fullName = "LEN(text)";
            description = "Returns the number of characters in a text string.";
            numberOfArguments = new Integer(1);
            argumentNames = new String[]{"Text"};
            argumentDescriptions = new String[]{"is the text whose length you want to find."};
            argumentTypes = new String[]{"text"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for LEN()", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null))
                return new Object[]{NO_VALUE};
            else {
                String text = op1[0].toString();

                // Returns an Integer, not a Long, so LEN("ab")+1 takes the Double path of AddToken
                // and gives 3.0. Numbers are measured through toString: LEN(12.50) is 4, because
                // the literal evaluates to 12.5.
                return new Object[]{(text != null ? new Integer(text.length()) : new Integer(0))};
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "LEN";
        }
    }

    private static class ValueFuncToken extends FuncToken {
        /**
         * Constructor for VALUE token.  Used to evaluate the VALUE() function.
         */
        public ValueFuncToken() {
            super(1);
            name = "VALUE";
            fullName = "VALUE(text)";
            description = "Converts a text string to a number.";
            numberOfArguments = new Integer(1);
            argumentNames = new String[]{"Text"};
            argumentDescriptions = new String[]{"is the text you want to convert to a number."};
            argumentTypes = new String[]{"text"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for VALUE()", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null))
                return new Object[]{NO_VALUE};
            else {
                // Numbers pass through unchanged. Other values go through parseNumber, and any
                // parse failure becomes #VALUE!.
                if (op1[0] instanceof Number)
                    return new Object[]{op1[0]};
                else {
                    String text = op1[0].toString();

                    if (text == null)
                        return new Object[]{WRONG_TYPE};
                    else {
                        try {
                            Number n = ExcelNumberFormat.parseNumber(text);

                            return new Object[]{n};
                        } catch (Exception ex) {
                            return new Object[]{WRONG_TYPE};
                        }
                    }
                }
            }

        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "VALUE";
        }
    }

    private static class TrimToken extends FuncToken {
        /**
         * Constructor for TRIM token.  Used to evaluate the TRIM() function.
         */
        public TrimToken() {
            super(1);
            name = "TRIM";
            fullName = "TRIM(text)";
            description = "Returns the text with the whitespace removed from the beginning and the end.";
            numberOfArguments = new Integer(1);
            argumentNames = new String[]{"Text"};
            argumentDescriptions = new String[]{"is the text string from which you want to remove starting and ending whitespace."};
            argumentTypes = new String[]{"text"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for contains()", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if (op1 == null)
                return new Object[]{NO_VALUE};
            else {
                // Unlike the other text functions, this one trims every value of a multi-valued
                // argument and returns them all; a null becomes "#N/A". The array returned by the
                // argument is changed in place.
                for (int i = 0; i < op1.length; i++) {
                    if (op1[i] == null)
                        op1[i] = NO_VALUE;

                    op1[i] = op1[i].toString().trim();
                }
                return op1;
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "TRIM";
        }
    }

    private static class MidToken extends FuncToken {
        /**
         * Constructor for MID token.  Used to evaluate the MID() function.
         */
        public MidToken() {
            super(1);
            name = "MID";
            fullName = "MID(text,start_num,num_chars)";
            description = "Returns the characters from the middle of a text string, given a starting position and length.";
            numberOfArguments = new Integer(3);
            argumentNames = new String[]{"Text", "Start_num", "Num_chars"};
            argumentDescriptions = new String[]{"is the text string from which you want to extract characters.", "is the position of the first character you want to extract. The first character in Text is 1.", "specifies how many characters to return from Text."};
            argumentTypes = new String[]{"text", "number", "number"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // start_num is 1-based and num_chars is a count. MID("hello",2,3) gives "ell".
            // MID("hello",4,10) is cut at the end and gives "lo". A start past the end,
            // MID("hello",7,1), gives "". Any argument count other than 3, except 0, gives #N/A.
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for substring()", 1);

            if (getChildCount() != 3)
                return new Object[]{NO_VALUE};
            else {
                Object[] op1 = getChild(0).evaluate4(node, query, locale);

                if ((op1 == null) || (op1[0] == null))
                    return new Object[]{NO_VALUE};
                else {
                    String text = op1[0].toString();

                    Object[] op2 = getChild(1).evaluate4(node, query, locale);

                    if ((op2 == null) || (op2[0] == null) || !(op2[0] instanceof Number))
                        return new Object[]{NO_VALUE};
                    else {
                        Number start_num = (Number) op2[0];

                        Object[] op4 = getChild(2).evaluate4(node, query, locale);

                        if ((op4 == null) || (op4[0] == null) || !(op4[0] instanceof Number))
                            return new Object[]{NO_VALUE};
                        else {
                            Number num_char = (Number) op4[0];

                            if (start_num.intValue() > text.length())
                                return new Object[]{""};

                            else if (start_num.intValue() >= 1 && (start_num.intValue() < text.length() || (start_num.intValue() == text.length() && text.length() > 0)) && (start_num.intValue() + num_char.intValue() > text.length())) {
                                return new Object[]{text.substring(start_num.intValue() - 1)};
                            } else if ((start_num.intValue() < 1) || (num_char.intValue() < 0))
                                return new Object[]{NO_VALUE};
                            else {
                                return new Object[]{text.substring(start_num.intValue() - 1, start_num.intValue() - 1 + num_char.intValue())};
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "MID";
        }
    }

    private static class ContainsToken extends FuncToken {
        /**
         * Constructor for CONTAINS token.  Used to evaluate the CONTAINS() function.
         */
        public ContainsToken() {
            super(1);
            name = "CONTAINS";
            fullName = "CONTAINS(within_text,find_text)";
            description = "Returns whether one text string contains another text string.";
            numberOfArguments = new Integer(2);
            argumentNames = new String[]{"Within_text", "Find_text"};
            argumentDescriptions = new String[]{"is the text containing the text you want to find.", "is the text you want to find."};
            argumentTypes = new String[]{"text", "text"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for contains()", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null))
                return new Object[]{NO_VALUE};
            else {
                String text = op1[0].toString();

                Object[] op2 = getChild(1).evaluate4(node, query, locale);

                if ((op2 == null) || (op2[0] == null))
                    return new Object[]{NO_VALUE};
                else {
                    String searchText = op2[0].toString();

                    // Case-sensitive, through String.indexOf, so an empty find_text is always
                    // contained.
                    return new Object[]{(text.indexOf(searchText) != -1 ? Boolean.TRUE : Boolean.FALSE)};
                }
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "CONTAINS";
        }
    }

    private static class IndexOfToken extends FuncToken {
        /**
         * Constructor for INDEXOF token.  Used to evaluate the INDEXOF() function.
         */
        public IndexOfToken() {
            super(1);
            name = "INDEXOF";
            fullName = "INDEXOF(within_text,find_text)";
            description = "Returns the first index of one text string within another text string.";
            numberOfArguments = new Integer(2);
            argumentNames = new String[]{"Within_text", "Find_text"};
            argumentDescriptions = new String[]{"is the text containing the text you want to find.", "is the text you want to find the index of."};
            argumentTypes = new String[]{"text", "text"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for indexof()", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null))
                return new Object[]{NO_VALUE};
            else {
                String text = op1[0].toString();

                Object[] op2 = getChild(1).evaluate4(node, query, locale);

                if ((op2 == null) || (op2[0] == null))
                    return new Object[]{NO_VALUE};
                else {
                    String searchText = op2[0].toString();

                    // Positions are 0-based, and -1 means not found: INDEXOF("banana","an") is 1.
                    // The result is a Long, so it combines with other Longs without turning into a
                    // Double.
                    return new Object[]{new Long(text.indexOf(searchText))};
                }
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "INDEXOF";
        }
    }

    private static class LastIndexOfToken extends FuncToken {
        /**
         * Constructor for LASTINDEXOF token.  Used to evaluate the LASTINDEXOF() function.
         */
        public LastIndexOfToken() {
            super(1);
            name = "LASTINDEXOF";
            fullName = "LASTINDEXOF(within_text,find_text)";
            description = "Returns the last index of one text string within another text string.";
            numberOfArguments = new Integer(2);
            argumentNames = new String[]{"Within_text", "Find_text"};
            argumentDescriptions = new String[]{"is the text containing the text you want to find.", "is the text you want to find the index of."};
            argumentTypes = new String[]{"text", "text"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for indexof()", 1);

            Object[] op1 = getChild(0).evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null))
                return new Object[]{NO_VALUE};
            else {
                String text = op1[0].toString();

                Object[] op2 = getChild(1).evaluate4(node, query, locale);

                if ((op2 == null) || (op2[0] == null))
                    return new Object[]{NO_VALUE};
                else {
                    String searchText = op2[0].toString();

                    // LASTINDEXOF("banana","an") is 3. The result is a Long, as in INDEXOF.
                    return new Object[]{new Long(text.lastIndexOf(searchText))};
                }
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "LASTINDEXOF";
        }
    }

    private static class SubstringToken extends FuncToken {
        /**
         * Constructor for SUBSTRING token.  Used to evaluate the SUBSTRING() function.
         */
        public SubstringToken() {
            super(1);
            name = "SUBSTRING";
            fullName = "SUBSTRING(text,start_num,end_num)";
            description = "Returns the characters from the middle of a text string, given a starting position and an ending position.";
            numberOfArguments = new Integer(3);
            argumentNames = new String[]{"Text", "Start_num", "End_num"};
            argumentDescriptions = new String[]{"is the text string from which you want to extract characters.", "is the position of the first character you want to extract. The first character in Text is 0.", "is the position of the last character you want to extract."};
            argumentTypes = new String[]{"text", "number", "number"};
            category = "Text";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for substring()", 1);

            Token op = getChild(0);
            Object[] op1;

            // A number literal is cut from its text as written, so SUBSTRING(12.50,3) gives "50",
            // where the evaluated value 12.5 would give "5".
            if (op instanceof LongToken)
                op1 = new Object[]{((LongToken) op).text};
            else if (op instanceof DoubleToken)
                op1 = new Object[]{((DoubleToken) op).text};
            else
                op1 = op.evaluate4(node, query, locale);

            if ((op1 == null) || (op1[0] == null))
                return new Object[]{NO_VALUE};
            else {
                if (!(op1[0] instanceof String))
                    op1[0] = op1[0].toString();
                String text = (String) op1[0];

                Object[] op2 = getChild(1).evaluate4(node, query, locale);

                if ((op2 == null) || (op2[0] == null) || !(op2[0] instanceof Number))
                    return new Object[]{NO_VALUE};
                else {
                    // Positions are 0-based with an exclusive end, as in String.substring, and
                    // both are capped at the text length: SUBSTRING("hello",1,99) gives "ello". A
                    // negative start, or a start after the end, still throws
                    // StringIndexOutOfBoundsException.
                    int start_num = Math.min(((Number) op2[0]).intValue(), text.length());

                    if (getChildCount() == 3) {
                        Object[] op4 = getChild(2).evaluate4(node, query, locale);

                        if ((op4 == null) || (op4[0] == null) || !(op4[0] instanceof Number))
                            return new Object[]{NO_VALUE};
                        else {
                            int end_num = Math.min(((Number) op4[0]).intValue(), text.length());

                            return new Object[]{text.substring(start_num, end_num)};
                        }
                    } else {
                        return new Object[]{text.substring(start_num)};
                    }
                }
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "SUBSTRING";
        }
    }

    private static class SumToken extends FuncToken {
        /**
         * Constructor for SUM token.  Used to evaluate the SUM() function.
         */
        public SumToken() {
            super(1);
            name = "SUM";
            fullName = "SUM(number1,number2,...)";
            description = "Adds all the numbers in a range of values.";
            numberOfArguments = new Integer(-255);
            argumentNames = new String[]{"Number"};
            argumentDescriptions = new String[]{"number1,number2,... are 1 to 255 numbers to sum. Logical values and text are ignored, included if types as arguments"};
            argumentTypes = new String[]{"number"};
            category = "Math & Trig";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE as this operation takes precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // The total stays a Long until the first Number that is not a Long; from then on the
            // running long total is carried into the double. SUM(1,2,0.5) gives Double 3.5,
            // SUM(1,2) gives Long 3, and an empty SUM() gives 0. Long totals wrap on overflow.
            long isum = 0;
            double dsum = 0;
            boolean flong = true;
            Token child;

            // add up all children
            for (int i = 0; i < children.size(); i++) {
                Object op;

                child = (Token) (children.get(i));
                if (child instanceof NullToken)
                    continue;

                Object[] arg_op = child.evaluate4(node, query, locale);

                for (int j = 0; j < arg_op.length; j++) {
                    op = arg_op[j];

                    // The first error string met becomes the result, and no later value is read.
                    // Nulls are skipped. Any other non-number, including text and booleans,
                    // throws.
                    if (op instanceof String && ((String) op).startsWith("#"))
                        return new Object[]{op};

                    // op should be long/double
                    if (op != null) {
                        if (op instanceof Number) {
                            if (flong && !(op instanceof Long)) {
                                flong = false;
                                dsum = isum;
                            }

                            if (flong)
                                isum += ((Long) op).longValue();
                            else
                                dsum += ((Number) op).doubleValue();
                        } else
                            throw new EquationException("The equation " + child.toString() +
                                    " returned the invalid class " + op.getClass() + " please try using the 'DATA' function inside your SUM function if you are returning a series of results from a datasource", 4);
                    }
                }
            }

            // return proper type
            if (flong)
                return new Object[]{new Long(isum)};
            else
                return new Object[]{new Double(dsum)};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "SUM";
        }
    }

    private static class CountToken extends FuncToken {
        /**
         * Constructor for COUNT token.  Used to evaluate the COUNT() function.
         */
        public CountToken() {
            super(1);
            name = "COUNT";
            fullName = "COUNT(value1,value2,...)";
            description = "Counts the number of values in a range that contains numbers.";
            numberOfArguments = new Integer(-255);
            argumentNames = new String[]{"Value"};
            argumentDescriptions = new String[]{"value1,value2,... are 1 to 255 arguements that can contain or refer to a variety of different types of data."};
            argumentTypes = new String[]{"number"};
            category = "Statistical";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE as this operation takes precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // Each value of a multi-valued argument counts separately, so COUNT(DATA(q)) counts
            // the values the query returns.
            long count = 0;
            Object op;
            Token child;

            // count all children
            for (int i = 0; i < children.size(); i++) {
                child = (Token) (children.get(i));
                if (child instanceof NullToken)
                    continue;

                Object[] arg_op = child.evaluate4(node, query, locale);

                for (int j = 0; j < arg_op.length; j++) {
                    op = arg_op[j];

                    // op is not empty, then it is a valid value,  we dont' verify type, just that it has a value
                    if (op != null && op != "")
                        count++;
                }
            }

            // return proper type
            return new Object[]{new Long(count)};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "COUNT";
        }
    }

    /**
     * nElements lives on the instance but is reset at the start of each calculate; every
     * occurrence in a formula has its own instance.
     */
    private static class AverageToken extends FuncToken {
        // store the number of elements used for the average
        private int nElements = 0;

        /**
         * Constructor for AVERAGE token.  Used to evaluate the AVERAGE() function.
         */
        public AverageToken() {
            super(1);
            name = "AVERAGE";
            fullName = "AVERAGE(number1,number2,...)";
            description = "Returns the average (arithmetic mean) of its arguments, which can be numbers of names, arrays, or references that contain numbers.";
            numberOfArguments = new Integer(-255);
            argumentNames = new String[]{"Number"};
            argumentDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
            argumentTypes = new String[]{"number"};
            category = "Statistical";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE as this operation takes precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // Only Long and Double values are averaged. Integer values, text, booleans and nulls
            // are skipped without error, unlike SUM, which throws on them. With no such values the
            // result is #DIV/0!.
            Object op = null;
            nElements = 0;
            long isum = 0;
            double dsum = 0;
            boolean flong = true;
            Token child;

            // add up all children
            for (int i = 0; i < children.size(); i++) {
                child = (Token) (children.get(i));
                if (child instanceof NullToken)
                    continue;

                Object[] arg_op = child.evaluate4(node, query, locale);

                for (int j = 0; j < arg_op.length; j++) {
                    op = arg_op[j];

                    if (op instanceof String && ((String) op).startsWith("#"))
                        return new Object[]{op};

                    // if any are double, then go with dsum
                    if (flong && (op instanceof Double)) {
                        // The switch to double carries the long total across. Later Long values
                        // then add into dsum through the else branch.
                        flong = false;
                        dsum = isum;
                    }

                    if (flong && (op instanceof Long)) {
                        isum += ((Long) op).longValue();
                        nElements++;
                    } else if (op instanceof Long || op instanceof Double) {
                        dsum += ((Number) op).doubleValue();
                        nElements++;
                    }
                }
            }

            // check for empty
            if (nElements == 0)
                return new Object[]{DIV_0};

            // return proper type
            if (flong) {
                // A Long sum that divides evenly stays a Long: AVERAGE(2,4) gives 3, while
                // AVERAGE(1,2) gives Double 1.5.
                if ((isum % nElements) == 0)
                    return new Object[]{new Long(isum / nElements)};
                else
                    return new Object[]{new Double((double) isum / (double) nElements)};
            } else
                return new Object[]{new Double(dsum / nElements)};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "AVERAGE";
        }
    }

    private static class MaxToken extends FuncToken {
        /**
         * Constructor for MAX token.  Used to evaluate the MAX() function.
         */
        public MaxToken() {
            super(1);
            name = "MAX";
            fullName = "MAX(number1,number2,...)";
            description = "Returns the largest value in a set of values. Ignores logical values and text.";
            numberOfArguments = new Integer(-255);
            argumentNames = new String[]{"Number"};
            argumentDescriptions = new String[]{"number1,number2,... are 1 to 255 numbers for which you want the maximum."};
            argumentTypes = new String[]{"number"};
            category = "Statistical";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE as this operation takes precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // Only Long and Double values take part; everything else except error strings is
            // ignored. The result keeps the type of the winning value: MAX(1,2.5) gives Double
            // 2.5, and MAX(3,2.5) gives Long 3. A tie keeps the earlier value, so MAX(2,2.0) gives
            // Long 2. With no numbers the result is null.
            Object op = null;
            Double dMax = null;
            Long lMax = null;
            boolean isDouble = false;
            boolean isFirst = true;
            Token child;

            // check all children
            for (int i = 0; i < children.size(); i++) {
                child = (Token) (children.get(i));
                if (child instanceof NullToken)
                    continue;

                Object[] arg_op = child.evaluate4(node, query, locale);

                for (int j = 0; j < arg_op.length; j++) {
                    op = arg_op[j];

                    if (op instanceof String && ((String) op).startsWith("#"))
                        return new Object[]{op};

                    // check if it is a long
                    if (op instanceof Long) {
                        if (isFirst) {
                            isFirst = false;
                            lMax = new Long(((Long) op).longValue());
                            isDouble = false;
                        } else if (!isDouble) {
                            if (lMax < (Long) op)
                                lMax = new Long(((Long) op).longValue());
                        } else if (dMax < ((Long) op).longValue()) {
                            // op is the max value, but it is a long
                            isDouble = false;
                            lMax = new Long(((Long) op).longValue());
                        }
                    }

                    // check if it is a double
                    if (op instanceof Double) {
                        if (isFirst) {
                            isFirst = false;
                            dMax = new Double(((Double) op).doubleValue());
                            isDouble = true;
                        } else if (isDouble) {
                            if (dMax < (Double) op)
                                dMax = new Double(((Double) op).doubleValue());
                        } else if (lMax.longValue() < (Double) op) {
                            // op is the max value, but it is a double
                            isDouble = true;
                            dMax = new Double(((Double) op).doubleValue());
                        }
                    }
                }
            }

            // return the max in its type
            if (isDouble)
                return new Object[]{dMax};
            else
                return new Object[]{lMax};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "MAX";
        }
    }

    private static class MinToken extends FuncToken {
        /**
         * Constructor for MIN token.  Used to evaluate the MIN() function.
         */
        public MinToken() {
            super(1);
            name = "MIN";
            fullName = "MIN(number1,number2,...)";
            description = "Returns the smallest value in a set of values. Ignores logical values and text.";
            numberOfArguments = new Integer(-255);
            argumentNames = new String[]{"Number"};
            argumentDescriptions = new String[]{"number1,number2,... are the numbers for which you want the minimum."};
            argumentTypes = new String[]{"number"};
            category = "Statistical";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE as this operation takes precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            // Same rules as MAX: MIN(1,0.5) gives Double 0.5, MIN(2,2.0) gives Long 2, and with no
            // numbers the result is null.
            Object op = null;
            Double dMin = null;
            Long lMin = null;
            boolean isDouble = false;
            boolean isFirst = true;
            Token child;

            // check all children
            for (int i = 0; i < children.size(); i++) {
                child = (Token) (children.get(i));
                if (child instanceof NullToken)
                    continue;

                Object[] arg_op = child.evaluate4(node, query, locale);

                for (int j = 0; j < arg_op.length; j++) {
                    op = arg_op[j];

                    if (op instanceof String && ((String) op).startsWith("#"))
                        return new Object[]{op};

                    // check if it is a long
                    if (op instanceof Long) {
                        if (isFirst) {
                            isFirst = false;
                            lMin = new Long(((Long) op).longValue());
                            isDouble = false;
                        } else if (!isDouble) {
                            if (lMin > (Long) op)
                                lMin = new Long(((Long) op).longValue());
                        } else if (dMin > ((Long) op).longValue()) {
                            // op is the min value, but it is a long
                            isDouble = false;
                            lMin = new Long(((Long) op).longValue());
                        }
                    }

                    // check if it is a double
                    if (op instanceof Double) {
                        if (isFirst) {
                            isFirst = false;
                            dMin = new Double(((Double) op).doubleValue());
                            isDouble = true;
                        } else if (isDouble) {
                            if (dMin > (Double) op)
                                dMin = new Double(((Double) op).doubleValue());
                        } else if (lMin.longValue() > (Double) op) {
                            // op is the min value, but it is a double
                            isDouble = true;
                            dMin = new Double(((Double) op).doubleValue());
                        }
                    }
                }
            }

            // return the min in its type
            if (isDouble)
                return new Object[]{dMin};
            else
                return new Object[]{lMin};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "MIN";
        }
    }

    private static class PowerToken extends FuncToken {
        /**
         * Constructor for POWER token.  Used to evaluate the POWER() function.
         */
        public PowerToken() {
            super(1);
            name = "POWER";
            fullName = "POWER(number,power)";
            description = "Returns the result of a number raised to a power.";
            numberOfArguments = new Integer(2);
            argumentNames = new String[]{"Number", "Power"};
            argumentDescriptions = new String[]{"is the base number, any real number.", "is the exponent, to which the base number is raised."};
            argumentTypes = new String[]{"number", "number"};
            category = "Math & Trig";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE as this operation takes precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() < 2)
                throw new EquationException("Missing parameter for POWER()", 1);

            Object result = null;
            Object base = getChild(0).evaluate4(node, query, locale)[0];
            Object exp = getChild(1).evaluate4(node, query, locale)[0];

            // Two Longs are raised in double and the result is truncated to long. POWER(2,10)
            // gives 1024, and POWER(2,-1) gives 0 because 0.5 is truncated. Results above the long
            // range clamp to Long.MAX_VALUE.
            if (base instanceof Long && exp instanceof Long)
                // two longs give the long value of the result
                result = new Long(new Double(Math.pow(((Long) base).doubleValue(), ((Long) exp).doubleValue())).longValue());
            else if ((base instanceof Number) && (exp instanceof Number))
                result = new Double(Math.pow(((Number) base).doubleValue(), ((Number) exp).doubleValue()));
            else
                result = WRONG_TYPE;

            return new Object[]{result};
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "POWER";
        }
    }

    private static class AbsToken extends FuncToken {
        /**
         * Constructor for Abs token.  Used to evaluate the Abs() function.
         */
        public AbsToken() {
            super(1);
            name = "ABS";
            fullName = "ABS(number)";
            description = "Returns the absolute value of a number, a number without a sign.";
            numberOfArguments = new Integer(1);
            argumentNames = new String[]{"Number"};
            argumentDescriptions = new String[]{"is the real number for which you want the absolute value"};
            argumentTypes = new String[]{"number"};
            category = "Math & Trig";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return TRUE as this operation takes precedence over others.
         */
        @Override
        public boolean isEager() {
            return true;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            if (getChildCount() == 0)
                throw new EquationException("Missing parameter for ABS()", 1);
            else {
                Object op1 = getChild(0).evaluate4(node, query, locale)[0];

                // Keeps the argument's numeric type; other Number types come back as Double.
                // Math.abs(Long.MIN_VALUE) is still negative.
                if (op1 instanceof Long)
                    return new Object[]{new Long(Math.abs(((Long) op1).longValue()))};
                else if (op1 instanceof Double)
                    return new Object[]{new Double(Math.abs(((Double) op1).doubleValue()))};
                else if (op1 instanceof Integer)
                    return new Object[]{new Integer(Math.abs(((Integer) op1).intValue()))};
                else if (op1 instanceof Float)
                    return new Object[]{new Float(Math.abs(((Float) op1).floatValue()))};
                else if (op1 instanceof Number)
                    return new Object[]{new Double(Math.abs(((Number) op1).doubleValue()))};
                else
                    return new Object[]{WRONG_TYPE};
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return "ABS";
        }
    }


    /**
     * The offset produced by TIMESPAN and DATESPAN. Only + and - with a Date accept it, and each
     * field is applied through intValue, so fractions are dropped.
     */
    private static class DateTimeSpan {
        public Number years, months, days, hours, minutes, seconds;

        public DateTimeSpan(Number years, Number months, Number days, Number hours, Number minutes, Number seconds) {
            this.years = years;
            this.months = months;
            this.days = days;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        @Override
        public String toString() {
            return "{DATETIMESPAN:" + years + "," + months + "," + days + "," + hours + "," + minutes + "," + seconds + "}";
        }
    }

    /**
     * Exposes a registered Java method as a formula function. calculate invokes it with a null
     * target, so only static methods can run; calling an instance method fails with an
     * EquationException.
     */
    private static class CustomToken extends FuncToken {
        // the static method implementing the custom function
        public Method method;
        // state handed to the "setmacrostate" custom function before each call
        public IMacroState macroState;

        /**
         * Constructor for CustomToken token.  Used to evaluate a custom function registered by a developer.
         */
        public CustomToken(Method method, String name, String fullName, String description, Integer numberOfArguments, String[] argumentNames, String[] argumentDescriptions, String[] argumentTypes) {
            super(1);
            this.method = method;
            this.name = name;
            this.fullName = fullName;
            this.description = description;
            this.numberOfArguments = numberOfArguments;
            this.argumentNames = argumentNames;
            this.argumentDescriptions = argumentDescriptions;
            this.argumentTypes = argumentTypes;
            this.category = "Custom";
        }

        /**
         * Returns a boolean indicating whether this operation is eager, precedence over others.
         *
         * @return FALSE as this operation does not take precedence over others.
         */
        @Override
        public boolean isEager() {
            return false;
        }

        /**
         * Evaluates the operation here.
         *
         * @param node   is the current Data node you are inside. Used for reporting script.
         * @param query  is the recordset object.  This is used for reporting script aggregate functions.
         * @param locale is the locale for which we are processing.  Used to parse locale specific formats.
         * @return the evaluated value of the current operation.
         */
        @Override
        Object[] calculate(DataSourceNode node, DataSourceNode[] query, Locale locale) throws EquationException {
            Class[] customClasses = method.getParameterTypes();
            int numberOfParameters = getChildCount();
            int numberOfCustomParameters = customClasses.length;

            // The formula must pass exactly as many arguments as the Java method declares. The
            // metadata argument count is not consulted.
            if (numberOfParameters != numberOfCustomParameters)
                throw new EquationException("Invalid number of parameters for custom function " + method.getName() + " (need " + numberOfCustomParameters + "; found " + numberOfParameters + ")", 1);

            Object[] params = new Object[numberOfParameters];

            for (int i = 0; i < params.length; i++) {
                Object[] paramTemp = getChild(i).evaluate4(node, query, locale);

                // A non-array parameter receives the first value of its argument. An array
                // parameter receives the whole Object[] only when its type accepts Object[], so a
                // String[] parameter is rejected even when every value is text.
                if (!(customClasses[i]).isArray())
                    try {
                        params[i] = paramTemp[0];
                    }
                    catch (ClassCastException ccex) {
                        throw new EquationException("Invalid parameter type for custom function " + method.getName() + " (need " + customClasses[i].getName() + "; found " + paramTemp[i].getClass().getName() + ")", 2);
                    }
                else {
                    if (customClasses[i].isInstance(paramTemp)) {
                        try {
                            params[i] = paramTemp;
                        }
                        catch (ClassCastException ccex) {
                            throw new EquationException("Invalid parameter type for custom function " + method.getName() + " (need " + customClasses[i].getName() + "; found " + paramTemp.getClass().getName() + ")", 2);
                        }
                    } else
                        throw new EquationException("Invalid parameter type for custom function " + method.getName() + " (need " + customClasses[i].getName() + "; found " + paramTemp.getClass().getName() + ")", 2);
                }
            }

            // get the proper token, and set the state
            CustomToken storeTmp = (CustomToken) tokenPrototypes.get("setmacrostate");
            // When a custom function named "setmacrostate" is registered, it is called with this
            // token's state before every custom call, including calls to itself. The state falls
            // back to a new object with null arguments. Arguments are evaluated above first, so
            // nested custom calls run their own setmacrostate and body before this one's.
            Object[] params2 = new Object[1];
            if (macroState == null)
                macroState = new ReportTagProcessor.EvsavoMacroState(null, null);
            params2[0] = macroState;
            if (storeTmp != null)
                try {
                    storeTmp.method.invoke(null, params2);
                }
                catch (Exception ex) {
                    throw new EquationException("Error storing custom function state " + method.getName(), ex, 3);
                }

            // execute the function
            try {
                // The return value is wrapped as a single value, so an array result is not spread
                // into several values, and a null result gives one null.
                Object result = method.invoke(null, params);
                return new Object[]{result};
            }
            catch (Exception ex) {
                throw new EquationException("Error executing custom function " + method.getName(), ex, 3);
            }
        }

        /**
         * Returns the current state of the evaluation.
         *
         * @return the current state of the evaluation.
         */
        @Override
        public String toString() {
            return method.getName();
        }
    }

}
