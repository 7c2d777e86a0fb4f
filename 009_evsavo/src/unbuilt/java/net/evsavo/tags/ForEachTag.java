package net.evsavo.tags;

import java.util.Map;

/**
 * The {@literal <wr:forEach>} tag is similar to the equivalent tags in other programming languages.
 * A "sort" attribute is appended to the select as an "order by" clause.
 */
public class ForEachTag extends BaseTag
{
    /** The attribute name for the loop status variable. */
    public static final String PROP_VAR_STATUS = "varStatus";
    /** The attribute name for setting a start record for the data grid. */
    public static final String PROP_BEGIN = "begin";
    /** The attribute name for setting the step between records for the data grid. */
    public static final String PROP_STEP = "step";
    /** The attribute name for setting a end record for the data grid. */
    public static final String PROP_END = "end";
    /** The attribute name for restarting the ForEach data grid if we run out of records. */
    public static final String PROP_RESTART = "restart";
    /** The attribute name for breaking the ForEach data grid on new location types (page, even, odd). */
    public static final String PROP_BREAK = "break";
    /** The attribute name for the name of the ForEach field. */
    public static final String PROP_NAME = "name";
    /** The break value for breaking the grid on a new sheet. */
    public static final String PROP_BREAK_SHEET = "sheet";
    /** The break value for breaking the grid on a new page. */
    public static final String PROP_BREAK_PAGE = "page";
    /** The break value for breaking the grid on a new odd page. */
    public static final String PROP_BREAK_ODD = "odd";
    /** The break value for breaking the grid on a new even page. */
    public static final String PROP_BREAK_EVEN = "even";

    /** Whether to use column order or the normal row order. */
    public static final String PROP_ORDER = "order";

    /** Whether this is a block filling. */
    public static final String PROP_BLOCK = "block";

    /** Constructor when coming from toXml().
    * @param tag the previous tag version of this tag. */
    public ForEachTag(ForEachTag tag)
    {
        super(tag);
    }

    /**
    * Constructor.
    * See also {@link BaseTag#BaseTag(java.util.Map,int,int)}.

    * @param attrs All three sets of attributes (original, properties, extras).
    * @param restricted If true then running under a restricted system.
    * @param level The 'level' or depth of nesting of the field (based on nested For brackets) that are contained in the field.
    * @param notAsText True means we are supporting compliance attributes rather than text markup.
    */
    public ForEachTag(Map attrs, boolean restricted, int level, boolean notAsText)  throws TagException
    {
        // The nesting level is passed straight to the base constructor.
        super(attrs, 6, level);

        // The sort order is folded into the select. For example, select "/items/item" with sort
        // "name;date" becomes "/items/item order by name,date".
        if (attrs.containsKey("sort"))
        {
            // Semicolons become commas so that several sort keys form one order-by list. A
            // non-String value fails this cast.
            String attr = ((String)attrs.get("sort")).replace(';', ',');
            setNode(getNode() + " order by " + attr);
            // The attribute is removed so that only the folded form remains on the tag.
            attributes.remove("sort");
        }

        // This check runs after the sort is folded in. A restricted system rejects forEach with
        // error 11 unless compliance attributes are used.
        if (restricted  &&  !notAsText)
            throw new TagException(11, this);
    }

    /** Make a duplicate copy of this tag and all underlying tags contained in it. This is used when a template is
     * processed multiple times and we want a fresh tree of tag elements at no link level with the first tree.
     * @param scope the scope to handle resolving relative tags in descendents (0=outside of whole, 1=inside of whole).
     * @param number tag instance number for ForEach and Select.
     * @return the duplicated tag. */
    public ForEachTag duplicate(int scope, int number)
    {
        // Scope and number are ignored. The copy comes entirely from the copy constructor.
        return new ForEachTag(this);
    }

    @Override
    public String tagNodeName() {    return "ForEach";   }

    /** This creates the tag text that represents this tag. This is then placed in the word document.
     * @return The tag text that represents this tag.
     */
    public String toText() throws TagException
    {
        // forEach passes false here, like if and link.
        return toTagText("<wr:forEach", 6, false);
    }

    /** This creates the short display text for this tag. This is visible in the Java app when editing tags.
     * @param maxLen the maximum length the display text can be.
     * @return The display text for this tag.
     */
    public String toDisplay(int maxLen)
    {
        return toDisplay(maxLen, "[forEach:");
    }

    /** Get the XML type for this tag.
      * @return The integer type that represents this tag type. Note types are not sequential. */
    public int getXmlType()
    {
        return 6;
    }

    /**
    * This gets a readable version of the tag element in case debugging is needed.
    */
    public String toString()
    {
        return "<wr:forEach[" + level + "]>";
    }

    /**
     * Get whether to use row or column order.
     * @return whether to use row or column order.
     */
    public boolean isRowOrder()
    {
        // Only the exact value "column" selects column order. A missing value, "Column", or
        // anything else gives row order.
        String rorder = getAttribute(ForEachTag.PROP_ORDER);

        if ("column".equals(rorder))
            return false;
        return true;
    }

    /**
     * Is this a block filling.
     * @return true if it is. If false, then we are in row mode.
     */
    public boolean isBlock()
    {
        // if block detect mode, then only fill 1 block of any size.
        String block = getAttribute(ForEachTag.PROP_BLOCK);

        // Only the exact lowercase "true" turns block mode on. Every other value, or no value,
        // means row mode.
        if ("true".equals(block))
            return true;
        return false;
    }
}
