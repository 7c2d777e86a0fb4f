package net.evsavo.document.element.field;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.util.TextUtil;
import net.evsavo.util.LocaleUtil;

/**
 * A base class for ElementFields that are based on a date (such as PRINTDATE).
 */
public abstract class ElementFieldDateBase extends ElementField
    {
    /**
     * Null means the default output of a short date plus a medium time.
     */
    private String format = null;

    public ElementFieldDateBase(boolean isSimple, String instrText, ElementList body)
        {
        // No ElementChar is passed, so charField stays null for date fields. The locale comes from
        // the ElementChar given to setResult.
        super(isSimple, null, instrText, body);
        String[] opts = parseOptions(instrText);
        for (int i = 1; i < opts.length; ++i)
            {
            // A \* switch and its argument are skipped so the argument is never read as a format.
            if (opts[i].equals("\\*"))
                ++i;
            else if (opts[i].equals("\\@"))
                {
                // A trailing \@ with no argument is ignored. When \@ appears twice, the last one
                // wins.
                if (i < opts.length - 1)
                    {
                    ++i;
                    format = TextUtil.replaceAllLiteral(opts[i].trim(), "am/pm", "a");
                    format = TextUtil.replaceAllLiteral(format, "AM/PM", "a");
                    // dddd must be replaced before ddd, or it would become EEEd. Example: "dddd,
                    // MMMM d" becomes "EEEE, MMMM d".
                    format = TextUtil.replaceAllLiteral(format, "dddd", "EEEE");
                    format = TextUtil.replaceAllLiteral(format, "ddd", "EEE");
                    }
                }
            }
        }

    /**
     * Copy constructor.
     *
     * @param field - what we are duplicating.
     */
    protected ElementFieldDateBase(ElementFieldDateBase field, int countLevel)
        {
        super(field, countLevel);
        this.format = field.format;
        }

    @Override
    public void setResult(FieldData data, ElementChar charfld)
        {
        // charfld must be non-null because the first result is computed from it before the body is
        // read.
        String val = _getDate(charfld, data);
        // Only the leading run of ElementChar and ElementText elements is updated: the date goes
        // into the first text and later texts are cleared. The first other element ends the run.
        boolean written = false;
        for (Element ele : (Iterable<Element>) body)
            {
            if (ele instanceof ElementChar)
                {
                // Each ElementChar in the body switches the locale used for the texts that follow
                // it.
                charfld = (ElementChar)ele;
                val = _getDate(charfld, data);
                }
            else if (ele instanceof ElementText)
                {
                // pad the result with the leading and trailing spaces of the original text.
                ElementText eleText = (ElementText)ele;
                if (written)
                    {
                    eleText.setText("");
                    continue;
                    }
                StringBuffer sb = new StringBuffer(val);
                String str = eleText.getText();
                for (int i = 0; i < str.length(); ++i)
                    {
                    if (str.charAt(i) != ' ')
                        break;
                    sb.insert(0, ' ');
                    }
                for (int i = str.length() - 1; i >= 0; --i)
                    {
                    if (str.charAt(i) != ' ')
                        break;
                    sb.append(' ');
                    }
                eleText.setText(sb.toString());
                written = true;
                }
            else
                {
                // stop at any other element
                break;
                }
            }
        }

    /**
     * Formats the date for this field.
     *
     * @param charField - the character properties for this text
     * @param data      - what we know about the document we are writing the report for
     * @return the result for this field as a string
     */
    protected String _getDate(ElementChar charField, FieldData data)
        {
        java.util.Date date = getDate(data);
        Locale locale = charField.getLang().getLatin().getValue();
        if (locale == null)
            locale = Locale.getDefault();
        try
            {
            if (format == null)
                return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date) + " " +
                       DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(date);

            // Pattern letters are those of SimpleDateFormat. An invalid pattern throws and falls
            // through to the retry below.
            return new SimpleDateFormat(format, locale).format(date);
            }
        catch (Exception ex)
            {
            }

        // retry with the locale rebuilt from its name
        locale = LocaleUtil.toLocale(LocaleUtil.toName(locale));
        // The retry is not guarded, so a pattern that fails again propagates its exception to the
        // caller.
        if (format == null)
            return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date) + " " +
                   DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(date);

        return new SimpleDateFormat(format, locale).format(date);
        }

    /**
     * This method is called get the date to be printed.
     *
     * @param data - what we know about the document we are writing the report for
     * @return the date
     */
    protected abstract java.util.Date getDate(FieldData data);

    }
