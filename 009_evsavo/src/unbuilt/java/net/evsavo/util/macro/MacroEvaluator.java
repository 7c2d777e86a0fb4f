/*
 * Parses spreadsheet-style formula text into a tree of Expression nodes and evaluates it against
 * optional data nodes. A formula passes through four stages. A tokenizer scans characters into
 * tokens, asking createToken for a fresh node for each one. A pre-pass then removes or folds unary
 * signs, and buildTree arranges the tokens by comparing their param counts. Finally, evaluate is
 * called on the head of the tree. Every node type comes from the static FUNCTIONS registry, which
 * the static initializer fills and the registration methods can extend at runtime. A second
 * evaluate overload takes a cursor position and uses PositionalTokenizer to report on the function
 * around it through a FunctionInfo.
 */
package net.evsavo.util.macro;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EquationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.NumberUtil;
import net.evsavo.util.StringUtil;
import net.evsavo.util.macro.functions.Abs;
import net.evsavo.util.macro.functions.AddOperator;
import net.evsavo.util.macro.functions.AddToTotal;
import net.evsavo.util.macro.functions.AndOperator;
import net.evsavo.util.macro.functions.Average;
import net.evsavo.util.macro.functions.AverageDeviation;
import net.evsavo.util.macro.functions.Base;
import net.evsavo.util.macro.functions.Base64Decode;
import net.evsavo.util.macro.functions.BinaryOperator;
import net.evsavo.util.macro.functions.BooleanLiteral;
import net.evsavo.util.macro.functions.Ceiling;
import net.evsavo.util.macro.functions.Char;
import net.evsavo.util.macro.functions.CloseParenToken;
import net.evsavo.util.macro.functions.CommaToken;
import net.evsavo.util.macro.functions.Concatenate;
import net.evsavo.util.macro.functions.ConcatOperator;
import net.evsavo.util.macro.functions.Contains;
import net.evsavo.util.macro.functions.Count;
import net.evsavo.util.macro.functions.CustomFunction;
import net.evsavo.util.macro.functions.DataFunction;
import net.evsavo.util.macro.functions.DateDataFunction;
import net.evsavo.util.macro.functions.DateDifFunction;
import net.evsavo.util.macro.functions.DateFunction;
import net.evsavo.util.macro.functions.DateSpanFunction;
import net.evsavo.util.macro.functions.DateValueFunction;
import net.evsavo.util.macro.functions.DayFunction;
import net.evsavo.util.macro.functions.DaysFunction;
import net.evsavo.util.macro.functions.DecimalFunction;
import net.evsavo.util.macro.functions.DegreesFunction;
import net.evsavo.util.macro.functions.DivideOperator;
import net.evsavo.util.macro.functions.EqualsOperator;
import net.evsavo.util.macro.functions.EvenFunction;
import net.evsavo.util.macro.functions.Expression;
import net.evsavo.util.macro.functions.FactFunction;
import net.evsavo.util.macro.functions.FalseFunction;
import net.evsavo.util.macro.functions.FloorFunction;
import net.evsavo.util.macro.functions.FrequencyFunction;
import net.evsavo.util.macro.functions.GetTotalFunction;
import net.evsavo.util.macro.functions.GreaterOrEqualOperator;
import net.evsavo.util.macro.functions.GreaterThanOperator;
import net.evsavo.util.macro.functions.HourFunction;
import net.evsavo.util.macro.functions.IfErrorFunction;
import net.evsavo.util.macro.functions.IfFunction;
import net.evsavo.util.macro.functions.IndexOfFunction;
import net.evsavo.util.macro.functions.IsEvenFunction;
import net.evsavo.util.macro.functions.IsNumberFunction;
import net.evsavo.util.macro.functions.IsOdd;
import net.evsavo.util.macro.functions.LastIndexOf;
import net.evsavo.util.macro.functions.Left;
import net.evsavo.util.macro.functions.LessOrEqual;
import net.evsavo.util.macro.functions.LessThan;
import net.evsavo.util.macro.functions.Len;
import net.evsavo.util.macro.functions.ListNode;
import net.evsavo.util.macro.functions.Lower;
import net.evsavo.util.macro.functions.Max;
import net.evsavo.util.macro.functions.Median;
import net.evsavo.util.macro.functions.Mid;
import net.evsavo.util.macro.functions.Min;
import net.evsavo.util.macro.functions.Minute;
import net.evsavo.util.macro.functions.Modulo;
import net.evsavo.util.macro.functions.Month;
import net.evsavo.util.macro.functions.Multiply;
import net.evsavo.util.macro.functions.MacroFunction;
import net.evsavo.util.macro.functions.NotEqual;
import net.evsavo.util.macro.functions.Not;
import net.evsavo.util.macro.functions.NowFunction;
import net.evsavo.util.macro.functions.NullFunction;
import net.evsavo.util.macro.functions.NumberLiteral;
import net.evsavo.util.macro.functions.DecimalLiteral;
import net.evsavo.util.macro.functions.NumberValueFunction;
import net.evsavo.util.macro.functions.NumericLiteral;
import net.evsavo.util.macro.functions.OddFunction;
import net.evsavo.util.macro.functions.OpenParenToken;
import net.evsavo.util.macro.functions.OrOperator;
import net.evsavo.util.macro.functions.Pi;
import net.evsavo.util.macro.functions.PercentileExcFunction;
import net.evsavo.util.macro.functions.PercentileIncFunction;
import net.evsavo.util.macro.functions.PercentileRankExc;
import net.evsavo.util.macro.functions.PercentileRankInc;
import net.evsavo.util.macro.functions.PopulationStdev;
import net.evsavo.util.macro.functions.Power;
import net.evsavo.util.macro.functions.Product;
import net.evsavo.util.macro.functions.Proper;
import net.evsavo.util.macro.functions.Quotient;
import net.evsavo.util.macro.functions.Rand;
import net.evsavo.util.macro.functions.RandBetween;
import net.evsavo.util.macro.functions.RangeArray;
import net.evsavo.util.macro.functions.Range;
import net.evsavo.util.macro.functions.RangeNode;
import net.evsavo.util.macro.functions.RegexExtract;
import net.evsavo.util.macro.functions.RegexMatch;
import net.evsavo.util.macro.functions.RegexReplace;
import net.evsavo.util.macro.functions.Replace;
import net.evsavo.util.macro.functions.Right;
import net.evsavo.util.macro.functions.Round;
import net.evsavo.util.macro.functions.SampleStdev;
import net.evsavo.util.macro.functions.Search;
import net.evsavo.util.macro.functions.Sec;
import net.evsavo.util.macro.functions.Second;
import net.evsavo.util.macro.functions.Sqrt;
import net.evsavo.util.macro.functions.Standardize;
import net.evsavo.util.macro.functions.Stdeva;
import net.evsavo.util.macro.functions.Stdev;
import net.evsavo.util.macro.functions.Stdevp;
import net.evsavo.util.macro.functions.SubstituteFunction;
import net.evsavo.util.macro.functions.SubstringFunction;
import net.evsavo.util.macro.functions.SubtractFunction;
import net.evsavo.util.macro.functions.SumFunction;
import net.evsavo.util.macro.functions.SumProductFunction;
import net.evsavo.util.macro.functions.TextFunction;
import net.evsavo.util.macro.functions.TimeFunction;
import net.evsavo.util.macro.functions.TimeSpanFunction;
import net.evsavo.util.macro.functions.TimeValueFunction;
import net.evsavo.util.macro.functions.TodayFunction;
import net.evsavo.util.macro.functions.TrimFunction;
import net.evsavo.util.macro.functions.TrueFunction;
import net.evsavo.util.macro.functions.UpperFunction;
import net.evsavo.util.macro.functions.UrlDecodeFunction;
import net.evsavo.util.macro.functions.UrlEncodeFunction;
import net.evsavo.util.macro.functions.ValueFunction;
import net.evsavo.util.macro.functions.ValueToken;
import net.evsavo.util.macro.functions.VariableToken;
import net.evsavo.util.macro.functions.WeekdayFunction;
import net.evsavo.util.macro.functions.WeeknumFunction;
import net.evsavo.util.macro.functions.WorkdayFunction;
import net.evsavo.util.macro.functions.WorkdayIntlFunction;
import net.evsavo.util.macro.functions.XorOperator;
import net.evsavo.util.macro.functions.XPathFunction;
import net.evsavo.util.macro.functions.YearFracFunction;
import net.evsavo.util.macro.functions.YearFunction;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.MacroState;

import org.apache.log4j.Logger;

/**
 * Parses and evaluates spreadsheet-style equations (text starting with "=").
 */
public class MacroEvaluator {

	/**
	 * These are spreadsheet error texts; a tokenized name equal to one of them, as checked by
	 * isErrorString, keeps its text instead of being replaced by ERROR_NAME.
	 */
	public static final String ERROR_DIV0 = "#DIV/0!";
	public static final String ERROR_NAME = "#NAME?";
	public static final String ERROR_NUM = "#NUM!";
	public static final String ERROR_VALUE = "#VALUE!";
	public static final String ERROR_NA = "#N/A";
	/**
	 * Holds the same text as ERROR_NUM, so isErrorString treats both constants as one value.
	 */
	public static final String ERROR_NUM_ALT = "#NUM!";
	public static final String ERROR_CIRCULAR = "#CIRCULAR!";
	public static final String CATEGORY_DATE_TIME = "Date & Time";
	public static final String CATEGORY_MATH_TRIG = "Math & Trig";
	public static final String CATEGORY_STATISTICAL = "Statistical";
	public static final String CATEGORY_DATABASE = "Database";
	public static final String CATEGORY_TEXT = "Text";
	public static final String CATEGORY_LOGICAL = "Logical";
	public static final String CATEGORY_CUSTOM = "Custom";
	
	/**
	 * Lists the seven category constants above in a fixed order.
	 */
	public static final String[] CATEGORY_NAMES = {
		CATEGORY_DATE_TIME, CATEGORY_MATH_TRIG, CATEGORY_STATISTICAL, CATEGORY_DATABASE, CATEGORY_TEXT, CATEGORY_LOGICAL, CATEGORY_CUSTOM
	};
		
	/**
	 * This is the list isErrorString scans; a new error constant is recognized by the tokenizer
	 * only once it is added here as well.
	 */
	private static final String[] ERROR_STRINGS = {
		ERROR_DIV0, ERROR_NAME, ERROR_NUM, ERROR_VALUE, ERROR_NA, ERROR_NUM_ALT, ERROR_CIRCULAR
	};
	
	/**
	 * Used only for debug-level messages, each guarded by isDebugEnabled so the message strings
	 * are built only when debug logging is on.
	 */
	private static Logger LOG = Logger.getLogger(MacroEvaluator.class);

	/** Resolves a name in an equation to its values. */
	public interface NameResolver {
		/** Return the values for the name, or null if the name is not known. */
		Object[] lookup(String name);
	}

	/**
	* This is a map of function name to a function instance of that name.
	*/
	public static Map<String, Expression> FUNCTIONS = new HashMap<>();

	/**
	* This caches the constructor for a particular function rather than having to get them every time.
	*/
	private static Map<String, Constructor> CONSTRUCTORS = new HashMap<>();

	/**
	* Register the built-in functions.
	*/
	static {
		// operators and punctuation
		FUNCTIONS.put("(", new OpenParenToken());
		FUNCTIONS.put(")", new CloseParenToken());
		// Keys are the exact token texts the tokenizers look up, in lowercase; punctuation lives
		// here too, so a tokenizer ends a token on "(" or "," the same way it ends one on any
		// other registered name.
		FUNCTIONS.put(",", new CommaToken());
		FUNCTIONS.put("*", new Multiply());
		FUNCTIONS.put("/", new DivideOperator());
		// Each alias gets its own instance of the same class; createToken builds a new node per
		// token anyway, so the instance stored here serves only as a prototype.
		FUNCTIONS.put("div", new DivideOperator());
		FUNCTIONS.put("%", new Modulo());
		FUNCTIONS.put("mod", new Modulo());
		FUNCTIONS.put("+", new AddOperator());
		FUNCTIONS.put("-", new SubtractFunction());
		// Here "=" means comparison: evaluate strips the formula's leading "=" before tokenizing,
		// so any later "=" reaches this entry.
		FUNCTIONS.put("=", new EqualsOperator());
		FUNCTIONS.put("==", new EqualsOperator());
		FUNCTIONS.put("eq", new EqualsOperator());
		FUNCTIONS.put("!=", new NotEqual());
		FUNCTIONS.put("ne", new NotEqual());
		FUNCTIONS.put("<", new LessThan());
		FUNCTIONS.put("lt", new LessThan());
		FUNCTIONS.put(">", new GreaterThanOperator());
		FUNCTIONS.put("gt", new GreaterThanOperator());
		FUNCTIONS.put("<=", new LessOrEqual());
		FUNCTIONS.put("le", new LessOrEqual());
		FUNCTIONS.put(">=", new GreaterOrEqualOperator());
		FUNCTIONS.put("ge", new GreaterOrEqualOperator());
		FUNCTIONS.put("&&", new AndOperator());
		FUNCTIONS.put("and", new AndOperator());
		FUNCTIONS.put("||", new OrOperator());
		FUNCTIONS.put("or", new OrOperator());
		FUNCTIONS.put("!", new Not());
		FUNCTIONS.put("not", new Not());
		FUNCTIONS.put("xor", new XorOperator());
		// "^" is bound to XorOperator, not to a power operation; powers go through the "power"
		// function.
		FUNCTIONS.put("^", new XorOperator());
		FUNCTIONS.put("&", new ConcatOperator());
		// Built-in functions
		FUNCTIONS.put("abs", new Abs());
		// Lookups lowercase the token first, so function names in formulas are case-insensitive,
		// e.g. "SUM(1,2)" finds the "sum" entry.
		FUNCTIONS.put("average", new Average());
		FUNCTIONS.put("frequency", new FrequencyFunction());
		FUNCTIONS.put("median", new Median());
		FUNCTIONS.put("avedev", new AverageDeviation());
		FUNCTIONS.put("percentile.exc", new PercentileExcFunction());
		FUNCTIONS.put("percentile.inc", new PercentileIncFunction());
		FUNCTIONS.put("percentilerank.inc", new PercentileRankInc());
		FUNCTIONS.put("percentilerank.exc", new PercentileRankExc());
		FUNCTIONS.put("contains", new Contains());
		FUNCTIONS.put("count", new Count());
		FUNCTIONS.put("data", new DataFunction());
		FUNCTIONS.put("range", new Range());
		FUNCTIONS.put("rangearray", new RangeArray());
		FUNCTIONS.put("date", new DateFunction());
		FUNCTIONS.put("datedata", new DateDataFunction());
		FUNCTIONS.put("datedif", new DateDifFunction());
		FUNCTIONS.put("datespan", new DateSpanFunction());
		FUNCTIONS.put("datevalue", new DateValueFunction());
		FUNCTIONS.put("day", new DayFunction());
		FUNCTIONS.put("month", new Month());
		FUNCTIONS.put("year", new YearFunction());
		FUNCTIONS.put("yearfrac", new YearFracFunction());
		FUNCTIONS.put("days", new DaysFunction());
		FUNCTIONS.put("if", new IfFunction());
		FUNCTIONS.put("indexof", new IndexOfFunction());
		FUNCTIONS.put("lastindexof", new LastIndexOf());
		FUNCTIONS.put("max", new Max());
		FUNCTIONS.put("mid", new Mid());
		FUNCTIONS.put("min", new Min());
		FUNCTIONS.put("now", new NowFunction());
		FUNCTIONS.put("today", new TodayFunction());
		FUNCTIONS.put("substring", new SubstringFunction());
		FUNCTIONS.put("text", new TextFunction());
		FUNCTIONS.put("concatenate", new Concatenate());
		FUNCTIONS.put("proper", new Proper());
		FUNCTIONS.put("regexextract", new RegexExtract());
		FUNCTIONS.put("regexmatch", new RegexMatch());
		FUNCTIONS.put("regexreplace", new RegexReplace());
		FUNCTIONS.put("numbervalue", new NumberValueFunction());
		FUNCTIONS.put("search", new Search());
		FUNCTIONS.put("substitute", new SubstituteFunction());
		FUNCTIONS.put("sum", new SumFunction());
		FUNCTIONS.put("product", new Product());
		FUNCTIONS.put("sumproduct", new SumProductFunction());
		FUNCTIONS.put("time", new TimeFunction());
		FUNCTIONS.put("timevalue", new TimeValueFunction());
		FUNCTIONS.put("hour", new HourFunction());
		FUNCTIONS.put("minute", new Minute());
		FUNCTIONS.put("second", new Second());
		FUNCTIONS.put("trim", new TrimFunction());
		FUNCTIONS.put("timespan", new TimeSpanFunction());
		FUNCTIONS.put("weekday", new WeekdayFunction());
		FUNCTIONS.put("weeknum", new WeeknumFunction());
		FUNCTIONS.put("workd.intl", new WorkdayIntlFunction());
		FUNCTIONS.put("workday", new WorkdayFunction());
		FUNCTIONS.put("base", new Base());
		FUNCTIONS.put("decimal", new DecimalFunction());
		FUNCTIONS.put("standardize", new Standardize());
		FUNCTIONS.put("stdev", new Stdev());
		FUNCTIONS.put("stdeva", new Stdeva());
		FUNCTIONS.put("stdevs", new SampleStdev());
		FUNCTIONS.put("stdevp", new Stdevp());
		FUNCTIONS.put("stdevpa", new PopulationStdev());
		FUNCTIONS.put("power", new Power());
		FUNCTIONS.put("sqrt", new Sqrt());
		FUNCTIONS.put("pi", new Pi());
		FUNCTIONS.put("rand", new Rand());
		FUNCTIONS.put("randbetween", new RandBetween());
		FUNCTIONS.put("degrees", new DegreesFunction());
		FUNCTIONS.put("sec", new Sec());
		FUNCTIONS.put("odd", new OddFunction());
		FUNCTIONS.put("isodd", new IsOdd());
		FUNCTIONS.put("even", new EvenFunction());
		FUNCTIONS.put("iseven", new IsEvenFunction());
		FUNCTIONS.put("floor", new FloorFunction());
		FUNCTIONS.put("round", new Round());
		FUNCTIONS.put("ceiling", new Ceiling());
		FUNCTIONS.put("fact", new FactFunction());
		FUNCTIONS.put("quotient", new Quotient());
		FUNCTIONS.put("isnumber", new IsNumberFunction());
		FUNCTIONS.put("null", new NullFunction());
		// Because "true", "false" and "null" are registered here, unquoted they become function
		// nodes; createToken's own boolean-literal check is reached for text these keys do not
		// catch, such as a quoted true or a token reading "true()".
		FUNCTIONS.put("true", new TrueFunction());
		FUNCTIONS.put("false", new FalseFunction());
		FUNCTIONS.put("upper", new UpperFunction());
		FUNCTIONS.put("lower", new Lower());
		FUNCTIONS.put("char", new Char());
		FUNCTIONS.put("len", new Len());
		FUNCTIONS.put("value", new ValueFunction());
		FUNCTIONS.put("replace", new Replace());
		FUNCTIONS.put("right", new Right());
		FUNCTIONS.put("left", new Left());
		FUNCTIONS.put("addtotal", new AddToTotal());
		FUNCTIONS.put("gettotal", new GetTotalFunction());
		FUNCTIONS.put("base64decode", new Base64Decode());
		FUNCTIONS.put("urldecode", new UrlDecodeFunction());
		FUNCTIONS.put("urlencode", new UrlEncodeFunction());
		FUNCTIONS.put("iferror", new IfErrorFunction());
		FUNCTIONS.put("xpath", new XPathFunction());

		// These run after every built-in put, so any entry they add to FUNCTIONS under an existing
		// key replaces the built-in one.
		SystemWrapper.registerCustomFunctions();

		SystemWrapper.loadUserCustomFunctions();
	}

	/** Return true if this is one of the standard Excel error strings (see ERROR_xx above). */
	public static boolean isErrorString(String str) {
		// Comparison is exact and case-sensitive; a null argument never matches, because
		// equals(null) is false.
		for (String err : ERROR_STRINGS) {
			if (err.equals(str))
				return true;
		}

		return false;
	}

	/**
	 * Registers every method the library's class declares, of any visibility but not inherited
	 * ones, as a CustomFunction keyed by its lowercased name. Optional metadata comes from public
	 * static array fields named functionName, functionFullName and so on. These arrays are
	 * parallel: index i of each describes the method whose name equals functionName[i] ignoring
	 * case. Methods with no such entry get only their name and parameter count. The library object
	 * is used here only for its class.
	 */
	public static void registerCustomFunctions(Object library) {
		Class clazz = library.getClass();
		Field[] classFields = clazz.getFields();

		// Each stays null unless the class has a public field of that exact name; a class that
		// provides only some of them still reaches the matching step below.
		String[] functionNames = null;
		String[] functionFullNames = null;
		String[] functionDescriptions = null;
		Integer[] functionNumberOfArgument = null;
		String[][] functionArgumentNames = null;
		String[][] functionArgumentDescriptions = null;
		String[][] functionArgumentTypes = null;

		try {
			// Get custom function description.
			for (Field classField : classFields) {
				String fieldName = classField.getName();

				// compareTo == 0 is plain equality, so field names must match case exactly;
				// get(null) reads a static field, and a non-static field of one of these names
				// throws, which ends registration through the catch below.
				if (fieldName.compareTo("functionName") == 0)
					functionNames = (String[]) classField.get(null);
				else if (fieldName.compareTo("functionFullName") == 0)
					functionFullNames = (String[]) classField.get(null);
				else if (fieldName.compareTo("functionDescription") == 0)
					functionDescriptions = (String[]) classField.get(null);
				else if (fieldName.compareTo("functionNumberOfArgument") == 0)
					functionNumberOfArgument = (Integer[]) classField.get(null);
				else if (fieldName.compareTo("functionArgumentName") == 0)
					functionArgumentNames = (String[][]) classField.get(null);
				else if (fieldName.compareTo("functionArgumentDescription") == 0)
					functionArgumentDescriptions = (String[][]) classField.get(null);
				else if (fieldName.compareTo("functionArgumentType") == 0)
					functionArgumentTypes = (String[][]) classField.get(null);
			}

			// Register custom function.
			Method[] methods = clazz.getDeclaredMethods();
			// getDeclaredMethods returns methods in no fixed order, so when overloads share a
			// name, the one put into FUNCTIONS last is the one that stays.
			for (Method method : methods) {
				String methodName = method.getName().toLowerCase();

				Integer found = null;
				if(functionNames != null)
				for (int i = 0; i < functionNames.length; i++)
					if (functionNames[i] != null && methodName.compareTo(functionNames[i].toLowerCase()) == 0) {
						found = i;
						break;
					}

				// Indexing the other arrays requires each to exist and be at least as long as
				// functionName. A missing or shorter array throws here, and the catch then stops
				// the loop, leaving earlier methods registered and later ones not.
				if (found != null) {
					FUNCTIONS.put(method.getName().toLowerCase(),
							new CustomFunction(method,
									functionNames[found],
									functionFullNames[found],
									functionDescriptions[found],
									functionNumberOfArgument[found],
									functionArgumentNames[found],
									functionArgumentDescriptions[found],
									functionArgumentTypes[found]));
				} else {
					// Without metadata, the name is the lowercased method name and the arity is
					// the parameter count, e.g. a method round2(double, int) registers as "round2"
					// with arity 2.
					FUNCTIONS.put(method.getName().toLowerCase(),
							new CustomFunction(method,
									method.getName().toLowerCase(),
									null,
									null,
									method.getParameterTypes().length,
									null,
									null,
									null));
				}
			}
		} catch (Exception ex) {
			// The failure is only logged at debug level; the caller gets no exception and cannot
			// tell that registration stopped.
			if (LOG.isDebugEnabled()) {
				LOG.debug("Failed to load default Evsavo custom functions. Message = " + ex.getMessage() + ".");
			}
		}
	}

	/**
	 * Registers one method chosen by name with caller-supplied metadata. When findMethod finds no
	 * method, addFunction throws on the null method, the catch logs it at debug level, and nothing
	 * is added.
	 */
	public static void registerCustomFunction(Object library, String functionName, String functionFullName,
											  String functionDescription, String[] functionArgumentName,
											  String[] functionArgumentDescription, String[] functionArgumentType) {
		try {
			Method method = findMethod(library, functionName);

			addFunction(method, functionName, functionFullName,
					functionDescription, functionArgumentName, functionArgumentDescription, functionArgumentType);
		}
		catch (Exception ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Failed to load default Evsavo custom functions. Message = " + ex.getMessage());
			}
		}
	}

	/**
	 * The arity comes from the method's parameter count, not from the metadata. The map key is the
	 * method's own lowercased name, which findMethod guarantees equals functionName ignoring case.
	 */
	private static void addFunction(Method method, String functionName, String functionFullName, String functionDescription, String[] functionArgumentName, String[] functionArgumentDescription, String[] functionArgumentType) {
		CustomFunction custom = new CustomFunction(method,
				functionName, functionFullName,
				functionDescription, method.getParameterTypes().length,
				functionArgumentName,  functionArgumentDescription, functionArgumentType);

		FUNCTIONS.put(method.getName().toLowerCase(),  custom);
	}

	/**
	 * Returns the first declared method whose name equals functionName ignoring case, or null if
	 * there is none; among overloads, the pick follows getDeclaredMethods order, which is not
	 * fixed.
	 */
	private static Method findMethod(Object library, String functionName) {
		Method[] methods = library.getClass().getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().toLowerCase().equals(functionName.toLowerCase()))
				return method;
		}

		return null;
	}

	/**
	* Evaluate a String as a boolean result.
	* @param text The text to evaluate.  The text must be a String including leading "=" (equations only).
	* @param nameResolver Resolves names in the equation. Can be null.
	* @param dnRelativeTo The node this equation is evaluated for. Can be null.
	* @param dnReportData The nodes to use for evaluating this equation. Can be null.
	* @throws IllegalArgumentException if any errors occur (will nest exceptions as causes) or a boolean is not returned.
	*/
	public static boolean evaluateBoolean(String text, NameResolver nameResolver, DataSourceNode dnRelativeTo, DataSourceNode[] dnReportData, Locale locale, IMacroState macroState) throws DataSourceException {
		// Coerces the result as follows: null is false, a Boolean is itself, a Number equal to
		// zero is false, and the strings "true" and "false" in any case map to their values.
		// Anything else, including a nonzero number such as 3 or a string like "yes", reaches the
		// Boolean cast and fails with a ClassCastException. The first catch turns that into an
		// IllegalArgumentException naming the value and its class.
		Object obj = null;
		try {
			obj = evaluate(macroState, text, nameResolver, dnRelativeTo, dnReportData, locale);
			if (obj == null)
				return false;
			if (obj instanceof Boolean)
				return (Boolean)obj;
			if (obj instanceof Number && ((Number) obj).doubleValue() == 0)
				return false;
			// Strings "true" and "false" are accepted as booleans.
			if (obj instanceof String) {
				if (((String)obj).toLowerCase().equals("true"))
					return true;
				else if (((String)obj).toLowerCase().equals("false"))
					return false;
			}

			return (Boolean)obj;
		} catch (ClassCastException ex) {
			throw new IllegalArgumentException("evaluateBoolean(\"" + text + "\") = " + obj + " class:" + (obj  == null ? "null" : obj.getClass().getName()) + ", requires a boolean result. ", ex);
		} catch (Exception ex) {
			// Any other Exception is wrapped the same way, with the cause kept.
			throw new IllegalArgumentException("evaluateBoolean(\"" + text + "\")", ex);
		}
	}

	/** Same as evaluateBoolean with no data nodes, locale or macro state.*/
	public static boolean evaluateBoolean(String text, NameResolver nameResolver) throws DataSourceException {
		// With no macro state, evaluate gives each function token its own new MacroState(null,
		// null).
		return evaluateBoolean(text, nameResolver, null, null, null, null);
	}

	/**
	* Pass in a String and get back a result.
	*
	* @param text The text to evaluate. The text must be a String including leading "=" (equations only).
	* @param nameResolver Resolves names in the equation. Can be null.
	* @param dnRelativeTo The node this equation is evaluated for. Can be null.
	* @param dnReportData The nodes to use for evaluating this equation.
	*/
	public static Object evaluate(IMacroState macroState, String text, NameResolver nameResolver, DataSourceNode dnRelativeTo, DataSourceNode[] dnReportData, Locale locale) throws DataSourceException {
		try {
			if (LOG.isDebugEnabled())
				LOG.debug("evaluate( " + text + ", " + nameResolver + ", ...)");
			// A leading apostrophe marks literal text: "'=1+2" returns "=1+2" unevaluated. A null
			// text fails at this call and leaves as a DataSourceException.
			if (text.startsWith("'"))
				return text.substring(1);
			// Text without a leading "=" is returned as it is, so "12" comes back as the String
			// "12", not a number.
			if (!text.startsWith("="))
				return text;
			// A lone "=" gives null; a formula of only spaces, such as "= ", parses to no tokens
			// and also gives null further down.
			if (text.equals("="))
				return null;
			// process formula
			text = text.substring(1);
			if (text == null || text.length() == 0)
				return ERROR_VALUE;
			Tokenizer tok = new Tokenizer(text);
			List tokens = new ArrayList();
			Expression[] exprs;
			// One call can yield several tokens, because a name the resolver knows expands to all
			// its values joined by comma tokens.
			while ((exprs = tok.nextTokens(nameResolver)) != null) {
				tokens.addAll(Arrays.asList(exprs));
			}
			// Pre-parse the tokens: hand the macro state to functions, drop a unary plus and
			// fold a unary minus into the value that follows it.
			Expression tmpToken = null;
			int i = 0;
			// The bound stops one short of the end because a sign step reads the token after it,
			// so the last token is never visited by this pass.
			while (i < tokens.size() - 1) {
				Expression token = (Expression)tokens.get(i);
				if (token instanceof MacroFunction) {
					if (macroState != null) {
						((MacroFunction)token).macroState = macroState;
					} else {
						((MacroFunction)token).macroState = new MacroState(null, null);
					}
				}
				// A sign is unary when it comes first or follows anything other than a value, a
				// close paren or a range; at i == 0 the previous-token test is short-circuited.
				// For "=5-3" the minus follows the value 5 and stays a binary subtraction; for
				// "=2*-3" it follows "*" and is unary.
				if (!(token instanceof SubtractFunction || token instanceof AddOperator)
						|| i != 0
						&& (tmpToken instanceof ValueToken
						|| tmpToken instanceof CloseParenToken
						|| tmpToken instanceof RangeNode)) {
					tmpToken = token;
					i++;
					continue;
				}
				// A unary plus is simply removed. A unary minus before a value is removed, and
				// numericValue() is called on that value. Before anything else, as in "=-(1+2)",
				// the minus is kept and the scan moves past it.
				boolean subtract = token instanceof SubtractFunction;
				Expression exprNext = (Expression)tokens.get(i + 1);
				if (!subtract) {
					tokens.remove(i);
				} else if (exprNext instanceof ValueToken) {
					tokens.remove(i);
					((ValueToken)exprNext).numericValue();
				} else {
					i++;
				}
				// Resetting means the token after a handled sign is judged as if it came first, so
				// in "=--3" the second minus is unary too and is the one dropped before the 3.
				tmpToken = null;
			}
			// The list is empty only when no token was read at all, as for "= ".
			if (tokens.size() == 0) {
				return null;
			}
			// Only the head is used. At the top level, a tail token returned after an unknown name
			// followed by "(" is ignored, along with any tokens left unread.
			Expression expr = buildTree(tokens.iterator(), true, dnRelativeTo, dnReportData, locale).head;
			// evaluate returns an array of values; only its first element is the formula's result.
			Object[] values = expr.evaluate(dnRelativeTo, dnReportData, locale);
			Object ret = values[0];
			if (LOG.isDebugEnabled())
				LOG.debug("evaluate( " + text + ", " + nameResolver + ", ...) = " + ret + " ; " + (ret != null ? ret.getClass().getName() : null));
			ret = EvsavoWrapper.unbox(ret);
			return ret;
		} catch (Exception ex) {
			// Every failure, including the unbalanced-parenthesis IllegalArgumentException from
			// buildTree, becomes a DataSourceException; once the leading "=" has been stripped,
			// the message shows the text without it.
			throw new DataSourceException("evaluate(\"" + text + "\")", ex, 9);
		}
	}

	/**
	* Pass in a String and get back a result.
	*/
	public static Object evaluate(String text, NameResolver nameResolver, IMacroState macroState) throws DataSourceException {
		return evaluate(macroState, text, nameResolver, null, null, null);
	}

	/**
	* Pass in a String and a position on that string and get back a result.
	*
	* @param text The text to evaluate. The text must be a String including leading "=" (equations only).
	* @param nameResolver Resolves names in the equation. Can be null.
	* @param dnRelativeTo The node this equation is evaluated for. Can be null.
	* @param dnReportData The nodes to use for evaluating this equation.
	* @param position The position in the text, counted from the leading "=".
	*/
	public static FunctionInfo evaluate(String text, NameResolver nameResolver, DataSourceNode dnRelativeTo, DataSourceNode[] dnReportData, Locale locale, Number position) throws DataSourceException {
		// Works like evaluate but also reports on the function around a cursor. It tokenizes with
		// PositionalTokenizer and evaluates the whole formula. When a call was open at the cursor,
		// it also collects that call's argument values, its own value, its metadata, the raw text
		// of each argument, and the text before and after the call. EquationExceptions in these
		// evaluations become empty-string values, so partial formulas still return information.
		// Text that is not a formula comes back wrapped in a FunctionInfo.
		try {
			if (text.startsWith("'"))
				return new FunctionInfo(text.substring(1));
			if (!text.startsWith("="))
				return new FunctionInfo(text);
			if (text.equals("="))
				return new FunctionInfo(text);
			// process formula
			text = text.substring(1);
			/*
			Because the position is relative to the start of the cell, not the beginning of the text we are parsing,
			we need to back it up by one so the position is now relative to the start of the parsed text.
			*/
			if (position.intValue() != 0)
				position = position.intValue() - 1;
			if (text == null || text.length() == 0)
				return new FunctionInfo(ERROR_VALUE);
			// With "=sum(1,2)" at position 5, the cursor becomes 4 in "sum(1,2)", the index of
			// ","; position 0 stays 0 rather than becoming -1.
			PositionalTokenizer tok = new PositionalTokenizer(text, position.intValue());
			List tokens = new ArrayList();
			Expression[] exprs;
			while ((exprs = tok.nextTokens(nameResolver)) != null) {
				tokens.addAll(Arrays.asList(exprs));
			}

			// Pre-parse the tokens, folding a unary minus into the value that follows it.
			Expression tmpToken = null;
			int i = 0;
			// Unlike the pass in the other evaluate, this one handles only a unary minus: ranges
			// do not mark a preceding operand, a unary plus is kept, and no macro state is handed
			// to function tokens.
			while (i < tokens.size() - 1) {
				Expression token = (Expression)tokens.get(i);
				if (!(token instanceof SubtractFunction) || i != 0 && (tmpToken instanceof ValueToken || tmpToken instanceof CloseParenToken)) {
					tmpToken = token;
					i++;
					continue;
				}
				Expression exprNext = (Expression)tokens.get(i + 1);
				if (!(exprNext instanceof ValueToken)) {
					i++;
				} else {
					tokens.remove(i);
					((ValueToken)exprNext).numericValue();
				}
				tmpToken = null;
			}
			// Here "= " returns null rather than a FunctionInfo, unlike the non-formula cases
			// above.
			if (tokens.size() == 0) {
				return null;
			}
			Expression head = buildTree(tokens.iterator(), true, dnRelativeTo, dnReportData, locale).head;

			FunctionInfo info = new FunctionInfo();

			// This is the innermost open call at the first token that ends at or past the cursor
			// while some call is open; it is null if no call was open at any such point.
			MacroFunction currentFunction = tok.getFunction();

			if (currentFunction == null) {
				// Since no function has focus, return value immediately.
				try {
					Object value = head.evaluate(dnRelativeTo, dnReportData, locale)[0];
					info.setValue(value);
				} catch (EquationException e) {
					// A partial or failing formula still yields a FunctionInfo, with an empty
					// string as its value.
					info.setValue("");
				}

				info.setName((String) null);
				return info;
			}

			/*
			Search backwards from where the function's arguments start for the function name, since the same
			function can appear more than once in the text.
			*/
			int argsStart = tok.getFunctionStart();
			// Find last instance of function within range found
			int funStart = text.toLowerCase().substring(0, argsStart + 1).lastIndexOf(currentFunction.getFunctionName().toLowerCase() + "(");
			// For "workd.intl(2012,1,1,90,11)" at cursor 0, the tokenizer records argsStart 10,
			// the "(". The backward search over "workd.intl(" therefore gives funStart 0, and
			// argsEnd is 26, one past the final ")". If no closing ")" was recorded, argsEnd stays
			// -1 and the substring below throws, ending in the outer catch.
			int argsEnd = tok.getFunctionEnd();

			// fun is the call text from its name through its ")"; fun2 drops the name, the "(" and
			// the last character, e.g. "2012,1,1,90,11".
			String fun = text.substring(funStart, argsEnd).trim();
			String fun2 = fun.substring(fun.indexOf("(") + 1, fun.length() - 1);
			ArrayList argList = new ArrayList();
			String nextArg = "";

			// Now accounting for nested functions within function arguments
			int arg = 0;
			int quotes = 0;

			// Splits fun2 at commas outside nested parentheses and double quotes:
			// "1,max(2,3),\"a,b\"" gives "1", "max(2,3)" and "\"a,b\"". Pieces keep their spaces,
			// so "1, 2" gives "1" and " 2".
			for (int j = 0; j < fun2.length(); j++) {
				if (fun2.charAt(j) == '(' && quotes == 0)
					arg = arg + 1;
				else if (fun2.charAt(j) == ')' && quotes == 0)
					arg = arg - 1;

				if (fun2.charAt(j) == '"') {
					// Toggle the quote state unless the quote is escaped.
					if (j == 0)
						quotes = Math.abs(quotes - 1);
					else if (fun2.charAt(j - 1) != '\\')
						quotes = Math.abs(quotes - 1);
				}

				if (fun2.charAt(j) == ',' && arg == 0 && quotes == 0) {
					argList.add(argList.size(), nextArg);
					nextArg = "";
				} else
					nextArg = nextArg + fun2.charAt(j);
			}

			// Catching the last argument in the list of arguments since it does not end in a comma.
			// A blank last argument is not added.
			if (!nextArg.equals(""))
				argList.add(argList.size(), nextArg);

			// An empty middle argument is kept, so "1,,2" gives "1", "" and "2", while "1," gives
			// only "1".
			String[] args = new String[argList.size()];
			for (int j = 0; j < argList.size(); j++)
				args[j] = (String) argList.get(j);

			// These values come from the parsed argument nodes, so their count follows
			// getArgumentCount and can differ from the number of text pieces in args. Only
			// EquationException becomes ""; other exceptions reach the outer catch.
			Object[] argValues = new Object[currentFunction.getArgumentCount()];
			for (int j = 0; j < currentFunction.getArgumentCount(); j++) {
				try {
					argValues[j] = currentFunction.getArgument(j).evaluate(dnRelativeTo, dnReportData, locale)[0];
				} catch (EquationException e) {
					argValues[j] = "";
				}
			}

			// The whole formula's value is stored here too, just as when no function had focus.
			try {
				Object value = head.evaluate(dnRelativeTo, dnReportData, locale)[0];
				info.setValue(value);
			} catch (EquationException e) {
				info.setValue("");
			}
			info.setName(currentFunction.getFunctionName());
			info.setDescription(currentFunction.getDescription());

			try {
				// The default value is the focused function evaluated on its own: for "1+sum(2,3)"
				// with focus on sum, it is sum's result, while the info's value is the whole
				// formula's.
				info.setDefaultValue(currentFunction.evaluate(dnRelativeTo, dnReportData, locale)[0]);
			} catch (EquationException ex) {
				info.setDefaultValue("");
			}

			info.setArity(currentFunction.getArity());

			info.setNames(currentFunction.getParamNames());

			info.setDescriptions(currentFunction.getParamDescriptions());

			info.setValues(argValues);

			info.setTypes(currentFunction.getParamTypes());
			info.setExamples(args);

			// Prefix and suffix are the text around the call; for "1+sum(2,3)*4" they are "1+" and
			// "*4".
			info.setPrefix(text.substring(0, funStart));
			info.setSuffix(text.substring(argsEnd));

			return info;
		} catch (Exception ex) {
			Diagnostics.trap();
			throw new DataSourceException("evaluate(\"" + text + "\")", ex, 9);
		}
	}

	/**
	* Return true if this equation contains a function. If it just contains a string ref or value it returns false.
	* @param text The text to evaluate. The text must be a String including leading "=" (equations only).
	* @param nameResolver Resolves names in the equation. Can be null.
	*/
	public static boolean containsFunction(String text, NameResolver nameResolver) throws DataSourceException {
		// Text that is null, one character long, starts with an apostrophe or lacks a leading "="
		// gives false without scanning. Otherwise the method only scans tokens, with no sign pass
		// and no tree, so an unbalanced formula can still return true. It returns at the first
		// MacroFunction token; values a name expands to are checked too.
		if (text == null || text.length() <= 1 || text.startsWith("'") || !text.startsWith("=")
				|| text.equals("="))
			return false;
		// process formula
		text = text.substring(1);
		Tokenizer tok = new Tokenizer(text);
		Expression[] exprs;
		while ((exprs = tok.nextTokens(nameResolver)) != null) {
			for (Expression expr : exprs) {
				if (expr instanceof MacroFunction)
					return true;
			}
		}

		return false;
	}

	/**
	* Get a list of all the functions.
	*/
	public static Object[] getFunctions() {
		// The array holds the registered prototypes themselves, one per key, so an aliased class
		// such as DivideOperator appears twice, once for "/" and once for "div".
		return FUNCTIONS.values().toArray();
	}

	/**
	 * Builds one expression level from a token iterator shared with the caller. A nested call
	 * consumes tokens up to the comma or ")" that ends its context and returns that token as the
	 * pair's tail, so the caller knows whether another argument follows. A token whose param count
	 * is at least the tail's climbs above it, unless isVolatile() is true. Any other token goes
	 * below the tail.
	 */
	private static TokenPair buildTree(Iterator i, boolean topLevel,
									   DataSourceNode dnRelativeTo, DataSourceNode[] dnReportData, Locale locale) throws EquationException {
		Expression head = null;
		Expression tail = null;
		while (i.hasNext()) {
			Expression tok = (Expression)i.next();

			// if we are done with the current context
			if (tok instanceof CloseParenToken || tok instanceof CommaToken) {
				// At the top level, a comma or ")" has no enclosing call to return to.
				if (topLevel) {
					throw new IllegalArgumentException("EvsavoMacroEvaluatoruator - Unbalanced parenthesis");
				}
				// return to the enclosing expression
				return new TokenPair(head, tok);
			} else if (tok instanceof OpenParenToken) {
				// if there is already a function or an operator as the tail
				if (tail instanceof MacroFunction
						|| tail instanceof BinaryOperator) {
					// read each argument up to the closing parenthesis
					TokenPair tp;
					// For "max(1,2)", the first nested call returns (1, ",") and the second (2,
					// ")"). Each head is added to max with addArgument, and the loop stops at the
					// ")". An empty "max()" adds one null argument, because the nested call meets
					// ")" before any token.
					do {
						tp = buildTree(i, false, dnRelativeTo, dnReportData, locale);
						tail.addArgument(tp.head);
					} while (!(tp.tail instanceof CloseParenToken));
					// otherwise go to the next token
					continue;
				} else {
					// if the token before it is an unknown name, then
					// return it with the open paren
					if (head instanceof ListNode && ((String)head.evaluate(dnRelativeTo, dnReportData, locale)[0]).equalsIgnoreCase(ERROR_NAME)) {
						// we are done with this expression
						return new TokenPair(head, tok);
					}
					// the parenthesised group becomes a single operand
					TokenPair tp = buildTree(i, false, dnRelativeTo, dnReportData, locale);
					// The group is parsed up to its matching ")" and replaces the "(" as a single
					// token; its param count is forced to 1 before the placement rules below see
					// it.
					tok = tp.head;
					tok.setParamCount(1);
				}
			}

			// The first token of a level becomes both head and tail.
			if (head == null) {
				tail = tok;
				head = tok;
				continue;
			}
			// When the head's isRange() is true, the next token takes the head as its first
			// argument and becomes the new head and tail.
			if (head.isRange()) //direct ranges to top of hierarchy
			{
				// add range to current node
				tok.setArgument(0, head);
				tail = tok;
				head = tok;
				continue;
			}
			// Range tokens that follow are appended to the tail as extra arguments instead of
			// being placed by precedence.
			if (tok.isRange()) //add extra direct ranges to head node
			{
				tail.addArgument(tok);
				continue;
			}
			/*
			* Climb while the tail binds at least as tightly as the new token, then put the token above it.
			*/
			if (!tok.isVolatile() && tail.getParamCount() <= tok.getParamCount()) {
				//Adjust tail to prevent losing operator precedence:
				while (tail != head && tail.getParamCount() <= tok.getParamCount() && tail.getParent().getParamCount() <= tok.getParamCount()) {
					// The climb stops at the head or at a node whose parent's count exceeds the
					// token's. With tail "3" under "*" under "+", a token whose count is at least
					// both of theirs climbs to "+" and takes the whole sum as its first argument;
					// one at least "*"'s but below "+"'s stops at "*".
					tail = tail.getParent();
				}
				// The token takes the reached node as its first argument and takes over that
				// node's slot in its parent, becoming the head when that node was the head.
				Expression parent = tail.getParent();
				tok.setArgument(0, tail);
				if (parent != null) {
					// The replaced node was either the parent's first or second argument; this
					// check keeps the tree's left-right order.
					if (parent.getArgument(0) == tail)
						parent.setArgument(0, tok);
					else
						parent.setArgument(1, tok);
				}
				if(tail == head) head = tok;
				tail = tok;
				continue;
			}
			/*
			* The tail binds less tightly, so add the token below it.
			*/
			if (tail.getArgument(0) == null)//branch down
			{
				// A token that binds less tightly than the tail fills the tail's empty first
				// argument if there is one.
				tail.setArgument(0, tok);
			} else
			// left argument is taken
			{
				// add token between tail and its right expression.
				if (tail.getArgument(1) != null)
					tok.setArgument(0, tail.getArgument(1));
				// Otherwise it becomes the tail's second argument, first taking any existing
				// second argument as its own first.
				tail.setArgument(1, tok);
			}

			// The tail now points at the token just placed, so the next token is compared with it
			// first.
			tail = tok;
			continue;
		}
		// running out of tokens is only allowed at the top level
		if (!topLevel) {
			// A nested level that runs out before its ")" means a "(" was never closed, as in
			// "=max(1,2".
			throw new IllegalArgumentException("EvsavoMacroEvaluatoruator - Unbalanced parenthesis");
		}
		// At the top level, a null tail marks that every token was read.
		return new TokenPair(head, null);
	}

	/**
	 * head is the level's root; tail is the token that ended the level (a comma, a ")" or, after
	 * an unknown name, a "("), or null when the input ran out.
	 */
	private static class TokenPair {
		public Expression head;

		public Expression tail;

		public TokenPair(Expression e1, Expression e2) {
			head = e1;
			tail = e2;
		}
	}

	/**
	* Compare two dates.
	* @return 0 if the two dates are within 50 msec of each other.
	*/
	public static int compareDates(Date date1, Date date2) {
		// Times 40 ms apart compare as 0, while 60 ms apart give the sign of compareTo; a null
		// date throws.
		if (Math.abs(date1.getTime() - date2.getTime()) <= 50)
			return 0;
		return date1.compareTo(date2);
	}

	/**
	 * Scans a single trimmed formula; pos persists between nextTokens calls, so each call resumes
	 * after the previous token and a new Tokenizer is needed per formula.
	 */
	private static class Tokenizer {
		Tokenizer(String text) {
			this.text = new StringBuffer(text.trim());
			length = this.text.length();
		}

		/**
		* Get the next token or set of tokens from the parser.
		*/
		Expression[] nextTokens(NameResolver nameResolver) {
			// null tells the caller's loop that the input is exhausted.
			while (pos < length && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			if (pos >= length)
				return null;
			StringBuffer tokenBuffer = new StringBuffer();
			char initialChar = text.charAt(pos);
			// With the keys registered above, a leading "-" still becomes the "-" operator token,
			// because the registry check below completes it before the number rules run.
			boolean numeric = Character.isDigit(initialChar) || // Numeric
					initialChar == '-' || // Handle initial minus sign
					initialChar == '.';
			// A quoted token must end with the same quote character it opened with; the opening
			// quote is skipped and never stored.
			boolean quoted = initialChar == '\"' || initialChar == '\'';
			// Tokens starting with a letter or "$" get the extra resolver lookups inside and after
			// the loop.
			boolean reference = Character.isLetter(initialChar) || initialChar == '$';
			char quoteChar = initialChar;
			// Skip beginning quotes
			if (quoted)
				pos++;
			boolean done = false;
			boolean decimalPoint = false;
			boolean sciNotation = false;
			while (!done && pos < length && (quoted || !Character.isWhitespace(text.charAt(pos)))) {
				char c = text.charAt(pos);
				tokenBuffer.append(c);
				// Handle trailing quote (unescaped)
				if (quoted) {
					// An escaped \" inside the quotes becomes a plain " and does not end the
					// token, e.g. "a\"b" yields a"b.
					if (c == '\\' && text.charAt(pos + 1) == '\"') {
						tokenBuffer.setCharAt(tokenBuffer.length() - 1, '\"');
						pos++;
					} else if (c == quoteChar) {
						tokenBuffer.deleteCharAt(tokenBuffer.length() - 1);
						done = true;
					}
				}
				// Handle first special case - we're at end
				boolean endOfToken = (pos >= text.length() - 1);
				// Read a ${...} reference whole, up to its closing brace
				if (tokenBuffer.length() == 2 && tokenBuffer.toString().equals("${")) {
					// In "${A.B}+1", the buffer "${" jumps to "${A.B}" in one step, and c is set
					// to "}" so the token ends there. Without a closing brace, Diagnostics.trap()
					// is called and scanning continues one character at a time.
					int closePos = text.toString().indexOf('}', pos);
					if (closePos != -1) {
						tokenBuffer.append(text.substring(pos + 1, closePos + 1));
						pos = closePos;
						c = '}';
					} else {
						Diagnostics.trap();
					}
				}
				char nextChar = pos < text.length() - 1 ? text.charAt(pos + 1) : 0;
				if (!endOfToken && !done) {
					// A cell reference such as $A$1:B2 continues; otherwise the token ends
					// unless it and the next character form a longer operator.
					if (isReferenceContinuation(tokenBuffer, nextChar)) {
						// Keeps references such as "A1:B2" or "$A$1" together, where ":" or "$"
						// would otherwise be tested against the registry.
						endOfToken = false;
					} else if (Character.isLetterOrDigit(nextChar) || Character.isWhitespace(nextChar)) {
						endOfToken = true;
					} else {
						// This is the longest-match check: "<" followed by "=" gives the key "<=",
						// so the token continues and becomes one LessOrEqual instead of "<" and
						// "=".
						endOfToken = FUNCTIONS.get((tokenBuffer.toString() + nextChar).toLowerCase()) == null;
					}
				}
				// Create token here
				Object[] matches = null;
				// The registry completes a token only when the whole buffer is a key and the next
				// character cannot extend it, as for "abs" before "(".
				if (quoted || !endOfToken || FUNCTIONS.get(tokenBuffer.toString().toLowerCase()) == null) {
					// name lookup check goes here to detect complete name
					if (!numeric && !quoted && endOfToken && nameResolver != null
							&& FUNCTIONS.get(tokenBuffer.toString().toLowerCase()) == null) {
						// A complete unregistered word that the resolver does not know is marked
						// done, so it ends here and later becomes a #NAME? node.
						matches = nameResolver.lookup(tokenBuffer.toString());
						if (matches == null) {
							done = true;
						}
					}
					// maintain proper number structure - at most one decimal point and one exponent
					if (numeric && !Character.isDigit(c)) {
						// At most one "." and one uppercase "E" are accepted; any other non-digit
						// ends the number and is given back by stepping pos back. For "1.5.2" the
						// token is "1.5", and the next call starts at the second ".".
						if (c == '.' && !decimalPoint) {
							decimalPoint = true;
						} else if (c == 'E' && !sciNotation) {
							sciNotation = true;
						} else {
							done = true;
							tokenBuffer.deleteCharAt(tokenBuffer.length() - 1);
							pos--;
						}
					}
				} else {
					// a complete function or operator
					done = true;
				}
				// Handle 4th special case - we're at end of line (next will exit while loop)
				endOfToken = pos >= text.length() - 1;
				// Handle special case when ref in parenthesis like ${FIELD}
				if (!endOfToken && !done && tokenBuffer.charAt(0) == '$')
					endOfToken = c == '}';
				if (!quoted && endOfToken)
					done = true;
				// name lookup here to catch named window names
				if (nameResolver != null && reference && nextChar != ':' && nextChar != '$' && !Character.isLetterOrDigit(nextChar)) {
					// When the next character cannot continue a reference, the buffer is offered
					// to the resolver; a hit steps past the current character and returns all its
					// values as tokens at once.
					if (matches == null)
						matches = nameResolver.lookup(tokenBuffer.toString());
					if (matches != null) {
						pos++;
						return toTokens(matches);
					}
					// A buffer the resolver rejects that holds a space, parenthesis or comma
					// becomes a #NAME? node straight away.
					if (tokenBuffer.toString().indexOf(' ') != -1
							|| tokenBuffer.toString().indexOf('(') != -1
							|| tokenBuffer.toString().indexOf(')') != -1
							|| tokenBuffer.toString().indexOf(',') != -1) {
						// Name?
						Diagnostics.trap();
						pos++;
						return new Expression[]{new ListNode(ERROR_NAME)};
					}
				}
				pos++;
			}
			// The loop ended without done, at whitespace or the end of text, so a reference gets
			// one last resolver lookup.
			if (!done && nameResolver != null && reference) {
				Object[] matches = nameResolver.lookup(tokenBuffer.toString());
				if (matches != null)
					return toTokens(matches);
			}
			// Passing true for bTestVariableName keeps numbers with leading zeros, such as "007",
			// numeric.
			Expression expr = createToken(tokenBuffer.toString(), quoted, true);
			//If quoted, assume it isn't an error.
			if (quoted && done || !(expr instanceof ListNode)) {
				return new Expression[]{expr};
			}
			// A ListNode survives only if its text is a known error string such as "#N/A"; any
			// other unknown text, including an unclosed quoted string, becomes "#NAME?".
			if (isErrorString(((ListNode) expr).text)) {
				return new Expression[]{expr};
			}
			return new Expression[]{new ListNode(ERROR_NAME)};
		}

		/**
		 * n values become 2n-1 tokens with commas between them, e.g. {1, 2, 3} gives 1 , 2 , 3; an
		 * empty array gives no tokens, and a null value becomes a RangeNode.
		 */
		private static Expression[] toTokens(Object[] matches) {
			if (matches.length == 0)
				return new Expression[0];
			Expression[] ret = new Expression[matches.length * 2 - 1];
			for (int i = 0; i < ret.length; i += 2) {
				ret[i] = createToken(matches[i / 2], false, false);
				if (i < ret.length - 1) {
					ret[i + 1] = createToken(",", false, false);
				}
			}

			return ret;
		}

		/**
		* Return true if the token so far is part of a cell reference (like $A$1 or A1:B2) that the next character continues.
		* States: 0) start or after ':', 1) after a leading '$', 2) column letters, 3) '$' after the column, 4) row digits.
		*/
		private boolean isReferenceContinuation(StringBuffer tokenBuffer, char nextChar) {
			// Tracing "A1:B" before "2": A goes to state 2, 1 to 4, ":" to 0 and B to 2, so the
			// digit continues the reference.
			int state = 0;
			for (int i = 0; i < tokenBuffer.length(); i++) {
				char ch = tokenBuffer.charAt(i);
				switch (state) {
					case 0:
						state = ch == '$' ? 1 : Character.isLetter(ch) ? 2 : 6;
						break;
					case 1:
						state = Character.isLetter(ch) ? 2 : 6;
						break;
					case 2:
						state = Character.isLetter(ch) ? 2 : ch == '$' ? 3 : Character.isDigit(ch) ? 4 : 6;
						break;
					case 3:
						state = Character.isDigit(ch) ? 4 : 6;
						break;
					case 4:
						if (ch == ':') {
							// indexOf and lastIndexOf look at the whole buffer, so a buffer with
							// two colons already fails at its first colon.
							state = tokenBuffer.indexOf(":") == tokenBuffer.lastIndexOf(":") ? 0 : 6;
							break;
						}
						state = Character.isDigit(ch) ? 4 : 6;
						break;
					default:
						break;
				}
				// 6 is not a reference
				if (state == 6) {
					break;
				}
			}
			// The final state decides what may follow: after column letters, a letter, digit or
			// "$"; after row digits, a digit or ":".
			switch (state) {
				case 0:
					return Character.isLetter(nextChar) || nextChar == '$';
				case 1:
					return Character.isLetter(nextChar);
				case 2:
					return Character.isLetterOrDigit(nextChar) || nextChar == '$';
				case 3:
					return Character.isDigit(nextChar);
				case 4:
					return Character.isDigit(nextChar) || nextChar == ':';
				case 5:
					return Character.isLetter(nextChar) || nextChar == '$';
				default:
					return false;
			}
		}

		private StringBuffer text;

		/**
		 * Index of the next unread character, carried from one nextTokens call to the next.
		 */
		private int pos = 0;

		private int length;
	}

	/**
	 * Uses the same scanning as Tokenizer but with fewer reference rules: "$" does not start a
	 * reference, and "${...}" is not read whole. In addition, it keeps a stack of open function
	 * tokens and records the call that is open at the cursor, together with where its arguments
	 * start and end.
	 */
	private static class PositionalTokenizer {
		PositionalTokenizer(String text, int position) {
			this.text = new StringBuffer(text.trim());
			length = this.text.length();
			this.functionPos = position;
		}

		/**
		* Get the next token or set of tokens from the parser.
		*/

		Expression[] nextTokens(NameResolver nameResolver) {
			while (pos < length && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			if (pos >= length) {
				return null;
			}
			StringBuffer tokenBuffer = new StringBuffer();
			char initialChar = text.charAt(pos);
			boolean numeric = Character.isDigit(initialChar) || initialChar == '-'
					|| initialChar == '.';
			boolean quoted = initialChar == '\"' || initialChar == '\'';
			boolean reference = Character.isLetter(initialChar);
			char quoteChar = initialChar;
			if (quoted) {
				pos++;
			}
			boolean done = false;
			boolean decimalPoint = false;
			boolean sciNotation = false;
			while (!done && pos < length && (quoted || !Character.isWhitespace(text.charAt(pos)))) {
				char c = text.charAt(pos);
				tokenBuffer.append(c);
				if (quoted) {
					if (c == '\\' && text.charAt(pos + 1) == '\"') {
						tokenBuffer.setCharAt(tokenBuffer.length() - 1, '\"');
						pos++;
					} else if (c == quoteChar) {
						tokenBuffer.deleteCharAt(tokenBuffer.length() - 1);
						done = true;
					}
				}
				boolean endOfToken = (pos >= text.length() - 1);
				char nextChar = pos < text.length() - 1 ? text.charAt(pos + 1) : 0;
				if (!endOfToken && !done) {
					// For a token starting with a letter, endOfToken is set only when the next
					// character is not a letter or digit, with no registry lookahead.
					if (Character.isLetter(tokenBuffer.charAt(0))) {
						boolean illegal = !Character.isLetterOrDigit(nextChar);
						endOfToken = illegal;
					} else if (Character.isLetterOrDigit(nextChar) || Character.isWhitespace(nextChar)) {
						endOfToken = true;
					} else {
						// The same longest-match lookahead as in Tokenizer, for tokens not
						// starting with a letter.
						endOfToken = FUNCTIONS.get((tokenBuffer.toString() + text.charAt(pos + 1)).toLowerCase()) == null;
					}
				}
				Object[] matches = null;
				if (quoted || !endOfToken || FUNCTIONS.get(tokenBuffer.toString().toLowerCase()) == null) {
					if (!numeric && !quoted && endOfToken && nameResolver != null
							&& FUNCTIONS.get(tokenBuffer.toString().toLowerCase()) == null) {
						matches = nameResolver.lookup(tokenBuffer.toString());
						if (matches == null) {
							done = true;
						}
					}
					if (numeric && !Character.isDigit(c)) {
						if (c == '.' && !decimalPoint) {
							decimalPoint = true;
						} else if (c == 'E' && !sciNotation) {
							sciNotation = true;
						} else {
							done = true;
							tokenBuffer.deleteCharAt(tokenBuffer.length() - 1);
							pos--;
						}
					}
				} else {
					// a complete function or operator
					done = true;
				}
				endOfToken = pos >= text.length() - 1;
				if (!endOfToken && !done && tokenBuffer.charAt(0) == '$')
				// Special case when ref in parenthesis like ${FIELD}
				{
					endOfToken = c == '}';
				}
				if (!quoted && endOfToken) {
					done = true;
				}
				if (nameResolver != null && reference && nextChar != ':' && !Character.isLetterOrDigit(nextChar)) {
					if (matches == null) {
						matches = nameResolver.lookup(tokenBuffer.toString());
					}
					if (matches != null) {
						pos++;
						return toTokens(matches);
					}
					if (tokenBuffer.toString().indexOf(' ') != -1 || tokenBuffer.toString().indexOf('(') != -1
							|| tokenBuffer.toString().indexOf(')') != -1
							|| tokenBuffer.toString().indexOf(',') != -1) {
						// Name?
						Diagnostics.trap();
						pos++;
						return new Expression[]{new ListNode(ERROR_NAME)};
					}
				}
				pos++;
			}
			if (!done && nameResolver != null && reference) {
				Object[] matches = nameResolver.lookup(tokenBuffer.toString());
				if (matches != null) {
					return toTokens(matches);
				}
			}

			// Passing false for bTestVariableName means a leading-zero number such as "007" is not
			// numeric here; it becomes a ListNode and then "#NAME?".
			Expression expr = createToken(tokenBuffer.toString(), quoted, false);
			//If quoted, assume it isn't an error.
			if (quoted && done || !(expr instanceof ListNode)) {
				// tokens works as a stack of open calls: each MacroFunction token is pushed, and
				// each ")" pops the top.
				if (expr instanceof MacroFunction) {
					tokens.add(expr);
				}
				// This is recorded once: the first token ending at or past the cursor while a call
				// is open fixes the innermost open call, with functionStart just past that token.
				// For "workd.intl(" at cursor 0, that is index 10, the "(".
				if (functionPos != -1 && functionNode == null && functionPos <= pos && tokens.size() > 0) {
					functionNode = (MacroFunction) tokens.get(tokens.size() - 1);
					functionStart = pos;
				}
				if (expr instanceof CloseParenToken) {
					if (tokens.size() > 0) {
						// The end is recorded only when the ")" closes the recorded call itself,
						// giving the index just past that ")".
						if (functionNode == tokens.get(tokens.size() - 1)) {
							functionEnd = pos;
						}
						tokens.remove(tokens.size() - 1);
					}
				}
				return new Expression[]{expr};
			}
			String name = ((ListNode) expr).text;
			// Any text starting with "#" is kept as an error, including texts outside
			// ERROR_STRINGS, unlike in Tokenizer.
			if (name.startsWith("#")) {
				//Report the (possibly user-defined) error.
				return new Expression[]{expr};
			}

			return new Expression[]{new ListNode(ERROR_NAME)};
		}

		private static Expression[] toTokens(Object[] matches) {
			if (matches.length == 0)
				return new Expression[0];
			Expression[] ret = new Expression[matches.length * 2 - 1];
			for (int i = 0; i < ret.length; i += 2) {
				ret[i] = createToken(matches[i / 2], false, false);
				if (i < ret.length - 1) {
					ret[i + 1] = createToken(",", false, false);
				}
			}
			return ret;
		}

		/**
		 * This is null until a call is recorded at the cursor; the two positions below stay -1
		 * until set.
		 */
		MacroFunction getFunction() {
			return this.functionNode;
		}

		int getFunctionStart() {
			return this.functionStart;
		}

		int getFunctionEnd() {
			return this.functionEnd;
		}

		private StringBuffer text;

		private int pos = 0;

		private int length;

		/**
		 * The -1 default turns recording off; the constructor replaces it with the caller's
		 * position.
		 */
		private int functionPos = -1;

		/**
		 * Stack of MacroFunction tokens whose ")" has not been read yet.
		 */
		private ArrayList tokens = new ArrayList();

		private MacroFunction functionNode = null;

		private int functionStart = -1;

		private int functionEnd = -1;
	}

	/** return a new instance of the function to handle the given token. */
	public static Expression createToken(Object objToken, boolean quoted, boolean bTestVariableName) {
		// Builds a new node for each token from a registry name, a Number or raw text; a null
		// value, which a resolver can return, becomes a RangeNode.
		if (objToken == null)
			return new RangeNode();
		// The checks run in order, so a Number that isIntegral accepts becomes a long
		// NumericLiteral before the BigDecimal or BigInteger branches are tried; the last branch
		// falls back to a double.
		if (objToken instanceof Number) {
			Number num = (Number) objToken;
			if (NumberUtil.isIntegral(num))
				return new NumericLiteral(num.longValue());
			else if (NumberUtil.isFloating(num))
				return new NumberLiteral(num.doubleValue());
			else if (num instanceof BigDecimal)
				return new DecimalLiteral((BigDecimal) num);
			else if (num instanceof BigInteger)
				return new DecimalLiteral(new BigDecimal((BigInteger) num));
			else {
				Diagnostics.trap();
				return new NumberLiteral(num.doubleValue());
			}
		} else {
			// Any other object is handled through its toString() text.
			String token = objToken instanceof String ? (String) objToken : objToken.toString();
			// Quoted text skips the registry, so a quoted "sum" stays text; it still goes through
			// the boolean and number checks below, so a quoted true becomes BooleanLiteral(true).
			if (!quoted) {
				Object o = FUNCTIONS.get(token.toLowerCase());
				if (o != null) {
					try {
						// A CustomFunction is copied through its eight-argument constructor with
						// the prototype's method and metadata; that constructor is looked up on
						// the prototype's runtime class each time rather than cached.
						if (o instanceof CustomFunction) {
							CustomFunction internalFunction = (CustomFunction)o;

							Constructor constructor = internalFunction.getClass().getConstructor(Method.class,
									String.class, String.class, String.class,
									Integer.class, String[].class,
									String[].class, String[].class);

							return (Expression) constructor.newInstance(internalFunction.method,
									internalFunction.getFunctionName(),
									internalFunction.getFullName(),
									internalFunction.getDescription(),
									internalFunction.getArity(),
									internalFunction.getParamNames(),
									internalFunction.getParamDescriptions(),
									internalFunction.getParamTypes());
						} else {
							// Other entries are built with their public no-argument constructor,
							// cached per lowercased token, so aliases such as "/" and "div" each
							// get their own cache entry.
							Constructor c = CONSTRUCTORS.get(token.toLowerCase());
							if (c == null) {
								c = o.getClass().getConstructor();
								CONSTRUCTORS.put(token.toLowerCase(), c);
							}
							// Each token gets its own node, so arguments added while building the
							// tree never land on the shared prototype; if construction throws, the
							// catch lets the token fall through to the literal checks as if it
							// were unregistered.
							return (Expression)c.newInstance();
						}
					} catch (Exception ex) {
						// no good. Just fall through.
					}
				}
			}
			// The text is trimmed and lowercased for these checks, so " TRUE " and "true()" both
			// give BooleanLiteral(true).
			String sToken = token.toLowerCase().trim();
			if (sToken.equals("true") || sToken.equals("true()"))
				return new BooleanLiteral(true);
			else if (sToken.equals("false") || sToken.equals("false()"))
				return new BooleanLiteral(false);
			else {
				try {
					// With bTestVariableName false, a leading zero followed by a digit makes the
					// text non-numeric: "012" goes on as text, while "0.5" and "0" stay numbers.
					// In decimal mode every number becomes a DecimalLiteral; otherwise a "."
					// selects NumberLiteral, and its absence NumericLiteral. A literal constructor
					// that throws is swallowed, and the token falls through to the checks below.
					boolean bNumber = StringUtil.isNumeric(token);
					if (bNumber && !bTestVariableName) {
						// a number with a leading zero is not treated as a number
						bNumber = !(token.length() > 1 && token.charAt(0) == '0' && Character.isDigit(token.charAt(1)));
					}
					if (bNumber) {
						if (NumberUtil.isDecimalMode())
							return new DecimalLiteral(token);
						else if (token.indexOf('.') == -1)
							return new NumericLiteral(token);
						else
							return new NumberLiteral(token);
					}
				} catch (Exception ex) {
				}

				// Text of the form ${...} becomes a VariableToken.
				if (token.startsWith("${") && token.endsWith("}"))
					return new VariableToken(token);

				// Anything else keeps its raw text in a ListNode; the tokenizers decide whether
				// that text stays or becomes "#NAME?".
				return new ListNode(token);
			}
		}
	}

	/**
	 * After ProcessReport.init(), runs the positional evaluate on a sample call with no resolver
	 * or data nodes. It prints everything reported at position 0, then the focused function name
	 * for every character index.
	 */
	public static void main(String[] args) throws DataSourceException, SetupException {
		ProcessReport.init();

		int position = 0;
		String eqn = "=workd.intl(2012,1,1,90,11)";

		FunctionInfo fi = evaluate(eqn, null, null, null, null, position);

		System.out.println();
		System.out.println("Equation text: " + eqn);
		System.out.println("Equation position: " + position );
		System.out.println("Equation value: " + fi.getValue());
		System.out.println();

		System.out.println("Function name: " + fi.getName());
		System.out.println("Function description: " + fi.getDescription());
		System.out.println("Function value: " + fi.getDefaultValue());
		System.out.println();

		System.out.println("Number of arguments: " + fi.getArity());

		if (fi.getNames() == null)
			System.out.println("No argument names found.");
		else
			for(int i = 0; i < fi.getNames().length; i ++) {
				System.out.println("Argument name: " + fi.getNames()[i]);
			}

		if (fi.getDescriptions() == null)
			System.out.println("No argument descriptions found.");
		else
			for(int i = 0; i < fi.getDescriptions().length; i ++) {
				System.out.println("Argument description: " + fi.getDescriptions()[i]);
			}

		if (fi.getValues() == null)
			System.out.println("No argument values found.");
		else
			for(int i = 0; i < fi.getValues().length; i ++) {
				System.out.println("Argument value: " + fi.getValues()[i]);
			}

		if (fi.getTypes() == null)
			System.out.println("No argument types found.");
		else
			for(int i = 0; i < fi.getTypes().length; i ++) {
				System.out.println("Argument type: " + fi.getTypes()[i]);
			}

		if (fi.getExamples() == null)
			System.out.println("No argument text values found.");
		else
			for(int i = 0; i < fi.getExamples().length; i ++) {
				System.out.println("Argument text: " + fi.getExamples()[i]);
			}

		System.out.println();

		// Each k is passed as given and reduced by one inside evaluate when nonzero, so k = 0, the
		// "=", and k = 1 both map to index 0 of the parsed text.
		for (int k = 0; k < eqn.length(); k++) {
			fi = evaluate(eqn,null,null, null, null, k);
			System.out.println("Position " + k + "(" + eqn.charAt(k) + "): " + fi.getName());
		}
	}
}
