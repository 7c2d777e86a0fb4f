package net.evsavo.tags;

import java.io.Serializable;

import net.evsavo.env.EvsavoException;

/**
 * Exceptions relatign to the "*.txt" command (not to running the "*.txt" program).
 *
 */
public class TagException extends EvsavoException implements Serializable
{
    /**
     * Exception type.
     */
    private int type = 0;

    /**
     * Additional parameter used by some exceptions.
     */
    private int level = 0;

    /**
     * The tag that this exception occured on.
     */
    private BaseTag tag;

    /**
     * A &lt;wr:else/&gt; without a preceeding &lt;wr:if...&gt;.
     */
    public static final int UNEXPECTED_ELSE = 2;

    /**
     * A file name did not end in a proper file type (BMP, GIF, JP(E)G, PDF, PNG, PNM, RAW, TIFF, TXT, RTF, WBMP, or XML)
     */
    public static final int ILLEGAL_FILE_TYPE = 4;

    /**
     * Could not find a file
     */
    public static final int MISSING_FILE = 5;

    /**
     * File I/O error reading a file
     */
    public static final int BAD_FILE = 6;

    /**
     * Could not read the bitmap file
     */
    public static final int BAD_BITMAP = 7;

    /**
     * Bad html.
     */
    public static final int BAD_HTML = 8;

    /**
     * We do not allow nested <wr:link...> commands (i.e. can't have a link within a link).
     */
    public static final int NESTED_LINK = 9;

    /**
     * Attributes in the command are wrong, e.g. does not have the required
     * attributes or has an illegal attribute.
     */
    public static final int WRONG_ATTRIBUTES = 10;

    /**
     * Occurs when a tag that cannot be self-contained is self-contained.
     */
    public static final int SELF_CONTAINED = 11;

    /**
     * Occurs when a tag that must be self-contained is not self-contained.
     */
    public static final int NOT_SELF_CONTAINED = 12;

    /**
     * An unknown tag.
     */
    public static final int UNKNOWN_TAG = 13;

    /**
     * A ${} is not allowed inside a var or varStatus in a command.
     */
    public static final int ILLEGAL_ATTRIBUTE_NAME = 14;

    /**
     * Tag's cannot be placed in a table at the specified location.
     */
    public static final int IN_TABLE = 15;

    /**
     * Tag has no value in it's node.
     */
    public static final int NO_NODE_VALUE = 16;

    /**
     * Tag has more than one non-table tag in it's node...
     */
    public static final int MULTIPLE_NODE_VALUES = 17;

    /**
     * Tag cannot be placed at this location in the template.
     */
    public static final int ILLEGAL_LOCATION = 18;

    /**
     * The "*.txt" file ended before a <wr:forEach...>...</wr:forEach> command.
     */
    public static final int MISSING_END_FOREACH = 19;

    /**
     * The "*.txt" file ended before a <wr:if ...> ... </wr:if> command.
     */
    public static final int MISSING_END_IF = 20;

    /**
     * The "*.txt" file ended before a <wr:link ...> ... </wr:link> command.
     */
    public static final int MISSING_END_LINK = 21;

    /**
     * An end tag </wr:forEach> with no preceeding start tag.
     */
    public static final int UNEXPECTED_END_FOREACH = 22;

    /**
     * An end tag </wr:if> with no preceeding start tag.
     */
    public static final int UNEXPECTED_END_IF = 23;

    /**
     * An end tag </wr:link> with no preceeding start tag.
     */
    public static final int UNEXPECTED_END_LINK = 24;

    /**
     * The "*.txt" file ended before a </wr:switch ...> ... </wr:switch> command.
     */
    public static final int MISSING_END_SWITCH = 25;

    /**
     * An end tag </wr:switch> with no preceeding start tag.
     */
    public static final int UNEXPECTED_END_SWITCH = 26;

    /**
     * A <wr:case...> command was not in a switch.
     */
    public  static final int UNEXPECTED_CASE = 27;

    /**
     * If a &lt;wr:chart&gt; had meta data with chart types that do not appear anywhere in the Office chart.
     */
    public  static final int CHART_TYPE_NOT_IN_CHARTML = 28;

    /**
     * If we cannot find the chart provider.
     */
    public  static final int CHART_PROVIDER_NOT_LOADED = 29;

    /**
     * Creates new exception.
     *
     * @param type   Exception ID.
     * @param item   The tag the exception occured on.
     */
    public TagException(int type, BaseTag item)
    {
        // The message is built from the type alone, with an empty detail and level 0.
        super(buildMessage("", type, 0, null));

        this.type = type;
        this.tag = item;
    }

    /**
     * Creates new exception.
     *
     * @param type   Exception ID.
     * @param detail Additional information.
     */
    public TagException(int type, String detail, BaseTag item)
    {
        super(buildMessage(detail, type, 0, null));

        this.type = type;
        this.tag = item;
    }

    /**
     * Creates new exception.
     *
     * @param type   Exception ID.
     * @param detail Additional information.
     * @param cause  Exception that cause this exception.
     */
    public TagException(int type, String detail, BaseTag item, Throwable cause)
    {
        // The cause's message comes first in the text, and the cause is also passed on.
        super(buildMessage(detail, type, 0, cause), cause);

        this.type = type;
        this.tag = item;
    }

    /**
     * Creates new exception.
     *
     * @param type   Exception ID.
     * @param detail Additional information.
     * @param cause  Exception whose message is included in this exception's message.
     */
    public TagException(int type, int level, String detail, BaseTag item, Throwable cause)
    {
        // Only the cause's message text is used here.
        super(buildMessage(detail, type, level, cause), null);

        this.type = type;
        this.level = level;
        this.tag = item;
    }

    /**
     * Creates new exception identical except for the detail message.
     *
     * @param src    The exception to duplicate except for the detail.
     * @param detail Additional information to replace the exception detail in src.
     */
    public TagException(TagException src, String detail)
    {
        // The message is rebuilt from the new detail. src's own message and cause are not carried
        // over.
        super(buildMessage(detail, src.type, src.level, null), null);

        this.type = src.type;
        this.level = src.level;
        this.tag = src.tag;
    }

    /**
     * Creates new exception.
     *
     * @param type  Exception ID.
     * @param level Additional parameter used by some exceptions.
     * @param item  The tag (or tag container for nested commands) that was running
     *              when the exception occured.
     */
    public TagException(int type, int level, BaseTag item)
    {
        // With no detail, a MISSING_END_* message holds only the level. For example,
        // MISSING_END_IF with level 2 gives "Template ended with 2 missing </wr:if>(tag ends)".
        super(buildMessage(null, type, level, null), null);
        this.type = type;
        this.level = level;
        this.tag = item;
    }

    /**
     * The tag (or root node for nested commands).
     *
     * @returns the tag that this exception occured on.
     */
    public BaseTag getTag()
    {
       return tag;
    }

    /**
     * @return Exception type, e.g MISSING_FILE.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Return additional parameter used by some exceptions
     *
     * @return int additional parameter used by some exceptions, such as the number of missing
     * tag ends for a MISSING_END_* exception.
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * The text is "cause message; type text". For example, cause "x" with MISSING_FILE and detail
     * "a.gif" gives "x; file: a.gif could not be found". A null detail or cause adds nothing.
     */
    private static String buildMessage(String m, int type, int level, Throwable cause)
    {
        String message = (cause == null) ? "" : normalizeQuotes(cause.getMessage());
        m = (m == null) ? "" : normalizeQuotes(m);

        StringBuffer msg = new StringBuffer(message);

        if (msg.length() > 0)
            msg.append("; ");


        // MULTIPLE_NODE_VALUES, UNEXPECTED_CASE and CHART_PROVIDER_NOT_LOADED have no case here.
        // They get the default text.
        switch (type)
        {

            case UNEXPECTED_ELSE:
                msg.append("A <wr:else/> with no matching (preceeding) <wr:if...>");
                break;

            case ILLEGAL_FILE_TYPE:
                msg.append("filename ").append(m).append(
                        " does not end in BMP, GIF, JP(E)G, PDF, PNG, PNM, RAW, TIFF, TXT, RTF, WBMP, or XML");
                break;

            case MISSING_FILE:
                msg.append("file: ").append(m).append(" could not be found");
                break;

            case BAD_FILE:
                msg.append("File I/O error reading: ").append(m);
                break;

            case BAD_BITMAP:
                msg.append("Bad bitmap in file: ").append(m);
                break;

            case BAD_HTML:
                msg.append("Bad html: ").append(m);
                break;

            case NESTED_LINK:
                msg.append("nested <link:...> command: ").append(m);
                break;

            case WRONG_ATTRIBUTES:
                msg.append("Incorrect attributes in the command: ").append(m);
                break;

            case SELF_CONTAINED:
                msg.append("Tag cannot be self-contained: ").append(m);
                break;

            case NOT_SELF_CONTAINED:
                msg.append("Tag must be self-contained: ").append(m);
                break;

            case UNKNOWN_TAG:
                msg.append("An unknown tag: ").append(m);
                break;

            case ILLEGAL_ATTRIBUTE_NAME:
                msg.append("Has ${} in var or varStatus in command: ").append(m);
                break;

            case IN_TABLE:
                msg.append("Tag ").append(m).append(" cannot be placed inside a table");
                break;

            case NO_NODE_VALUE:
                msg.append("Tag ").append(m).append(" has no value in it's node.");
                break;

            case ILLEGAL_LOCATION:
                msg.append("Tag ").append(m).append(" - cannot be placed at this location.");
                break;

            case MISSING_END_FOREACH:
                msg.append("Template ended with ").append(level).append(" missing </wr:forEach>(tag ends) ");
                if (m != null && m.length() > 0)
                    msg.append(m);
                break;

            case MISSING_END_IF:
                msg.append("Template ended with ").append(level).append(" missing </wr:if>(tag ends) ");
                if (m != null && m.length() > 0)
                    msg.append(m);
                break;

            case MISSING_END_LINK:
                msg.append("Template ended with ").append(level).append(" missing </wr:link>(tag ends) ");
                if (m != null && m.length() > 0)
                    msg.append(m);
                break;

            case UNEXPECTED_END_FOREACH:
                msg.append("An end tag </wr:forEach> with no preceeding start tag: ").append(m);
                break;

            case UNEXPECTED_END_IF:
                msg.append("An end tag </wr:if> with no preceeding start tag: ").append(m);
                break;

            case UNEXPECTED_END_LINK:
                msg.append("An end tag </wr:link> with no preceeding start tag: ").append(m);
                break;

            case MISSING_END_SWITCH:
                msg.append("Template ended with ").append(level).append(" missing </wr:switch>(tag ends) ");
                if (m != null && m.length() > 0)
                    msg.append(m);
                break;

            case UNEXPECTED_END_SWITCH:
                msg.append("An end tag </wr:switch> with no preceeding start tag: ").append(m);
                break;

            case CHART_TYPE_NOT_IN_CHARTML:
                msg.append("Tag ").append(m).append(" specifies chart types that do not appear in the Office chart.");
                break;

            default:
                msg.append("Unknown TagException - ").append(m);
                break;
        }

        // trim drops the trailing space that the MISSING_END_* texts leave when the detail is
        // empty.
        return msg.toString().trim();
    }

    /**
     * Curly double quotes and char 148 become '"'. Curly single quotes and char 146 become '\''. A
     * null message gives "".
     */
    private static String normalizeQuotes(String msg)
    {
        if (msg == null)
            return "";

        StringBuffer buf = new StringBuffer(msg);

        for (int i = 0; i < buf.length(); i++)
            switch (buf.charAt(i))
            {
                case '\u201c':
                case 148:
                case '\u201d':
                    buf.setCharAt(i, '\"');
                    break;
                case 146:
                case '\u2018':
                case '\u2019':
                    buf.setCharAt(i, '\'');
                    break;

            }

        return buf.toString();
    }
}
