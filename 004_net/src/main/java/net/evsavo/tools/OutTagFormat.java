/*
 * Command-line check that formats one string through the report OutTag and then again directly
 * through the JDK NumberFormat or DateFormat for the same locale, so the two results can be
 * compared. The second argument picks a type code, and the optional third is read either as a
 * locale or as a format pattern. Both the tag parameters and the direct formatter are built from
 * those values. Input is parsed first with Double.parseDouble or as epoch milliseconds, then with
 * the locale-aware parser, and dates are printed in medium style.
 */
package net.evsavo.tools;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.xmlreport.LocaleUtil;

public class OutTagFormat
{
	static public void main(String[] args) throws Exception
	{
		// Only two or three arguments are accepted; any other count prints usage and returns
		// before anything is formatted.
		if (args.length != 2 && args.length != 3)
		{
			System.out.println("usage: OutTagFormat string_to_format out_type [out_pattern | locale]");
			System.out.println("If the third parameter is ??_?? it is processed as a locale. Otherwise it is a pattern");
			System.out.println("Date/time will be parsed in short format, output in default format");
			return;
		}

        // Maps the type keyword to the code used by both switches below: NUMBER 0, CURRENCY 1,
        // PERCENT 2, DATE 3, TIME 4, BOTH 5; the match is case-sensitive, so "number" is rejected
        // and the method returns.
        int type = 0;
        if (args[1].equals("NUMBER"))
            type = 0;
        else if (args[1].equals("CURRENCY"))
            type = 1;
        else if (args[1].equals("PERCENT"))
            type = 2;
        else if (args[1].equals("DATE"))
            type = 3;
        else if (args[1].equals("TIME"))
            type = 4;
        else if (args[1].equals("BOTH"))
            type = 5;
        else
        {
            System.err.println("The second parameter must be NUMBER, CURRENCY, PERCENT, DATE, TIME, or BOTH");
            return;
        }

		Locale locale;
		String pattern;
		// A five-character third argument with an underscore at index 2 is a locale, so "de_DE"
		// gives language "de" and country "DE" with no pattern; any other third argument, such as
		// "#,##0.00", is a pattern used with the configured default locale.
		if (args.length == 3 && args[2].length() == 5 && args[2].charAt(2) == '_')
		{
			locale = new Locale(args[2].substring(0, 2), args[2].substring(3));
			pattern = null;
		}
		else
		{
			locale = LocaleUtil.getLocale();
			pattern = args.length == 3 ? args[2] : null;
		}
		System.out.println("Locale = " + locale.getDisplayName());

		// The tag's attribute map always gets select and type, and gets format only when a pattern
		// was given, so a locale argument never reaches the tag as a format.
		Map pars = new HashMap();
		pars.put("select", args[0]);
		pars.put("type", args[1]);
		if (pattern != null)
			pars.put("format", args[2]);
		OutTag tag = new OutTag(pars, true, false);

		try {
			// Echoes the equivalent tag markup followed by the tag's formatted text, with the
			// chosen locale passed in explicitly.
			System.out.println("<wr:out text=\""+ args[0] +"\" type=\""+ args[1] +"\""+
							   (pattern == null? "" : " format=\""+ pattern +"\"")+ "/> = "+
							   tag.formatText(args[0], null, locale, false, false).getText());
		} catch(DataSourceException dse) {
			// OutTag wraps the conversion's failure, such as a NumberFormatException
			System.out.println("OutTag threw "+ dse.getCause());
		}

        System.out.println();

        // Since type is always 0 to 5 here, exactly one formatter is set: codes 0 to 2 give a
        // NumberFormat, and 3 to 5 give a SHORT-style DateFormat.
        NumberFormat numFormat = null;
        DateFormat dateFormat = null;
        switch (type)
        {
            case 0 : numFormat = NumberFormat.getNumberInstance(locale); break;
            case 1 : numFormat = NumberFormat.getCurrencyInstance(locale); break;
            case 2 : numFormat = NumberFormat.getPercentInstance(locale); break;
            case 3 : dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale); break;
            case 4 : dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale); break;
            case 5 : dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale); break;
        }

        if (numFormat != null) {
            if (!(numFormat instanceof DecimalFormat))
                System.out.println("Warning: NumberFormat object is not an instanceof DecimalFormat");
            System.out.println("Using NumberFormat based class " + numFormat.getClass().getName());
            // A pattern replaces the locale's default only on a DecimalFormat and only when
            // non-empty; otherwise the locale's own style is kept.
            if ((numFormat instanceof DecimalFormat) && (pattern != null) && (pattern.length() > 0))
                ((DecimalFormat)numFormat).applyPattern(pattern);

            // first check using the compiled method
            double num = 0;
            try {
                // The plain Java parse is tried first: it accepts "1234.5" in any locale but
                // rejects "1,234.5", which then falls through to the locale parser.
                num = Double.parseDouble(args[0]);
                System.out.println("parsing string - Double.parseDouble(" + args[0] + ") = " + num);
            } catch (NumberFormatException e) {
                ParsePosition start = new ParsePosition(0);
                Number numObj = numFormat.parse(args[0], start);

                // The fallback counts only if no error index is set and the whole string was
                // consumed: in an English locale "1,234" parses to 1234 with index 5, while
                // "12abc" stops at index 2 and is reported as a failure.
                if ((start.getErrorIndex() >= 0) || ((start.getIndex()) < args[0].length())) {
                    System.out.println("NumberFormat.parse(" + args[0] + ") failed");
                    return;
                }
                num = numObj.doubleValue();
                System.out.println("parsing string - NumberFormat.parse(" + args[0] + ") = " + num);
            }
            // Output goes through the same formatter used for parsing, so an applied pattern
            // shapes both.
            System.out.println("NumberFormat.format(" + num + ") = " + numFormat.format(num));
        }

        if (dateFormat != null) {
            if (!(dateFormat instanceof SimpleDateFormat))
                System.out.println("Warning: DateFormat object is not an instanceof SimpleDateFormat");
            System.out.println("Using DateFormat based class " + dateFormat.getClass().getName());
            // As for numbers, a non-empty pattern is applied only to a SimpleDateFormat, and here
            // it governs how the input is parsed.
            if ((dateFormat instanceof SimpleDateFormat) && (pattern != null) && (pattern.length() > 0))
                ((SimpleDateFormat) dateFormat).applyPattern(pattern);

            // first check using the compiled method
            Date date = null;
            try {
                // A purely numeric argument is taken as milliseconds since the epoch; anything
                // else goes to the SHORT-style or pattern parser.
                date = new Date(Long.parseLong(args[0]));
                System.out.println("Üparsing string - Long.parseLong(" + args[0] + ") = " + date.toString());
            } catch (NumberFormatException e) {
                ParsePosition start = new ParsePosition(0);
                date = dateFormat.parse(args[0], start);

                // The same full-consumption rule applies, so trailing extra characters fail the
                // parse and the method returns before the date is used.
                if ((start.getErrorIndex() >= 0) || ((start.getIndex()) < args[0].length())) {
                    System.out.println("DateFormat.parse(" + args[0] + ") failed");
                    return;
                }
            }

            // now output in the medium (default) format
            switch (type) {
                case 3: dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale); break;
                case 4: dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale); break;
                case 5: dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale); break;
            }
            System.out.println("DateFormat.format(" + date.toString() + ") = " + dateFormat.format(date)); 
        }

        System.out.println();
        System.out.println("All done");
	}
}
