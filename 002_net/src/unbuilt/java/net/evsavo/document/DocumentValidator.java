/*
 * Walks a document's element lists and throws IllegalArgumentException at the first inconsistency:
 * a font size below 1, a non-char element after a type-6 element, a paragraph laid out far off the
 * page or pointing at a missing list, or a malformed table. validate checks the main body and then
 * the body of each enabled header/footer slot. Each list goes through validateElements, which
 * hands every table to validateTable, and validateTable in turn calls validateElements on each
 * cell body, so the checks recurse into nested tables. All three methods return at once when
 * TraceException.TRACE_AVAIL is false.
 */
package net.evsavo.document;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.env.TraceException;

/**
 * Consistency checks on a document's element tree. The checks only run when tracing is available.
 */
public class DocumentValidator {
    /**
     * doc.getHeader() supplies the document settings used for list lookups; the main body is
     * checked first, then each header/footer body.
     */
    public static void validate(final SubDocument doc) {
        if (!TraceException.TRACE_AVAIL) {
            return;
        }
        validateElements(doc.getHeader(), doc.getBody(), true);
        // Slots 0 through 7 are checked by index, and the body of any slot whose isEnabled is
        // false is skipped.
        for (int i = 0; i < 8; ++i) {
            final HeaderFooter h = doc.getHeader().getSection().getHeader(i);
            if (h.isEnabled()) {
                validateElements(doc.getHeader(), h.getBody(), false);
            }
        }
    }

    public static void validateElements(final DocumentSettings docSettings, final LinkedList body, final boolean allowTable) {
        if (!TraceException.TRACE_AVAIL) {
            return;
        }
        // lastChar becomes true after a type-6 element and demands that the next checked element
        // be an ElementChar; a Section or a type-3 element clears it. start stays true until the
        // first non-Section element that is not type 10.
        boolean lastChar = false;
        boolean start = true;
        final ListIterator i = body.listIterator();
        while (i.hasNext()) {
            final Element e = (Element) i.next();
            if (e instanceof Section) {
                lastChar = false;
            } else {
                // Leading type-10 elements are skipped with no checks at all; once another
                // non-Section element has been seen, later type-10 elements are checked like the
                // rest.
                if (start && e.getType() == 10) {
                    continue;
                }
                start = false;
                if (e instanceof ElementChar) {
                    final ElementChar e2 = (ElementChar) e;
                    // All three font size slots, indexes 0 to 2, must be at least 1; for example,
                    // a size of 0 in slot 2 throws "FontSize[2]=0".
                    for (int j = 0; j < 3; ++j) {
                        if (e2.getFontSize(j).getValue() < 1) {
                            throw new IllegalArgumentException("FontSize[" + j + "]=" + e2.getFontSize(j).getValue());
                        }
                    }
                }
                // Breaks of kind 1, 2 or 3, body holders and marks are passed over before the
                // lastChar test, so they may sit between a type-6 element and its char without
                // error, and they leave lastChar unchanged.
                if ((e.getType() == 1 && (((ElementBreak) e).getBreak() == 1 || ((ElementBreak) e).getBreak() == 3 || ((ElementBreak) e).getBreak() == 2)) || e instanceof BodyHolder || e instanceof ElementMark) {
                    continue;
                }
                if (lastChar && !(e instanceof ElementChar)) {
                    // i.nextIndex() is already one past e, so a fault at list index 4 is reported
                    // as element 5.
                    throw new IllegalArgumentException("missing a char at element" + i.nextIndex());
                }
                if (e instanceof ElementTable) {
                    validateTable(docSettings, (ElementTable) e);
                }
                if (e instanceof ElementPara) {
                    if (((ElementPara) e).getNumPages() > 0) {
                        final Rectangle r = ((ElementPara) e).getLastRect();
                        // Only paragraphs laid out on at least one page are checked, and their
                        // last rectangle may start up to 1440 units left of or above the origin; x
                        // = -1441 throws.
                        if (r.x < -1440 || r.y < -1440) {
                            throw new IllegalArgumentException("para is off page, x=" + r.x + ", y=" + r.y);
                        }
                    }
                    // A set list index must resolve to a list in the document settings, and the
                    // paragraph's list level must name an existing sublist of that list.
                    if (((ElementPara) e).getListIndex().isSet()) {
                        final ListDefinition list = docSettings.getListForIndex(((ElementPara) e).getListIndex().getValue());
                        if (list == null) {
                            throw new IllegalArgumentException("para uses nonexistent list at element" + i.nextIndex());
                        }
                        if (list.getSublist(((ElementPara) e).getListLevel().getValue()) == null) {
                            throw new IllegalArgumentException("para uses nonexistent sublist at element" + i.nextIndex());
                        }
                    }
                }
                // Only types 6 and 3 change lastChar; every other type leaves it as it was.
                switch (e.getType()) {
                    case 6: {
                        lastChar = true;
                        break;
                    }
                    case 3: {
                        lastChar = false;
                        break;
                    }
                }
            }
        }
    }

    public static void validateTable(final DocumentSettings docSettings, final ElementTable table) {
        if (!TraceException.TRACE_AVAIL) {
            return;
        }
        // Under the alternative template an empty table is accepted and the method returns;
        // otherwise it throws. Only the last row is tested for having zero cells.
        if (table.getNumRows() == 0) {
            if (!docSettings.isAltTemplate()) {
                throw new IllegalArgumentException("empty table");
            }
            return;
        } else if (table.getLastRow().getNumCells() == 0 && !docSettings.isAltTemplate()) {
            throw new IllegalArgumentException("empty rows");
        }
        // Records the cells that start a vertical merge. Cells are visited row by row, left to
        // right, so a merge parent must come earlier in that order to be found here.
        final Map m = new HashMap();
        for (int i = 0; i < table.getNumRows(); ++i) {
            final ElementRow row = table.getRow(i);
            for (int j = 0; j < row.getNumCells(); ++j) {
                final ElementCell cell = row.getCell(j);
                // A cell that names a merge parent must find that parent among the merge-start
                // cells already seen.
                if (cell.getVertMergeParent() != null && !m.containsKey(cell.getVertMergeParent())) {
                    throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + i + "," + j);
                }
                if (cell.isFirstVertMerged()) {
                    m.put(cell, cell);
                }
                // The parent must report both isVertMerged and isFirstVertMerged;
                // TraceException.trace() runs before each throw from here on.
                if (cell.getVertMergeParent() != null && (!cell.getVertMergeParent().isVertMerged() || !cell.getVertMergeParent().isFirstVertMerged())) {
                    TraceException.trace();
                    throw new IllegalArgumentException("cell [" + i + "," + j + " is a mergee at but it's parent is not marked merge start");
                }
                // Width units 0 are rejected outright. For any other unit except 1 the width must
                // be non-zero, so units 2 with width 0 throws while units 1 with width 0 passes.
                if (cell.getProps().getWidthUnits() == 0) {
                    TraceException.trace();
                    throw new IllegalArgumentException("WIDTH_UNITS_USE_CELL width cell at " + i + "," + j);
                }
                if (cell.getProps().getWidthUnits() != 1 && cell.getProps().getWidth() == 0) {
                    TraceException.trace();
                    throw new IllegalArgumentException("0 width cell at " + i + "," + j);
                }
                // A merge continuation cell must have an empty body and a merged count of 0; only
                // cells that are not continuations get their bodies validated, and under the
                // alternative template they are not validated at all.
                if (cell.getVertMergeParent() != null) {
                    if (cell.getBody().size() > 0) {
                        TraceException.trace();
                        throw new IllegalArgumentException("vert-mergee cell with body at " + i + "," + j);
                    }
                    if (cell.getNumVertMerged() != 0) {
                        TraceException.trace();
                        throw new IllegalArgumentException("vert-mergee cell with numMerged > 0 at " + i + "," + j);
                    }
                } else {
                    if (docSettings.isAltTemplate()) {
                        continue;
                    }
                    validateElements(docSettings, cell.getBody(), cell.getCellType() != 0);
                }
            }
        }
    }
}
