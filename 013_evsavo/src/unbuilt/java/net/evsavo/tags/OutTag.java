package net.evsavo.tags;

import java.util.Locale;
import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Logger;
import net.evsavo.env.Checks;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.DateStyle;

/**
 * The out tag: writes a (formatted) value into the output.
 */
public class OutTag extends BaseTag {

    /**
     * Gives the Barcode Format type.  Default is "QR-Code".
     * Aztec, Codabar, Code-39, Code-39-Extended, Code-93, Code-128, Data-Matrix, EAN-8, EAN-13, ITF-14, PDF-417, QR-Code, UPC-A, UPC-E
     */
    public static final String BARCODE_FORMAT_AZTEC = "Aztec";
    public static final String BARCODE_FORMAT_CODABAR = "Codabar";
    public static final String BARCODE_FORMAT_CODE_39 = "Code-39";
    public static final String BARCODE_FORMAT_CODE_39_EXTENDED = "Code-39-Extended";
    public static final String BARCODE_FORMAT_CODE_93 = "Code-93";
    public static final String BARCODE_FORMAT_CODE_128 = "Code-128";
    public static final String BARCODE_FORMAT_DATA_MATRIX = "Data-Matrix";
    public static final String BARCODE_FORMAT_EAN_8 = "EAN-8";
    public static final String BARCODE_FORMAT_EAN_13 = "EAN-13";
    public static final String BARCODE_FORMAT_ITF_14 = "ITF-14";
    public static final String BARCODE_FORMAT_PDF_417 = "PDF-417";
    public static final String BARCODE_FORMAT_QR_CODE = "QR-Code";
    public static final String BARCODE_FORMAT_UPC_A = "UPC-A";
    public static final String BARCODE_FORMAT_UPC_E = "UPC-E";

    /**
     * Attribute key; its value should be one of the BARCODE_FORMAT_ names above.
     */
    public static final String BARCODE_FORMAT = "barcode-format";

    // our logger
    private static Logger log = Logger.getLogger(OutTag.class);

    /**
     * Builds a tag from within another tag.
     *
     * @param src
     *                  the new tag to extract the values from.
     */
    OutTag(final OutTag src) {
        super(src);
    }

    /**
     * Builds a tag from its attributes.
     *
     * @param map
     *                  the attributes for the tag .
     * @param selfContained
     *                  true if the tag is self contained.
     * @param ignoreErrors
     *                  true to not throw if the tag is not self contained.
     * @throws TagException
     *                  if the tag is neither self contained nor are errors ignored.
     */
    public OutTag(final Map map, boolean selfContained, boolean ignoreErrors) throws TagException {
        // 12 is the same value that getXmlType returns.
        super(map, 12, 0);

        // HTML, RTF and XML types are treated as type=TEMPLATE
        if (containsAttribute("type")) {
            String type = getAttribute("type");

            if (type.equals("HTML") || type.equals("RTF") || type.equals("XML"))
                attributes.put("type", "TEMPLATE");

            // Barcode tags with no format get QR-Code as the default.
            if (type.equals("BARCODE")) // handle old templates missing this attr
            {
                if (StringUtils.isNullOrEmpty(getAttribute(BARCODE_FORMAT)))
                    setAttribute(BARCODE_FORMAT, BARCODE_FORMAT_QR_CODE);
            }
        }
        if (containsAttribute("image-size")) {
            String type = getAttribute("image-size");

            // The old value fill-width is rewritten to container.
            if (type.equals("fill-width"))
                attributes.put("image-size", "container");
        }
        if (containsAttribute("input")) {
            String input = getAttribute("input");
            input = resolveDateStyle(input, null);
            setAttribute("input", input);
        }
        if (containsAttribute("pattern")) {
            // Pattern is turned into format. For example, type TIME with pattern h:mm gives
            // "category:time;format:h^mm;". The ':' and ';' inside the pattern become '^' and '~'
            // so they cannot be confused with the format separators, and convertFormat changes
            // them back.
            if (!containsAttribute("format")) { // update old pattern to format
                String input = getAttribute("pattern");
                input = resolveDateStyle(input, null);
                String category = "";
                if ("NUMBER".equals(getAttribute("type")))
                    category = "category:number;";
                else if ("DATE".equals(getAttribute("type")))
                    category = "category:date;";
                else if ("TIME".equals(getAttribute("type")))
                    category = "category:time;";
                input = input.replace(':', '^');  // replace ":" with "^"
                input = input.replace(';', '~'); // replace ; with ~
                setAttribute("format", category + "format:" + input + ";");
            }
            // Pattern is set to null whether or not it was converted, so an existing format is
            // kept as it is.
            setAttribute("pattern", null);
        }
        if (!selfContained && !ignoreErrors)
            throw new TagException(12, this);
    }

    /**
     * Resolves date/time/both styles defined by word (SHORT, MEDIUM, LONG, FULL) to formats.
     *
     * @param input input string
     * @param desiredLocale the locale to resolve the style for, may be null
     * @return resolved style or input string if no date style is given
     */
    private String resolveDateStyle(String input, Locale desiredLocale) {
      // Only the exact words SHORT, MEDIUM, LONG and FULL are resolved, using the tag's type; any
      // other input is returned unchanged.
      if (StringUtils.isNullOrEmpty(input)) {
        return input;
      }

      if (!input.equals("SHORT") && !input.equals("MEDIUM")
              && !input.equals("LONG")  && !input.equals("FULL")) {
        return input;
      }

      // tag type defines desired format for the date/time tag
      final String tagType = getAttribute("type");

      DateStyle fmt = DateStyle.resolve(tagType, input, desiredLocale);
      return fmt.getPattern();
    }

    @Override
    public OutTag duplicate(int copyProps, int copyBody) {
        return new OutTag(this);
    }

    /**
     * Return the value of 'format' or 'pattern' if they exist, otherwise "".
     *
     * @return the format string.
     */
    public String getFormat() {
        // When both attributes are present, format takes priority over pattern.
        String format = "";
        if (this.containsAttribute("format"))
            format = this.getAttribute("format");
        else if (this.containsAttribute("pattern"))
            format = this.getAttribute("pattern");
        return format;
    }

    @Override
    public String tagNodeName() {
        return "Out";
    }

    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:out", 12, true, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[out]");
    }

    @Override
    public String textTagInObject() {
        // The work is done on a copy so that this tag keeps its bitmap attributes.
        OutTag newVer = new OutTag(this);
        newVer.reduceToObjectAttributes();
        return newVer.getFullTag();
    }

    @Override
    public void reduceToObjectAttributes() {
        removeBitmapObjectAttributes();
    }

    @Override
    public boolean isControl() {
        return false;
    }

    /**
     * Returns the XML type of this tag.
     *
     * @return the type of this tag.
     */
    @Override
    public int getXmlType() {
        return 12;
    }

    /**
     * Converts the data to text and formats it. The data is converted using the appropriate class for the type and
     * then formatted.
     *
     * @param rawValue
     *             the data to format - raw version read from the datasource.
     * @param format
     *             the format to use for 'rawValue'. If null or empty, we use attr[format].
     * @param locale
     *             the default locale to use for the report.
     * @param returnRaw
     *             if true, we only convert it (no formatting) and return the raw value.
     * @param safeMode if true, on an error the value is returned unformatted instead of throwing
     * @return the formatted string.
     */
    public ValueFormatter.Result formatText(Object rawValue, String format, Locale locale, boolean returnRaw, boolean safeMode)
            throws DataSourceException {
      // The steps run in order and the first match returns. An empty value gives the default, and
      // raw types are returned unformatted. A String equal to the default is returned as it is;
      // other Strings are parsed with the input's locale.
      try {
        if (StringUtils.isNullOrEmptyString(rawValue)) {
          return defaultResult();
        }

        if (isRawType()) {
          return toResult(rawValue);
        }

        String defaultVal = this.getAttribute("default");

        // a value equal to the default value is returned unchanged
        if (rawValue instanceof String && !defaultVal.isEmpty() && rawValue.equals(defaultVal)) {
          return toResult(rawValue);
        }

        if (rawValue instanceof String) {
          Locale loc = selectLocale(getAttribute("input"), locale);
          rawValue = convertData((String) rawValue, loc);
        }

        if (returnRaw) {
          return toResult(rawValue);
        }

        // The locale comes from the format attribute even when a format argument is passed; a
        // non-empty argument takes priority over the attribute for the pattern itself.
        locale = selectLocale(getAttribute("format"), locale);
        format = firstNonEmpty(format, getAttribute("format"));

        // With no format, a date is printed in the fixed legacy style only under legacy14.
        // Otherwise its own text is returned, including for type BOTH after the warning.
        if (StringUtils.isNullOrEmpty(format)
            && (rawValue instanceof EvsavoDateTime)) {
          // no format: 'date.format.mode=legacy14' uses the old fixed date formats
          String mode2 = EvsavoWrapper.getProperty("date.format.mode");
          String type = getAttribute("type");
          if (type.equals("BOTH")) {
            if (mode2 == null || !mode2.equals("legacy14"))
              log.warn("Tag type is set to 'BOTH', but date.format.mode is not 'legacy14'.  Reverting to Tag Type 'DATE'");
          }
          if (type.equals("DATE") && mode2 != null && mode2.equals("legacy14")) {
            return toResult(((EvsavoDateTime) rawValue).toString("MMM dd, yyyy"));
          } else if (type.equals("BOTH") && mode2 != null && mode2.equals("legacy14")) {
            return toResult(((EvsavoDateTime) rawValue).toString("MMM dd, yyyy h:mm:ss a"));
          } else {
            return toResult(rawValue);
          }
        } else if (!StringUtils.isNullOrEmpty(format)) {
          format = convertFormat(format);
          return ValueFormatter.format(format, rawValue, locale);
        } else if (!containsAttribute("type")) {
          return toResult(rawValue);
        } else {
          String type = getAttribute("type");
          String txt = StringTagFormatter.rawToText(rawValue, type, getAttribute("pattern"), locale);
          return new ValueFormatter.Result(txt);
        }

      } catch (Exception e) {
        // rawValue may already hold the converted value here, not the original input.
        if (safeMode) {
          return toResult(rawValue);
        } else {
          throw new DataSourceException("format(" + rawValue + ", " + format + ") is not allowed", e, 3);
        }
      }
    }

    private ValueFormatter.Result defaultResult() {
      return toResult(getAttribute("default"));
    }

    /**
     * A Byte is shown as unsigned, so (byte)-1 becomes "255".
     */
    private ValueFormatter.Result toResult(Object value) {
      if (value instanceof Byte) {
        value = Byte.toUnsignedInt((Byte)value);
      }

      return new ValueFormatter.Result(value.toString());
    }

    private boolean isRawType() {
      final String type = getAttribute("type").toUpperCase();

      return "BITMAP".equals(type)
          || "TEMPLATE".equals(type)
          || "HEX_TEMPLATE".equals(type)
          || "BASE64_TEMPLATE".equals(type)
          || "PDF".equals(type)
          || "TXT".equals(type);
    }

    private String firstNonEmpty(String preffered, String backup) {
      return !StringUtils.isNullOrEmpty(preffered) ? preffered : backup;
    }

    private Object convertData(String data, Locale locale) throws DataSourceException {
      if (!(containsAttribute("type") || containsAttribute("input"))) {
        return data;
      }

      return StringTagFormatter.dataToRaw(data, getAttribute("type"), getAttribute("input"), locale, false);
    }

    /**
     * A currency sub-property takes priority over a locale sub-property; with neither, the default
     * locale is used.
     */
    private Locale selectLocale(String format, Locale defaultLocale) {
      if (StringUtils.isNullOrEmpty(format)) {
        return defaultLocale;
      }

      Locale selectedLocale = defaultLocale;
      String subProperty = getFormatSubProp(format, "currency");
      if (StringUtils.isNullOrEmpty(subProperty))
        subProperty = getFormatSubProp(format, "locale");
      if (!StringUtils.isNullOrEmpty(subProperty))
        selectedLocale = LocaleParser.parse(subProperty);
      return selectedLocale;
    }

    /**
     * Uses the format sub-property if there is one, otherwise the whole string. Undoes the
     * constructor's escaping, so "h^mm~ss" becomes "h:mm;ss", and trims whitespace from the ends.
     */
    public static String convertFormat(String format) {
        String fmt = getFormatSubProp(format, "format");
        String tempPattern = format;
        if (fmt != null)
            tempPattern = fmt;
        if ((tempPattern == null) || tempPattern.length() == 0)
            return tempPattern;
        boolean tild = tempPattern.indexOf('~') != -1;
        boolean caret = tempPattern.indexOf('^') != -1;
        if (!tild && !caret) {
            if (Character.isWhitespace(tempPattern.charAt(0)) || Character.isWhitespace(tempPattern.charAt(tempPattern.length() - 1)))
                return tempPattern.trim();
            return tempPattern;
        }

        if (tild)
            tempPattern = tempPattern.replace('~', ';'); // replace ~ with ;
        if (caret)
            tempPattern = tempPattern.replace('^', ':'); // replace "^" with ":"
        if (Character.isWhitespace(tempPattern.charAt(0)) || Character.isWhitespace(tempPattern.charAt(tempPattern.length() - 1))) {
            Checks.verify();
            return tempPattern.trim();
        }
        return tempPattern;
    }

    @Override
    public String toString() {
        // Fixed text that does not include the attributes.
        return "<wr:out ... />";
    }
}
