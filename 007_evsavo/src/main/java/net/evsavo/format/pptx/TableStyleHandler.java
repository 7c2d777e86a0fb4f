package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 * Reads the a:tblPr flags into the table style properties.
 */
class TableStyleHandler extends ElementHandler {
  /**
   * Handle the starting of an element.
   *
   * @param parser  the parser doing this processing.
   * @param eName   The element type name
   * @param atts    The attributes attached to the element, if any
   */
  @Override
  public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
    // A flag stays null when its attribute is absent, so unset is kept apart from false. Only "1"
    // is true, and non-numeric text throws.
    Boolean bandCol = null;
    Boolean bandRow = null;
    Boolean firstRow = null;
    Boolean lastRow = null;
    Boolean firstCol = null;
    Boolean lastCol = null;
    Boolean rtl = null;
    if (atts.getAttribute("bandCol") != null)
      bandCol = Integer.parseInt(atts.getAttribute("bandCol")) == 1;
    if (atts.getAttribute("bandRow") != null)
      bandRow = Integer.parseInt(atts.getAttribute("bandRow")) == 1;
    if (atts.getAttribute("firstRow") != null)
      firstRow = Integer.parseInt(atts.getAttribute("firstRow")) == 1;
    if (atts.getAttribute("lastRow") != null)
      lastRow = Integer.parseInt(atts.getAttribute("lastRow")) == 1;
    if (atts.getAttribute("firstCol") != null)
      firstCol = Integer.parseInt(atts.getAttribute("firstCol")) == 1;
    if (atts.getAttribute("lastCol") != null)
      lastCol = Integer.parseInt(atts.getAttribute("lastCol")) == 1;
    if (atts.getAttribute("rtl") != null)
      rtl = Integer.parseInt(atts.getAttribute("rtl")) == 1;

    // The constructor order differs from the declaration order above: firstCol, firstRow, lastCol,
    // lastRow, bandRow, bandCol, rtl.
    parser.tableStyleProps = new TableStyleProps(firstCol, firstRow, lastCol, lastRow, bandRow, bandCol, rtl);

    parser.cNvPrNode = parser.elementStack.getLast();
    // The same node is added under nvPrNode and under the graphic data item that
    // GraphicFrameHandler2 added.
    parser.nvPrNode.addChild(parser.cNvPrNode);
    ((GraphicFrameShape) parser.currentShape).getGraphicContainer().getGraphicData().getLastItem().addChild(parser.cNvPrNode);

    // tableProps is the table's own object, so setStyled and the tblPr children change the table
    // directly.
    parser.currentRenderState().tableProps = parser.currentRenderState().table.getTableProps();
    parser.currentRenderState().tableProps.setStyled(true);

    parser.setHandlers(PptxParser.tblPrHandlers);
  }

    /**
     * End the element. Remember, endElement doesn't occur until after endElement in handling a child element.
     *
     * @param parser  the parser doing this processing.
     * @param eName   The element type name
     * @throws TinyException if there is an error.
     */
  @Override
    void endElement(final PptxParser parser, final String eName) throws TinyException, WordMLException {
      // This runs after the tblPr children, so any style name they set is seen below.
      parser.currentRenderState().table.setStyleNode(parser.cNvPrNode);

      parser.currentRenderState().table.getTableProps().styleProps = parser.tableStyleProps;

      if (parser.currentRenderState().table.getTableProps().getStyleName() == null) {
        // no style in the table, so assign the default style.
        parser.currentRenderState().table.getTableProps().setStyleName("evsavo-default");
        // The cast below depends on ParaStyle.create with type 3 returning a TableStyle.
        String paraStyleId = parser.document.getStyleSheet().addStyle(
                ParaStyle.create(parser.document, "evsavo-default", 3));
        TableStyle paraStyle = (TableStyle) parser.document.getStyleSheet().getStyle(paraStyleId);
        paraStyle.setDefaults(PptxParser.defaultTableStyles);
      }
    }
}
