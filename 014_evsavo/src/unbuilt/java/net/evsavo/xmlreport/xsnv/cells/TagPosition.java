/*
 * Records a tag's row and column in a table grid, so that ForEach start and end tags can be paired
 * by position.
 */
package net.evsavo.xmlreport.xsnv.cells;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

public class TagPosition
{
    public int row;
    public int column;
    public BaseTag tag;

    public TagPosition(int rowOn, int colOn, BaseTag tag)
    {
        row = rowOn;
        column = colOn;
        this.tag = tag;
    }

    public TagPosition(TagPosition src)
    {
        row = src.row;
        column = src.column;
        tag = src.tag;
    }

    /**
     * Unchecked cast that throws ClassCastException when the stored tag is not a ForEachTag, such
     * as an end tag.
     */
    public ForEachTag getForEachTag()
    {
        return (ForEachTag) tag;
    }
}
