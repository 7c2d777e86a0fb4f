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
    // or "true" is true, and other non-numeric text than "false" throws.
    Boolean bandCol = null;
    Boolean bandRow = null;
    Boolean firstRow = null;
    Boolean lastRow = null;
    Boolean firstCol = null;
    Boolean lastCol = null;
    Boolean rtl = null;
    if (atts.getAttribute("bandCol") != null)
      bandCol = isOn(atts.getAttribute("bandCol"));
    if (atts.getAttribute("bandRow") != null)
      bandRow = isOn(atts.getAttribute("bandRow"));
    if (atts.getAttribute("firstRow") != null)
      firstRow = isOn(atts.getAttribute("firstRow"));
    if (atts.getAttribute("lastRow") != null)
      lastRow = isOn(atts.getAttribute("lastRow"));
    if (atts.getAttribute("firstCol") != null)
      firstCol = isOn(atts.getAttribute("firstCol"));
    if (atts.getAttribute("lastCol") != null)
      lastCol = isOn(atts.getAttribute("lastCol"));
    if (atts.getAttribute("rtl") != null)
      rtl = isOn(atts.getAttribute("rtl"));

    // An absent flag keeps the default of a new TableStyleProps. bandRow sets both horizontal
    // bands and bandCol both vertical bands.
    parser.tableStyleProps = new TableStyleProps();
    if (firstCol != null)
      parser.tableStyleProps.firstCol = firstCol;
    if (firstRow != null)
      parser.tableStyleProps.firstRow = firstRow;
    if (lastCol != null)
      parser.tableStyleProps.lastCol = lastCol;
    if (lastRow != null)
      parser.tableStyleProps.lastRow = lastRow;
    if (bandRow != null) {
      parser.tableStyleProps.band1Horz = bandRow;
      parser.tableStyleProps.band2Horz = bandRow;
    }
    if (bandCol != null) {
      parser.tableStyleProps.band1Vert = bandCol;
      parser.tableStyleProps.band2Vert = bandCol;
    }
    if (rtl != null)
      parser.tableStyleProps.rtl = rtl;

    parser.tblPrNode = parser.elementStack.getLast();
    // The same node is added under tblNode and under the graphic data item that
    // TblHandler added.
    parser.tblNode.addChild(parser.tblPrNode);
    ((GraphicFrameShape) parser.currentShape).getGraphicContainer().getGraphicData().getLastItem().setTableProperties(parser.tblPrNode);

    // tableProps is the table's own object, so the tblPr children change the table directly.
    parser.currentRenderState().tableProps = parser.currentRenderState().table.getProps();

    parser.setHandlers(PptxParser.tblPrHandlers);
  }

  private static boolean isOn(String val) {
    return "true".equals(val) || (!"false".equals(val) && Integer.parseInt(val) == 1);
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
      parser.currentRenderState().table.setTblPr(PptxParser.toXmlElement(parser.tblPrNode));

      parser.currentRenderState().table.getProps().setTblStyleProps(parser.tableStyleProps);

      if (!parser.currentRenderState().table.getProps().getStyle().isSet()) {
        // no style in the table, so assign the default style.
        parser.currentRenderState().table.getProps().getStyle().setValue("evsavo-default");
        // A table (type 3) style named evsavo-default carries the default table styles.
        ParaStyle defaultStyle = new ParaStyle(parser.document);
        defaultStyle.setName("evsavo-default");
        defaultStyle.setId("evsavo-default");
        defaultStyle.setStyleType(ParaStyle.TABLE);
        String paraStyleId = parser.document.getHeader().addImportStyle(defaultStyle);
        ParaStyle paraStyle = parser.document.getHeader().getStyle(paraStyleId);
        paraStyle.setTblStyles(PptxParser.defaultTableStyles);
      }
    }
}
