package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementTable2;
import net.evsavo.document.Body;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StreamUtils;

public class DataSourceApplier implements TagVisitor {
    // the default resolution (DPI) used for images.
    private int defaultDpi = 96;
    private DocHeader header;
    // keeps track of the element we are in, etc. Always called tableState, even when isn't a table.
    private ElementTable2 tableState;

    private List items;
    private List entries = new ArrayList();
    private ElementMark mark = null;
    private LinkedList queue;
    private static int counter;

    /**
     * These statics are shared by all instances. knownTypes must be set before isKnownType is
     * called, and imageSignatures before buildPicture runs with trimming on.
     */
    private static boolean trimLeadingBytes;
    private static String[] knownTypes;
    private static String[] imageSignatures;


    /**
     * Trims extra rows and cells off the end of the tables above the given level.
     *
     * @param tagState   - the state of the tags prior to doing this trim.
     * @param tableLevel - the size of the tableState array before this started.
     */
    private void trimTrailingRows(ElementTable2 tagState, int tableLevel) {
        // Closes the open element first so the loop below starts at a table level.
        if (tagState.getDepth() > tableLevel && tagState.peek() != null)
            tagState.pop();

        // trim off the rows (and contents) of the tables above this level.
        while (tagState.getDepth() > tableLevel) {
            ElementTable table = tagState.getTable();
            // A missing table stops the trim with the depth still above tableLevel.
            if (table == null) {
                Checks.trap();
                return;
            }
            ElementRow lastRow = table.getLastRow();

            if (lastRow.getLastCell().isEmpty())
                lastRow.deleteCells(lastRow.getNumCells() - 1, 1);

            if (lastRow.getNumCells() == 0)
                table.deleteRows(table.getNumRows() - 1, 1);
            else if (table.getNumRows() > 1) {
                // cells were removed, so their widths go into the space after the row.
                Checks.trap();
                int width = 0;
                for (int c = 0; c < lastRow.getNumCells(); c++) {
                    width += lastRow.getCell(c).getProps().getWidth().getWidthTwips();
                }
                int origTableW = table.getProps().getWidth().getWidthTwips();
                int newW = origTableW - width;
                // The row's trailing space is the table width minus the width of the cells still
                // in it, never below 0. For example, a 4320-wide table with 2880 of cells left
                // gives 1440.
                lastRow.getProps().setTwipsAfter((newW < 0) ? 0 : newW);
                int numCols = 0;
                Checks.trap();
                for (int c = 0; c < table.getNumColumns(); c++) {
                    if (width <= 0)
                        break;
                    width -= table.getColumnAutoWidth(c).getColumnWidth();
                    numCols++;
                }
                // Counts columns from the left until their auto widths cover the remaining cells'
                // width; the rest are skipped as cells after. For example, 3 columns of 1440 with
                // 2880 of remaining cells gives 2 covered and cellsAfter 1.
                lastRow.getProps().setCellsAfter(table.getNumColumns() - numCols);
            }

            // Each pass pops one level, so the loop ends once the depth is back at tableLevel.
            tagState.pop();

            // if last row deleted, remove the empty table left.
            if (table.getNumRows() == 0) {
                Body body = tagState.getBody();
                // The type check guards the cast below. Only an empty table at the very end of the
                // body is removed.
                if (body.getLast().getType() == 15 &&
                    ((ElementTable) body.getLast()).getNumRows() == 0) {
                    body.removeLast();
                    // After removal the new last element becomes the open one and is marked not
                    // ended, so later content continues there. On an empty body nothing is pushed.
                    if (body.size() > 0) {
                        tagState.push(body.getLast());
                        tagState.setEnded(false);
                    }
                }
            }
        }
    }

    /**
     * Processes the next element of the iterator.
     *
     * @param iterator - the iterator to use to find elements in sync with the tag processor.
     * @return true if an element was processed.
     */
    private boolean processNext(BodyIterator iterator) {
        if (!iterator.hasNext())
            return false;

        Element el = iterator.next();
        return processElement(iterator, el);
    }

    /**
     * Processes the given element. If the last element added is an empty para, it is closed and a new para added.
     *
     * @param iterator - the iterator to use to find elements in sync with the tag processor.
     * @param el       - the element to process.
     * @return true if an element was processed.
     */
    private boolean processElement(BodyIterator iterator, Element el) {
        switch (el.getType()) {
            case 2:
            case 6:
            case 15:
            case 16:
            case 19:
            case 35: {
                // Only acts when the open element is an empty para; otherwise the case falls
                // through to return false.
                if (tableState.peek() instanceof ElementPara && (((ElementPara) tableState.peek()).isEmpty())) {
                    // Type 6 skips these checks and always closes the empty para. Any other type
                    // besides 35 stops here when more than two entries have been read.
                    if (iterator.getIndex() > 2 && ((ElementPara) tableState.peek()).isEmpty() && el.getType() != 6) {
                        if (el.getType() != 35) {
                            Checks.trap();
                            return false;
                        }
                        // element before the previous one is not a para: look at the enclosing body.
                        if (!(iterator.getEntry(iterator.getIndex() - 2).getElement() instanceof ElementPara)) {
                            // This is the body one level out from the current one. If it holds
                            // nothing, or only a non-para or an empty para, nothing is processed.
                            Body body = tableState.getBodyAt(tableState.bodyCount() - 2);
                            if (body.size() == 0) {
                                Checks.trap();
                                return false;
                            }
                            if (body.size() == 1 && (!(body.getFirst() instanceof ElementPara) || ((ElementPara) body.getFirst()).isEmpty()))
                                return false;
                        }
                    }
                    tableState.pop();  // close the cell and the row
                    tableState.addPara();
                    if (el instanceof ElementPsuedoEnd) {
                        tableState.setEnded(true);
                    }
                    return true;
                }
            }
            return false;

            default: {
                // Any other element type is expected to be a pseudo-end; it is never processed.
                Checks.verify(el instanceof ElementPsuedoEnd);
            }
            return false;
        }
    }

    /**
     * Case-insensitive match; null or empty always gives false.
     */
    private static boolean isKnownType(String val) {
        if (val == null || val.length() == 0)
            return false;
        for (int i = 0; i < knownTypes.length; i++) {
            if (val.compareToIgnoreCase(knownTypes[i]) == 0)
                return true;
        }
        return false;
    }

    private ElementPict buildPicture(InputStream defaultIs, BaseTag tag, int defaultDpi, InputStream highResIs, int highResDpi) throws DataSourceException, IOException {
        byte[] myArray = StreamUtils.readBytes(defaultIs);
        if (trimLeadingBytes)
        {
            // some picture data has junk at start - remove it.
            String test = new String(myArray, 0, Math.min(180, myArray.length));
            // "Exif" anywhere in that prefix leaves the data untouched.
            if (test.indexOf("Exif") != -1)
                ;       // do nothing, Exif data skips the image-type tests.
            else {
                boolean found = false;
                for (int c = 0; c < imageSignatures.length; c++) {
                    if (test.startsWith(imageSignatures[c])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {       // not found at start - start looking
                    for (int c = 0; c < imageSignatures.length; c++) {
                        int index = test.indexOf(imageSignatures[c]);
                        // Index 0 was already covered by the startsWith test above; -1 means not
                        // present.
                        if (index <= 0)
                            continue;
                        if (imageSignatures[c].equals("BM")) {
                            // BM is the signature, the size follows right after it.
                            int size = (myArray[index + 2] & 0xFF) + ((myArray[index + 3] & 0xFF) << 8) + ((myArray[index + 4] & 0xFF) << 16) + ((myArray[index + 5] & 0xFF) << 24);
                            if (Math.abs(size + index - myArray.length) > 128)
                                continue;
                        }
                        byte[] change = new byte[myArray.length - index];
                        System.arraycopy(myArray, index, change, 0, change.length);
                        myArray = change;
                        break;
                    }
                }
            }
        }

        ImageInfo info;
        try {
            // The header is read before the picture is added, so unreadable data throws before
            // anything is stored in the document header.
            info = ImageHandler.readBitmapHeader(myArray, defaultDpi, this.defaultDpi, this.defaultDpi);
        } catch (Exception e2) {
            throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), e2, 6);
        }

        Map attributes = (tag != null) ? tag.getAttributes() : null;
        ElementPict elPict;
        boolean isNewPict;
        boolean isExisting;
        if (tag != null && tag.getData() instanceof ElementPict) {    // template picture - starting point, but data can change.
            isExisting = true;
            isNewPict = false;
            elPict = new ElementPict((ElementPict) tag.getData());
            elPict.set_rId(null);
            elPict.setTag(tag);
            elPict.setPopulated(true);
        } else {
            isExisting = false;
            isNewPict = true;
            elPict = new ElementPict();
            if (tag != null) {
                elPict.setTag(tag);
                elPict.setPopulated(true);
            }
        }
        elPict.setCreatedFromTag(true);
        int picIndex = header.addPicture(null, info.getFormat(), myArray);
        elPict.setImageIndex(picIndex);

        if (highResIs != null) {
            Checks.trap();
            byte[] highResArray = StreamUtils.readBytes(highResIs);
            ImageInfo highResInfo;
            try {
                highResInfo = ImageHandler.readBitmapHeader(highResArray, defaultDpi, highResDpi, highResDpi);
            } catch (Exception e2) {
                throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), e2, 6);
            }
            // The high-resolution image is stored as a separate picture; the main image index set
            // above is kept.
            picIndex = header.addPicture(null, highResInfo.getFormat(), highResArray);
            elPict.setHighResImage(picIndex);
        }
        elPict.setPixelWidth(info.getSizeX());
        elPict.setPixelHeight(info.getSizeY());
        // A DPI of -1 from the header falls back to this object's default of 96.
        int dpiX = (info.getDpiX() != -1) ? info.getDpiX() : this.defaultDpi;
        int dpiY = (info.getDpiY() != -1) ? info.getDpiY() : this.defaultDpi;
        elPict.setNum(header.nextPictNum());
        elPict.setLegit(true);
        // Only new pictures get a size here; a template picture keeps its size unless image-size
        // below changes it.
        if (isNewPict) {
            if (attributes != null && attributes.containsKey("width")) {
                // A non-numeric attribute throws NumberFormatException out of this method.
                int value = Integer.parseInt((String) attributes.get("width"));
                elPict.getWidth().setValue(Math.max(value, 1));
            } else {
                // 1440 twips per inch. For example, 192 pixels at 96 DPI gives 2880 twips;
                // Math.max keeps the size at least 1.
                elPict.getWidth().setValue(Math.max(elPict.getPixelWidth() * 1440 / dpiX, 1));
            }
            if (attributes != null && attributes.containsKey("height")) {
                int value = Integer.parseInt((String) attributes.get("height"));
                elPict.getHeight().setValue(Math.max(value, 1));
            } else {
                elPict.getHeight().setValue(Math.max(elPict.getPixelHeight() * 1440 / dpiY, 1));
            }
        }
        if (attributes != null) {
            // do this even on image reuse
            String size = (String) attributes.get("image-size");
            if (size != null && !size.equals("specified")) {
                if (size.equals("specified-width")) {
                    // if specified-width, base height on ratio of real width:real height to specified-width
                    int height = elPict.getPixelHeight() * elPict.getWidth().getValue() / elPict.getPixelWidth();
                    elPict.getHeight().setValue(Math.max(height, 1));
                } else if (size.equals("specified-height")) {
                    // if specified-height, base width on ratio of real width:real height to specified-height
                    int width = elPict.getPixelWidth() * elPict.getHeight().getValue() / elPict.getPixelHeight();
                    elPict.getWidth().setValue(Math.max(width, 1));
                } else if (size.equals("fill-width"))
                    ; // size is left as is
                else { // any other value - use the actual size.
                    elPict.getWidth().setValue(Math.max(elPict.getPixelWidth() * 1440 / dpiX, 1));
                    elPict.getHeight().setValue(Math.max(elPict.getPixelHeight() * 1440 / dpiY, 1));
                }
            }

            // Wrap, alignment and position apply only to new pictures; a template picture keeps
            // its own layout.
            if (!isExisting) {      // these are not taken from the template.
                if (attributes.containsKey("wrap")) {
                    if (attributes.get("wrap").equals("FRONT")) {
                        elPict.getzIndex().setValue(1);
                        elPict.getWrap().setValue((byte) 110);
                    } else if (attributes.get("wrap").equals("BEHIND")) {
                        elPict.getzIndex().setValue(-1);
                        elPict.getWrap().setValue((byte) 110);
                    } else if (attributes.get("wrap").equals("SQUARE"))
                        elPict.getWrap().setValue((byte) 115);
                }
                if (attributes.containsKey(("horz-align"))) {
                    String align = (String) attributes.get(("horz-align"));
                    if (align.equals("left"))
                        elPict.getPositionHorizontal().setValue('l');
                    else if (align.equals("center"))
                        elPict.getPositionHorizontal().setValue('c');
                    else if (align.equals("right"))
                        elPict.getPositionHorizontal().setValue('r');
                }
                if (attributes.containsKey("vert-align")) {
                    String align = (String) attributes.get("vert-align");
                    if (align.equals("top"))
                        elPict.getPositionVertical().setValue('t');
                    else if (align.equals("center"))
                        elPict.getPositionVertical().setValue('c');
                    else if (align.equals("bottom"))
                        elPict.getPositionVertical().setValue('b');
                }

                if (attributes.containsKey("horz-position")) {
                    String position = (String) attributes.get("horz-position");
                    if (position.equals("column"))
                        elPict.getPositionHorizontalRelative().setValue((byte) 10);
                    else if (position.equals("inline"))
                        elPict.getPositionHorizontalRelative().setValue((byte) 0);
                    else if (position.equals("margin"))
                        elPict.getPositionHorizontalRelative().setValue((byte) 1);
                    else if (position.equals("page"))
                        elPict.getPositionHorizontalRelative().setValue((byte) 2);
                }
                if (attributes.containsKey("vert-position")) {
                    String position = (String) attributes.get("vert-position");
                    if (position.equals("inline"))
                        elPict.getPositionVerticalRelative().setValue((byte) 0);
                    else if (position.equals("line"))
                        elPict.getPositionVerticalRelative().setValue((byte) 21);
                    else if (position.equals("margin"))
                        elPict.getPositionVerticalRelative().setValue((byte) 1);
                    else if (position.equals("page"))
                        elPict.getPositionVerticalRelative().setValue((byte) 2);
                    else if (position.equals("para"))
                        elPict.getPositionVerticalRelative().setValue((byte) 20);
                }
            }
        }
        return elPict;
    }
}
