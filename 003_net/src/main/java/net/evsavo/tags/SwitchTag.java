package net.evsavo.tags;

import java.util.Map;

/**
 * Represents a &lt;wr:switch&gt; tag in a template/report.
 */
public class SwitchTag extends BaseTag {

    public static final String PROP_NOT_EMPTY = "notEmpty";

    /**
     * Copy constructor.
     */
    SwitchTag(SwitchTag clone) {
        super(clone);
    }

    /**
     * Creates a switch tag from its attributes.
     * @throws TagException if the tag has a select and a select is not allowed.
     */
    public SwitchTag(Map param, boolean hasSelect, int level, boolean selectAllowed) throws TagException {
        super(param, 21, level);
        // A select attribute is rejected only when the caller says none is allowed here; a switch
        // without a select is accepted.
        if (hasSelect && !selectAllowed)
            throw new TagException(11, this);
    }

    /**
     * Creates a copy of this tag.
     *
     * @param levelAdjustment The number to add to the level values of any &lt;for&gt; tags.
     * @param startingLevel The level at which processing starts.
     * @return A copy of this SwitchTag.
     */
    @Override
    public SwitchTag duplicate(int levelAdjustment, int startingLevel) {
        // levelAdjustment and startingLevel are not applied here; the copy comes from the copy
        // constructor alone.
        SwitchTag copy = new SwitchTag(this);

        return copy;
    }

    @Override
    public String tagNodeName() {
        return "switch";
    }

    /**
     * Gets the complete tag as it should appear in a template, in XML text format output format (&lt; or &amp;lt; is ok).
     * @return the tag.
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:switch", 21, false);
    }

    /**
     * Gets the text this tag renders as during display.
     * @param iTagTextPlacement Identifies where to put the text of the tag.
     * @return the text of the tag.
     */
    @Override
    public String toDisplay(int iTagTextPlacement) {
        return toDisplay(iTagTextPlacement, "[switch:");
    }

    /**
     * Get the type of this tag.
     * @return the type of this tag.
     */
    @Override
    public int getXmlType() {
        // Must stay equal to the type given to super and toTagText, because
        // TagAttributes.validateTag finds this tag's rules by it.
        return 21;
    }

    @Override
    public String toString() {
        // Shows the nesting level and nickname, e.g. <wr:switch[2] nickname=outer>.
        return "<wr:switch[" + level + "] nickname=" + getAttribute("nickname") + ">";
    }

}
