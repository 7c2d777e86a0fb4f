package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.Checks;

/**
 * The end of a link group.
 */
public class EndLinkTag extends BaseTag {
    /**
     * Make a copy of this tag for a different location.
     *
     * @param template the template this tag came from.
     */
    EndLinkTag(EndLinkTag template) {
        super(template);
    }

    /**
     * Make a copy of this tag at the given level.
     */
    public EndLinkTag(EndLinkTag template, int pos) {
        super(template);
        Checks.check();
        level = pos;
    }

    /**
     * This constructor builds the tag from its attributes.
     *
     * @param tag the attributes to process.
     * @throws TagException
     */
    public EndLinkTag(Map tag, boolean fElementsOk, int pos, boolean fAtTop) throws TagException {
        // 4 is the XML type. getXmlType returns the same number, and the two must stay equal.
        super(tag, 4, 0);
        level = pos;
        // This end tag is rejected whenever elements are allowed, whatever fAtTop is.
        if (fElementsOk)
            throw new TagException(12, this);
    }


    /**
     * Make a copy of this tag for a different location.
     */
    @Override
    public EndLinkTag duplicate(int pos, int subSectionIdx) {
        // pos and subSectionIdx are ignored. The (template, pos) constructor is the one that sets
        // a new level.
        return new EndLinkTag(this);
    }

    /**
     * The name associated with this tag.
     */
    @Override
    public String tagNodeName () {
        return "end-link";
    }

    /**
     * Return the mode for this tag.
     */
    public int getMode() {
        return -1;
    }

    /**
     * Return this tag as a string.
     *
     * @throws TagException
     */
    @Override
    public String toText() throws TagException {
        return toTagText("</wr:link", 1, false);
    }

    /**
     * Return this tag as a short string.
     */
    @Override
    public String toDisplay(int tabs) {
        return toDisplay(tabs, ":link]");
    }

    /**
     * The corresponding XML type.
     */
    @Override
    public int getXmlType() {
        // Must match the type passed to super in the attribute constructor.
        return 4;
    }

    /**
     * Return this tag as a string.
     */
    @Override
    public String toString() {
        // The level follows a space rather than brackets. For example, level 3 gives "</wr:link
        // 3>".
        return "</wr:link " + level + ">";
    }

}
