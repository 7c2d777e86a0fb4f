/*
 * Pairs two tag anchors marking the start and end of a cell range.
 */
package table;

public class CellRange
{
    public TagAnchor start;
    public TagAnchor end;

    public CellRange(TagAnchor start, TagAnchor end)
    {
        this.start = start;
        this.end = end;
    }
}
