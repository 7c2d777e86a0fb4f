package table;

import net.evsavo.tags.BaseTag;

/**
 * A tag anchored in a cell.
 *
 */
public class TagAnchor
{
    /**
     * Cell position of the tag.
     */
    public int row;
    public int col;
    public BaseTag tag;

    public TagAnchor(int row, int col, BaseTag tag)
    {
        this.row = row;
        this.col = col;
        this.tag = tag;
    }
}
