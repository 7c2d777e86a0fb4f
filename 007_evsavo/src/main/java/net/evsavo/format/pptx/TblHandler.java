/*
 * Turns a DrawingML table into a floating ElementTable. On open it hangs the a:tbl node under the
 * graphic frame's a:graphicData, adds a new item to the frame's graphic data and switches to the
 * table handler set, while cell handlers fill the table held in the current render state. On close
 * it positions the table at the shape's a:off offset and derives widths and vertical merges from
 * the grid columns. It then pops the render state and adds the table to the slide body or to the
 * template's shapes.
 */
package net.evsavo.format.pptx;

import java.util.Arrays;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.util.Units;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a:tbl within a graphic frame and adds the finished table to the slide or template.
 */
class TblHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        // tblNode holds the a:tbl so TblGridHandler and TableStyleHandler can attach children.
        // currentShape must be a GraphicFrameShape.
        parser.tblNode = parser.elementStack.getLast();
        ((GraphicFrameShape) parser.currentShape).getGraphic().findDescendant("a:graphicData").addChild(parser.tblNode);

        ((GraphicFrameShape) parser.currentShape).getGraphicContainer().getGraphicData().addItem();

        parser.setHandlers(PptxParser.tblHandlers);
    }

    /**
     * End the element. Remember, endElement doesn't occur until after startElement in handling a child element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @throws TinyException if there is an error.
     */
    @Override
    void endElement(final PptxParser parser, final String eName) throws TinyException, WordMLException {
        // Offsets come in EMU from the shape's a:off and are converted to twips. A missing x or y
        // throws.
        XmlElement2 ndOff = parser.currentShape.getTransform().findDescendant("a:off");
        // Both offsets are parsed as int, so a non-numeric value throws NumberFormatException.
        int a_offx = Integer.parseInt(ndOff.getAttribute("x").getValue());
        int a_offy = Integer.parseInt(ndOff.getAttribute("y").getValue());
        // The same twips values go to the position fields here and to the left and top values
        // below.
        parser.currentRenderState().table.setXPos(Units.emuToTwips((float) a_offx));
        parser.currentRenderState().table.setYPos(Units.emuToTwips((float) a_offy));
        // The layout places an absolutely positioned table at its left and top, as a textbox.
        parser.currentRenderState().table.getLeft().setValue(Units.emuToTwips((float) a_offx));
        parser.currentRenderState().table.getTop().setValue(Units.emuToTwips((float) a_offy));
        // Only the left margin is zeroed here. All four paddings are zeroed a few steps later.
        parser.currentRenderState().table.getProps().getLeftMargin().setWidthAndTwips(0);

        // The table floats at the a:off position, with fixed wrap and anchor codes and zero indent
        // and margins.
        parser.currentRenderState().table.getWrap().setValue((byte) 110);
        parser.currentRenderState().table.getPositionHorizontalRelative().setValue((byte) 2);
        parser.currentRenderState().table.getPositionVerticalRelative().setValue((byte) 2);
        parser.currentRenderState().table.getProps().setPadding(0, 0, 0, 0);

        parser.currentRenderState().table.setAbsPositioned(true);
        parser.currentRenderState().table.setName(parser.currentShape.getName());

        parser.currentRenderState().table.setShapeParser(parser.shapeTree);

        // With zero rows this returns before popRenderState, before the table is added and before
        // shapeCounter and tblNode are touched.
        if (parser.currentRenderState().table.getNumRows() == 0)
            // we do not import anything with 0 rows.
            return;

        // Grid columns become column widths. An empty grid trips the assertion.
        for (int ind = 0; ind < parser.currentRenderState().gridColWidths.size(); ind++)
            parser.currentRenderState().table.getProps().addGridCol(parser.currentRenderState().gridColWidths.get(ind));
        // The check reads getGridCols, so columns already present in the props also satisfy it.
        if (parser.currentRenderState().table.getProps().getGridCols().size() == 0)
            AssertException._assert(false);

        // computeCellSpans must run after the grid columns are added, because every table, row and
        // cell width it sets is summed from them.
        ElementCell[] vmerges = computeCellSpans(parser.currentRenderState().table);

        // These are merges that were still open at the bottom row, so their last cell ends them.
        for (ElementCell aLast : vmerges)
            if (aLast != null)
                aLast.setLastVertMerged(true);

        // The table is read before popRenderState, because the pop changes which state
        // currentRenderState returns. The table then goes into the outer state.
        ElementTable table = parser.currentRenderState().table;
        parser.popRenderState();

        // After the pop, currentRenderState is the enclosing state, so a Slide's table joins that
        // state's list body.
        if (parser.ownerContext instanceof Slide)
            parser.currentRenderState().listBody.add(table);
        else {
            // Any owner that is not a Slide must be a SlideTemplate, or the cast throws
            // ClassCastException.
            SlideTemplate template = (SlideTemplate) parser.ownerContext;
            template.getShapes().add(table);
        }

        // shapeCounter and tblNode change only on this path. The zero-row return above leaves both
        // as they were.
        parser.shapeCounter--;
        parser.tblNode = null;
    }

    /**
     * Compute all the vertical merges (vertical spanning) and widths for the table.
     *
     * @param table the table
     * @return an array of all the merges to be flagged at the end of the table processing.
     */
    private ElementCell[] computeCellSpans(ElementTable table) {
        // The table width is the sum of the column widths, for example 1440 + 2880 = 4320.
        int tableWidth = 0;
        // Grid columns come back as objects, hence the Integer casts. A column that is not an
        // Integer throws ClassCastException.
        for (int cellInd = 0; cellInd < table.getProps().getGridCols().size(); cellInd++)
            tableWidth += (Integer) table.getProps().getGridCols().get(cellInd);
        table.getProps().getWidth().setWidthAndTwips(tableWidth);

        // start[i] is the head cell of the merge open in slot i, and last[i] is its lowest cell so
        // far. Both arrays have one entry per grid column.
        ElementCell[] start = new ElementCell[table.getProps().getGridCols().size()];
        Arrays.fill(start, null);
        ElementCell[] last = new ElementCell[table.getProps().getGridCols().size()];
        Arrays.fill(last, null);

        // Rows are processed top to bottom, which the merge tracking relies on: a continuation
        // links only to a head seen in an earlier row.
        for (int rowInd = 0; rowInd < table.getNumRows(); rowInd++) {
            ElementRow row = table.getRow(rowInd);
            // With widths 1000, 2000, 3000, gridBefore 1 and gridAfter 1, widthBefore is 1000,
            // widthAfter is 3000 and the row width is 6000 - 1000 - 3000 = 2000.
            int twipsBefore = 0;
            // A gridBefore larger than the column count makes get throw IndexOutOfBoundsException.
            for (int ind = 0; ind < row.getProps().getCellsBefore(); ind++)
                twipsBefore += (Integer) table.getProps().getGridCols().get(ind);
            row.getProps().setTwipsBefore(twipsBefore);

            int twipsAfter = 0;
            // The loop starts at the column count minus gridAfter, so it sums the trailing
            // gridAfter columns.
            for (int ind = table.getProps().getGridCols().size() - row.getProps().getCellsAfter(); ind < table.getProps().getGridCols().size(); ind++)
                twipsAfter += (Integer) table.getProps().getGridCols().get(ind);
            row.getProps().setTwipsAfter(twipsAfter);

            // A row with no gridBefore or gridAfter gets the full table width.
            row.getProps().getWidth().setWidthTwips(tableWidth - twipsBefore - twipsAfter);

            // widOn skips the gridBefore columns, while cellPos counts slots from 0.
            int widOn = row.getProps().getCellsBefore();
            // Because cellPos ignores gridBefore, merge slots line up by cell order within the
            // row, not by grid column.
            int cellPos = 0;
            for (int cellOn = 0; cellOn < row.getNumCells(); cellOn++) {
                ElementCell cell = row.getCell(cellOn);
                int twips = 0;
                // The cell width sums gridSpan columns starting at widOn. A span past the last
                // column throws IndexOutOfBoundsException.
                for (int ind = 0; ind < cell.getNumHorzMerge(); ind++)
                    twips += (Integer) table.getProps().getGridCols().get(widOn++);
                // Example: gridSpan 2 at widOn 1 over widths 1000, 2000, 3000 sums 2000 + 3000 =
                // 5000 and leaves widOn at 3.
                cell.getProps().getWidth().setWidthAndTwips(twips);
                // A preferred width with no type becomes 'd', and every 'd' cell takes the
                // computed width.
                if (!cell.getProps().getWidth().getType().isSet())
                    cell.getProps().getWidth().getType().setValue('d');
                if (cell.getProps().getWidth().getType().getValue() == 'd')
                    cell.getProps().getWidth().setWidthAndTwips(twips);

                // rowSpan -1 continues the open merge in this slot. Any other value ends it by
                // flagging the previous cell as the merge end.
                if (start[cellPos] != null)
                    if (cell.getNumVertMerged() != -1) {
                        // the last one is the last one.
                        last[cellPos].setLastVertMerged(true);
                        // Clearing both slots lets a rowSpan cell met later in this slot open a
                        // fresh merge.
                        last[cellPos] = null;
                        start[cellPos] = null;
                    } else {
                        // continue the merge started above
                        cell.setVertMergeParent(start[cellPos]);
                        // Continuation cells get rowSpan 0, and the start cell grows by one each
                        // time: three stacked cells leave it at 3.
                        cell.setNumVertMerged(0);
                        // last follows the merge downward, so the lowest continuation is the one
                        // flagged when the merge ends.
                        last[cellPos] = cell;
                        // The rowSpan attribute value itself is not used. The head's count starts
                        // at 1 and grows by one for each vMerge continuation below it.
                        start[cellPos].setNumVertMerged(start[cellPos].getNumVertMerged() + 1);
                    }

                // Only rowSpan 1 opens a possible merge. A -1 cell with no open start is left as
                // it is.
                if (cell.getNumVertMerged() == 1) {
                    // This runs after the end check, so a rowSpan cell that closed the merge above
                    // opens the next merge in the same slot at once.
                    last[cellPos] = cell;
                    start[cellPos] = cell;
                }

                // A spanning cell takes gridSpan slots, but only its first slot tracks merges.
                cellPos += cell.getNumHorzMerge();
            }
        }

        // Each entry is the lowest cell of a merge still open at the last row, or null.
        return last;
    }

}
