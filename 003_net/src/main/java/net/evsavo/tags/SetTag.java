package net.evsavo.tags;

import java.util.Map;

/**
 * Represents a &lt;wr:set&gt; tag in a template/report.
 */
public class SetTag extends BaseTag {

    public SetTag(Map param, boolean paramsHasSelect, boolean bHasBean) throws TagException {
        // A set tag always starts at level 0 and must carry either a select or a bean; with
        // neither, construction fails.
        super(param, 14, 0);
        if (paramsHasSelect || bHasBean)
            return;

        throw new TagException(12, this);
    }

/**
 * Copy constructor.
 */
SetTag(SetTag clone) {
    super(clone);
}

/**
 * Creates a copy of this tag.
 *
 * @param levelAdjustment The number to add to the level values of any &lt;for&gt; tags.
 * @param startingLevel The level at which processing starts.
 * @return A copy of this SetTag.
 */
@Override
public SetTag duplicate(int levelAdjustment, int startingLevel) {
    // The level arguments are not applied here; the copy comes from the copy constructor alone.
    SetTag copy = new SetTag(this);

    return copy;
}

    @Override
    public String tagNodeName() {
        return "set";
    }

    /**
     * Gets the complete tag as it should appear in a template, in XML text format output format (&lt; or &amp;lt; is ok).
     * @return the tag.
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:set", 14, true);
    }

    /**
     * Gets the text this tag renders as during display.
     * @param iTagTextPlacement Identifies where to put the text of the tag.
     * @return the text of the tag.
     */
    @Override
    public String toDisplay(int iTagTextPlacement) {
        return toDisplay(iTagTextPlacement, "[set]");
    }

    /**
     * Get the type of this tag.
     * @return the type of this tag.
     */
    @Override
    public int getXmlType() {
        // Must stay equal to the type given to super and toTagText, because
        // TagAttributes.validateTag finds this tag's rules by it.
        return 14;
    }

    @Override
    public String toString() {
        return "<wr:set ... />";
    }

}
