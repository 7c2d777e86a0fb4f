/*
 * Ties a cell iterator to a document body iterator and a start and end index, all held in public
 * fields.
 */
package table;

import net.evsavo.document.BodyIterator;

public class IterationBinding
{
    public CellIterator iterator;
    public BodyIterator document;
    public int startIndex;
    public int endIndex;

    public IterationBinding(CellIterator iterator, BodyIterator document, int startIndex, int endIndex)
    {
        this.iterator = iterator;
        this.document = document;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

}
