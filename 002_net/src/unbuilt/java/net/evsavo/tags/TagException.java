package net.evsavo.tags;

import java.io.Serializable;

import net.evsavo.env.EvsavoException;

/**
 * General exception thrown if there is a problem with a template so it cannot be processed.
 */
public class TagException extends EvsavoException implements Serializable
{
	/** Errors involving files. */
	/** The file type is not one of the supported types. */
	public static final int ILLEGAL_FILE_TYPE = 4;
	/** File cannot be found. */
	public static final int MISSING_FILE = 5;
	/** There was an error reading the file. */
	public static final int BAD_FILE = 6;

	/** Errors from the template itself. */
	/** A &lt;wr:else/&gt; with no matching (preceeding) &lt;wr:if...&gt; */
	public static final int UNEXPECTED_ELSE = 2;
	/** Bad bitmap. */
	public static final int BAD_BITMAP = 7;
	/** Bad html. */
	public static final int BAD_HTML = 8;
	/** Nested &lt;wr:link...&gt; commands (unsupported). */
	public static final int NESTED_LINK = 9;
	/** An attribute is missing or illegal. */
	public static final int WRONG_ATTRIBUTES = 10;
	/** Tag cannot be self-contained, but is. */
	public static final int SELF_CONTAINED = 11;
	/** Tag must be self-contained, but isn't. */
	public static final int NOT_SELF_CONTAINED = 12;
	/** An unknown tag. */
	public static final int UNKNOWN_TAG = 13;
	/** Has ${} in var or varStatus in a command. */
	public static final int ILLEGAL_ATTRIBUTE_NAME = 14;
	/** A tag was placed inside a table where it is not allowed. */
	public static final int IN_TABLE = 15;
	/** There is no node value and one is required. */
	public static final int NO_NODE_VALUE = 16;
	/** There is more than one node value but only one is allowed. */
	public static final int MULTIPLE_NODE_VALUES = 17;
	/** A tag is at a location where it cannot be placed. */
	public static final int ILLEGAL_LOCATION = 18;

	/** The template ended with &lt;wr:forEach> tags open. */
	public static final int MISSING_END_FOREACH = 19;
	/** The template ended with &lt;wr:if> tags open. */
	public static final int MISSING_END_IF = 20;
	/** The template ended with &lt;wr:link> tags open. */
	public static final int MISSING_END_LINK = 21;
	/** The template ended with &lt;wr:switch> tags open. */
	public static final int MISSING_END_SWITCH = 25;

	/** An end tag &lt;/wr:forEach> with no preceeding start tag (unexpected end). */
	public static final int UNEXPECTED_END_FOREACH = 22;
	/** An end tag &lt;/wr:if> with no preceeding start tag (unexpected end). */
	public static final int UNEXPECTED_END_IF = 23;
	/** An end tag &lt;/wr:link> with no preceeding start tag (unexpected end). */
	public static final int UNEXPECTED_END_LINK = 24;

	/** An end tag &lt;/wr:switch> with no preceeding start tag (unexpected end). */
	public static final int UNEXPECTED_END_SWITCH = 26;
	/** A &lt;wr:case> or &lt;wr:default> with no matching (preceeding) &lt;wr:switch...&gt;. */
	public static final int UNEXPECTED_CASE = 27;

	/** The type of the exception. */
	private int type = 0;
	/** The level of the error (the count of missing end tags). */
	private int level = 0;
	/** Message about the error (which is always trickier than just the type). */
	private String message = "";
	/** Full text of the tag that generated this error. */
	private String tagText = "";
	/** Paragraph text preceeding tag that generated this error. */
	private String paraText = "";

	/**
	 * Create an error based on one of the problems with a template.
	 *
	 * @param type    Is a constant so can be tested more easily & supports internationalization.
	 * @param message Text stored as the tag text.
	 */
	public TagException(int type, String message)
	{
		// The text goes into tagText, not message. getMessage shows it after "; Tag: ", and
		// setMessage can still fill message later.
		super();
		this.type = type;
		this.tagText = append(message);
	}

	/**
	 * Create an error based on one of the problems with a template.
	 *
	 * @param type    Is a constant so can be tested more easily & supports internationalization.
	 * @param message More detailed message if needed.
	 * @param tag     Full text of the tag that generated this error.
	 */
	public TagException(int type, String message, String tag)
	{
		super();
		this.type = type;
		// Passing every value through append turns null into "". This keeps the length checks in
		// setMessage and getMessage from ever seeing null.
		this.message = append(message);
		this.tagText = append(tag);
	}

	/**
	 * Create an error based on one of the problems with a template.
	 *
	 * @param type  Is a constant so can be tested more easily & supports internationalization.
	 * @param level The count of open tags for the missing end tag errors.
	 * @param text  Full text of the tag that generated this error.
	 */
	public TagException(int type, int level, String text)
	{
		super();
		this.type = type;
		this.level = level;
		this.tagText = append(text);
	}


	/**
	 * Set the message for this if no message was set.
	 *
	 * @param message Hopefully detailed description of the error.
	 */
	public void setMessage(String message)
	{
		// Only the first non-empty message is kept. A call with null or "" leaves message empty,
		// so a later call can still set it.
		if (this.message.length() == 0)
			this.message = append(message);
	}

	/**
	 * Get paragraph text preceeding tag that generated this error.
	 *
	 * @return Paragraph text preceeding tag that generated this error.
	 */
	public String getParaText()
	{
		return paraText;
	}

	/**
	 * Get Full text of the tag that generated this error.
	 *
	 * @return Full text of the tag that generated this error.
	 */
	public String getTagText()
	{
		return tagText;
	}

	/**
	 * Set paragraph text preceeding tag that generated this error.
	 *
	 * @param paraText Paragraph text preceeding tag that generated this error.
	 */
	public void setParaText(String paraText)
	{
		// A null argument is stored as "", like the other text fields.
		this.paraText = TagException.append(paraText);
	}

	/**
	 * Get the type of the exception.
	 *
	 * @return the type of the exception.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Message about the error (which is always trickier than just the type).
	 *
	 * @return A description of this error that is going shown to the end user (so it must be very understandable).
	 */
	public String getMessage()
	{
		// The base class's message comes first, and the type-specific text is appended directly
		// after it.
		StringBuffer msg = new StringBuffer(super.getMessage());

		// Codes without a case here, such as MULTIPLE_NODE_VALUES and UNEXPECTED_CASE, get the
		// default "Unknown TagException - " text.
		switch (type)
		{
			case UNEXPECTED_ELSE:
				msg.append("A <wr:else/> with no matching (preceeding) <wr:if...>");
				break;
			case ILLEGAL_FILE_TYPE:
				msg.append("filename ").append(message).append(" does not end in BMP, GIF, JP(E)G, PDF, PNG, PNM, RAW, TIFF, TXT, RTF, WBMP, or XML");
				break;
			case MISSING_FILE:
				msg.append("file: ").append(message).append(" could not be found");
				break;
			case BAD_FILE:
				msg.append("File I/O error reading: ").append(message);
				break;
			case BAD_BITMAP:
				msg.append("Bad bitmap in file: ").append(message);
				break;
			case BAD_HTML:
				msg.append("Bad html: ").append(message);
				break;
			case NESTED_LINK:
				msg.append("nested <link:...> command: ").append(message);
				break;
			case WRONG_ATTRIBUTES:
				msg.append("Incorrect attributes in the command: ").append(message);
				break;
			case SELF_CONTAINED:
				msg.append("Tag cannot be self-contained: ").append(message);
				break;
			case NOT_SELF_CONTAINED:
				msg.append("Tag must be self-contained: ").append(message);
				break;
			case UNKNOWN_TAG:
				msg.append("An unknown tag: ").append(message);
				break;
			case ILLEGAL_ATTRIBUTE_NAME:
				msg.append("Has ${} in var or varStatus in command: ").append(message);
				break;
			case IN_TABLE:
				msg.append("Tag ").append(message).append(" cannot be placed inside a table");
				break;
			case NO_NODE_VALUE:
				msg.append("Tag ").append(message).append(" has no value in it's node.");
				break;
			case ILLEGAL_LOCATION:
				msg.append("Tag ").append(message).append(" - cannot be placed at this location.");
				break;

			case MISSING_END_FOREACH:
				// level is the count of unclosed tags. With level 2 the text reads "Template ended
				// with 2 missing </wr:forEach>(tag ends) ", followed by message if one was set.
				msg.append("Template ended with ").append(level).append(" missing </wr:forEach>(tag ends) ");
				if (message != null && message.length() > 0)
					msg.append(message);
				break;
			case MISSING_END_IF:
				msg.append("Template ended with ").append(level).append(" missing </wr:if>(tag ends) ");
				if (message != null && message.length() > 0)
					msg.append(message);
				break;
			case MISSING_END_LINK:
				msg.append("Template ended with ").append(level).append(" missing </wr:link>(tag ends) ");
				if (message != null && message.length() > 0)
					msg.append(message);
				break;
			case MISSING_END_SWITCH:
				msg.append("Template ended with ").append(level).append(" missing </wr:switch>(tag ends) ");
				if (message != null && message.length() > 0)
					msg.append(message);
				break;

			case UNEXPECTED_END_FOREACH:
				msg.append("An end tag </wr:forEach> with no preceeding start tag: ").append(message);
				break;
			case UNEXPECTED_END_IF:
				msg.append("An end tag </wr:if> with no preceeding start tag: ").append(message);
				break;
			case UNEXPECTED_END_LINK:
				msg.append("An end tag </wr:link> with no preceeding start tag: ").append(message);
				break;
			case UNEXPECTED_END_SWITCH:
				msg.append("An end tag </wr:switch> with no preceeding start tag: ").append(message);
				break;


			default:
				msg.append("Unknown TagException - ").append(message);
				break;
		}

		// Empty tag and paragraph texts are left out entirely rather than shown as empty labels.
		if (tagText.length() > 0)
			msg.append("; Tag: ").append(tagText);

		if (paraText.length() > 0)
			msg.append("; Preceeding text: ").append(paraText);

		// The trim drops the trailing space that the missing-end cases leave when there is no
		// message.
		return msg.toString().trim();
	}

	/**
	 * Replace smart quote characters with plain quote marks. A null string becomes an empty string.
	 *
	 * @param str String to filter.
	 * @return Filtered string.
	 */
	private static String append(String str)
	{
		// Every caller stores the result in a text field, so those fields are never null.
		if (str == null)
			return "";
		StringBuffer str2 = new StringBuffer(str);
		// Each character is replaced in place by one character, so the length and the positions of
		// the other characters do not change.
		for (int ii = 0; ii < str2.length(); ii++)
			switch (str2.charAt(ii))
			{
				//  single (smart) quotes
				case (char) 146:
				// 8216 and 8217 are the Unicode left and right single quotation marks. 146 is the
				// windows-1252 code for the right single quote, which appears when such bytes are
				// read as Latin-1.
				case (char) 8216:
				case (char) 8217:
					str2.setCharAt(ii, '\'');
					break;
				//  double (smart) quotes
				case (char) 148:
				// 8220 and 8221 are the Unicode left and right double quotation marks. 148 is the
				// windows-1252 code for the right double quote.
				case (char) 8220:
				case (char) 8221:
					str2.setCharAt(ii, '"');
					break;
			}
		return str2.toString();
	}

}
