package net.evsavo.document;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.LocaleUtil;
import net.evsavo.util.StringUtil;

/**
 * Processes PRINTDATE fields. Instances of this class represent the field.
 *
 * @no.doc.part Fields
 */
public class ElementFieldPrintDate extends ElementField {
	private static final long serialVersionUID = 1L;

	private String frmt = null;

	/**
	 * Create the field from its instruction and body.
	 *
	 * @param cmd The field instruction.
	 * @param body The elements of the field body.
	 */
	public ElementFieldPrintDate(String cmd, LinkedList body) {
		super(cmd, body);

		String[] opts = parseOptions(cmd);
		for (int i = 1; i < opts.length; i++) {
			if (opts[i].equals("\\h") || opts[i].equals("\\s")) {
        DebugTrap.checkIf (opts[i].equals("\\h"));
        DebugTrap.checkIf (opts[i].equals("\\s"));
      }
			else if (opts[i].equals("\\@")) {
				i++;
				// Converts picture tokens to SimpleDateFormat letters. "dddd" must be replaced
				// before "ddd", or "dddd" would become "EEEd".
				frmt = opts[i].trim();
				frmt = StringUtil.replaceAllLiteral(frmt, "am/pm", "a");
				frmt = StringUtil.replaceAllLiteral(frmt, "AM/PM", "a");
				frmt = StringUtil.replaceAllLiteral(frmt, "dddd", "EEEE");
				frmt = StringUtil.replaceAllLiteral(frmt, "ddd", "EEE");
			}
		}
	}

	/**
	 * Create a copy of this field from its instruction; the body is not copied.
	 *
	 * @param deep Not used.
	 * @return This object duplicated to a new object.
	 */
	public Element copy(boolean deep) {
		return new ElementFieldPrintDate(cmd, null);
	} // copy

	public boolean isDynamic() {
		return true;
	}

	public void setResult(FieldData data, ElementChar rcStyle) {
		// The first ElementText in the body is replaced by the date text, later ones are cleared.
		// Its own leading and trailing spaces are kept, so " old  " becomes " <date>  ".
		String str = append(rcStyle, data);
		boolean written = false;
		for (Element e : (LinkedList<Element>) body) {
			if (e instanceof ElementChar) {
				str = append(rcStyle, data);
        }
			else if (e instanceof ElementText) {
				ElementText et = (ElementText) e;
				if (written) {
					et.setText("");
					continue;
				}
				StringBuffer sb = new StringBuffer(str);

				// handle any left or right spaces
				String t = et.getText();
				int i;
				for (i = 0; i < t.length(); i++) {
					if (t.charAt(i) != ' ')
						break;
					sb.insert(0, ' ');
				}
				// For text made only of spaces, both loops run over the whole text, so "  " yields
				// two spaces on each side of the date.
				for (i = t.length() - 1; i >= 0; i--) {
					if (t.charAt(i) != ' ')
						break;
					sb.append(' ');
				}

				et.setText(sb.toString());
				written = true;
			}
		}
	}

	private String append(ElementChar rcStyle, FieldData fd) {
		// The locale comes from the run style's first locale entry. A null locale falls back to
		// the JVM default.
		Locale locale = rcStyle.getLocale(0).getValue();
		if (locale == null)
			locale = Locale.getDefault();

		try {
			if (frmt == null) {
				String s;
				// With no \@ picture, the output is a short date and a medium time joined by one
				// space.
				s = DateFormat.getDateInstance(DateFormat.SHORT, locale).format(fd.getTimestamp());
				s += " ";
				s += DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(fd.getTimestamp());

				return s;
			}
			else {
				SimpleDateFormat f = new SimpleDateFormat(frmt, locale);
				return f.format(fd.getTimestamp());
			}
		}
		catch (Exception e) {
			locale = LocaleUtil.toLocale(LocaleUtil.toLocaleName(locale));
			if (frmt == null) {
				String s;
				s = DateFormat.getDateInstance(DateFormat.SHORT, locale).format(fd.getTimestamp());
				s += " ";
				s += DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(fd.getTimestamp());

				return s;
			}
			else {
				SimpleDateFormat f = new SimpleDateFormat(frmt, locale);
				return f.format(fd.getTimestamp());
			}
		}
	}

	public String toString() {
		return "field-printdate" + "{" + super.toString() + "}";
	}
}
