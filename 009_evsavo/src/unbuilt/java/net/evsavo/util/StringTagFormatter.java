package net.evsavo.util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.MyParsePosition;
import net.evsavo.env.EvsavoWrapper;

import org.apache.log4j.Logger;

/**
 * Converts data returned as strings - including numbers - in to typed objects (numbers and dates).
 *
 */
public class StringTagFormatter
{
    private static Logger log = Logger.getLogger(StringTagFormatter.class);
    /**
     * Use new java.math.BigDecimal to wrap numbers, instead of java.lang.Double.
     */
    private static boolean useDecimal = false;

    /**
     * use.decimal is read once at class load; later changes to the property have no effect.
     */
    static
    {
        useDecimal = EvsavoWrapper.getBooleanProperty("use.decimal");
        if (log.isInfoEnabled())
            log.info("use.decimal = " + useDecimal);
    }

  /**
   * Converts a string value to a typed object (number or date) using a specific locale.
   *
   * @param data all data is returned as strings - we convert them to what we think they were back in to original data.
   * @param format what the user intended it to be. If null, the data is returned as a string.
   * @param goalFormat the pattern used to parse the data.
   * @param locale locale on user's computer - we process it in this locale.
   * @return the raw value.
   * @throws DataSourceException if the data could not be converted.
   */
  public static Object dataToRaw(String data, String format, String goalFormat, Locale locale) throws DataSourceException
  {
    Object obj;
    Number num;

    try
    {
      if (data == null)
        return null;
      // Empty data gives null unless format is "" or exactly "STRING"; this runs before
      // upper-casing, so "string" still gives null.
      if (data.length() == 0 && (format == null || format.length() > 0 && !format.equals("STRING")))
        return null; // no data
      if (format == null) // no format - we have to assume it is a string
        return data;

      format = format.toUpperCase();
      if (format.length() == 0 || format.equals("BITMAP") || format.equals("TEMPLATE") || format.equals("HEX_TEMPLATE") || format.equals("BASE64_TEMPLATE")
              || format.equals("PDF") || format.equals("TXT") || format.equals("HTML"))
      {
        return data; // special codes
      }
      if (format.equals("STRING"))
        return data;

      // Only the resolved type is used below; every type other than "NUMBER" is parsed as a date.
      FormatPatterns formatPats = FormatPatterns.resolveFormat(format, null);
      format = formatPats.getType();

      // Data is non-empty here, because every case with empty data has already returned. An exact
      // error string is passed through as text.
      if (data.charAt(0) == '#')
      {
        for (int i = 0; i < SimpleEvaluator.ERRORS.length; ++i)
        {
          if (data.equals(SimpleEvaluator.ERRORS[i]))
            return data; // error message - leave it
        }
      }

      NumberFormat nf = null; // should be a descendant of NumberFormat, but we don't know what type
      DateFormat df = null; // should be a descendant of DateFormat, but we don't know what type
      if (format.equals("NUMBER"))
        nf = NumberFormat.getNumberInstance(locale);
      if (nf != null) // parse it
      {
        // goalFormat must not be null; a null here throws and surfaces as DataSourceException.
        if ((nf instanceof DecimalFormat) && goalFormat.length() > 0)
          ((DecimalFormat) nf).applyPattern(goalFormat);

                // try simple way first
        if (data.indexOf('.') == -1)
        {
          try
          {
            Long longVal = new Long(data);
            if (Integer.MIN_VALUE < longVal && Integer.MAX_VALUE > longVal)
              return longVal.intValue();
            else
              return longVal;
          }
          catch (NumberFormatException e)
          {
          }
        }
        // Plain decimals such as "1.5" become BigDecimal or Double depending on use.decimal.
        // Locale-formatted text like "1,234.5" fails here and goes to the locale parser.
        try
        {
          if (useDecimal)
            obj = new BigDecimal(data);
          else
            obj = new Double(data);
          return obj;
        }
        catch (NumberFormatException e)
        {
        }

        // The locale parser with goalFormat applied is the last attempt; an error reported by
        // isError becomes a NumberFormatException.
        MyParsePosition pos = new MyParsePosition(0);
        num = nf.parse(data, pos);
        if (pos.isError(data))
          throw new java.lang.NumberFormatException("Could not parse: " + data);
        return num;
      }

      df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
      if ((df instanceof SimpleDateFormat) && goalFormat.length() > 0 && !goalFormat.equals("General"))
        ((SimpleDateFormat) df).applyPattern(goalFormat);

      // ISO is guessed from any '-' plus any 'T' in the data, as in "yyyy-MM-ddTHH:mm:ss".
      boolean isoFormat = data.indexOf('-') != -1 && data.indexOf('T') != -1; // is it in the ISO format? - YYYY-MM-DD T HH:MM:SS.SSS
      boolean isInt = true;
      // -1 doubles as "not a number", so the data "-1" is never taken as milliseconds.
      long dataAsNum = -1;
      try
      {
          // see if it is a long - a number of milliseconds for the date/time
        if (!isoFormat)
        {
          String trimmed = data.trim();
          if (trimmed.length() > 0)
          {
            isInt = true;
            // Accepts digits with an optional leading '-'. A lone "-" or a value too large for a
            // long makes parseLong throw, which is caught, and dataAsNum stays -1.
            for (int i = 0; i < trimmed.length(); ++i)
            {
              if (!Character.isDigit(trimmed.charAt(i)))
              {
                if (i != 0 || trimmed.charAt(i) != '-')
                {
                  isInt = false;
                  break;
                }
              }
            }
            if (isInt)
              dataAsNum = Long.parseLong(trimmed);
          }
        }
      }
      catch (NumberFormatException e)
      {
      }
      try
      {
        // Milliseconds are used first only when no goalFormat is given; with a pattern, the
        // pattern parse gets the first try.
        if (dataAsNum != -1 && goalFormat.length() == 0)
          return new Date(dataAsNum); // try simple way first
      }
      catch (NumberFormatException e)
      {
      }
      MyParsePosition pos = new MyParsePosition(0);
      Date date = df.parse(data, pos);
      if (date != null && !pos.isError(data))
        return date;

      // if the parse failed, see if it is an ISO formated date and, if so, parse it as such
      if (isoFormat)
      {
        String isoData = data.trim();

        // strip the time zone
        if (isoData.endsWith("Z"))
          isoData = isoData.substring(0, isoData.length() - 1);
        else
        {
          int ich = isoData.indexOf('T');
          int ich2 = isoData.indexOf('-', ich);
          if (ich2 != -1)
            isoData = isoData.substring(0, ich2);
          else
          {
            ich2 = isoData.indexOf('+', ich);
            if (ich2 != -1)
              isoData = isoData.substring(0, ich2);
          }
        }

        // A '.' adds ".SS"; a single ':' drops ":ss" (3 chars), so "T10:30" parses with
        // "yyyy-MM-dd'T'HH:mm".
        StringBuilder format2 = new StringBuilder("yyyy-MM-dd'T'HH:mm:ss");
        if (isoData.indexOf('.') != -1)
          format2.append(".SS");
        else
        {
          if (isoData.indexOf(':') == isoData.lastIndexOf(':'))
          {
            Diagnostics.trace();
            format2.setLength(format2.length() - 3);
          }
        }
        String formatStr = format2.toString();
        pos = new MyParsePosition(0);
        // Uses the default locale and time zone; the offset was stripped, so the time is read as
        // local time.
        SimpleDateFormat sdf2 = new SimpleDateFormat(formatStr);
        date = sdf2.parse(isoData, pos);
        if (!pos.isError(isoData))
          return date;
      }

      try
      {
        // Milliseconds are the fallback when a goalFormat was given but neither it nor ISO parsing
        // matched.
        if (dataAsNum != -1)
          return new Date(dataAsNum);
      }
      catch (NumberFormatException e)
      {
      }

      // Styles 0 to 3 are DateFormat FULL, LONG, MEDIUM and SHORT; date-time, then date-only, then
      // time-only forms are tried.
      for (int i = 0; i <= 3; ++i)
      {
                    DateFormat df2 = DateFormat.getDateTimeInstance(i, i, locale);
        pos = new MyParsePosition(0);
        date = df2.parse(data, pos);
        if (!pos.isError(data))
          return date;
      }
      for (int i = 0; i <= 3; ++i)
      {
                    DateFormat df2 = DateFormat.getDateInstance(i, locale);
        pos = new MyParsePosition(0);
        date = df2.parse(data, pos);
        if (!pos.isError(data))
          return date;
      }
      for (int i = 0; i <= 3; ++i)
      {
                    DateFormat df2 = DateFormat.getTimeInstance(i, locale);
        pos = new MyParsePosition(0);
        date = df2.parse(data, pos);
        if (!pos.isError(data))
          return date;
      }

      // when all else fails, try common formats
      data = data.trim();
                    pos = new MyParsePosition(0);
                    DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
                    date = df2.parse(data, pos);
                    if (!pos.isError(data))
                        return date;
                    pos = new MyParsePosition(0);
                    df2 = new SimpleDateFormat("yyyy-MM");
                    date = df2.parse(data, pos);
                    if (!pos.isError(data))
                        return date;
                    pos = new MyParsePosition(0);
                    df2 = new SimpleDateFormat("yyyy");
                    date = df2.parse(data, pos);
                    if (!pos.isError(data))
                        return date;
                    pos = new MyParsePosition(0);
                    df2 = new SimpleDateFormat("M/d/yyyy");
                    date = df2.parse(data, pos);
                    if (!pos.isError(data))
                        return date;

                    // I give up!
                    throw new java.lang.NumberFormatException("Could not parse: " + data);
    }
    catch (Exception e)
    {
      // Every failure, including unchecked exceptions, is reported as DataSourceException carrying
      // the data, type, pattern and locale.
      throw new DataSourceException("Could not convert the data '" + data + "' to a " + format + " using the pattern " + goalFormat
              + ". Locale: " + locale.toString(), e, 1);
    }
  }

  /**
   * Converts a raw value to a text value ready to add to the report. This has lots of fanciness
   * for nicely handling numbers and dates.
   *
   * @param data   the raw value (many possible types)
   * @param format format to use (if any), optionally followed by '-' and the pattern
   * @param locale the locale for the report (or from the default locale)
   * @return the text, or null if there is no data
   */
  public static String rawToText(Object data, String format, Locale locale)
  {
    // The split is at the first '-', so "NUMBER-#,##0.00" gives fmt "NUMBER" and pattern
    // "#,##0.00"; later '-' characters stay in the pattern.
    int pos = format.indexOf('-');
    if (pos == -1)
      return rawToText(data, format, "", locale);

    return rawToText(data, format.substring(0, pos), format.substring(pos + 1), locale);
  }

  /**
   * Converts a raw value to a text value ready to add to the report. This has lots of fanciness
   * for nicely handling numbers and dates.
   *
   * @param data    the raw value (many possible types)
   * @param fmt     format to use (if any)
   * @param pattern the pattern to format the value with
   * @param locale  the locale for the report (or from the default locale)
   * @return the text, or null if there is no data
   */
  public static String rawToText(Object data, String fmt, String pattern, Locale locale)
  {
    String cell;

    // Null and empty strings give null, so there is no text for the report.
    if (data == null || (data instanceof String) && ((String) data).length() == 0)
      return null;

    // These comparisons are case-sensitive; fmt is not upper-cased here, unlike in dataToRaw.
    if (fmt.length() == 0
            || fmt.equals("BITMAP") || fmt.equals("PDF") || fmt.equals("TXT") || fmt.equals("HEX_TEMPLATE")
            || fmt.equals("BASE64_TEMPLATE") || fmt.equals("TEMPLATE") || fmt.equals("HTML"))
      cell = data.toString();
    else // generic approach
    {
      // Every other fmt is formatted only by the pattern and data type; fmt itself plays no
      // further part.
      Cell c = ExcelNumberFormat.formatValue(pattern, data, locale);
      cell = c.getText();
    }

    return cell;
  }
}
