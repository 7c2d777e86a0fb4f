package net.evsavo.tags;

import java.util.Map;

/**
 * The {@literal <wr:if>} tag works pretty much like the same tags in other programming languages.
 * If the expression is TRUE, the content of the If tag is processed.
 * If the expression is FALSE, the content of the If tag is omitted.
 */
public class IfTag extends BaseTag
{
    /** The tag attribute for notempty. */
    public static final String PROP_NOT_EMPTY = "notEmpty";
    /** The tag attribute for deleting table rows. */
    public static final String PROP_DELETE_ROW = "deleteRow";

    /** Constructor when coming from toXml().
    * @param tag The previous version of this tag.
    */
    IfTag(IfTag tag)
    {
        super(tag);
    }

    /**
    * Constructor.
    * See also {@link BaseTag#BaseTag(java.util.Map,int,int)}.

    * @param attrs All three sets of attributes (original, properties, extras).
    * @param close If true then the tag is self-closing.
    * @param level The 'level' or depth of nesting of the field (based on nested For brackets) that are contained in the field.
    * @param notAsText True means we are supporting compliance attributes rather than text markup.
    */
    public IfTag(Map attrs, boolean close, int level, boolean notAsText) throws TagException
    {
        // The nesting level is passed straight to the base constructor.
        super(attrs, IF, level);

        // A self-closing if is rejected with error 11 unless compliance attributes are used. An
        // if that is not self-closing is always accepted.
        if (close  &&  !notAsText)
            throw new TagException(TagException.SELF_CONTAINED, this);
    }

    /** Make a duplicate copy of this tag and all underlying tags contained in it. This is used when a template is
     * processed multiple times and we want a fresh tree of tag elements at no link level with the first tree.
     * @param scope the scope to handle resolving relative tags in descendents (0=outside of whole, 1=inside of whole).
     * @param number tag instance number for ForEach and Select.
     * @return the duplicated tag. */
    public IfTag duplicate(int scope, int number)
    {
        // Scope and number are ignored. The copy comes entirely from the copy constructor.
        return new IfTag(this);
    }

    public String tagNodeName() { return "If"; }

    /** This creates the tag text that represents this tag. This is then placed in the word document.
     * @return The tag text that represents this tag.
     */
    public String toText() throws TagException
    {
        return toTagText("<wr:if", IF, false);
    }

    /** This creates the short display text for this tag. This is visible in the Java app when editing tags.
     * @param maxLen the maximum length the display text can be.
     * @return The display text for this tag.
     */
    public String toDisplay(int maxLen)
    {
        return toDisplay(maxLen, "[if:");
    }

    /** Get the XML type for this tag.
      * @return The integer type that represents this tag type. Note types are not sequential. */
    public int getXmlType()
    {
        return IF;
    }

    /**
    * This gets a readable version of the tag element in case debugging is needed.
    */
    public String toString()
    {
        // The level in this text is the one given to the base constructor.
        return "<wr:if[" + level + "]>";
    }

    /**
     * Get whether to delete rows.
     * @return whether to delete rows.
     */
    public boolean isDeleteRow()
    {
        String deleteRow = getAttribute(IfTag.PROP_DELETE_ROW);

        // An empty value counts as true, so giving deleteRow with no value enables row deletion.
        // Matching is case-sensitive, so "TRUE" or "Yes" gives false.
        if (deleteRow.equals("") || deleteRow.equals("true") || deleteRow.equals("1") || deleteRow.equals("on") || deleteRow.equals("yes"))
            return true;
        return false;
    }
}
