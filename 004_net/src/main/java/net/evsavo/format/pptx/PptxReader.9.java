package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.AttributeList;
import net.evsavo.document.AttributeReader;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementPresentation;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.GraphicFrame;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Property;
import net.evsavo.document.PropertyItem;
import net.evsavo.document.Style;
import net.evsavo.document.XmlAttribute;
import net.evsavo.document.pptElementPic;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;
import net.evsavo.util.AssertException;

public class PptxReader implements ColorRef {
    private static Map attributeHandlers = new HashMap();
    private static Map assignControls, clearControls, equalsControls, attrListControls, childrenControls, propsControls, tagNameControls, valueControls, xfrmControls,
            hasNextControls, intValueControls, iteratorControls, lengthControls, listIteratorControls, nextControls, parseIntControls, leftControls, padBottomControls,
            padLeftControls, padRightControls, padTopControls, posFromXControls, posFromYControls, topControls, valueSetControls, wrapControls, sizeControls;

    private static Map shapeHandlers;
    private static Map textHandlers;

    private static Map childControls, nestedControls, innerControls, subControls;

    private static Map runPropControls, cellBorderControls, tableRowControls, gridColControls, extraControls;


    private int depth;

    private ElementPresentation presentation = new ElementPresentation();

    private int fontIndex = 0;

    private Property savedProperty;

    public Property tableProps;

    /**
     * The default callbacks do nothing, so subclasses override only the events they handle.
     */
    private static class PptxControl {
        void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes)
                throws WordMlException {
        }

        void handleText(PptxReader fg, String elementName, String text)
                throws WordMlException {
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_headEndControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            getCurrentProperty(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_custDashControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            getCurrentProperty(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_bevelControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            getCurrentProperty(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_ln_x_Control extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            setCurrentProperty(fg, (Property) getCurrentNode(fg));
            setLnActive(fg, true);
            pushControl(fg, lnXControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            // The line property collected since startElement2 is attached to the current cell's
            // tcPr.
            getDocPos(fg).cell.getTcPr().add(getCurrentProperty(fg));
            setLnActive(fg, false);
        }
    }


    private static class ppt_tcPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            pushControl(fg, tcPrControl());
            getDocPos(fg).cell.setTcPr((Property) getCurrentNode(fg));
            // Border and fill updates go to the parent style's cell properties while a style is
            // being read, else to the cell's own.
            if (getParentStyle(fg) != null) {
                getDocPos(fg).cellProps = getParentStyle(fg).cellProps();
            } else {
                getDocPos(fg).cellProps = getDocPos(fg).cell.getProps();
            }
        }


        void endElement2(PptxReader fg, String elementName) {


            Property tcPr = getDocPos(fg).cell.getTcPr();
            if (tcPr != null) {
                Property fillProp;
                RgbColor rgb;
                fillProp = (Property) tcPr.getChild("a:solidFill");

                // For each a:srgbClr or a:schemeClr child, the colour is registered in the style
                // sheet and set as the background. A later child overwrites an earlier one.
                if (fillProp != null)
                    for (ListIterator fpI = fillProp.getChildren().listIterator(); fpI.hasNext(); ) {
                        Property p = (Property) fpI.next();
                        if (p.getTagName().equals("a:srgbClr")) {
                            XmlAttribute attr = p.getAttrList().getAttribute("val");
                            rgb = new RgbColor(attr.getValue());

                            getDocument(fg).getStyleSheet().addColor(rgb);
                            getDocPos(fg).cell.getProps().getBackground().setColor(rgb);
                        } else if (p.getTagName().equals("a:schemeClr")) {
                            rgb = resolveSchemeColor(fg, p);
                            getDocument(fg).getStyleSheet().addColor(rgb);
                            getDocPos(fg).cell.getProps().getBackground().setColor(rgb);
                        }
                    }
            }

            Property r1, r2, r3, r4;
            r1 = (Property) tcPr.getChild("a:lnL");
            r2 = (Property) tcPr.getChild("a:lnR");
            r3 = (Property) tcPr.getChild("a:lnT");
            r4 = (Property) tcPr.getChild("a:lnB");

            // All four borders are reset to a new border.
            getDocPos(fg).cellProps.getLeftBorder().assign(newBorder());
            getDocPos(fg).cellProps.getRightBorder().assign(newBorder());
            getDocPos(fg).cellProps.getTopBorder().assign(newBorder());
            getDocPos(fg).cellProps.getBottomBorder().assign(newBorder());
            // Cleared so no later element writes into this cell's properties.
            getDocPos(fg).cellProps = null;
        }
    }

    private static class ppt_tcControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            String hMerge, vMerge;
            hMerge = attributes.getValue("hMerge");
            vMerge = attributes.getValue("vMerge");

            // The flag is reset for every tc, so one merged cell does not leak into the next.
            setHMerged(fg, false);
            // A horizontally merged continuation returns before any control or position is pushed.
            // endElement2 checks the same flag and so skips the pop.
            if ("1".equals(hMerge)) {
                setHMerged(fg, true);
                return;
            }

            pushControl(fg, tcControl());
            ElementCell cell = new ElementCell();


            String gridSpan = attributes.getValue("gridSpan");
            // A missing or empty gridSpan leaves the cell's default span.
            if (gridSpan != null && gridSpan.length() > 0)
                cell.setNumHorzMerge(Integer.parseInt(gridSpan));

            Style style;
            // When the table names a style, the cell starts from that style's cell properties.
            if (getDocPos(fg).table.getProps().getStyle() != null) {
                style = getDocument(fg).getStyleSheet().getStyle(getDocPos(fg).table.getProps().getStyle());
                cell.getProps().assign(style.cellProps());
            }

            getDocPos(fg).row.addCell(cell);

            // Pushed after the cell is attached to the row and before the position is pointed at
            // the cell; endElement2 pops it.
            pushDocPos(fg, getDocPos(fg));

            getDocPos(fg).cell = cell;
            getDocPos(fg).container = cell.getBody();
            getDocPos(fg).charCount = 5;
        }

        void endElement2(PptxReader fg, String elementName) {
            if (isHMerged(fg)) {
                return;
            }

            // A vertical merge continuation (-1) holds at most two items, which are discarded.
            if (getDocPos(fg).cell.getNumVertMerged() == -1) {
                // a vertically merged cell should be empty, so clear whatever it holds
                AssertException._assert(getDocPos(fg).container.size() <= 2);
                getDocPos(fg).container.clear();
            }
            popDocPos(fg);
        }
    }

    private static class ppt_trControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            pushControl(fg, trControl());
            getDocPos(fg).row = new ElementRow();
            getDocPos(fg).table.addRow(getDocPos(fg).row);

            String h = attributes.getValue("h");
            // The h attribute is required; a missing or non-numeric value throws
            // NumberFormatException.
            int twips = scaleToTwips(Integer.parseInt(h));
            getDocPos(fg).row.getProps().getHeight().setValue(twips);
        }

        void endElement2(PptxReader fg, String elementName) {
            // Cleared so a cell outside a row has no stale row to join.
            getDocPos(fg).row = null;
        }
    }

    private static class ppt_gridColControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            String w = attributes.getValue("w");
            int width = scaleToTwips(new Integer(Integer.parseInt(w)).intValue());
            // Widths are appended in document order; at table end this list becomes the table's
            // cell widths.
            getDocPos(fg).rows.add(new Integer(width));
            pushControl(fg, gridColControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_tblGridControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            pushControl(fg, tblGridControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_tblStyleIdControl extends PptxControl {
        public void handleText(PptxReader fg, String elementName, String elementText) {
            PropertyItem property = (PropertyItem) getCurrentNode(fg);
            property.addText(elementText);
            getTblPr(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            setInTblStyleId(fg, false);
        }
    }

    private static class ppt_tblPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);

            // fg.tableProps must already hold the a:tbl property set by ppt_tblControl.
            fg.tableProps.add(property);
            // Table-level settings go to the parent style while a style is read, else to the table
            // being built; auto-fit is always switched on.
            if (getParentStyle(fg) != null)
                getDocPos(fg).tableProps = getParentStyle(fg).tableProps();
            else
                getDocPos(fg).tableProps = getDocPos(fg).table.getProps();
            getDocPos(fg).tableProps.getIsAutoFit().setValue(true);
            setTblPr(fg, property);
            pushControl(fg, tblPrControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            getDocPos(fg).table.setTblPr(getTblPr(fg));
        }
    }

    private static class ppt_tblControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);

            // Requires the a:graphicData property, which ppt_graphicDataControl adds when that
            // element starts.
            new ElementTagIndex(((GraphicFrame) getGraphicFrame(fg)).getGraphic()).findFirstByTag("a:graphicData").add(property);
            // Kept so tblPr can attach under a:tbl; cleared when the table ends.
            fg.tableProps = property;
            pushControl(fg, tblControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            Property xfrm = (Property) getGraphicFrame(fg).getXfrm();

            ElementTagIndex ei = new ElementTagIndex(xfrm);
            AttributeList atList = ei.findFirstByTag("a:off").getAttrList();
            AttributeReader attrReader = new AttributeReader(atList);
            // The a:off and a:ext children must exist with numeric attributes; otherwise
            // findFirstByTag or parseInt fails.
            int x = Integer.parseInt(attrReader.getAttributeValue("x"));
            int y = Integer.parseInt(attrReader.getAttributeValue("y"));

            atList = ei.findFirstByTag("a:ext").getAttrList();
            attrReader = new AttributeReader(atList);
            int cx = Integer.parseInt(attrReader.getAttributeValue("cx"));
            int cy = Integer.parseInt(attrReader.getAttributeValue("cy"));

            // The offsets are converted with scaleToTwips before use, and the table is placed
            // absolutely with zero padding and left margin.
            getDocPos(fg).table.setLeft(scaleToTwips(x));
            getDocPos(fg).table.setTop(scaleToTwips(y));
            getDocPos(fg).table.getProps().getLeftMargin().setValue(0);

            getDocPos(fg).table.setWrap(3);
            getDocPos(fg).table.setPosFromX(1);
            getDocPos(fg).table.setPosFromY(1);
            getDocPos(fg).table.setPadLeft(0);
            getDocPos(fg).table.setPadRight(0);
            getDocPos(fg).table.setPadTop(0);
            getDocPos(fg).table.setPadBottom(0);
            getDocPos(fg).table.setAbsPositioned(true);
            getDocPos(fg).table.setNvGraphicFramePr(getGraphicFrame(fg).getNonVisPr());
            getDocPos(fg).table.setSpTree(getShapeTree(fg));

            ElementTable table = getDocPos(fg).table;


            // A table with no rows gets no widths and is not added to any container.
            if (table.getNumRows() == 0)
                return;

            table.getProps().setCellWidths(getDocPos(fg).rows);


            // With no tblGrid widths the assertion fires, then widths are computed from the cells
            // instead.
            if (table.getProps().getCellWidths().length == 0) {
                AssertException._assert(false);
                table.calculateCellWidths(false);
            }


            // Blocks still open at the last row never meet a closing cell, so their final
            // continuation is marked here.
            ElementCell[] prevCols = applyCellWidths(table);
            for (int col = 0; col < prevCols.length; col++)
                if (prevCols[col] != null)
                    prevCols[col].setLastVertMerged(true);

            // The pop must come before the add. The table then lands in the container that was
            // current before graphicData pushed the table position.
            popDocPos(fg);
            getDocPos(fg).container.add(table);
            endTable(fg);
            fg.tableProps = null;
        }

        /**
         * Sums the grid column widths into the table width and sizes each row and cell from them.
         * With grid widths 1000, 2000 and 1500 the table is 4500 wide. A row with one cell before
         * and one after gets twipsBefore 1000, twipsAfter 1500 and a width of 2000. Returns, per
         * column, the last continuation cell of any vertical merge still open after the final row.
         */
        private ElementCell[] applyCellWidths(ElementTable table) {
            int[] colWidths = table.getProps().getCellWidths();
            int tableWidth = 0;
            for (int col = 0; col < colWidths.length; col++)
                tableWidth += colWidths[col];
            table.getProps().setWidth(tableWidth);

            ElementCell[] prevCols = new ElementCell[colWidths.length];
            Arrays.fill(prevCols, null);
            ElementCell[] prevColsOrig = new ElementCell[colWidths.length];
            Arrays.fill(prevColsOrig, null);


            for (int row = 0; row < table.getNumRows(); row++) {
                ElementRow curRow = table.getRow(row);
                int twipsBefore = 0, twipsAfter = 0;
                for (int col = 0; col < curRow.getProps().getCellsBefore(); col++)
                    twipsBefore += colWidths[col];
                curRow.getProps().setTwipsBefore(twipsBefore);
                for (int col = (colWidths.length - curRow.getProps().getCellsAfter()); col < colWidths.length; col++)
                    twipsAfter += colWidths[col];
                curRow.getProps().setTwipsAfter(twipsAfter);
                int rowWidth = tableWidth - twipsBefore - twipsAfter;
                curRow.getProps().setWidth(rowWidth);

                int colRef = curRow.getProps().getCellsBefore(), colIndex = 0;
                for (int cell = 0; cell < curRow.getNumCells(); cell++) {
                    ElementCell ec = curRow.getCell(cell);
                    int cellWidth = 0;
                    // A cell spans getNumHorzMerge() grid columns starting at colRef. With
                    // gridSpan 2 at colRef 0 and the widths above, the cell is 3000 wide. Spans
                    // that run past the tblGrid column count throw ArrayIndexOutOfBoundsException.
                    for (int naltMergedCells = 0; naltMergedCells < ec.getNumHorzMerge(); naltMergedCells++)
                        cellWidth += colWidths[colRef++];
                    ec.getProps().setWidth(cellWidth);
                    if (ec.getProps().getWidthType() == 3)
                        ec.getProps().setPrefWidth(cellWidth);

                    // This check runs before the block-start test below. A cell that ends one
                    // vertical merge can then start the next in the same pass.
                    if (prevCols[colIndex] != null) {
                        // A cell not marked -1 closes the block, and the previous continuation
                        // becomes its last member. A -1 cell joins the block: it points at the
                        // first cell, is reset to 0, and the first cell's count grows by one.
                        if (ec.getNumVertMerged() != -1) {
                            // ends vmerged block
                            prevColsOrig[colIndex].setLastVertMerged(true);
                            prevColsOrig[colIndex] = null;
                            prevCols[colIndex] = null;
                        } else {
                            ec.setVertMergeParent(prevCols[colIndex]);
                            ec.setNumVertMerged(0);
                            prevColsOrig[colIndex] = ec;
                            prevCols[colIndex].setNumVertMerged(prevCols[colIndex].getNumVertMerged() + 1);
                        }
                    }

                    // A count of 1 marks the first cell of a new vertical merge; both trackers
                    // start from it.
                    if (ec.getNumVertMerged() == 1) {
                        // first of new vmerged block
                        prevColsOrig[colIndex] = ec;
                        prevCols[colIndex] = ec;
                    }

                    colIndex += ec.getNumHorzMerge();
                }
            }
            return prevColsOrig;
        }
    }

    private static class ppt_graphicDataControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            ((GraphicFrame) getGraphicFrame(fg)).getGraphic().add(property);

            // Only the table URI pushes a document position and starts a table;
            // tblControl.endElement2 pops it. A graphicData without a uri attribute throws
            // NullPointerException here.
            if (attributes.getValue("uri").equals(("http://schemas.openxmlformats.org/drawingml/2006/table"))) {
                pushDocPos(fg, getDocPos(fg));
                getDocPos(fg).table = new ElementTable();
                getDocPos(fg).rows = new ArrayList();
                getDocPos(fg).table.setLevel(getTableLevel(fg));
            }

            pushControl(fg, graphicDataControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_graphicControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            ((GraphicFrame) getGraphicFrame(fg)).setGraphic(property);
            pushControl(fg, graphicControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_p_xfrmControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            ((GraphicFrame) getGraphicFrame(fg)).setXfrm(property);
            pushControl(fg, pXfrmControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_nvGraphicFramePrControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            getGraphicFrame(fg).setNonVisPr(property);
            pushControl(fg, nvGraphicFramePrControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_cNvGraphicFramePrControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            getGraphicFrame(fg).getNonVisPr().add(property);
            pushControl(fg, cNvGraphicFramePrControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_graphicFrameLocksControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            // Requires p:cNvGraphicFramePr to have been added to the non-visual properties
            // already.
            new ElementTagIndex(getGraphicFrame(fg).getNonVisPr()).findFirstByTag("p:cNvGraphicFramePr").add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class ppt_graphicFrameControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            setInGraphicFrame(fg, true);
            // Later nvGraphicFramePr, xfrm and graphic children attach to this new frame.
            setGraphicFrame(fg, getShapeTree(fg).newGraphicFrame());
            pushControl(fg, graphicFrameControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            setInGraphicFrame(fg, false);
        }
    }

    private static class tileControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            getBlipFillList(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }

    private static class duoToneControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            // The duotone is attached to the blip only when the current element is a:blip.
            if (fg.getCurrentElement(fg).equals("a:blip"))
                getBlipProperty(fg).add(property);
            pushControl(fg, duoToneControls());
            setInDuoTone(fg, true);
            setDuoToneProperty(fg, property);
        }

        void endElement2(PptxReader fg, String elementName) throws TinyException, WordMlException {
            setInDuoTone(fg, false);
        }

    }

    private static class picBlipControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            pushControl(fg, picBlipControls());
            setBlipProperty(fg, property);
            getBlipFillList(fg).add(getBlipProperty(fg));
            // For a picture frame the blip image is loaded with true, and the frame is replaced by
            // the result of addPic.
            if (getGraphicFrame(fg) instanceof pptElementPic) {
                loadBlipImage(fg, attributes.getValue("r:embed"), true);
                setGraphicFrame(fg, getShapeTree(fg).addPic((pptElementPic) getGraphicFrame(fg), getGraphicFrame(fg).getDescr(), getGraphicFrame(fg).getRid(), getImageRel(fg)));
            } else
                loadBlipImage(fg, attributes.getValue("r:embed"), false);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            // Cleared so elements after the blip no longer attach to it.
            setBlipProperty(fg, null);
        }
    }

    private static class fillRectControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            getStretchProperty(fg).add(property);
        }
    }

    private static class stretchControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            getBlipFillList(fg).add(property);
            // Held so a nested fillRect attaches under this stretch.
            setStretchProperty(fg, property);
            pushControl(fg, stretchControls());
        }
    }
}
