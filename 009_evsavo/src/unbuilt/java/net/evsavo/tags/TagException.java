/*
 * Carries a numeric error code, an optional nesting level and the BaseTag involved in a
 * tag-processing error. The message is built once, at construction. Each constructor passes its
 * detail, code, level and optional cause to buildMessage before storing its fields, so the message
 * text is fixed by the time the object exists. buildMessage picks a sentence by code and puts the
 * cause's message in front of it. Both the cause message and the detail pass through
 * escapeSmartQuotes, so curly quotes reach the text as plain ASCII quotes. Callers read the code,
 * level and tag back through the getters.
 */
package net.evsavo.tags;

import java.io.Serializable;

import net.evsavo.env.EvsavoException;

public class TagException extends EvsavoException implements Serializable {
    /**
     * Error codes stored in type and switched on by buildMessage. Values 1 and 3 are not defined.
     * MULTIPLE_NODE_VALUES and CHART_PROVIDER_NOT_LOADED have no case there, so they produce the
     * default "Unknown TagException - " text.
     */
    public static final int UNEXPECTED_ELSE = 2;
    public static final int ILLEGAL_FILE_TYPE = 4;
    public static final int MISSING_FILE = 5;
    public static final int BAD_FILE = 6;
    public static final int BAD_BITMAP = 7;
    public static final int BAD_HTML = 8;
    public static final int NESTED_LINK = 9;
    public static final int WRONG_ATTRIBUTES = 10;
    public static final int SELF_CONTAINED = 11;
    public static final int NOT_SELF_CONTAINED = 12;
    public static final int UNKNOWN_TAG = 13;
    public static final int ILLEGAL_ATTRIBUTE_NAME = 14;
	public static final int IN_TABLE = 15;
    public static final int NO_NODE_VALUE = 16;
    public static final int MULTIPLE_NODE_VALUES = 17;
	public static final int ILLEGAL_LOCATION = 18;
    public static final int MISSING_END_FOREACH = 19;
    public static final int MISSING_END_IF = 20;
    public static final int MISSING_END_LINK = 21;
    public static final int UNEXPECTED_END_FOREACH = 22;
    public static final int UNEXPECTED_END_IF = 23;
    public static final int UNEXPECTED_END_LINK = 24;
    public static final int MISSING_END_SWITCH = 25;
    public static final int UNEXPECTED_END_SWITCH = 26;
    public static final int UNEXPECTED_CASE = 27;
    public static final int CHART_TYPE_NOT_IN_CHARTML = 28;
    public static final int CHART_PROVIDER_NOT_LOADED = 29;

	/**
	 * Every constructor overwrites type. Level stays 0 unless a constructor that takes a level, or
	 * the one that copies another exception, sets it.
	 */
	private int type = 0;
	/**
	 * Count of unclosed blocks used by the MISSING_END_* messages; for example, level 2 with
	 * MISSING_END_IF gives "Template ended with 2 missing [EndIf] tags".
	 */
	private int level = 0;
	private BaseTag tag;

	public TagException(
        final int type,
        final BaseTag tag) {

		super(buildMessage("", type, 0, null));

		this.type = type;
		this.tag = tag;
	}

	public TagException(
        final int type,
        final String detail,
        final BaseTag tag) {

		super(buildMessage(detail, type, 0, null));

		this.type = type;
		this.tag = tag;
	}

	/**
	 * The cause is folded into the message text and is also handed to the superclass as the
	 * exception's cause.
	 */
	public TagException(
        final int type,
        final String detail,
        final BaseTag tag,
        Throwable e) {

		super(buildMessage(detail, type, 0, e), e);

		this.type = type;
		this.tag = tag;
	}

	/**
	 * Here the cause's message is put into the text, but null is what goes to the superclass as
	 * the cause.
	 */
	public TagException(
        final int type,
        final int level,
        final String detail,
        final BaseTag tag,
        Throwable e) {

		super(buildMessage(detail, type, level, e), null);

		this.type = type;
		this.level = level;
		this.tag = tag;
	}

	/**
	 * Makes a new exception with the same code, level and tag as me, but with a message rebuilt
	 * from the new detail and no cause text.
	 */
	public TagException(
    		final TagException me,
        	final String detail) {

		super(buildMessage(detail, me.type, me.level, null), null);

		this.type =  me.type;
		this.level =  me.level;
		this.tag =  me.tag;
	}

	/**
	 * Detail is null, which buildMessage treats as empty; for example, MISSING_END_FOREACH with
	 * level 1 yields "Template ended with 1 missing [EndForEach] tag".
	 */
	public TagException(
        final int type,
        final int level,
        final BaseTag tag) {

		super(buildMessage(null, type, level, null), null);

		this.type = type;
		this.level = level;
		this.tag = tag;
	}

	public BaseTag getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public int getLevel() {
		return level;
	}

	private static String buildMessage(
        final String detail,
        final int type,
        final int level,
        final Throwable cause) {

		// Worked example: cause message "boom", type MISSING_FILE and detail "a.png" give "boom:
		// file: a.png could not be found". With no cause, the buffer starts empty, so the ": "
		// separator is skipped.
		String st = (cause == null ? "" :
					 escapeSmartQuotes(cause.getMessage()));
		String detailSafe = (detail==null ? "" : escapeSmartQuotes(detail));

		StringBuffer s = new StringBuffer(st);
		if (s.length() > 0)
			s.append(": ");

		switch (type) {
			case TagException.UNEXPECTED_ELSE:
				s.append("A <wr:else/> with no matching (preceeding) <wr:if...>");
				break;
			case TagException.MISSING_FILE:
				s.append("file: ").append(detailSafe).append(" could not be found");
				break;
			case TagException.ILLEGAL_FILE_TYPE:
				s.append("filename ").append(detailSafe).append(" does not end in BMP, GIF, JP(E)G, PDF, PNG, PNM, RAW, TIFF, TXT, RTF, WBMP, or XML");
				break;
			case TagException.WRONG_ATTRIBUTES:
				s.append("Incorrect attributes in the command: ").append(detailSafe);
				break;
			case TagException.UNKNOWN_TAG:
				s.append("An unknown tag: ").append(detailSafe);
				break;
			case TagException.NOT_SELF_CONTAINED:
				s.append("Tag must be self-contained: ").append(detailSafe);
				break;
			case TagException.SELF_CONTAINED:
				s.append("Tag cannot be self-contained: ").append(detailSafe);
				break;
			case TagException.ILLEGAL_ATTRIBUTE_NAME:
				s.append("Has ${} in var or varStatus in command: ").append(detailSafe);
				break;
			case TagException.MISSING_END_FOREACH:
				s.append("Template ended with ").append(Integer.toString(level)).append(" missing [EndForEach] tag").append(level>1 ? "s" : "");
				// Appends ": detail" only when a detail was given. The other three MISSING_END
				// cases follow the same pattern, so a level-only exception ends at the tag name.
				if (detailSafe != null && !detailSafe.isEmpty())
				s.append(": ").append(detailSafe);
				break;
			case TagException.MISSING_END_IF:
				s.append("Template ended with ").append(Integer.toString(level)).append(" missing [EndIf] tag").append(level>1 ? "s" : "");
				if (detailSafe != null && !detailSafe.isEmpty())
				s.append(": ").append(detailSafe);
				break;
				case TagException.MISSING_END_LINK:
				s.append("Template ended with ").append(Integer.toString(level)).append(" missing [EndLink] tag").append(level>1 ? "s" : "");
					if (detailSafe != null && !detailSafe.isEmpty())
						s.append(": ").append(detailSafe);
				break;
			case TagException.MISSING_END_SWITCH:
				s.append("Template ended with ").append(Integer.toString(level)).append(" missing [EndSwitch] tag").append(level>1 ? "s" : "");
				if (detailSafe != null && !detailSafe.isEmpty())
					s.append(": ").append(detailSafe);
				break;
			case TagException.UNEXPECTED_END_FOREACH:
				s.append("An end tag </wr:forEach> with no preceeding start tag: ").append(detailSafe);
				break;
			case TagException.UNEXPECTED_END_IF:
				s.append("An end tag </wr:if> with no preceeding start tag: ").append(detailSafe);
				break;
			case TagException.UNEXPECTED_END_LINK:
				s.append("An end tag </wr:link> with no preceeding start tag: ").append(detailSafe);
				break;
			case TagException.UNEXPECTED_END_SWITCH:
				s.append("An end tag </wr:switch> with no preceeding start tag: ").append(detailSafe);
				break;
			case TagException.BAD_FILE:
				s.append("File I/O error reading: ").append(detailSafe);
				break;
			case TagException.BAD_BITMAP:
				s.append("Bad bitmap in file: ").append(detailSafe);
				break;
			case TagException.BAD_HTML:
				s.append("Bad html: ").append(detailSafe);
				break;
			case TagException.NESTED_LINK:
				s.append("nested <link:...> command: ").append(detailSafe);
				break;
			case TagException.IN_TABLE:
				s.append("Tag ").append(detailSafe).append(" cannot be placed inside a table");
				break;
			case TagException.NO_NODE_VALUE:
				s.append("Tag ").append(detailSafe).append(" has no value in it's node.");
				break;
			case TagException.ILLEGAL_LOCATION:
				s.append("Tag ").append(detailSafe).append(" - cannot be placed at this location.");
				break;
			case TagException.CHART_TYPE_NOT_IN_CHARTML:
				s.append("Tag ").append(detailSafe).append(" specifies chart types that do not appear in the Office chart.");
				break;
			// Codes with no case land here, including 0 and any unlisted number.
			default:
				s.append("Unknown TagException - ").append(detailSafe);
		}

		// trim removes the trailing space the default text leaves when the detail is empty, giving
		// "Unknown TagException -".
		return s.toString().trim();
	}

 	/**
 	 * Returns a copy of in with the listed single-quote characters turned into an apostrophe and
 	 * the listed double-quote characters turned into a straight double quote. Null becomes the
 	 * empty string, so a cause with no message adds nothing to the text.
 	 */
 	private static String escapeSmartQuotes(String in) {
        if (in == null)
            return "";
		StringBuffer sb = new StringBuffer(in);
        for (int i = 0; i < sb.length(); i++) {
            switch (sb.charAt(i)) {
                case '\u0092':
                case '\u2018':
                case '\u2019':
                    sb.setCharAt(i, '\'');
                    break;
                case '\u0094':
                case '\u201c':
                case '\u201d':
                    sb.setCharAt(i, '"');
                    break;
            }
        }
        return sb.toString();
    }
 }
