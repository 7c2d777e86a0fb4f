package pdf2;

import java.io.IOException;
import java.util.ArrayList;

/**
 * <p/>
 * This class represents a Pages node of the page tree of a document. A Pages instance
 * may itself contain other instances of PdfPages to represent portions of the page tree under it.
 * <p/>
 * A page tree node may be either a page object or a Pages object. In other words,
 * PdfPage and PdfPages extend PdfPageNode to indicate that both are valid children of Pages.
 * Each node in the page tree, except the root, has exactly one parent.
 * <p/>
 * When a Pages node is written, the inherited resource keys are removed from its dictionary
 * (see {@link PdfPages#write PdfPages.write()}).
 *
 */
class PdfPages extends PdfPageNode {
    private static final PdfName COUNT = new PdfName("Count");
    private static final PdfName KIDS = new PdfName("Kids");
    private static final PdfName PAGES = new PdfName("Pages");

    /**
     * PdfPages
     */
    PdfPages() {
        children = new ArrayList();
        // Marks this dictionary as a Pages node.
        dictionary.getEntries().put(TYPE_KEY, PAGES);
    }

    /**
     * write
     * @param context PdfDocument
     * @throws IOException
     */
    @Override
    protected void write(PdfDocument context) throws IOException {
        // remove the inherited resource keys
        for (int i = 0, n = PdfPage.inheritedKeys.size(); i < n; i++) {
            // Runs on every write, so inherited keys put on this node never reach the output.
            final PdfName key = (PdfName) PdfPage.inheritedKeys.get(i);
            dictionary.entries.remove(key);
        }

        // add this page nodes children
        final ArrayList kids = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            final PdfPageNode kid = (PdfPageNode) children.get(i);
            // Hidden children are left out of Kids.
            if (kid.hidden == false) {
                // References always use generation 0.
                kids.add(new PdfReference(kid.getDictionary().getObjectNumber(), 0));
            }
        }
        dictionary.getEntries().put(KIDS, new PdfArray(kids));
        dictionary.getEntries().put(COUNT, new PdfNumber(ElementList.count(this)));

        // and "Parent"
        if (parent != null) {
            final int parentNumber = parent.getDictionary().getObjectNumber();
            dictionary.getEntries().put(PARENT_KEY, new PdfReference(parentNumber, 0));
        }

        final int objectNumber = dictionary.getObjectNumber();
        // The offset is recorded before writing, so the table points at the start of this object.
        // It is then advanced by the bytes written.
        context.objectOffsets[objectNumber] = context.offset;
        context.offset += context.writer.writeObject(dictionary);
    }
}
