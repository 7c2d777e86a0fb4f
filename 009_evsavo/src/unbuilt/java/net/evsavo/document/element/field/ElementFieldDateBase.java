package net.evsavo.document.element.field;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.model.NamedTextProps;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.CharsetNames;
import net.evsavo.util.StringUtils2;

/**
 * Base class for the fields that show a date.
 */
public abstract class ElementFieldDateBase extends ElementField {
	/** the format string from the "\@" switch, if present, or null otherwise. */
	private String format = null;
	
	/**
	 * constructor.
	 *
	 * @param nested      True if field is nested mode.
	 * @param instruction The full text of the instruction for the field.
	 * @param body        the body of the field - the elements between it and its matching end.
	 */
	public ElementFieldDateBase(boolean nested, String instruction, ListBody body) {
		// Switches are read from the instruction, starting after the command word.
		super(nested, null, instruction, body);
		String[] args = splitArguments(instruction);
		for (int i = 1; i < args.length; i++) {
			// Skips the argument of \*, so that value is never taken as a date format.
			if (args[i].equals("\\*"))
				i++;
			else if (args[i].equals("\\@") && i < args.length - 1) {
				i++;
				// dddd must be replaced before ddd, otherwise dddd would become EEEd.
				format = StringUtils2.replaceAll(args[i].trim(), "am/pm", "a");
				format = StringUtils2.replaceAll(format, "AM/PM", "a");
				format = StringUtils2.replaceAll(format, "dddd", "EEEE");
				format = StringUtils2.replaceAll(format, "ddd", "EEE");
			}
		}
	}
	
	/**
	 * copy constructor.
	 *
	 * @param field element to make a copy of.
	 */
	protected ElementFieldDateBase(ElementFieldDateBase field, int offset) {
		super(field, offset);
		format = field.format;
	}
	
	/**
	 * this updates the text of this field to the formatted date.
	 *
	 * @param data     All the field data: the data that is the current value for the fields.
	 * @param blockEc the char properties used if the body does not start with an ElementChar.
	 */
	@Override
	public void update(ElementField.FieldData data, ElementChar blockEc) {
		// When the body starts with an ElementChar, it formats the date. Otherwise blockEc does,
		// and one of the two must be non-null.
		ElementChar ec = (body.first() instanceof ElementChar) ? (ElementChar) body.first() : null;
		String before = getText();
		StringBuffer sn = new StringBuffer(formatDate((ec != null) ? ec : blockEc, data));
		// Leading and trailing spaces of the old text are kept. Example: "  1/2 " with new text
		// "3/4" gives "  3/4 ".
		for (int i = 0; i < before.length() && before.charAt(i) == ' '; i++)
			sn.insert(0, ' ');
		for (int i = before.length() - 1; i >= 0 && before.charAt(i) == ' '; i--)
			sn.append(' ');
		// An unchanged text leaves the body untouched.
		if (before.equals(sn.toString()))
			return;
		int offset;
		// The date text goes at index 0, or at index 1 after a leading ElementChar. It replaces an
		// ElementText there or is inserted.
		if (ec == null) {
			offset = 0;
			if (offset < body.size() && body.get(offset) instanceof ElementText)
				((ElementText) body.get(offset)).setText(sn.toString());
			else {
				Diagnostics.trap();
				body.insertLinked(offset, new ElementText(sn.toString()));
			}
		} else {
			offset = 1;
			if (offset < body.size() && body.get(offset) instanceof ElementText)
				((ElementText) body.get(offset)).setText(sn.toString());
			else {
				Diagnostics.trap();
				body.insertLinked(offset, new ElementText(sn.toString()));
			}
		}

		// Only the optional ElementChar and the single date text remain.
		if (body.size() > offset + 1)
			body.removeRange(offset + 1, body.size()); // remove everything after the text
	}
	
	/**
	 * format the date.
	 *
	 * @param ec          the character properties to use by default.
	 * @param fieldValues data used to compute the date.
	 * @return the formatted date.
	 */
	protected String formatDate(ElementChar ec, ElementField.FieldData fieldValues) {
		Date date = computeDate(fieldValues);
		Locale loc = ec.getLang().getLatin();
		if (loc == null)
			loc = Locale.getDefault();
		try {
			// Without \@, the result is the locale's short date, a space, then its medium time.
			if (format == null)
				return (DateFormat.getDateInstance(DateFormat.SHORT, loc).format(date) + ' ' +
						DateFormat.getTimeInstance(DateFormat.MEDIUM, loc).format(date));
			SimpleDateFormat fmt = new SimpleDateFormat(format, loc);
			return (fmt.format(date));
		} catch (Exception ignore) {
			// The retry uses the locale resolved through CharsetNames. An exception here reaches
			// the caller.
			loc = CharsetNames.resolve(CharsetNames.resolve(loc));
			if (format == null)
				return (DateFormat.getDateInstance(DateFormat.SHORT, loc).format(date) + ' ' +
						DateFormat.getTimeInstance(DateFormat.MEDIUM, loc).format(date));
			SimpleDateFormat fmt = new SimpleDateFormat(format, loc);
			return (fmt.format(date));
		}
	}
	
	/**
	 * compute the date shown by this field.
	 *
	 * @param fieldValues data used to compute the date.
	 * @return the date to show.
	 */
	abstract protected Date computeDate(FieldData fieldValues);
	
	/**
	 * constructs the field from its stored properties.
	 *
	 * @param props the properties for this class.
	 */
	public ElementFieldDateBase(NamedTextProps props) {
		super(props);
		
		if (props.title != null)
			format = props.title;
	}
}
