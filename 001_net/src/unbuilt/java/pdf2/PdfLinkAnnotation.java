/*
 * Builds a PDF link annotation on top of Annotation: configure fills the annotation dictionary
 * with Subtype Link, an optional BS border style dictionary and an H highlight mode. The
 * destination and URI are kept in a private OutlineItem rather than in the annotation dictionary.
 * When the annotation moves to a new document, set renumbers the references in extras and copies
 * the outline item's A entry into the annotation dictionary. markWritten then points page
 * destinations at pages of the target document before the outline item writes its children.
 */
package pdf2;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfLinkAnnotation extends Annotation {
    private int highlightMode;
    private OutlineItem outlineItem = new OutlineItem();

    /**
     * PdfLinkAnnotation
     */
    public PdfLinkAnnotation() {
        
        // Both constructors set the same flags value, so a link starts with identical flags
        // however it is built.
        flags = 1024;
    }

    /**
     * PdfLinkAnnotation
     * @param rectangle Rectangle
     * @param color Color
     */
    public PdfLinkAnnotation(Rectangle rectangle, Color color) {
        super(rectangle, color);
        flags = 1024;
    }

    /**
     * Starts at 0, which configure writes as highlight mode N.
     */
    public synchronized int getHighlightMode() {
        return highlightMode;
    }

    public synchronized void setHighlightMode(int highlightMode) {
        this.highlightMode = highlightMode;
    }

    /**
     * setDestination
     * @param pageNumber int
     * @param horizontal double
     * @param vertical double
     * @param zoom double
     */
    public synchronized void setDestination(int pageNumber,double horizontal, double vertical, double zoom){
        // The destination is stored only in the outline item; it reaches this annotation's
        // dictionary through the A entry that set copies.
        outlineItem.setDestination(pageNumber, horizontal, vertical, zoom);
    }
    public synchronized void setUri(String uri){
        // Goes into the same outline item as setDestination, so both end up behind the one A
        // entry.
        outlineItem.addUriAction(uri);
    }

    /**
     * configure
     * @param context PdfPage
     * @return Annotation
     */
    @Override
    protected Annotation configure(PdfPage context) {
        super.configure(context);

        // Assumes the entries map is a HashMap; the cast throws ClassCastException otherwise.
        final Map contents = (HashMap) dict.getEntries();
        contents.put(new PdfName("Subtype"), new PdfName("Link"));

        // An invisible link gets no BS entry at all, while H below is written in both cases.
        if (visible) {
            // build border style dictionary
            final Map border = new HashMap();
            border.put(new PdfName("Type"), new PdfName("Border"));
            border.put(new PdfName("W"), new PdfReal(borderWidth));

            // Any border style other than 1 to 4 keeps S; for example, style 3 writes /S /I.
            String name = "S";
            switch (getBorderStyle()) {
            case 1: // dashed
                name = "D";
                break;
            case 2: // beveled
                name = "B";
                break;
            case 3: // inset
                name = "I";
                break;
            case 4: // underline
                name = "U";
                break;
            }
            border.put(new PdfName("S"), new PdfName(name));

            // The dash pattern is written as an array of numbers under D only when one was set.
            if (dashPattern != null)
                border.put(new PdfName("D"), new PdfArray(dashPattern));

            contents.put(new PdfName("BS"), new PdfDictionary(border));
        }

        String hMode;
        switch (getHighlightMode()) {
        case 0: // none
            hMode = "N";
            break;
        case 1: // invert
            hMode = "I";
            break;
        case 2: // outline
            hMode = "O";
            break;
        case 3: // push
            hMode = "P";
            break;
        // Values outside 0 to 3, such as 7, fall back to N, the same as 0.
        default:
            hMode = "N";
            break;
        }

        contents.put(new PdfName("H"), new PdfName(hMode));

        return this;
    }

    @Override
    protected void set(PdfDocument context, PdfDocument newContext) throws IOException {
        // Only values are renumbered; keys are used as they are, and null values are skipped.
        if (extras != null) {
            final Iterator it = extras.keySet().iterator();
            while (it.hasNext()) {
                final PdfObject key = (PdfObject) it.next();
                final PdfObject value = (PdfObject) extras.get(key);
                if (value != null)
                    newContext.renumberRefs(context, value, true);
            }
        }

        // Runs before the A lookup, so the lookup sees the outline item's dictionary as
        // linkChildren leaves it.
        outlineItem.linkChildren(newContext);

        final PdfName key = new PdfName("A");
        final PdfObject value = outlineItem.dictionary.getValue(key);
        // With no A in the outline item, the annotation dictionary is left as it was, including
        // any earlier A.
        if (value != null)
            dict.getEntries().put(key, value);
    }

    /**
     * For each destination dictionary in children2 that has a D array and a subtype other than
     * GoToR, replaces element 0 with a generation-0 reference to the page found at
     * outlineItem.level. For example, if that page's object number is 12, element 0 becomes 12 0 R
     * and the other elements stay as they were.
     */
    void relinkPageDestinations(PdfDocument newContext) {
        final PdfName key = new PdfName("D");
        final PdfName key2 = new PdfName("S");

        if (outlineItem.children2 == null)
            return;

        for (int ii = 0, size = outlineItem.children2.size(); ii < size; ii++) {
            final PdfDictionary dest = (PdfDictionary) outlineItem.children2.get(ii);
            final PdfArray value = (PdfArray) dest.getValue(key);
            final PdfName subtype = (PdfName) dest.getValue(key2);
            // GoToR entries keep their own destination values unchanged.
            if (value != null && subtype.getValue().equals("GoToR") == false) {
                final List dest2 = value.getElements();
                final int pageNum = newContext.pages.getPage(outlineItem.level).getDictionary().getObjectNumber();
                final PdfReference ref = new PdfReference(pageNum, 0);
                // getElements returns the array's own list, so this edit changes the D array
                // inside dest directly.
                dest2.set(0, ref);
            }
        }
    }

    /**
     * Destinations are relinked before writeChildren runs, so the written children already carry
     * the new page references; the child head is removed only after writing.
     */
    @Override
    void markWritten(PdfDocument context) throws IOException
    {
        super.markWritten(context);
        relinkPageDestinations(context);
        outlineItem.writeChildren(context);
        outlineItem.removeChildHead();
    }
}
