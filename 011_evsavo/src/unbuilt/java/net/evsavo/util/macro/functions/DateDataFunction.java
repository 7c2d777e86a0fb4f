package net.evsavo.util.macro.functions;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EnvSupport;
import net.evsavo.env.EquationException;
import net.evsavo.util.TextUtil;
import net.evsavo.util.datetime.DatePatternConverter;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * DATEDATA function: runs a data query and turns every returned value into a date at midnight UTC,
 * parsed with the given pattern or auto-detected.
 */
public class DateDataFunction extends BaseFunction {

  public DateDataFunction() {
    super(1);
    name = "DATEDATA";
    syntax = "DATEDATA(text, input)";
    description = "Returns a date type dataset using the text, using input as the date format.";
    paramCount = 2;
    paramNames = new String[]{"Text", "Text"};
    paramDescriptions = new String[]{"is the data query for which you would like to retrieve data", "is the date format to use (DateTimeFormatter)"};
    paramTypes = new String[]{"text", "text"};
    category = "Database";
  }

  /**
   * Get if this function is valid only for queries.
   *
   * @return true if this function is valid only for queries.
   */
  @Override
  public boolean isQuery() {
    // Always true, so this function is accepted only where a query is expected.
    return true;
  }

  /**
   * Evaluate this function.
   * @param data is the top data node.
   * @param nodeStack is the current location stack.
   * @return the result.
   * @throws EquationException if there is an equation format problem.
   */
  @Override
  Object[] evaluateFunction(DataSourceNode data, DataSourceNode[] nodeStack, Locale locale, ReportProperties props) throws EquationException {
    // Only the first two parameters are read; any extra ones are ignored.
    if (params.size() < 2)
      throw new EquationException("Missing parameter for datedata()", 1);

    Object queryValue = getParam(0).evaluate(data, nodeStack, locale, props)[0];
    try {
      // find using the query string.
      if (!(queryValue instanceof String))
        throw new DataSourceException("Error getting data from: " + queryValue, 1);
      String selectStatement = (String) queryValue;

      // if we got a reference token we want the query value as the value for the cell
      // otherwise evaluate the query parameter and use the result as the value
      Object[] data2;
      // A reference token makes the query text itself the single value. Any other parameter is run
      // as a query, and each returned value is converted.
      if (getParam(0) instanceof DataReferenceToken)
        data2 = new Object[] { selectStatement };
      else
        data2 = data.getEquationData(selectStatement, nodeStack, locale);

      // only the first value of the format parameter is used
      String format = getParam(1).evaluate(data, nodeStack, locale, props)[0].toString();
      // The pattern goes through DatePatternConverter before DateTimeFormatter sees it. An empty
      // result leaves no formatter, which selects auto-detection below.
      format = DatePatternConverter.convert(format);
      DateTimeFormatter sdf = (TextUtil.isNullOrEmpty(format) ? null : DateTimeFormatter.ofPattern(format, locale));
      // Declared outside the loop so the parse error message can show the text that failed.
      String s = null;
      for (int ii = 0; ii < data2.length; ++ii) {
        if (data2[ii] == null)
          throw new DataSourceException("Error getting date data from: " + queryValue, 1);
        // Values already recognised as dates keep only their calendar day; any time of day is
        // dropped and replaced by midnight UTC.
        Object o = DateTimeValue.fromObject(data2[ii]);
        if (o instanceof DateTimeValue) {
          LocalDate ld = ((DateTimeValue) o).toLocalDate();
          OffsetDateTime odt = ld.atStartOfDay().atOffset(ZoneOffset.UTC);
          // Entries are replaced in place, so the returned array is the query result array with
          // converted values.
          data2[ii] = new DateTimeValue(odt);
        } else {
          try {
            s = data2[ii].toString();

            if (sdf != null) {
              // The whole text must match the pattern, or a DateTimeParseException is raised and
              // reported with the query, index, text and pattern.
              LocalDate ld = LocalDate.parse(s, sdf);
              OffsetDateTime odt = ld.atStartOfDay().atOffset(ZoneOffset.UTC);
              data2[ii] = new DateTimeValue(odt);
            } else {
              // Called before every auto-detected value.
              EnvSupport.initialize();

              // auto detect
              data2[ii] = DateTimeValue.fromObject(data2[ii]);
            }
          } catch (DateTimeParseException ex) {
            throw new DataSourceException(String.format("date data(%s[%d]) evaluated (%s,%s) error: %s", queryValue.toString(), ii, s, format, ex.getMessage()), 1);
          }
        }
      }
      return data2;
    } catch (DataSourceException ex) {
      // Non-string queries and parse failures both end up as an EquationException naming the
      // query.
      throw new EquationException("Problem evaluating DATEDATA function for query: " + queryValue, ex, 4);
    }
  }

}
