package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.Diagnostics;

/**
 * This is the end {@literal <wr:drillDown>} tag.
 */
public class EndDrillDownTag extends BaseTag {
    /**
     * Constructor when coming from toXml().
     *
     * @param tag the previous tag version of this element.
     */
    public EndDrillDownTag(EndDrillDownTag tag, int newRid) {
        // The copy is made first, and then its level is overwritten with newRid.
        super(tag);
        Diagnostics.check();
        // This is the only constructor that lets a copy get a different level from its source.
        level = newRid;
    }

    /**
     * Constructor when coming from the document itself.
     *
     * @param attrs      All three sets of attributes (original, properties, extras).
     * @param restricted If true then running under a restricted system.
     * @param level      The 'level' or depth of nesting of the field (based on nested For brackets) that are contained in the field.
     * @param notAsText  True means we are supporting compliance attributes rather than text markup.
     */
    public EndDrillDownTag(Map attrs, boolean restricted, int level, boolean notAsText)
            throws TagException {
        // The base constructor is given level 0. The caller's level is assigned only after it
        // returns.
        super(attrs, 25, 0);
        this.level = level;

        // Every restricted system rejects this closing tag with error 12, even with compliance
        // attributes. This differs from the opening drillDown rule.
        if (restricted)
            throw new TagException(12, this);
    }

    /**
     * Constructor when coming from toXml(). This does NOT save everything, just what we need to recreate the XML (level).
     *
     * @param tag the previous tag version of this tag.
     */
    EndDrillDownTag(EndDrillDownTag tag) {
        super(tag);
    }

    /**
     * Make a duplicate copy of this tag and all underlying tags contained in it. This is used when a template is
     * processed multiple times and we want a fresh tree of tag elements at no link level with the first tree.
     *
     * @param scope  the scope to handle resolving relative tags in descendents (0=outside of whole, 1=inside of whole).
     * @param number tag instance number for ForEach and Select.
     * @return the duplicated tag.
     */
    public EndDrillDownTag duplicate(int scope, int number) {
        // Uses the one-argument copy, so the level stays as copied. Scope and number are ignored.
        return new EndDrillDownTag(this);
    }


    public String tagNodeName() {
        return "end-drillDown";
    }

    /**
     * Get the matching Begin-End tag mode (0=Begin, 1=End, -1=stand-alone).
     *
     * @return the matching Begin-End tag mode (0=Begin, 1=End, -1=standalone).
     */
    public int getMode() {
        // Reported as stand-alone (-1), not End (1), even though it closes a drillDown.
        return -1;
    }

    /**
     * This creates the tag text that represents this tag. This is then placed in the word document.
     *
     * @return The tag text that represents this tag.
     */
    public String toText() throws TagException {
        // toTagText receives 1 here, not this tag's XML type 25.
        return toTagText("</wr:drillDown", 1, false);
    }

    /**
     * This creates the short display text for this tag. This is visible in the Java app when editing tags.
     *
     * @param maxLen the maximum length the display text can be.
     * @return The display text for this tag.
     */
    public String toDisplay(int maxLen) {
        // The display suffix pairs with the opening "[drillDown" text.
        return toDisplay(maxLen, ":drillDown]");
    }

    /**
     * Get the XML type for this tag.
     *
     * @return The integer type that represents this tag type. Note types are not sequential.
     */
    public int getXmlType() {
        return 25;
    }

    /**
     * This gets a readable version of the tag element in case debugging is needed.
     */
    public String toString() {
        return "</wr:drillDown>";
    }

}
