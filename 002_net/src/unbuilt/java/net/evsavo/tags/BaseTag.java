package net.evsavo.tags;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.Element;
import net.evsavo.env.TraceException;
import net.evsavo.util.TextEscaper;
import net.evsavo.xmlreport.ReportLocale;

/**
 * Base for the wr: template tags. A tag is built from its text by factory() and written back out
 * by toTagText().
 */
public abstract class BaseTag extends Element {
    public static final int PARAM_MODE_SUBSTITUTION = 0;
    public static final int PARAM_MODE_PARAMS = 1;
    public static final int PARAM_MODE_ALWAYS_PARAM = 2;

    /**
     * Attribute value indicates this is a "select" value, similar to XPATH.
     */
    public static final int MODE_SELECT = 0;
    /**
     * Attribute value indicates this is a literal value.
     */
    public static final int MODE_VALUE = 1;
    /**
     * Attribute value indicates this is an expression to be evaluated.
     */
    public static final int MODE_EVALUATE = 2;
    /**
     * Attribute value indicates the mode cannot be determined due to multiple strings (ala concatenation).
     */
    public static final int MODE_NONE = -1;

    /**
     * If the query starts with this string, it is a path query. */
    public final static String START_SELECT = "!";
    /**
     * If the query starts with this string, it is a literal value. */
    public final static String START_LITERAL = "'";
    /**
     * If the query starts with this string, it is just a math evaluation. */
    public final static String START_EVALUATE = "=";

    //** Manditory, type string. Name of datasource to query from. **
    public static final String PROP_DATASOURCE = "datasource";

    /**
     * type String. Text to display if the first <b>signification value</b> is null.
     */
    public static final String PROP_DEFAULT = "default";
    /**
     * type String. When to display the output: "notEmpty", "notNull" or "always".
     */
    public static final String PROP_DISPLAY = "display";
    public static final String PROP_TYPE = "type";
    public static final String PROP_VAR = "var";
    public static final String PROP_INPUT = "input";

    /**
     * Number format pattern.
     */
    public static final String PROP_PATTERN = "pattern";
    /**
     * Format to use when converting the node or inputStream string data to the resulting type.
     * */
    public static final String PROP_FORMAT = "format";
    public static final String PROP_LEFT = "left";
    public static final String PROP_TOP = "top";
    /**
     * type Integer. Height of the text to output, image or shape to output, in points.
     */
    public static final String PROP_HEIGHT = "height";
    /**
     * type Integer. Widtth of the text to output, image or shape to output, in points.
     */
    public static final String PROP_WIDTH = "width";

    /**
     * type ImageSize. How the image is sized: bitmap, specified, specified-width or fill-width.
     */
    public static final String PROP_IMAGE_SIZE = "image-size";

    /**
     * type String. Implements Conditional Formatting in MS Word only. Takes the form of an expression that determines if formatting appears
     * and of what style.
     */
    public static final String PROP_CONDITION_FORMATTING = "condition";

    public static final String PROP_ENABLED = "enabled";

    /**
     * type String. The title assigned to the tag. Empty if none.
     */
    public static final String PROP_TITLE = "nickname";

    /**
     * type String. A description of the tag. Has no effect on anything else.
     */
    public static final String PROP_COMMENT = "description";

    public static final String DISPLAY_NOT_EMPTY = "notEmpty";
    public static final String DISPLAY_NOT_NULL = "notNull";
    public static final String DISPLAY_ALWAYS = "always";

    /**
     * Output the node as a number.
     * @see BaseTag#PROP_PATTERN PROP_PATTERN
     */
    public static final String TYPE_NUMBER = "NUMBER";

    /**
     * Output the node as a currency number.
     * @see BaseTag#PROP_PATTERN PROP_PATTERN
     * @see BaseTag#PROP_FORMAT PROP_FORMAT
     */
    public static final String TYPE_CURRENCY = "CURRENCY";

    /**
     * Output the node as a percent number.
     * @see BaseTag#PROP_PATTERN PROP_PATTERN
     * @see BaseTag#PROP_FORMAT PROP_FORMAT
     */
    public static final String TYPE_PERCENT = "PERCENT";

    /**
     * Specifies that the text of the node should be interpreted as a date.
     * @see BaseTag#PROP_PATTERN PROP_PATTERN
     */
    public static final String TYPE_DATE = "DATE";

    /**
     * Specifies that the text of the node should be interpreted as a time.
     * @see BaseTag#PROP_PATTERN PROP_PATTERN
     */
    public static final String TYPE_TIME = "TIME";

    /**
     * Specifies that the text of the node should be interpreted as a date and time.
     * @see BaseTag#PROP_PATTERN PROP_PATTERN
     */
    public static final String TYPE_BOTH = "BOTH";

    /**
     * Specifies that the text of the node should be interpreted to extract a document template.
     */
    public static final String TYPE_TEMPLATE = "TEMPLATE";

    /**
     * Specifies the bitmapped file.
     */
    public static final String TYPE_BITMAP = "BITMAP";

    /**
     * Specifies how the element should be aligned horizontally. Valid values for this attribute are: left, center, right.
     */
    public static final String PROP_HORZ_ALIGN = "horz-align";

    /**
     * Specifies how the element should be aligned vertically. Valid values for this attribute are: top, center, bottom.
     */
    public static final String PROP_VERT_ALIGN = "vert-align";

    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_TOP = "top";
    public static final String ALIGN_BOTTOM = "bottom";

    /**
     * resize graphic to match bitmapped file.
     */
    public static final String IMAGE_SIZE_BITMAP = "bitmap";

    /**
     * resize graphic to desired width and height.
     */
    public static final String IMAGE_SIZE_SPECIFIED = "specified";

    /**
     * resize graphic to desired width, but aspect to match bitmapped file.
     */
    public static final String IMAGE_SIZE_WIDTH = "specified-width";

    /**
     * resize graphic to desired width, but aspect to match bitmapped file and fill in any remaining lines with the given color.
     */
    public static final String IMAGE_SIZE_FILL = "fill-width";

    /**
     * Specifies how the element should be positioned horizontally.
     */
    public static final String PROP_HORZ_POS = "horz-position";
    /**
     * Specifies how the element should be positioned vertically.
     */
    public static final String PROP_VERT_POS = "vert-position";

    /**
     * Relative to the left edge of the column that would contain the item.
     */
    public static final String POS_COLUMN = "column";

    /**
     * Inline with the text.
     */
    public static final String POS_INLINE = "inline";

    /**
     * Relative to the left edge of the line that would contain the item.
     */
    public static final String POS_LINE = "line";

    /**
     * Relative to the margins of the column that would contain the item.
     */
    public static final String POS_MARGIN = "margin";

    /**
     * Relative to the page.
     */
    public static final String POS_PAGE = "page";

    /**
     * Relative to the paragraph that would contain the item.
     */
    public static final String POS_PARA = "para";

    /**
     * Specifies what text wrapping should be performed around the element: behind, front, inline or square.
     */
    public static final String PROP_WRAP = "wrap";
    /**
     * Behind text.
     */
    public static final String WRAP_BEHIND = "BEHIND";
    /**
     * In front of text.
     */
    public static final String WRAP_FRONT = "FRONT";
    /**
     * Inline with the text.
     */
    public static final String WRAP_INLINE = "INLINE";
    /**
     * In rectangle around text.
     */
    public static final String WRAP_SQUARE = "SQUARE";

    /**
     * These are the mode codes that toDisplay takes: 0 default, 1 tag, 2 select.
     */
    public static final int TAG_DISPLAY_DEFAULT = 0;
    public static final int TAG_DISPLAY_TAG = 1;
    public static final int TAG_DISPLAY_SELECT = 2;

    public static final String PROP_STYLE = "style";

    public static final String TYPE_DATA_CATEGORY = "category";
    public static final String TYPE_DATA_NUMBER = "number";
    public static final String TYPE_DATA_DATE = "date";

    // cached value of the display.default property.
    private static String displayDefault = null;

    /**
     * Tag type codes must stay distinct and non-zero, because factory treats 0 as "not a tag". The
     * value 7 is taken by <wr:html> without a named constant.
     */
    public static final int ELSE = 1;
    public static final int END_FOREACH = 2;
    public static final int END_IF = 3;
    public static final int END_LINK = 4;
    public static final int ESCAPE = 5;
    public static final int FOREACH = 6;
    public static final int IF = 8;
    public static final int IMPORT = 9;
    public static final int LINK = 10;
    public static final int QUERY = 11;
    public static final int OUT = 12;
    public static final int FUNCTION = 13;
    public static final int SET = 14;
    public static final int CHART = 15;
    public static final int GAUGE = 20;
    public static final int SWITCH = 21;
    public static final int END_SWITCH = 22;
    public static final int CASE = 23;
    public static final int DRILL_DOWN = 24;
    public static final int END_DRILL_DOWN = 25;

    public abstract int getXmlType();

    /**
     * Return the text for this tag, in the proper format for output into a document.
     * @return the text for this tag, in the proper format for output into a document.
     * @throws TagException
     */
    public abstract String toText() throws TagException;

    /****
     * Returns the XML value name for this type of tag.
     * @return XML value name.
     */
    public abstract String tagNodeName();

    /**
     * Returns the display value for this tag.
     * @param mode -  display value type. 0 - default; 1 - tag; 2 - select
     * @return String -  result of operation (parsing), containing value to display.
     */
    public abstract String toDisplay(int mode);

    /**
     * Derived method invokes this BaseTag's toDisplay(), checks defaults and returns value to display.
     * @param mode -  display value type. 0 - default; 1 - tag; 2 - select
     * @param defaults - default string.
     * @return String -  result of operation (parsing), containing value to display.
     */
    protected String toDisplay(int mode, String defaults) {
        // A non-empty nickname always wins over the mode and the node.
        if (attributes.containsKey(PROP_TITLE) && ((String) attributes.get(PROP_TITLE)).length() > 0) {
            return checkLength(((String) attributes.get(PROP_TITLE)));
        }

        // if not SELECT, return the defaults.
        if (mode != TAG_DISPLAY_SELECT) {
            return checkLength(defaults);
        }

        // if NODE, return node in sq brackets.
        String node = getNode();
        if (node != null && node.length() > 0) {
            String sel = node.trim();
            // For a SQL-like node the selected column is shown if it is longer than one character.
            // Otherwise the text after " from" is shown. For example "select * from emp" gives
            // "[emp]", while "SELECT name FROM emp" gives "[name]".
            if (sel.toLowerCase().startsWith("select ")) {
                sel = sel.substring(7).trim();
                int pos = sel.toLowerCase().indexOf(" from ");
                if (pos != -1) {
                    String ss = sel.substring(0, pos).trim();
                    if (ss.length() > 1)
                        sel = ss;
                    else {
                        // pos + 5 skips " from" but keeps the leading space, which trim removes.
                        sel = sel.substring(pos + 5).trim();
                        if (sel.length() <= 1)
                            sel = defaults;
                    }
                }
            }
            else {
                // Applied in array order, and each pass cuts the result of the one before. For
                // example "/order/items[@qty]" becomes "items[@qty]" at '/', then "@qty]" at '[',
                // then "qty]" at '@'. The trailing ']' is then dropped below, giving "[qty]".
                for (int ii = 0; ii < selectSeparators.length; ii++) {
                    int pos = sel.lastIndexOf(selectSeparators[ii]);
                    if (pos != -1)
                        sel = sel.substring(pos + 1);
                }
            }

            sel = sel.trim();
            // remove an unmatched trailing } or ]
            if (sel.indexOf('{') == -1 && sel.endsWith("}"))
                sel = sel.substring(0, sel.length() - 1).trim();
            if (sel.indexOf('[') == -1 && sel.endsWith("]"))
                sel = sel.substring(0, sel.length() - 1).trim();

            if (sel != null && sel.length() > 0)
                return checkLength("[" + sel + "]");
        }

        return checkLength(defaults);
    }

    // check the length, and if less than 3 characters, just return a place holder for the tag - [t].
    protected String checkLength(String sd) {
        sd = sd.trim();
        switch (sd.length()) {
            case 0:
                TraceException.trace();
                return "[" + tagNodeName().charAt(0) + "]";
            case 1:
                TraceException.trace();
                return "[" + sd + "]";
            case 2:
                TraceException.trace();
                return "[" + sd;
            default:
                return sd;
        }
    }

    /**
     * <p>Returns a String showing how to get the value to display. Uses the select, value, evaluate, test, url or graph0-select attribute.
     * </p>
     * @return String value of the value to display.
     */
    public String getNode() {
        // Sources are tried in this order: select, value, evaluate, test, url, graph0-select. The
        // first non-empty one wins.
        String select = getAttribute("select");
        if (select != null && select.length() > 0)
            return select;

        String value = getAttribute("value");
        if (value != null && value.length() > 0) {
            TraceException.trace();
            // A value is returned as a select path only when tag.value.is.select is on and it
            // contains ${, / or @. Otherwise it gets the START_LITERAL prefix, unless it already
            // has it.
            if (valueIsSelect && (value.indexOf("${") != -1 || value.indexOf("/") != -1 || value.indexOf("@") != -1))
			    return value;
		    if (!value.startsWith("'"))
                return "'" + value;
            return value;
        }

        String evaluate = getAttribute("evaluate");
        if (evaluate != null && evaluate.length() > 0)
            return toSelectExpression(evaluate);

        String test = getAttribute("test");
        if (test != null && test.length() > 0)
            return toSelectExpression(test);

        String url = getAttribute("url");
        if (url != null && url.length() > 0)
            return url;

        String graphSelect = getAttribute("graph0-select");
        if (graphSelect != null && graphSelect.length() > 0)
            return graphSelect;
        // getAttribute never returns null, so when nothing matched this is an empty string.
        return graphSelect;
    }

    // parses expression and converts things that look like XPATH values to data() values.
    private String toSelectExpression(String evaluate) {
        // this will just convert the format.
        if (evaluate.indexOf("${") == -1)
            return "=" + evaluate;

        // Rewrites each ${...} that is directly followed by "/x", "/@" or "@x" (x a letter) into a
        // data("...") call running up to the next space. For example "${a}/b + 1" becomes
        // =data("${a}/b") + 1. A ${...} not followed that way is copied unchanged by the later
        // substring calls, because start is not advanced for it.
        StringBuffer ss = new StringBuffer("=");
        int start = 0;
        int pos = evaluate.indexOf("${");
        while (pos != -1) {
            int endPos = evaluate.indexOf('}', pos);
            // At least two characters must follow the '}' so that endPos + 2 can be read. If they
            // don't, or no '}' exists, scanning stops and the rest of the text is copied as is,
            // including any later ${.
            if (endPos == -1 || endPos >= evaluate.length() - 2)
                break; // error -- no "}"

            // look for "/x" or "@x" or x - looks for "} /x" or "} @x" after a }.
            if ((evaluate.charAt(endPos + 1) == '/' || evaluate.charAt(endPos + 1) == '@')
                    && (Character.isLetter(evaluate.charAt(endPos + 2)) || evaluate.charAt(endPos + 2) == '@')) {
                ss.append(evaluate.substring(start, pos));
                ss.append("data(\"");
                int spacePos = evaluate.indexOf(' ', endPos);
                if (spacePos == -1)
                    spacePos = evaluate.length();
                ss.append(evaluate.substring(pos, spacePos));
                ss.append("\")");
                start = spacePos;
            }

            pos = evaluate.indexOf("${", Math.max(pos + 2, start));
        }

        if (start < evaluate.length()) {
            ss.append(evaluate.substring(start));
        }

        return ss.toString();
    }

    /**
     * <p>Sets the node value as an 'effective node' value.</p>
     * @param node String -  the new node.
     */
    public void setNode(String node) {
        // Every select-type attribute name allowed for this tag type is removed first, so that
        // "select" becomes the only source of the node.
        TagAttributes attrs = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, getXmlType());

        if (attrs.getSelect() != null) {
            for (int ii = 0; ii < attrs.getSelect().getAllowed().length; ii++) {
                if (attributes.containsKey(attrs.getSelect().getAllowed()[ii]))
                    attributes.remove(attrs.getSelect().getAllowed()[ii]);
            }
        }
        attributes.put("select", node);
    }

    /**
     * Returns "" when the attribute is absent.
     */
    public String getDatasource() {
        return getAttribute(BaseTag.PROP_DATASOURCE).trim();
    }

    public String getBean() {
        return getAttribute("bean").trim();
    }

    /**
     * <p>Returns true if the tag has an attribute of the given name.</p>
     * @param name String - name of the attribute.
     * @return boolean - true if the attribute is present.
     */
    public boolean containsAttribute(String name) {
        return attributes.containsKey(name);
    }

    /**
     * <p>Returns the value associated to the name as they were entered in the template as a text.</p>
     * @param name String - name of the attribute.
     * @return String - the attribute value.
     */
    public String getAttribute(String name) {
        // Values are stored as strings and come back trimmed. A missing attribute reads as "", the
        // same as an empty one.
        if (!attributes.containsKey(name))
            return "";
        return ((String) attributes.get(name)).trim();
    }

    /**
     * <p>Returns the value associated to the name as an int.</p>
     * @param name String - name of the attribute.
     * @return int - the attribute value, -1 if the attribute is not present.
     */
    public int getIntAttribute(String name) {
        // A missing attribute gives -1, which cannot be told apart from a stored "-1". An empty or
        // non-numeric value throws NumberFormatException.
        if (!attributes.containsKey(name))
            return -1;
        return Integer.parseInt(((String) attributes.get(name)).trim());
    }

    /**
     * Get the attributes of this tag.
     * @return the attributes of this tag.
     */
    public Map getAttributes() {
        // This is the live map, so changes made through it change the tag.
        return attributes;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int newLevel) {
        level = newLevel;
    }

    public int getType() {
        return 11;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object newData) {
        data = newData;
    }

    /**
     * Attribute keys and values are Strings; the getters cast them without checking.
     */
    protected int level = 0;
    protected Map attributes = new HashMap();

    protected Object data;

    protected BaseTag(Map args, int type, int level) throws TagException {
        // The map is copied so that the renames below never change the caller's map.
        attributes = new HashMap(args);
        this.level = level;

        // These steps all write "select", so when several are present the later one wins: value
        // over test over evaluate, and any of them over an original select. Each source attribute
        // is removed so only "select" remains.
        if (attributes.containsKey("evaluate")) {
            String sq = toSelectExpression((String) args.get("evaluate"));
            attributes.put("select", sq);
            attributes.remove("evaluate");
        }
        if (attributes.containsKey("test")) {
            String sq = toSelectExpression((String) args.get("test"));
            attributes.put("select", sq);
            attributes.remove("test");
        }
        // A value is stored as a literal with the START_LITERAL prefix. The exception is when
        // tag.value.is.select is on and the text contains ${, / or @; then it is kept as a select
        // path. getNode() applies the same rule.
        if (attributes.containsKey("value")) {
            String sq = (String) args.get("value");
            attributes.put("select", "'" + sq);
            if (valueIsSelect && (sq.indexOf("${") != -1 || sq.indexOf("/") != -1 || sq.indexOf("@") != -1))
                attributes.put("select", sq);
            attributes.remove("value");
        }
        // "title" is stored under PROP_TITLE ("nickname"), which toDisplay shows in place of the
        // node.
        if (attributes.containsKey("title")) {
            attributes.put("nickname", args.get("title"));
            attributes.remove("title");
        }
    }

    /**
     * Clone
     * @param orig BaseTag - original class.
     */
    protected BaseTag(BaseTag orig) {
        level = orig.level;
        attributes = new HashMap(orig.attributes);
    }

    /**
     * Return the text for this tag, starting with the given tag text and using the attribute order of the given tag type.
     * @return the text for this tag.
     * @throws TagException
     */
    public String toTagText(String tag, int nameIndex, boolean close) throws TagException {
        // nameIndex chooses the attribute order table, which need not be this tag's own type.
        TagAttributes attrs = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, nameIndex);

        String[] select = attrs.getSelect() == null ? new String[0] : attrs.getSelect().getAllowed();
        TagAttributes.TagItem[] sortAttrs = attrs.getAttributes();

        // get the tag and build the tags for each attribute.
        StringBuffer ss = new StringBuffer(tag);
        // Output order is fixed: first the type's select attributes in their allowed order, then
        // the type's listed attributes in table order, then every other attribute. The listed
        // attributes use a different escape flag from the other two groups.
        if (attributes != null && attributes.size() > 0) {

            // sort our attributes: select, sortorder.
            for (int ii = 0; ii < select.length; ii++) {
                String st = (String) attributes.get(select[ii]);
                if (st != null)
                    ss.append(" ").append(select[ii]).append("='").append(TextEscaper.escape(st.trim(), false)).append("'");
            }
            for (int ii = 0; ii < sortAttrs.length; ii++) {
                String st = (String) attributes.get(sortAttrs[ii].getName());
                if (st != null)
                    ss.append(" ").append(sortAttrs[ii].getName()).append("='").append(TextEscaper.escape(st.trim(), true)).append("'");
            }

            // then out alphabetically.
            List vp = new ArrayList();
            for (Map.Entry me : (Set<Map.Entry>) attributes.entrySet()) {
                String sn = (String) me.getKey();
                boolean skip = false;
                for (int jj = 0; jj < select.length; jj++) {
                    if (sn.equals(select[jj])) {
                        skip = true;
                        break;
                    }
                }
                if (!skip) {
                    for (int jj = 0; jj < sortAttrs.length; jj++) {
                        if (sn.equals(sortAttrs[jj].getName())) {
                            skip = true;
                            break;
                        }
                    }
                }

                if (!skip) {
                    String st = (String) me.getValue();
                    vp.add(sn + "='" + TextEscaper.escape(st.trim(), false) + "'");
                }
            }
            if (vp.size() > 0) {
                // The remaining attributes are sorted as whole name='value' strings. Names
                // containing characters that sort below '=' can therefore come before a shorter
                // name they begin with.
                String[] attrVals = (String[]) vp.toArray(new String[0]);
                Arrays.sort(attrVals);
                for (int ii = 0; ii < attrVals.length; ii++)
                    ss.append(" ").append(attrVals[ii]);
            }
        }

        // When close is true the tag is written self-closing with "/>".
        if (close)
            ss.append("/>");
        else
            ss.append(">");

        return ss.toString();
    }

    private static final char[] selectSeparators = {'.', '/', '\\', '[', '@'};

    /**
     * This array and tagTypes are parallel and must stay aligned index for index. The first prefix
     * that matches with a proper boundary wins.
     */
    private final static String[] tagPrefixes = {"<wr:else", "</wr:forEach", "</wr:if", "</wr:link", "<wr:escape", "<wr:forEach",
                                                 "<wr:function", "<wr:html", "<wr:if", "<wr:import", "<wr:link", "<wr:query", "<wr:out",
                                                 "<wr:set", "<wr:chart", "<wr:gauge", "<wr:switch", "</wr:switch", "<wr:case",
                                                 "<wr:drillDown", "</wr:drillDown",};
    // "<wr:html" maps to type 7, an out tag of type HTML.
    private final static int[] tagTypes = {ELSE, END_FOREACH, END_IF, END_LINK, ESCAPE, FOREACH, FUNCTION, 7, IF, IMPORT, LINK, QUERY, OUT,
                                           SET, CHART, GAUGE, SWITCH, END_SWITCH, CASE, DRILL_DOWN, END_DRILL_DOWN,};

    /**
     * Return a typed node specified by the tag text. Curly quotes are
     * stripped out (for autocorrected Word documents). This code does very little validation and provides significant leeway if and when the
     * tags' attributes change.
     * @param tg text containing the tag.
     * @param level nesting level of the tag.
     * @param lenient if false, ill-formed attributes cause an exception to be thrown.
     * @return the tag matching the given text, or null if the text is not a known tag.
     * @throws TagException
     */
    public static BaseTag factory(String tg, int level, boolean lenient) throws TagException {

        String tagStr = tg.trim();

        // Needs at least four characters, with '<' first and '>' last; anything else is not a tag
        // and yields null.
        if (tagStr.length() <= 3 || tagStr.charAt(0) != '<' || tagStr.charAt(tagStr.length() - 1) != '>')
            return null;

        // remove any whitespace after the '<' and before the '>'.
        while (tagStr.length() > 1 && Character.isWhitespace(tagStr.charAt(1)))
            tagStr = '<' + tagStr.substring(2);
        // Whitespace is stripped next to the brackets only. "<  wr:if test='x' >" becomes "<wr:if
        // test='x'>", but the space in "<wr:out />" before the '/' stays.
        while (tagStr.length() > 1 && Character.isWhitespace(tagStr.charAt(tagStr.length() - 2)))
            tagStr = tagStr.substring(0, tagStr.length() - 2) + '>';

        // determine the element type.
        int tagType = 0;
        int nameEnd = 0;

        for (int ii = 0; ii < tagPrefixes.length; ii++) {
            String prefix = tagPrefixes[ii];
            // A prefix counts only when it is followed by a space, '/' or '>'. This keeps text
            // such as "<wr:ifx" from being read as an if tag.
            if (tagStr.regionMatches(0, prefix, 0, prefix.length())) {
                // check we have something at the end of the tag or just some miletreated data
                // that just happens to look like one of our items.
                if (prefix.charAt(prefix.length() - 1) == '>'
                    || (tagStr.length() >= prefix.length() && ((tagStr.charAt(prefix.length()) == ' ')
                                                               || (tagStr.charAt(prefix.length()) == '/') || (tagStr.charAt(prefix
                        .length()) == '>')))) {
                    tagType = tagTypes[ii];
                    nameEnd = prefix.length();
                    break;
                }
            }
        }

        if (tagType == 0)
            return null;

        // get attributes.
        boolean simpleTag = (tagStr.length() >= 3 && tagStr.charAt(tagStr.length() - 2) == '/');
        String attrs;
        // The attribute text lies between the tag name and the closing ">" or "/>". It is empty
        // when nothing follows the name.
        if (nameEnd < tagStr.length() - 1)
            attrs = tagStr.substring(nameEnd, simpleTag ? tagStr.length() - 2 : tagStr.length() - 1).trim();
        else
            attrs = "";

        // if autocorrect messed up our quotes, fix them.
        // convert all curly quotes to straight ones.
        StringBuffer sb = new StringBuffer();
        for (int ii = 0; ii < attrs.length(); ii++) {
            switch (attrs.charAt(ii)) {
                case 0x2018: // Curly left single quote.
                case 0x2019: // Curly right single quote.
                case 0x0092: // windows version of closing curly single quote (windows latin 1 characters).
                    sb.append('\'');
                    break;
                case 0x201c: // Curly left double quote.
                case 0x201d: // Curly right double quote.
                case 0x0094: // windows version of closing curly double quote (windows latin 1 characters).
                    sb.append('"');
                    break;
                default:
                    sb.append(attrs.charAt(ii));
            }
        }

        // get tags' attributes.
        attrs = sb.toString();
        Map argets = null;
        if (tagType > 0) {
            argets = new HashMap();
            // Duplicate attribute names keep the last value. When lenient, a parse error is
            // swallowed and the pairs read before it are kept.
            try {
                TextEscaper quoter = new TextEscaper(attrs);
                while (quoter.hasNext()) {
                    TextEscaper.AttribPair ap = (TextEscaper.AttribPair) quoter.next();
                    argets.put(ap.getName(), ap.getValue());
                }
            } catch (Exception e) {
                if (!lenient)
                    throw new TagException(10, e.getMessage(), tagStr);
            }
        }

        // create a tag for each of the elements.
        try {
            // ESCAPE, IMPORT, QUERY, OUT, FUNCTION, SET, CHART, GAUGE and HTML tags are built
            // without the nesting level.
            switch (tagType) {
                case BaseTag.ELSE:
                    return new ElseTag(argets, simpleTag, level, lenient);

                case BaseTag.END_FOREACH:
                    return new EndForEachTag(argets, simpleTag, level, lenient);

                case BaseTag.END_IF:
                    return new EndIfTag(argets, simpleTag, level, lenient);

                case BaseTag.END_LINK:
                    return new EndLinkTag(argets, simpleTag, level, lenient);

                case BaseTag.END_SWITCH:
                    return new EndSwitchTag(argets, simpleTag, level, lenient);

                case BaseTag.CASE:
                    return new CaseTag(argets, simpleTag, level, lenient);

                case BaseTag.END_DRILL_DOWN:
                    EndDrillDownTag eddt = new EndDrillDownTag(argets, simpleTag, level, lenient);
                    return eddt;

                case BaseTag.ESCAPE:
                    return new EscapeTag(argets, simpleTag, lenient);

                case BaseTag.FOREACH:
                    return new ForEachTag(argets, simpleTag, level, lenient);

                case BaseTag.IF:
                    return new IfTag(argets, simpleTag, level, lenient);

                case BaseTag.IMPORT:
                    return new ImportTag(argets, simpleTag, lenient);

                case BaseTag.LINK:
                    return new LinkTag(argets, simpleTag, level, lenient);

                case BaseTag.SWITCH:
                    return new SwitchTag(argets, simpleTag, level, lenient);

                case BaseTag.DRILL_DOWN:
                    return new DrillDownTag(argets, simpleTag, level, lenient);

                case BaseTag.QUERY:
                    return new QueryTag(argets, simpleTag, lenient);

                case BaseTag.OUT:
                    return new OutTag(argets, simpleTag, lenient);

                case BaseTag.FUNCTION:
                    return new FunctionTag(argets, simpleTag, lenient);

                case 7:
                    argets.put(PROP_TYPE, "HTML");
                    return new OutTag(argets, simpleTag, lenient);

                case BaseTag.SET:
                    return new SetTag(argets, simpleTag, lenient);

                case BaseTag.CHART:
                    return new ChartTag(argets, simpleTag, lenient);

                case BaseTag.GAUGE:
                    return new GaugeTag(argets, simpleTag, lenient);
            }
        } catch (TagException te) {
            te.setMessage(tagStr);
            throw te;
        }

        // Reached only if tagTypes gains a value that has no case above.
        TagException te = new TagException(13, "type = " + tagType, tagStr);
        throw te;
    }

    /**
     * Convert this tag to the requested type. Throws a TagException if there is no conversion to/from this type.
     * @param newType new tag type.
     * @return the tag, converted to the new type.
     * @throws TagException
     */
    public BaseTag convert(int newType) throws TagException {
        // Returns this same object rather than a copy when the type already matches.
        if (getXmlType() == newType) {
            TraceException.trace();
            return this;
        }

        // The new tag reuses this tag's attributes map, is always lenient, and gets a fixed simple
        // flag per type. SWITCH, END_SWITCH and CASE have no case and end in TagException 13.
        switch (newType) {
            case BaseTag.ELSE:
                return new ElseTag(attributes, true, level, true);

            case BaseTag.END_FOREACH:
                return new EndForEachTag(attributes, false, level, true);

            case BaseTag.END_IF:
                return new EndIfTag(attributes, false, level, true);

            case BaseTag.END_LINK:
                return new EndLinkTag(attributes, false, level, true);

            case BaseTag.ESCAPE:
                return new EscapeTag(attributes, true, true);

            case BaseTag.FOREACH:
                return new ForEachTag(attributes, false, level, true);

            case BaseTag.IF:
                return new IfTag(attributes, false, level, true);

            case BaseTag.IMPORT:
                return new ImportTag(attributes, true, true);

            case BaseTag.LINK:
                return new LinkTag(attributes, false, level, true);

            case BaseTag.QUERY:
                return new QueryTag(attributes, true, true);

            case BaseTag.OUT:
                return new OutTag(attributes, true, true);

            case BaseTag.FUNCTION:
                return new FunctionTag(attributes, true, true);

            case 7:
                // This puts type=HTML into this tag's own map before the new tag is built.
                attributes.put(PROP_TYPE, "HTML");
                return new OutTag(attributes, true, true);

            case BaseTag.SET:
                return new SetTag(attributes, true, true);

            case BaseTag.CHART:
                return new ChartTag(attributes, true, true);

            case BaseTag.GAUGE:
                return new GaugeTag(attributes, true, true);

            case BaseTag.DRILL_DOWN:
                return new DrillDownTag(attributes, false, level, true);

            case BaseTag.END_DRILL_DOWN:
                return new EndDrillDownTag(attributes, false, level, true);
        }

        TagException te = new TagException(13, "type = " + newType, null);
        throw te;
    }

    /**
     * Values are XORed in and keys are ignored. Equal values under two different keys therefore
     * cancel out; for example, a="x" and b="x" add nothing to the hash.
     */
    public int hashCode() {
        int hc = super.hashCode();
        hc ^= getXmlType();
        for (Map.Entry me : (Set<Map.Entry>) attributes.entrySet()) {
            hc ^= me.getValue().hashCode();
        }
        return hc;
    }

    /**
     * Return a typed tag of the given type with the given attributes.
     * @param tagType the tag type.
     * @param argets - the attributes map of the new tag.
     * @param level nesting level of the tag.
     * @param lenient passed to the tag's constructor.
     * @return the new tag.
     * @throws TagException
     */
    public static BaseTag factory(int tagType, Map argets, int level, boolean lenient) throws TagException {
        BaseTag tg;
        switch (tagType) {
            case BaseTag.ELSE:
                tg = new ElseTag(argets, true, level, lenient);
                return tg;

            case BaseTag.END_FOREACH:
                tg = new EndForEachTag(argets, false, level, lenient);
                return tg;

            case BaseTag.END_IF:
                tg = new EndIfTag(argets, false, level, lenient);
                return tg;

            case BaseTag.END_LINK:
                tg = new EndLinkTag(argets, false, level, lenient);
                return tg;

            case BaseTag.ESCAPE:
                tg = new EscapeTag(argets, true, lenient);
                return tg;

            case BaseTag.FOREACH:
                tg = new ForEachTag(argets, false, level, lenient);
                return tg;

            case BaseTag.IF:
                tg = new IfTag(argets, false, level, lenient);
                return tg;

            case BaseTag.IMPORT:
                tg = new ImportTag(argets, true, lenient);
                return tg;

            case BaseTag.LINK:
                tg = new LinkTag(argets, false, level, lenient);
                return tg;

            case BaseTag.SWITCH:
                tg = new SwitchTag(argets, false, level, lenient);
                return tg;

            case BaseTag.CASE:
                tg = new CaseTag(argets, true, level, lenient);
                return tg;

            case BaseTag.END_SWITCH:
                tg = new EndSwitchTag(argets, false, level, lenient);
                return tg;

            case BaseTag.DRILL_DOWN:
                tg = new DrillDownTag(argets, false, level, lenient);
                return tg;

            case BaseTag.END_DRILL_DOWN:
                tg = new EndDrillDownTag(argets, false, level, lenient);
                return tg;

            case BaseTag.QUERY:
                tg = new QueryTag(argets, true, lenient);
                return tg;

            case BaseTag.OUT:
                tg = new OutTag(argets, true, lenient);
                return tg;

            case BaseTag.FUNCTION:
                tg = new FunctionTag(argets, true, lenient);
                return tg;

            case 7:
                // This changes the caller's map by adding type=HTML.
                argets.put(PROP_TYPE, "HTML");
                tg = new OutTag(argets, true, lenient);
                return tg;

            case BaseTag.SET:
                tg = new SetTag(argets, true, lenient);
                return tg;

            case BaseTag.CHART:
                tg = new ChartTag(argets, true, lenient);
                return tg;

            case BaseTag.GAUGE:
                tg = new GaugeTag(argets, true, lenient);
                return tg;
        }

        TagException te = new TagException(13, "type = " + tagType, null);
        throw te;
    }

    /**
     * Clone.
     * @param orig original tag to clone.
     * @return clone of the given tag.
     * @throws TagException
     */
    public static BaseTag factory(BaseTag orig) throws TagException {
        // Each tag is copied through its own copy constructor. A FUNCTION tag, or any other type
        // not listed, ends in TagException 13.
        switch (orig.getXmlType()) {
            case BaseTag.ELSE:
                return new ElseTag(orig);

            case BaseTag.END_FOREACH:
                return new EndForEachTag(orig);

            case BaseTag.END_IF:
                return new EndIfTag(orig);

            case BaseTag.END_LINK:
                return new EndLinkTag(orig);

            case BaseTag.ESCAPE:
                return new EscapeTag((EscapeTag) orig);

            case BaseTag.FOREACH:
                return new ForEachTag((ForEachTag) orig);

            case BaseTag.IF:
                return new IfTag((IfTag) orig);

            case BaseTag.IMPORT:
                return new ImportTag((ImportTag) orig);

            case BaseTag.LINK:
                return new LinkTag((LinkTag) orig);

            case BaseTag.SWITCH:
                return new SwitchTag((SwitchTag) orig);

            case BaseTag.CASE:
                return new CaseTag((CaseTag) orig);

            case BaseTag.END_DRILL_DOWN:
                return new EndDrillDownTag(orig);

            case BaseTag.END_SWITCH:
                return new EndSwitchTag(orig);

            case BaseTag.DRILL_DOWN:
                return new DrillDownTag((DrillDownTag) orig);

            case BaseTag.QUERY:
                return new QueryTag((QueryTag) orig);

            case BaseTag.OUT:
                return new OutTag((OutTag) orig);

            case BaseTag.SET:
                return new SetTag((SetTag) orig);

            case BaseTag.CHART:
                return new ChartTag((ChartTag) orig);

            case BaseTag.GAUGE:
                return new GaugeTag((GaugeTag) orig);
        }

        TagException te = new TagException(13, "type = " + orig.getXmlType(), null);
        throw te;
    }

    /**
     * Static initializers run in textual order, so this declaration must stay above the static
     * block. If it were placed below, the block's assignment would be reset to false.
     */
    private static boolean valueIsSelect = false;

    static {
        // Read once at class load. Only the exact string "on" turns the option on; any other
        // value, including "On", leaves it off.
        String st = ReportLocale.getPropertyOrDefault("tag.value.is.select", "off");
        if (st.equals("on"))
            valueIsSelect = true;
    }

    /**
     * Returns "" when the attribute is absent. If unescaping fails with
     * UnsupportedEncodingException, the raw value is returned.
     */
    protected static String getAttribute(Map argets, String attr) {
        Object att = argets.get(attr);
        if (att != null) {
            try {
                att = TextEscaper.unescape((String) att);
            } catch (UnsupportedEncodingException e) {
            }
            return (String) att;
        }

        return "";
    }

    // returns the display attribute, or the display.default property if the attribute is not set.
    protected static String getDisplayProp(Map argets) throws TagException {
        String display = getAttribute(argets, PROP_DISPLAY);
        if (display != null && display.length() > 0)
            return display;

        // display.default is read on first use and cached for the rest of the run. A valid value
        // is one of notEmpty, notNull or always.
        if (displayDefault == null) {
            displayDefault = ReportLocale.getPropertyOrDefault("display.default", DISPLAY_ALWAYS);
            if (!displayDefault.equals(DISPLAY_NOT_EMPTY) && !displayDefault.equals(DISPLAY_NOT_NULL)
                    && !displayDefault.equals(DISPLAY_ALWAYS))
                throw new TagException(14, "display.default set to " + displayDefault, null);
        }
        return displayDefault;
    }

    /**
     * prop is a MessageFormat pattern; for example "graph{0}-select" with index 2 gives
     * "graph2-select". The index is passed as a string so that large numbers get no grouping
     * separators. A single quote in prop is treated as a quote by MessageFormat.
     */
    public static String indexProperty(String prop, int index) {
        return MessageFormat.format(prop, Integer.toString(index));
    }

    public static String indexProperty(String prop, int index, int index2) {
        return MessageFormat.format(prop, Integer.toString(index), Integer.toString(index2));
    }

    /**
     * Removes at most one leading prefix character. For example "!/a/b" gives "/a/b", and "''x"
     * gives "'x".
     */
    public static String cleanQuery(String query, int paramMode) {
        // First just remove the quote marks to make it parsable as a real query.
        if (query.startsWith(START_LITERAL))
            query = query.substring(1);
        else if (query.startsWith(START_SELECT))
            query = query.substring(1);
        else if (query.startsWith(START_EVALUATE))
            query = query.substring(1);

        return query;
    }
}
