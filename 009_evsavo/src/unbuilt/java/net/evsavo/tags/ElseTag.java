package net.evsavo.tags;

import java.util.Map;

/**
 * The {@literal <wr:else>} tag is used with {@literal <wr:if>}.
 */
public class ElseTag extends BaseTag {
    /**
     * Constructor when coming from toXml().
     *
     * @param tag the previous tag version of this tag.
     */
    ElseTag(ElseTag tag) {
        super(tag);
    }


    /**
     * Constructor.
     * See also {@link BaseTag#BaseTag(java.util.Map, int, int)}.
     *
     * @param attrs      All three sets of attributes (original, properties, extras).
     * @param restricted If true then running under a restricted system.
     * @param level      The 'level' or depth of nesting of the field (based on nested For brackets) that are contained in the field.
     * @param notAsText  True means we are supporting compliance attributes rather than text markup.
     */
    public ElseTag(Map attrs, boolean restricted, int level, boolean notAsText) throws TagException {
        // The base constructor is given level 0. The caller's level is assigned only after it
        // returns.
        super(attrs, 1, 0);
        this.level = level;

        // Else is allowed only on a restricted system or with compliance attributes. Otherwise it
        // fails with error 12.
        if (!restricted && !notAsText)
            throw new TagException(12, this);
    }

    /**
     * Make a duplicate copy of this tag and all underlying tags contained in it. This is used when a template is
     * processed multiple times and we want a fresh tree of tag elements at no link level with the first tree.
     *
     * @param scope  the scope to handle resolving relative tags in descendents (0=outside of whole, 1=inside of whole).
     * @param number tag instance number for ForEach and Select.
     * @return the duplicated tag.
     */
    public ElseTag duplicate(int scope, int number) {
        // Scope and number are ignored. The copy comes entirely from the copy constructor.
        return new ElseTag(this);
    }

    /**
     * Get the matching Begin-End tag mode (0=Begin, 1=End, -1=stand-alone).
     *
     * @return the matching Begin-End tag mode 0=Begin, 1=End, -1=stand-alone).
     */
    public int getMode() {
        // Else reports stand-alone (-1) rather than Begin or End.
        return -1;
    }

    public String tagNodeName() {
        return "Else";
    }

    /**
     * This creates the tag text that represents this tag. This is then placed in the word document.
     *
     * @return The tag text that represents this tag.
     */
    public String toText() throws TagException {
        // Type 1 here matches getXmlType.
        return toTagText("<wr:else", 1, true);
    }

    /**
     * This creates the short display text for this tag. This is visible in the Java app when editing tags.
     *
     * @param maxLen the maximum length the display text can be.
     * @return The display text for this tag.
     */
    public String toDisplay(int maxLen) {
        return toDisplay(maxLen, "[else]");
    }

    /**
     * Get the XML type for this tag.
     *
     * @return The integer type that represents this tag type. Note types are not sequential.
     */
    public int getXmlType() {
        return 1;
    }

    /**
     * This gets a readable version of the tag element in case debugging is needed.
     */
    public String toString() {
        // Shows the level that was assigned after construction, not the 0 the base class received.
        return "<wr:else " + level + "/>";
    }

}
