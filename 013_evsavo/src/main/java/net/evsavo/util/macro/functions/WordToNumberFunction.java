package net.evsavo.util.macro.functions;

import com.ibm.icu.text.RuleBasedNumberFormat;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.parameter.ParamValue;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * WORDTONUMBER() function accepts a spelled-out number (e.g. "one hundred twenty-three") and returns
 * the numeric value, using the given locale's rule-based number format.
 * <p>
 * Usage: WORDTONUMBER(text, locale)<br>
 * Returns: the number, or #VALUE! if the text can't be parsed (or covers less than the whole string)
 */
public class WordToNumberFunction extends BaseFunction {

  // Rule lines that contain a decimal-format substitution (e.g. =#,##0.00=) are dropped from the
  // locale's generated rule text before it is handed to the parser.
  private static final Pattern unwantedRulePattern = Pattern.compile("[=<>][#0][#0,.]*[=<>]");
  /**
   * Spell-out rule text is built once per Locale key and reused; a language alone and a language
   * with a country are separate entries.
   */
  private static final Map<Locale, String> rulesCache = new ConcurrentHashMap<>();

  public WordToNumberFunction() {
    super(1);
    name = "WORDTONUMBER";
    syntax = name + "(text, locale)";
    description = "Parses a spelled-out number (e.g. \"one hundred twenty-three\") into its numeric value, "
        + "using the specified locale's word rules.";
    paramNames = new String[] {"text", "locale"};
    paramDescriptions = new String[] {
        "The number word text to parse, e.g. \"one hundred twenty-three\".",
        "Optional. The locale the words are spelled out in, e.g. \"en\" or \"zh\". Defaults to the report locale."};
    paramTypes = new String[] {"text", "text"};
    paramCount = paramNames.length;
    category = "Text";
  }

  public boolean isVolatile() {
    return false;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
      ReportProperties properties) throws EquationException {
    // paramCount is 2, so only the text is required and the locale argument may be left out.
    int numberOfParameters = this.getTokenCount();
    if (numberOfParameters < this.paramCount - 1)
      throw new EquationException("Missing parameter for " + name + "()", 1);

    Object param = this.getToken(0).evaluate(topNode, nodeStack, locale, properties);
    ParamValue textParam = ParamValue.of(param);
    String text = textParam.getString();
    if (text == null)
      return new Object[]{textParam.getError()};
    // Trimming matters because parseFully rejects any parse that stops before the end, so
    // surrounding spaces would fail it.
    text = text.trim();
    if (text.isEmpty())
      return new Object[]{"#VALUE!"};

    // Optional locale parameter, e.g. "en" or "zh"; otherwise fall back to the default locale.
    Locale wordLocale = null;
    // The locale is read only when exactly two arguments are given; a null or unparseable tag
    // falls back to resolveLocale.
    if (numberOfParameters == 2) {
      Object localeArg = this.getToken(1).evaluate(topNode, nodeStack, locale, properties);
      if (localeArg != null) {
        ParamValue localeParam = ParamValue.of(localeArg);
        String localeTag = localeParam.getString();
        if (localeTag != null)
          wordLocale = parseLocaleTag(localeTag);
      }
    }
    if (wordLocale == null)
      wordLocale = resolveLocale(locale, properties);

    // Spelled-out words are tried first, then the locale's plain number format, so digit text like
    // "1,234" still yields a number.
    Number value = parseNumber(text, wordLocale);
    if (value == null)
      value = parseWithDefaultFormat(text, wordLocale);
    if (value == null)
      return new Object[]{"#VALUE!"};

    return new Object[]{normalizeNumber(value)};
  }

  /** Parses the spelled-out number with the locale's rules; if that fails, retries with a leading
   *  "negative" read as "minus". Returns null if the text can't be fully parsed. */
  private static Number parseNumber(String text, Locale locale) {
    try {
      // Each call builds a new format object from the cached rule text; only the text is shared
      // across calls.
      RuleBasedNumberFormat format = new RuleBasedNumberFormat(getRuleText(locale), locale);
      Number value = parseFully(format, text);
      if (value != null)
        return value;
      String alias = negativeToMinus(text, locale);
      // The retry happens only when negativeToMinus changed something, which is English text
      // starting with "negative".
      return alias == null ? null : parseFully(format, alias);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** The locale's spell-out rules with the unwanted rule lines removed; cached per locale. */
  private static String getRuleText(Locale locale) {
    return rulesCache.computeIfAbsent(locale, loc -> {
      String rules = new RuleBasedNumberFormat(loc, RuleBasedNumberFormat.SPELLOUT).toString();
      StringBuilder buf = new StringBuilder(rules.length());
      for (String line : rules.split("\n")) {
        // find() matches anywhere in the line, so a line holding e.g. "=#,##0=" is dropped whole.
        if (!unwantedRulePattern.matcher(line).find())
          buf.append(line).append('\n');
      }
      return buf.toString();
    });
  }

  /** Fallback to the locale's plain number format when the rule-based parse fails. */
  private static Number parseWithDefaultFormat(String text, Locale locale) {
    try {
      NumberFormat format = NumberFormat.getInstance(locale != null ? locale : Locale.getDefault());
      return parseFully(format, text);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Returns the parsed number when the whole string was consumed, otherwise null. */
  private static Number parseFully(RuleBasedNumberFormat format, String text) {
    ParsePosition pos = new ParsePosition(0);
    Number value = format.parse(text, pos);
    // Text with anything left over, such as a trailing word the rules don't know, yields null
    // rather than a partial number.
    if (value != null && pos.getIndex() >= text.length())
      return value;
    return null;
  }

  /** Returns the parsed number when the whole string was consumed, otherwise null. */
  private static Number parseFully(NumberFormat format, String text) {
    ParsePosition pos = new ParsePosition(0);
    Number value = format.parse(text, pos);
    if (value != null && pos.getIndex() >= text.length())
      return value;
    return null;
  }

  /** For English, reads a leading "negative" as "minus"; returns null when the locale isn't English
   *  or nothing was replaced. */
  private static String negativeToMinus(String text, Locale locale) {
    if (locale == null || !"en".equalsIgnoreCase(locale.getLanguage()))
      return null;
    // The \b keeps words like "negatively" intact, and (?i) also rewrites "Negative five" to
    // "minus five".
    String replaced = text.replaceFirst("(?i)^negative\\b", "minus");
    return replaced.equals(text) ? null : replaced;
  }

  /** A Long for whole results within the long range; fractions and huge/degenerate values stay Double. */
  private static Object normalizeNumber(Number number) {
    // Integers are widened so whole results always come back as Long.
    if (number instanceof Long || number instanceof Integer)
      return number.longValue();
    double d = number.doubleValue();
    if (Double.isInfinite(d) || Double.isNaN(d))
      return d;
    // The upper bound is strict because Long.MAX_VALUE as a double is 2^63, one past the range. So
    // 3.0 becomes 3L, 2.5 stays 2.5 and 1e19 stays Double.
    if (d == Math.rint(d) && d >= Long.MIN_VALUE && d < Long.MAX_VALUE)
      return (long)d;
    return d;
  }

  /**
   * Resolves the default locale: the locale argument to evaluate, otherwise the report's own locale,
   * otherwise the JVM default.
   */
  private static Locale resolveLocale(Locale locale, ReportProperties properties) {
    if (locale != null)
      return locale;
    if (properties != null) {
      // This branch is reached only when evaluate received no locale.
      String localeStr = properties.get("report.locale").getString();
      Locale loaded = EvsavoReports.loadLocale(localeStr);
      if (loaded != null)
        return loaded;
    }
    return Locale.getDefault();
  }

  /**
   * Parses a locale string like "en", "zh", or "en-US". Returns null if it has no language.
   */
  private static Locale parseLocaleTag(String tag) {
    try {
      Locale parsed = Locale.forLanguageTag(tag);
      // forLanguageTag doesn't throw on e.g. "!!!" but yields an empty, language-less locale.
      return parsed.getLanguage() == null || parsed.getLanguage().isEmpty() ? null : parsed;
    } catch (RuntimeException ex) {
      return null;
    }
  }

}
