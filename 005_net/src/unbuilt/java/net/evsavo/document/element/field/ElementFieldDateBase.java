package net.evsavo.document.element.field;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.util.LocaleUtil;
import net.evsavo.util.StringUtil;

/**
 * Represents the a field that uses the current date.
 */
public abstract class ElementFieldDateBase extends ElementField {

	private String format = null;

	/**
	 * Create a field object.
	 * @param isSimple true if this is a simple field (one that is written as tag={docvariable instrText} vs the complex ones which literally
	 * contain the beginning &lt;start&gt;, instruction &lt;instrText&gt;, end &lt;end&gt; tags).
	 * @param instrText The instruction text.
	 * @param body The body of the field. This is, for complex fields, the other elements up to the end.
	 */
	public ElementFieldDateBase(boolean isSimple, String instrText, ElementList body) {
		super(isSimple, null, instrText, body);

		String []ts = parseOptions(instrText);
		for (int c = 1; c < ts.length; c++) {
			// The argument of \* is skipped so it is never read as a date format. When several \@
			// switches appear, the last one wins.
			if (ts[c].equals("\\*")) {
				// skip the argument of this switch
				c++;
			} else if (ts[c].equals("\\@") && c < ts.length - 1) {
				c++;
				format = ts[c].trim();
				format = StringUtil.replace(format, "am/pm", "a");
				format = StringUtil.replace(format, "AM/PM", "a");
				// "dddd" is replaced before "ddd", or a four-letter day would become "EEEd".
				// "dddd, MMMM d" becomes "EEEE, MMMM d". The replacements are case-sensitive.
				format = StringUtil.replace(format, "dddd", "EEEE");
				format = StringUtil.replace(format, "ddd", "EEE");
			}
		}

	}

	/**
	 * Do a deep copy of the given field.
	 * @param src The source field to copy.
	 * @param offsetPos The amount to add to the bookmark start and end postions. Used when copying paragraphs from
	 * one area to another - in other words, from the head to the document, etc.
	 */
	protected ElementFieldDateBase(ElementFieldDateBase src, int offsetPos) {
		super(src, offsetPos);
		format = src.format;
	}

	@Override
	public void setResult(FieldData ffData, ElementChar ec) {
		String str = _getDate(ec, ffData);
		// The date is written into the first text run, in the language of the last ElementChar
		// before it; later text runs are cleared. The loop stops at
		// the first element that is neither a char nor text. ec must be non-null because _getDate
		// reads its language.
		boolean written = false;
		for(Element e : (Iterable<Element>)body) {
			if (e instanceof ElementChar) {
				str = _getDate((ElementChar)e, ffData);
				continue;
			}
			if (!(e instanceof ElementText))
				return;
			ElementText et = (ElementText)e;
			if (written) {
				et.setText("");
				continue;
			}

			StringBuffer sb = new StringBuffer(str);
			String s1 = et.getText();
			for(int p = 0; p < s1.length(); p++) {
				if (s1.charAt(p) != ' ')
					break;
				sb.insert(0, ' ');
			}
			for(int p = s1.length() - 1; p >= 0; p--) {
				if (s1.charAt(p) != ' ')
					break;
				sb.append(' ');
			}
			et.setText(sb.toString());
			written = true;
		}
	}

	/**
	 * Get the date/time to use for the field.
	 * @param ffData The ffData object with all of the parameters for this document.
	 * @return The date/time to use for the field.
	 */
	protected abstract Date getDate(FieldData ffData);

	/**
	 * Return the formatted date for this field.
	 * @param ec The element character to take the language from.
	 * @param ffData The ffData object with all of the parameters for this document.
	 * @return The date specifed.
	 */
	protected String _getDate(ElementChar ec, FieldData ffData) {
		Date date = getDate(ffData);

		Locale loc = ec.getLang().getLatin().getValue();
		if (loc == null)
			loc = Locale.getDefault();
		try {
			// With no \@ switch, the result is the short date and the medium time joined by a
			// space.
			if (format == null)
				return DateFormat.getDateInstance(DateFormat.SHORT, loc).format(date) + " " +
				DateFormat.getTimeInstance(DateFormat.MEDIUM, loc).format(date);
			else {
				SimpleDateFormat formatter = new SimpleDateFormat(format, loc);
				return formatter.format(date);
			}
		} catch (Exception ex) {
			// If formatting fails, for instance on a pattern SimpleDateFormat rejects, it is
			// retried once with the locale rebuilt from its name. Anything thrown by the retry
			// goes to the caller.
			Locale loc2 = LocaleUtil.toLocale(LocaleUtil.toName(loc));
			if (format == null)
				return DateFormat.getDateInstance(DateFormat.SHORT, loc2).format(date) + " " +
				DateFormat.getTimeInstance(DateFormat.MEDIUM, loc2).format(date);
			else {
				SimpleDateFormat formatter = new SimpleDateFormat(format, loc2);
				return formatter.format(date);
			}
		}
	}

}
