package net.evsavo.tags;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.Element;
import net.evsavo.env.DebugTrap;
import net.evsavo.util.XmlAttribIterator;
import net.evsavo.xmlreport.LocaleUtil;

/**
 * All elements in the template are represented as a tag. All of these tags can be mapped to a single document element.
 */
public abstract class BaseTag extends Element {
    /** (string) the datasource the tag uses. */
    public static final String PROP_DATASOURCE = "datasource";
    /** (string) the default value of the tag. */
    public static final String PROP_DEFAULT = "default";
    /** (string) when the tag is displayed. One of the DISPLAY_* values. */
    public static final String PROP_DISPLAY = "display";
    /** (string) the type of the tag output. */
    public static final String PROP_TYPE = "type";
    /** (string) the variable of the tag. */
    public static final String PROP_VAR = "var";
    /** (string) the input of the tag. */
    public static final String PROP_INPUT = "input";
    /** (string) sets the formatting applied to a field when it is outputted. */
    public static final String PROP_PATTERN = "pattern";
    /** (string) the format name. */
    public static final String PROP_FORMAT = "format";
    /** (string) the height. */
    public static final String PROP_HEIGHT = "height";
    /** (string) the width. */
    public static final String PROP_WIDTH = "width";
    /** (string) whether the tag is enabled. */
    public static final String PROP_ENABLED = "enabled";
    /** (string) the name of the tag shown to the user. */
    public static final String PROP_TITLE = "nickname";
    /** (string) contains notes to help the template developers understand the purpose the tag serves. */
    public static final String PROP_COMMENT = "description";
    /** (display property) display only if not empty. */
    public static final String DISPLAY_NOT_EMPTY = "notEmpty";
    /** (display property) display only if not null. */
    public static final String DISPLAY_NOT_NULL = "notNull";
    /** (display property) always display. */
    public static final String DISPLAY_ALWAYS = "always";
    /** (type property) a number. */
    public static final String TYPE_NUMBER = "NUMBER";
    /** (type property) a currency value. */
    public static final String TYPE_CURRENCY = "CURRENCY";
    /** (type property) a percentage. */
    public static final String TYPE_PERCENT = "PERCENT";

    /** (type property) a date. */
    public static final String TYPE_DATE = "DATE";
    /** (type property) a time. */
    public static final String TYPE_TIME = "TIME";
    /** (type property) a date and time. */
    public static final String TYPE_BOTH = "BOTH";
    /** (type property) template text. */
    public static final String TYPE_TEMPLATE = "TEMPLATE";
    /** (type property) an image. */
    public static final String TYPE_BITMAP = "BITMAP";

    /** (string) horizontal alignment. One of the ALIGN_* values. */
    public static final String PROP_HORZ_ALIGN = "horz-align";
    /** (string) vertical alignment. One of the ALIGN_* values. */
    public static final String PROP_VERT_ALIGN = "vert-align";

    /** (horz-align property) left. */
    public static final String ALIGN_LEFT = "left";
    /** (horz-align/vert-align property) center. */
    public static final String ALIGN_CENTER = "center";
    /** (horz-align property) right. */
    public static final String ALIGN_RIGHT = "right";
    /** (vert-align property) top. */
    public static final String ALIGN_TOP = "top";
    /** (vert-align property) bottom. */
    public static final String ALIGN_BOTTOM = "bottom";

    /** (string) what the horizontal position is relative to. One of the POS_* values. */
    public static final String PROP_HORZ_POS = "horz-position";
    /** (string) what the vertical position is relative to. One of the POS_* values. */
    public static final String PROP_VERT_POS = "vert-position";

    /** (horz-position/vert-position property) Relative to the column. */
    public static final String POS_COLUMN = "column";
    /** (horz-position/vert-position property) Inline. */
    public static final String POS_INLINE = "inline";
    /** (horz-position/vert-position property) Relative to the line. */
    public static final String POS_LINE = "line";
    /** (horz-position/vert-position property) Relative to the margin. */
    public static final String POS_MARGIN = "margin";
    /** (horz-position/vert-position property) Relative to the page. */
    public static final String POS_PAGE = "page";
    /** (horz-position/vert-position property) Relative to the paragraph. */
    public static final String POS_PARA = "para";

    /** (string) how text wraps around the object. One of the WRAP_* values. */
    public static final String PROP_WRAP = "wrap";

    /** (wrap property) The object is behind the text. */
    public static final String WRAP_BEHIND = "BEHIND";
    /** (wrap property) The object is in front of the text. */
    public static final String WRAP_FRONT = "FRONT";
    /** (wrap property) The object is embedded in the text (as if it were a large character).  */
    public static final String WRAP_INLINE = "INLINE";
    /** (wrap property) Text wraps around the object in a square shaped boundary. */
    public static final String WRAP_SQUARE = "SQUARE";

    /** (toDisplay option) the default display. */
    public static final int TAG_DISPLAY_DEFAULT = 0;
    /** (toDisplay option) prefer the tag. */
    public static final int TAG_DISPLAY_TAG = 1;
    /** (toDisplay option) build the display from the node. */
    public static final int TAG_DISPLAY_SELECT = 2;

    /** (string) the style. */
    public static final String PROP_STYLE = "style";
    /** (string) the layout. */
    public static final String PROP_LAYOUT = "layout";

    /** (string-type property) A category column. */
    public static final String TYPE_DATA_CATEGORY = "category";

    /** (string-type property) A number column. */
    public static final String TYPE_DATA_NUMBER = "number";

    /** (string-type property) A date column. */
    public static final String TYPE_DATA_DATE = "date";

    /** the default setting of display attribute if one doesn't exist and none were set. */
    private static String defaultDisplay = null;

    /**
     * the mode of the object. range >= 0 && < modes.length. 0 = default if no modes which is used with modes of an
     * empty array.
     */
    protected int mode = 0;

    /** Tag level. */
    protected int level = 0;

    /** collection of all name + values in this instance. */
    protected Map attributes = new HashMap();

    public abstract int getXmlType();

    public abstract String toText() throws TagException;

    public abstract String tagNodeName();

    /**
     * Display what the tag is displaying.
     *
     * @param displayOption one of: {@link #TAG_DISPLAY_DEFAULT}, {@link #TAG_DISPLAY_TAG}, {@link #TAG_DISPLAY_SELECT}
     * @return a string to be used to identify this tag in an interface to the user.
     */
    public abstract String toDisplay(int displayOption);

    /** the characters used to seperate path names in an xpath selector for extracting the tag ID/name. */
    private static final char[] pathSeparators = new char[]{'.', '/', '\\', '[', '@'};

    /**
     * Build the text identifying this tag to the user.
     *
     * @param displayOption    one of: {@link #TAG_DISPLAY_DEFAULT}, {@link #TAG_DISPLAY_TAG}, {@link #TAG_DISPLAY_SELECT}
     * @param fallback         the text used if nickname is not set and we could not extract a reasonable name from
     *                         the node.
     * @return a (possibly shortened/fixed) string to be used to identify this tag in an interface to the user.
     */
    protected String toDisplay(int displayOption, String fallback) {
        // A non-empty nickname always wins over both the fallback and the node text.
        if (attributes.containsKey("nickname") && ((String) attributes.get("nickname")).length() > 0)
            return formatLabel((String) attributes.get("nickname"));

        String display = null;
        // Only TAG_DISPLAY_SELECT builds a label from the node; other options use the fallback,
        // which must not be null.
        if (displayOption != TAG_DISPLAY_SELECT) {
            return formatLabel(fallback);
        }
        // getNode never returns null (getAttribute yields "" when absent), so only emptiness
        // matters below.
        display = getNode().trim();

        if (display != null && display.length() > 0) {
            // SQL-like selects show the column list, or the table when the list is a single
            // character. For example, "SELECT * FROM orders" gives "* FROM orders", the "*" is too
            // short, and the text after " from " gives "orders", shown as "<orders>".
            if (display.toLowerCase().startsWith("select ")) {
                display = display.substring(7).trim();
                int idx = display.toLowerCase().indexOf(" from ");
                if (idx != -1) {
                    String ret = display.substring(0, idx).trim();
                    if (ret.length() > 1)
                        display = ret;
                    else {
                        // idx + 5 keeps the leading space of " from " and trim removes it.
                        ret = display.substring(idx + 5).trim();
                        if (ret.length() > 1)
                            display = ret;
                        else
                            display = fallback;
                    }
                }
            } else {
                // Each separator is applied in array order, cutting after its last occurrence. For
                // example, "/orders/item[@id=3]": "/" gives "item[@id=3]", "[" gives "@id=3]", "@"
                // gives "id=3]", and the "]" strip below leaves "<id=3>".
                for (int i = 0; i < pathSeparators.length; i++) {
                    int idx = display.lastIndexOf(pathSeparators[i]);
                    if (idx != -1) {
                        display = display.substring(idx + 1);
                    }
                }
            }

            display = display.trim();
            // Strips a dangling closer left when the cut removed its opener. For example,
            // "${order.total}" cut at "." gives "total}", which becomes "total".
            if (display.indexOf('{') == -1 && display.endsWith("}"))
                display = display.substring(0, display.length() - 1).trim();
            if (display.indexOf('[') == -1 && display.endsWith("]"))
                display = display.substring(0, display.length() - 1).trim();
            // A label reduced to nothing by the cuts falls back rather than showing "<>".
            if (display == null || display.length() <= 0)
                return formatLabel(fallback);
            // Angle brackets mark labels taken from the node rather than from a nickname or
            // fallback.
            display = '<' + display + '>';
        } else
            display = fallback;
        return formatLabel(display);
    }

    /**
     * Trim the label and bracket very short labels.
     *
     * @param display String to format.
     * @return Formatted string.
     */
    private String formatLabel(String display) {
        display = display.trim();

        // bracket labels of up to two characters
        switch (display.length()) {
            // An empty label becomes the first letter of tagNodeName in brackets, so tagNodeName
            // must not be empty.
            case 0:
                DebugTrap.check();
                display = "<" + this.tagNodeName().charAt(0) + ">";
                break;
            case 1:
                DebugTrap.check();
                display = '<' + display + '>';
                break;
            // A two-character label gets only a leading "<": "ab" becomes "<ab". A one-character
            // label gets both brackets.
            case 2:
                DebugTrap.check();
                display = '<' + display;
                break;
        }
        return display;
    }

    /** (string) the actual node if it is a query tag. */
    public String getNode() {
        return getAttribute(getModeText());
    }

    /** (string) the actual node if it is a query tag. */
    public void setNode(String node) {
        // The node is stored under the key of the current mode, so it must be set after mode is
        // settled.
        attributes.put(getModeText(), node);
    }

    /** the actual mode text if it is a query tag. */
    protected String getModeText() {
        // Returns null when the tag type has no select list. Otherwise mode indexes the allowed
        // select names.
        TagAttributes ta = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, getXmlType());
        if (ta.getSelect() == null)
            return null;
        return ta.getSelect().getAllowed()[mode];
    }

    /**
     * the mode of the object. range >= 0 && < modes.length. 0 = default if no modes which is used with modes of an
     * empty array.
     */
    public int getMode() {
        return mode;
    }

    /** (string) the datasource the tag uses. */
    public String getDatasource() {
        return getAttribute(PROP_DATASOURCE);
    }

    /** the bean name we're going to pull a value for. */
    public String getBean() {
        return getAttribute("bean");
    }

    /**
     * Return true if the attribute exists.
     *
     * @param key name of attrib
     * @return true if the attribute exists.
     */
    public boolean containsAttribute(String key) {
        return attributes.containsKey(key);
    }

    /**
     * Get the attribute requested. If it doesn't exist, return an empty string.
     *
     * @param key name of property.
     * @return Returned property or an empty string.
     */
    public String getAttribute(String key) {
        // Absent keys yield "" rather than null, so callers can call length() directly.
        if (!attributes.containsKey(key))
            return "";
        return (String) attributes.get(key);
    }

    /**
     * Get the integer attribute requested. If it doesn't exist, return -1
     *
     * @param key name of property.
     * @return Returned property.
     * @throws NumberFormatException bad property
     */
    public int getIntAttribute(String key) {
        // A missing attribute returns -1, which a stored "-1" cannot be told apart from.
        // Non-numeric text throws NumberFormatException.
        if (!attributes.containsKey(key))
            return -1;
        return Integer.parseInt((String) attributes.get(key));
    }

    /** collection of all name + values in this instance. */
    public Map getAttributes() {
        // This is the live map, not a copy; changes here alter the tag.
        return attributes;
    }

    /** Tag level. */
    public int getLevel() {
        return level;
    }

    /** Tag level. */
    public void setLevel(int level) {
        this.level = level;
    }

    /** Type code. */
    public int getTypeCode() {
        return 11;
    }


    /**
     * Simple Constructor.
     *
     * @param attributes Map containing name/value pairs of all the attributes of this object.
     * @param tagType    the tag type.
     * @param level      tag level.
     * @throws TagException missing or invalid property.
     */
    protected BaseTag(Map attributes, int tagType, int level) throws TagException {
        // The caller's map is copied, so later changes on either side do not affect the other.
        TagAttributes attrs = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tagType);
        this.attributes = new HashMap(attributes);
        this.level = level;

        // a "title" attribute is stored as "nickname".
        if (this.attributes.containsKey("title")) {
          this.attributes.put("nickname", attributes.get("title"));
            this.attributes.remove("title");
        }

        // At most one of the allowed select keys may appear. A second one throws TagException 17
        // naming it. mode becomes the index of the key present, or stays 0 when none is.
        if (attrs.getSelect() != null) {
            boolean first = true;
            for (int i = 0; i < attrs.getSelect().getAllowed().length; ++i) {
                String key = attrs.getSelect().getAllowed()[i];
                if (containsAttribute(key)) {
                    if (!first)
                        throw new TagException(17, key);
                    mode = i;
                    first = false;
                }
            }
        }
    }

    /**
     * Copy constructor.
     *
     * @param base base tag.
     */
    protected BaseTag(BaseTag base) {
        // The attribute map is copied but the values are shared; they are strings.
        mode = base.mode;
        level = base.level;
        attributes = new HashMap(base.attributes);
    }

    /**
     * Convert tag (open or close) to XML.
     *
     * @param tagName    the name of the tag to use. Used when we alter the type or convert to and from self closing.
     * @param tagType    the tag type.
     * @param selfClosed true to close the tag with "/>".
     * @return XML as as String.
     * @throws TagException missing or invalid property.
     */
    public String toTagText(String tagName, int tagType, boolean selfClosed) throws TagException {
        TagAttributes attrs = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tagType);
        // A tag type without a select list contributes no select attributes.
        String[] selects = attrs.getSelect() == null ? new String[0] : attrs.getSelect().getAllowed();
        TagAttributes.TagItem[] attribs = attrs.getAttributes();
        StringBuffer ret = new StringBuffer(tagName);

        // do all the fixed ones first
        if (attributes != null && attributes.size() > 0) {
            // Output order is fixed: select keys in allowed order, then declared attributes in
            // declared order, then the rest sorted. The same tag therefore always serializes
            // identically, whatever the HashMap order.
            for (int i = 0; i < selects.length; i++) {
                String val = (String) attributes.get(selects[i]);
                if (val == null)
                    continue;
                // Values are escaped and wrapped in single quotes.
                ret.append(" ").append(selects[i]).append("='").append(XmlAttribIterator.escapeXml(val)).append("'");
            }

            for (int i = 0; i < attribs.length; i++) {
                String val = (String) attributes.get(attribs[i].getName());
                if (val == null)
                    continue;
                ret.append(" ").append(attribs[i].getName()).append("='").append(XmlAttribIterator.escapeXml(val)).append("'");
            }

            // handle the miscellaneous sort lexographically
            List temp = new ArrayList();
            for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                String name = (String) entry.getKey();
                boolean found = false;
                for (int i = 0; i < selects.length; i++) {
                    if (name.equals(selects[i])) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    continue;
                for (int i = 0; i < attribs.length; i++) {
                    if (name.equals(attribs[i].getName())) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    continue;
                // Entries are stored as full "name='value'" strings and sorted as a whole. "="
                // sorts before letters, so "a='x'" still precedes "ab='y'".
                temp.add(name + "='" + XmlAttribIterator.escapeXml((String) entry.getValue()) + "'");
            }
            if (temp.size() > 0) {
                String[] misc = (String[]) (String[]) temp.toArray(new String[0]);

                Arrays.sort(misc);
                for (int i = 0; i < misc.length; i++) {
                    ret.append(" ").append(misc[i]);
                }
            }
        }

        if (selfClosed)
            ret.append("/>");
        else
            ret.append(">");
        return ret.toString();
    }

    /**
     * Create an appropriate tag for the string of text passed in.
     *
     * @param text        the text to parse. This is the full text including the open and close "<"">".
     * @param level       Tag level.
     * @param ignoreWarns true to not throw on errors parsing the attributes.
     * @return the tag represented by the Xml Snippet. null if not a tag.
     * @throws TagException error parsing the xml snippet into a tag or the required attribute is missing.
     */
    public static BaseTag factory(String text, int level, boolean ignoreWarns) throws TagException {
        int type = 0;
        boolean selfClosing;
        String attribs;
        Map map;
        String str = text.trim();
        if (str.length() <= 3 || str.charAt(0) != '<' || str.charAt(str.length() - 1) != '>')
            return null;

        StringBuffer out;
        // remove any spaces at the start
        for (; str.length() > 1 && Character.isWhitespace(str.charAt(1));)
            str = '<' + str.substring(2);

        // remove any spaces at the end
        for (; str.length() > 1 && Character.isWhitespace(str.charAt(str.length() - 2));)
            str = str.substring(0, str.length() - 2) + '>';


        // find which known tag the text starts with
        int i;
        int len = -1;
        for (i = 0; i < TAG_NAMES.length; ++i) {
            String strTag = TAG_NAMES[i];
            if (!str.regionMatches(0, strTag, 0, strTag.length()))
                continue;
            // A name must be followed by a space, "/" or ">" to match, so "<wr:if" does not claim
            // "<wr:ifx ...>". No listed name ends in ">", so every entry gets this check. Since
            // str ends in ">", a match is always longer than the name and charAt stays in range.
            if (strTag.charAt(strTag.length() - 1) != '>') {
                if (str.length() < strTag.length())
                    continue;
                char ch = str.charAt(strTag.length());
                if (!(ch == ' ' || ch == '/' || ch == '>'))
                    continue;
            }
            // TAG_NAMES and TAG_TYPES are parallel arrays: an entry added to one must go at the
            // same index in the other.
            len = strTag.length();
            type = TAG_TYPES[i];
            break;
        }

        // if not one of the types listed, then not a tag.
        if (i >= TAG_NAMES.length)
            return null;

        // Self-closing means the character just before the final ">" is "/".
        selfClosing = str.length() >= 3 && str.charAt(str.length() - 2) == '/';
        // Takes the text between the tag name and "/>" or ">". For example, "<wr:out select='x'/>"
        // has a name length of 7, giving "select='x'".
        if (len < str.length() - 1)
            attribs = str.substring(len, selfClosing ? str.length() - 2 : str.length() - 1).trim();
        else
            attribs = "";

        out = new StringBuffer();
        // Maps Windows-1252 codes 0x92/0x94 and the Unicode curly quotes to ASCII quotes, so
        // values typed with smart quotes are delimited like ordinary ones.
        for (i = 0; i < attribs.length(); i++) {
            // replace weird curly quotes with standard ones
            switch (attribs.charAt(i)) {
                case 146: // \x92
                case 8216: // \u2018
                case 8217: // \u2019
                    out.append('\'');
                    break;
                case 148: // \x94
                case 8220: // \u201c
                case 8221: // \u201d
                    out.append('"');
                    break;
                default:
                    out.append(attribs.charAt(i));
            }
        }
        attribs = out.toString();

        map = null;
        // Every TAG_TYPES value is at least 1, so a matched tag always gets a map here.
        if (type > 0) {
            map = new HashMap();
            try {
                XmlAttribIterator iter = new XmlAttribIterator(attribs);
                while (iter.hasNext()) {
                    XmlAttribIterator.AttribPair attrib = (XmlAttribIterator.AttribPair) iter.next();
                    map.put(attrib.getName(), attrib.getValue());
                }
            } catch (Exception e) {
                if (!ignoreWarns)
                    throw new TagException(10, e.getMessage());
            }
        }

        try {
            switch (type) {
                case ELSE:
                    return new ElseTag(map, selfClosing, level, ignoreWarns);
                case END_FOREACH:
                    return new EndForEachTag(map, selfClosing, level, ignoreWarns);
                case END_IF:
                    return new EndIfTag(map, selfClosing, level, ignoreWarns);
                case END_LINK:
                    return new EndLinkTag(map, selfClosing, level, ignoreWarns);
                case ESCAPE:
                    return new EscapeTag(map, selfClosing, ignoreWarns);
                case FOREACH:
                    return new ForEachTag(map, selfClosing, level, ignoreWarns);
                case HTML:
                    // change the TAG to TYPE_HTML
                    map.put("type", "HTML");
                    return new OutTag(map, selfClosing, ignoreWarns);
                case IF:
                    return new IfTag(map, selfClosing, level, ignoreWarns);
                case IMPORT:
                    return new ImportTag(map, selfClosing, ignoreWarns);
                case LINK:
                    return new LinkTag(map, selfClosing, level, ignoreWarns);
                case QUERY:
                    return new QueryTag(map, selfClosing, ignoreWarns);
                case OUT:
                    return new OutTag(map, selfClosing, ignoreWarns);
                case FUNCTION:
                    return new FunctionTag(map, selfClosing, ignoreWarns);
                case SET:
                    SetTag tag = new SetTag(map, selfClosing, ignoreWarns);
                    return tag;
                case CHART:
                    return new ChartTag(map, selfClosing, ignoreWarns);
                case MATRIX:
                    return new MatrixTag(map, selfClosing, level, ignoreWarns);
                case ROW:
                    return new RowTag(map, selfClosing, level, ignoreWarns);
                case COLUMN:
                    return new ColumnTag(map, selfClosing, level, ignoreWarns);
                case GAUGE:
                    return new GaugeTag(map, selfClosing, ignoreWarns);
            }
        } catch (TagException e) {
            // The message is replaced with the cleaned tag text, so the error names the tag that
            // failed.
            e.setMessage(str);
            throw e;
        }

        // Reached when the matched type has no case above.
        throw new TagException(13, "type = " + Integer.toString(type));
    }

    /**
     * Convert tag to a different type of base tag
     *
     * @param newXmlType New type of tag.
     * @return this if already of that type, else a new tag of that type.
     * @throws TagException unknown type or missing or invalid property.
     */
    public BaseTag convert(int newXmlType) throws TagException {
        // Returns the same instance, not a copy, when no change of type is needed.
        if (getXmlType() == newXmlType) {
            DebugTrap.check();
            return this;
        }

        // Conversion always passes true for ignore, so missing attributes do not block it.
        // Open/close-pair tags (forEach, if, link and their ends) are built as not self-closed;
        // the rest are built as self-closed.
        switch (newXmlType) {
            case ELSE:
                return new ElseTag(attributes, true, level, true);
            case END_FOREACH:
                return new EndForEachTag(attributes, false, level, true);
            case END_IF:
                return new EndIfTag(attributes, false, level, true);
            case END_LINK:
                return new EndLinkTag(attributes, false, level, true);
            case ESCAPE:
                return new EscapeTag(attributes, true, true);
            case FOREACH:
                return new ForEachTag(attributes, false, level, true);
            case HTML:
                // change the TAG to TYPE_HTML
                attributes.put("type", "HTML");
                return new OutTag(attributes, true, true);
            case IF:
                return new IfTag(attributes, false, level, true);
            case IMPORT:
                return new ImportTag(attributes, true, true);
            case LINK:
                return new LinkTag(attributes, false, level, true);
            case QUERY:
                return new QueryTag(attributes, true, true);
            case OUT:
                return new OutTag(attributes, true, true);
            case FUNCTION:
                return new FunctionTag(attributes, true, true);
            case SET:
                return new SetTag(attributes, true, true);
            case CHART:
                return new ChartTag(attributes, true, true);
            case MATRIX:
                return new MatrixTag(attributes, true, level, true);
            case ROW:
                return new RowTag(attributes, true, level, true);
            case COLUMN:
                return new ColumnTag(attributes, true, level, true);
            case GAUGE:
                return new GaugeTag(attributes, true, true);
            default:
                throw new TagException(13, "type = " + Integer.toString(newXmlType));
        }
    }

    /**
     * Create an appropriate tag for the type passed in.
     *
     * @param type         Type of tag.
     * @param map          the attributes of the tag.
     * @param level        Tag level.
     * @param ignoreErrors Ignore errors (missing attribute) if we are not intending on fixing the problem.
     * @return the tag of that type.
     * @throws TagException unknown type or missing or invalid property.
     */
    public static BaseTag factory(int type, Map map, int level, boolean ignoreErrors) throws TagException {
        // Builds tags with the same self-closed choices as convert.
        switch (type) {
            case ELSE:
                return new ElseTag(map, true, level, ignoreErrors);
            case END_FOREACH:
                return new EndForEachTag(map, false, level, ignoreErrors);
            case END_IF:
                return new EndIfTag(map, false, level, ignoreErrors);
            case END_LINK:
                return new EndLinkTag(map, false, level, ignoreErrors);
            case ESCAPE:
                return new EscapeTag(map, true, ignoreErrors);
            case FOREACH:
                return new ForEachTag(map, false, level, ignoreErrors);
            case HTML:
                // change the TAG to TYPE_HTML
                map.put("type", "HTML");
                return new OutTag(map, true, ignoreErrors);
            case IF:
                return new IfTag(map, false, level, ignoreErrors);
            case IMPORT:
                return new ImportTag(map, true, ignoreErrors);
            case LINK:
                return new LinkTag(map, false, level, ignoreErrors);
            case QUERY:
                return new QueryTag(map, true, ignoreErrors);
            case OUT:
                return new OutTag(map, true, ignoreErrors);
            case FUNCTION:
                return new FunctionTag(map, true, ignoreErrors);
            case SET:
                return new SetTag(map, true, ignoreErrors);
            case CHART:
                return new ChartTag(map, true, ignoreErrors);
            case MATRIX:
                return new MatrixTag(map, true, level, ignoreErrors);
            case ROW:
                return new RowTag(map, true, level, ignoreErrors);
            case COLUMN:
                return new ColumnTag(map, true, level, ignoreErrors);
            case GAUGE:
                return new GaugeTag(map, true, ignoreErrors);
        }

        throw new TagException(13, "type = " + Integer.toString(type));

    }

    /**
     * Common function for translating XML tag attribute.
     *
     * @param props     A table containing the properties of the tag.
     * @param attribute The name of the property.
     * @return The unescaped value of the property, or an empty string if not set.
     */
    protected static String getAttribute(Map props, String attribute) {
        // Values are unescaped on read. If unescaping reports an unsupported encoding, the raw
        // value is returned instead.
        String value = (String) props.get(attribute);
        if (value != null) {
            try {
                return XmlAttribIterator.unescapeXml(value);
            } catch (UnsupportedEncodingException e) {
                return value;
            }
        }
        return "";
    }

    /**
     * Get the display property, or the configured default if it is not set.
     *
     * @param props the properties of the tag.
     * @return The display property, or the default display property if the display property is not set.
     * @throws TagException The configured default display is invalid.
     */
    protected static String getDisplayProp(Map props) throws TagException {
        String lstrDisplay = getAttribute(props, PROP_DISPLAY);
        // An explicit non-empty display attribute wins over the configured default.
        if (lstrDisplay != null && lstrDisplay.length() > 0)
            return lstrDisplay;

        // get default from property
        if (defaultDisplay == null) {
            defaultDisplay = LocaleUtil.getPropertyOrDefault("display.default", BaseTag.DISPLAY_ALWAYS);
            // Only notEmpty, notNull and always are accepted as the configured default.
            if (!defaultDisplay.equals(BaseTag.DISPLAY_NOT_EMPTY)
                    && !defaultDisplay.equals(BaseTag.DISPLAY_NOT_NULL)
                    && !defaultDisplay.equals(BaseTag.DISPLAY_ALWAYS))
                throw new TagException(14, "display.default set to " + defaultDisplay);
        }
        return defaultDisplay;
    }

    /** list of all types of tags we recognize. */
    public static final int ELSE = 1;
    public static final int END_FOREACH = 2;
    public static final int END_IF = 3;
    public static final int END_LINK = 4;
    public static final int ESCAPE = 5;
    public static final int FOREACH = 6;
    public static final int HTML = 7;
    public static final int IF = 8;
    public static final int IMPORT = 9;
    public static final int LINK = 10;
    public static final int QUERY = 11;
    public static final int OUT = 12;
    public static final int FUNCTION = 13;
    public static final int SET = 14;
    public static final int CHART = 15;
    public static final int MATRIX = 16;
    public static final int ROW = 17;
    public static final int COLUMN = 18;
    /**
     * END_MATRIX has no entry in TAG_NAMES and no factory case, so text never produces it and
     * factory(int, ...) throws TagException 13 for it.
     */
    public static final int END_MATRIX = 19;
    public static final int GAUGE = 20;

    /** the tags and their open tag strings. */
    private static final String TAG_NAMES[] = {"<wr:else", "</wr:forEach", "</wr:if", "</wr:link",
            "<wr:escape",  "<wr:forEach", "<wr:function", "<wr:html", "<wr:if", "<wr:import",
            "<wr:link", "<wr:query", "<wr:out", "<wr:set", "<wr:chart",
            "<wr:matrix", "<wr:column", "<wr:row", "<wr:gauge"
    };

    /** the tag types that map to the tags in TAG_NAMES. */
    private static final int TAG_TYPES[] = {
            ELSE, END_FOREACH, END_IF, END_LINK,
            ESCAPE, FOREACH, FUNCTION, HTML,
            IF, IMPORT, LINK, QUERY, OUT, SET, CHART,
            MATRIX, COLUMN, ROW, GAUGE
    };


    /**
     * Formats the pattern, filling in the index.
     *
     * @param propertyName The pattern to format.
     * @param idx          The value for placeholder {0}.
     * @return The final text
     */
    public static String indexProperty(String propertyName, int idx) {
        // The index is passed as a string, so MessageFormat applies no grouping: for example,
        // "item{0}" with 1000 gives "item1000", not "item1,000". As usual for MessageFormat,
        // apostrophes in the pattern act as quote characters.
        return MessageFormat.format(propertyName, Integer.toString(idx));
    }

    /**
     * Formats the pattern, filling in both indexes.
     *
     * @param propertyName The pattern to format.
     * @param idx1         The value for placeholder {0}.
     * @param idx2         The value for placeholder {1}.
     * @return The final text
     */
    public static String indexProperty(String propertyName, int idx1, int idx2) {
        // Same as the single-index form; for example, "cell{0}_{1}" with 2 and 5 gives "cell2_5".
        return MessageFormat.format(propertyName, Integer.toString(idx1), Integer.toString(idx2));
    }
}
