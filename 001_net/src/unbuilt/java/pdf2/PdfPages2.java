/*
 * A page-tree node whose constructor tags its dictionary with Type Pages. write rebuilds Kids,
 * Count and Parent, writes the dictionary and records where it starts. Children and the parent
 * must already have object numbers.
 */
package pdf2;

import java.io.IOException;
import java.util.ArrayList;

public class PdfPages2 extends PdfPageNode {

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Private Class Data
    //
    //------------------------------------------------------------------

	private static final PdfName countKey = new PdfName("Count");
	private static final PdfName kidsKey = new PdfName("Kids");
	private static final PdfName pagesType = new PdfName("Pages");

    PdfPages2() {
        children = new ArrayList();

        dictionary.getEntries().put(TYPE_KEY, pagesType);
    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Package Methods
    //
    //------------------------------------------------------------------

    //------------------------------------------------------------------
    //  Write
    //------------------------------------------------------------------

    protected void write(PdfDocument pdf) throws IOException {
        // Write visible children as PdfReferences.

        ArrayList referenceList = new ArrayList();

        // Hidden children are left out of Kids; each reference uses generation 0.
        for (int i = 0; i < children.size(); i++) {
        	PdfPageNode p = (PdfPageNode)children.get(i);

            if (p.hidden) {
                continue;
            }
            PdfReference pageReference = new PdfReference(p.getDictionary().getObjectNumber(), 0);
            referenceList.add(pageReference);
        }

        dictionary.getEntries().put(kidsKey, new PdfArray(referenceList));
        dictionary.getEntries().put(countKey, new PdfNumber(PageCounter.count(this)));

        int num;

        // A node without a parent gets no Parent entry.
        if (parent != null) {
            num = (parent.getDictionary().getObjectNumber());
            dictionary.getEntries().put(PARENT_KEY, new PdfReference(num, 0));
        }

        num = dictionary.getObjectNumber();

        // The start offset is stored before writing, then advanced by the bytes written, so the
        // next object starts where this one ends.
        pdf.objectOffsets[num] = pdf.offset;
        pdf.offset += pdf.writer.writeObject(dictionary);
    }

}
