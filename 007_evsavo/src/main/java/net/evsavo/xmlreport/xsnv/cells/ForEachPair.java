package net.evsavo.xmlreport.xsnv.cells;

/**
 * A pair of tags. One indicates the beginning of the for each block included. The other indicates the end.
 */
public class ForEachPair
{
    /**
     * creates a pair of tags.
     *
     * @param bodyTag the tag indicating the beginning of the body.
     * @param endTag the tag indicating the end of the for each block.
     */
    public ForEachPair (TagPosition bodyTag, TagPosition endTag)
    {
        // Both positions are kept by reference, so a later change to a TagPosition's row or col is
        // seen through this pair.
        this.feTag = bodyTag;
        this.efeTag = endTag;
    }

    /**
     * the tag indicating the beginning of the body.
     */
    public TagPosition feTag;

    /**
     * the tag indicating the end of the for each block.
     */
    public TagPosition efeTag;
}
