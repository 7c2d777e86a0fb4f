package net.evsavo.xmlreport.xsnv.cells;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

/**
 * This class stores the initial position of a tag while its cell content portion is
 * being replicated in another location in the table.
 */
public class TagPosition
{
    /**
     * copy ctor
     * @param src the position to copy.
     */
    public TagPosition (TagPosition src)
    {
        // Row and col are copied, but the tag object is shared with src.
        row = src.row;
        col = src.col;
        tag = src.tag;
    }

    /**
     * create a position
     * @param rowOn the row
     * @param colOn the column
     * @param tag   the tag
     */
    public TagPosition (int rowOn, int colOn, BaseTag tag)
    {
        row = rowOn;
        col = colOn;
        this.tag = tag;
    }

    /**
     * returns the tag after casting it to a for each tag
     * @return the casted tag
     */
    public ForEachTag getForEachTag ()
    {
        // Throws ClassCastException unless the tag is a ForEachTag. A null tag returns null.
        return (ForEachTag) tag;
    }

    /**
     * row
     */
    public int row;
    /**
     * column
     */
    public int col;

    /**
     * the tag
     */
    public BaseTag tag;
}
