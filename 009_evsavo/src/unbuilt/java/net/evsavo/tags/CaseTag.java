package net.evsavo.tags;

import java.util.Map;

/**
 * The {@literal <wr:case>} tag is an alternate to {@literal <wr:if>}.
 */
public class CaseTag extends BaseTag
{
    /** The tag attribute for notempty. */
    public static final String PROP_NOT_EMPTY = "notEmpty";
    /** The attribute name for setting the default test. */
    public static final String PROP_DEFAULT_CASE = "defaultCase";

    /** Constructor when coming from toXml().
    */
    CaseTag(CaseTag tag)
    {
        super(tag);
    }

    /**
    * Constructor.
    * @param attrs All three sets of attributes (original, properties, extras).
    * @param level The 'level' or depth of nesting of the fields (based on nested For brackets) that are contained in the field.
    * @param restricted If true then running under a restricted system.
    * @param notAsText True means we are supporting compliance attributes rather than text markup.
    */
    public CaseTag(Map attrs, boolean restricted, int level, boolean notAsText) throws TagException
    {
        // Unlike bookmark, the caller's nesting level is passed straight to the base constructor.
        super(attrs, 23, level);

        // Case is allowed only on a restricted system or with compliance attributes. Otherwise it
        // fails with error 12, after the base constructor has run, so the exception carries a
        // fully built tag.
        if (!restricted  &&  !notAsText)
            throw new TagException(12, this);

    }

    /** Make a duplicate copy of this tag and all underlying tags contained in it. This is used when a template is
     * processed multiple times and we want a fresh tree of tag elements at no link level with the first tree.
     * @param scope the scope to handle resolving relative tags in descendents (0=outside of whole, 1=inside of whole).
     * @param number tag instance number for ForEach and Select.
     * @return the duplicated tag. */
    public CaseTag duplicate(int scope, int number)
    {
        // Scope and number are ignored. The copy comes entirely from the copy constructor.
        return new CaseTag(this);
    }

    public String tagNodeName()      {    return "Case";    }

    /**
     * This creates the tag text that represents this tag. This is then placed in the word document.
     *
     * @return The tag text that represents this tag.
     */
    public String toText() throws TagException
    {
        // Case passes true here, like bookmark, else and import. The closing tags pass false.
        return toTagText("<wr:case", 23, true);
    }

    /**
     * This creates the short display text for this tag. This is visible in the Java app when editing tags.
     *
     * @param maxLen the maximum length the display text can be.
     * @return The display text for this tag.
     */
    public String toDisplay(int maxLen)
    {
        // The display prefix ends in a colon, which matches the ":if]"-style suffixes used by the
        // closing tags.
        return toDisplay(maxLen, "[case:");
    }

    /** Get the XML type for this tag.
    * @return The integer type that represents this tag type. Note types are not sequential. */
    public int getXmlType()
    {
        return 23;
    }

    /**
     * This gets a readable version of the tag element in case debugging is needed.
     */
    public String toString()
    {
        // Shows the nesting level and the current select node, so two case tags at different
        // depths can be told apart.
        return "<wr:case[" + level + "] select=" + this.getNode() +  ">";
    }

}
