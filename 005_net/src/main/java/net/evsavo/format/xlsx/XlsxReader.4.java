package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.XlsNumberFormat;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.BaseReader;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.wordml.WordMLException;

/**
 * Reads workbook and drawing XML through per-element control objects. Finished anchored drawings
 * are collected in drawings.
 */
public class XlsxReader extends BaseReader {

// nested control classes on the parser -- one per element the reader handles,
// each holding the callbacks fired on start / text / end of its element
private static class ExcelDrawing {

    /**
     * Positions start at zero and the picture's left and right padding at 0.
     */
    public ExcelDrawing()
    {
        picture.getPositionHorizontalRelative().setValue((byte) 2);
        picture.getPositionVerticalRelative().setValue((byte) 2);
        picture.getPadding().getLeft().setValue(0);
        picture.getPadding().getRight().setValue(0);
        topLeft = new PointInt(0, 0);
        size = new PointInt(0, 0);
        offset = new PointInt(0, 0);
        drawing = null;
    }


    public String name;
    public ElementPict picture = new ElementPict();
    public PointInt topLeft, size, offset;
    ElementDrawing drawing;
}

/**
 * Base for all element handlers, with every callback a no-op so subclasses override only what they
 * use.
 */
private static class XlsxControl {

    void onStart(XlsxReader parser, String name, OfficeMLAttributes atts) throws WordMLException, TinyException {
    }

    void handleText(XlsxReader parser, String text, String str) throws WordMLException {
    }

    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
    }
}

private static class excel_fontControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        // The new font's number is its zero-based index in the workbook font list. After the third
        // addFont getNumFonts() is 3, so the font gets 2.
        parser.getDocument().getHeader().getWorkbook().addFont();
        parser.getDocument().getHeader().getWorkbook().getLastFont().getFont()
            .setNum(parser.getDocument().getHeader().getWorkbook().getNumFonts() - 1);
        parser.pushControls(pictureMap);
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        // This runs at the element's end, after any child elements have been read, so the font is
        // imported with whatever they set.
        FontAttributes font = parser.getDocument().getHeader()
            .addImportFont(parser.getDocument().getHeader().getWorkbook().getLastFont().getFont());
        // take the workbook font's family if the imported font still has family 8
        int family = parser.getDocument().getHeader().getWorkbook().getLastFont().getFont().getFamily();
        if ((family != 8) && (font.getFamily() == 8))
            font.setFamily(family);
    
    }}

private static class excel_fontsControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(importFontMap);
    }}

private static class excel_numFmtControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        // While a table style is being read, the number format goes to that style and not to the
        // workbook list. numFmtId must be numeric in both branches.
        if (parser.tableStyle != null)
        {
            int id = Integer.parseInt(atts.get("numFmtId"));
            String format = net.evsavo.util.NumberFormatter.convertFromNativeOffice(atts.get("formatCode"));
            XlsNumberFormat nf = new XlsNumberFormat(id, format);
            parser.tableStyle.setNumberFormat(nf);
        }
        else
            parser.getDocument().getHeader().getWorkbook()
                .addNumberFormat(Integer.parseInt(atts.get("numFmtId")),
                                 net.evsavo.util.NumberFormatter.convertFromNativeOffice(atts.get("formatCode")));
    }}

private static class excel_numFmtsControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(externalLinkMap);
    }}

private static class excel_chartControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String fullName, OfficeMLAttributes atts) throws WordMLException {
        try
        {
            // shape and chart point at the same new object, built around the current picture. From
            // here the anchor's end sees chart as set.
            parser.shape = parser.chart = new ElementChartNative(parser.picture, parser.document);
            String rId = atts.get("r:id");
            // The r:id is resolved through the drawing's relationships, and its target is joined
            // to "xl/drawings/".
            String chartPath = net.evsavo.util.FileUtils.joinPath("xl/drawings/", parser.reader.getDrawingRelationship((Object) rId).getTarget());
            byte[] content = parser.reader.getPartContents(chartPath);
            // A missing or empty chart part leaves the chart XML unset, but its relationships are
            // still read.
            if (content != null && content.length > 0)
            {
                String contentStr = new String(content, "UTF8");
                parser.chart.setChartXmlString(contentStr);
                parser.chart.setAxisTitles();
                parser.chart.set_rId(rId);
            }
            String relsPath = net.evsavo.util.FileUtils.toBackslashes(chartPath);
            int pos = relsPath.lastIndexOf('\\');
            // The relationships part sits in a "_rels" folder beside the chart, with ".rels"
            // added, so "a\b\chart1.xml" becomes "a\b\_rels\chart1.xml.rels". The path needs at
            // least one backslash, since with none lastIndexOf gives -1 and substring(0, -1)
            // throws.
            relsPath = relsPath.substring(0, pos) + "\\_rels" + relsPath.substring(pos) + ".rels";
            byte[] relsContent = parser.reader.getPartContents(relsPath);
            if (relsContent != null)
            {
                String relsContentStr = new String(relsContent, "UTF8");
                parser.chart.setChartRels(net.evsavo.util.FileUtils.toBackslashes(relsPath), relsContentStr);
                XmlDocument chartRelsDoc = null;
                try
                {
                    // A parse failure is rethrown unchecked, so it does not reach the
                    // TinyException handler below and escapes this method as is.
                    chartRelsDoc = XmlDocument.parse(new ByteArrayInputStream(relsContent));
                }
                catch (TinyException e)
                {
                    throw new RuntimeException(e.getMessage(), e);
                }

                for (Iterator iterator = chartRelsDoc.selectNodesNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships",
                                                                     "//ns:Relationship").iterator(); iterator.hasNext();)
                {
                    XmlElement2 node = (XmlElement2)iterator.next();
                    // rId first holds the relationship Type and is then reused for its Id. Only
                    // user-shape and image relationships are kept and the rest are skipped.
                    rId = node.getAttributeByName("Type");
                    String target;
                    if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(rId))
                    {
                        rId = node.getAttributeByName("Id");
                        chartPath = node.getAttributeByName("Target");
                        target = net.evsavo.util.FileUtils.joinPath("xl/charts/", chartPath);
                        content = parser.reader.getPartContents(target);
                        // User shapes are kept as UTF-8 text, while images below are kept as raw
                        // bytes. The user-shapes part must exist here, since its contents are
                        // decoded without a null check.
                        String value = new String(content, "UTF8");
                        parser.chart.setChartDrawingPart(new ElementChartNative.ChartDrawingPart(rId, target, value));
                    }
                    else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(rId))
                    {
                        rId = node.getAttributeByName("Id");
                        chartPath = node.getAttributeByName("Target");
                        target = net.evsavo.util.FileUtils.joinPath("xl/charts/", chartPath);
                        content = parser.reader.getPartContents(target);
                        parser.chart.addImagePart(new ElementChartNative.ImagePart(rId, target, content));
                    }
                }

            }
        }
        catch (UnsupportedEncodingException e)
        {
            // "UTF8" is a charset alias Java accepts. The catch is required because String(byte[],
            // String) declares this exception.
            throw new WordMLException(e, 2, parser.getPartName(), parser.position);
        }
        catch (TinyException e)
        {
            throw new WordMLException(e, 2, parser.getPartName(), parser.position);
        }
    }
}

private static class excel_graphicDataControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(colIndexMap);
    }}

private static class excel_graphicControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(colMap);
    }
}

private static class excel_graphicFrameControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(charPropsMap);
    }}

private static class excel_blipControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        parser.assign(atts.get("r:embed"), true);
    }}

private static class excel_blipFillControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(charMap);
    }}

private static class excel_cNvPrControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        // descr is preferred over name. With neither, the current name and picture name stay as
        // they were.
        String name = atts.get("descr");
        if (name == null)
            name = atts.get("name");
        if (name != null)
        {
            parser.currentName = name;
            parser.picture.setName(name);
        }
        else
            Checks.trap();
    }}

private static class excel_nvPicPrControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(cellFormatMap);
    }}

private static class excel_picControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(cellMap);
    }}

private static class excel_xdr_rowOffControl extends XlsxControl {

    @Override
    void handleText(XlsxReader parser, String e, String chars) throws WordMLException {
        xdrRowOff = Integer.parseInt(chars);
    }}

private static class excel_xdr_rowControl extends XlsxControl {

    @Override
    void handleText(XlsxReader parser, String e, String chars) throws WordMLException {
        xdrRow = Integer.parseInt(chars);
    }}

private static class excel_xdr_colOffControl extends XlsxControl {

    @Override
    void handleText(XlsxReader parser, String e, String chars) throws WordMLException {
        xdrColOff = Integer.parseInt(chars);
    }}

private static class excel_xdr_colControl extends XlsxControl {

    @Override
    void handleText(XlsxReader parser, String e, String chars) throws WordMLException {
        xdrCol = Integer.parseInt(chars);
    }}

private static class extControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String tag, OfficeMLAttributes atts) {
        // The four anchor fields are static and reused by every anchor, so they are zeroed before
        // each use. Otherwise values from an earlier anchor would carry into this one.
        XlsxReader.xdrCol = xdrColOff = xdrRow = xdrRowOff = 0;
        // cx and cy are required and in EMU. Integer.parseInt throws on a missing or non-numeric
        // value.
        int width = Integer.parseInt(atts.get("cx"));
        parser.shape.getWidth().setValue(OfficeMLReader.emuToTwips(width));
        int height = Integer.parseInt(atts.get("cy"));
        parser.shape.getHeight().setValue(OfficeMLReader.emuToTwips(height));
    }}

private static class excel_toControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        // Zeroed first so any col, row or offset child left out of this element counts as 0.
        XlsxReader.xdrCol = xdrColOff = xdrRow = xdrRowOff = 0;
        parser.pushControls(causeMap);
    }

    @Override
    void endElement(XlsxReader parser, String tag) throws TinyException, WordMLException {
        // Size holds the end cell's column and row as read, not a count of cells spanned. The
        // offsets are converted from EMU to twips.
        parser.currentDrawing.size.x = xdrCol;
        parser.currentDrawing.size.y = xdrRow;
        parser.currentDrawing.offset.x = OfficeMLReader.emuToTwips(xdrColOff);
        parser.currentDrawing.offset.y = OfficeMLReader.emuToTwips(xdrRowOff);
    }}

private static class excel_fromControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        XlsxReader.xdrCol = xdrColOff = xdrRow = xdrRowOff = 0;
        parser.pushControls(bytesMap);
    }

    @Override
    void endElement(XlsxReader parser, String tag) throws TinyException, WordMLException {
        // The start cell becomes topLeft, and the EMU offsets within that cell become the shape's
        // left and top in twips.
        parser.currentDrawing.topLeft.x = xdrCol;
        parser.currentDrawing.topLeft.y = xdrRow;
        parser.shape.getPositionHorizontalRelative().setValue((byte) 10);
        parser.shape.getPositionVerticalRelative().setValue((byte) 20);
        parser.shape.getLeft().setValue(OfficeMLReader.emuToTwips(xdrColOff));
        parser.shape.getTop().setValue(OfficeMLReader.emuToTwips(xdrRowOff));
    }}

private static class excel_twoCellAnchorControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        parser.pushControls(bottomMap);
        parser.currentDrawing = new ExcelDrawing();
        parser.currentDrawing.name = parser.reader.getPartPath();
        parser.shape = parser.picture = parser.currentDrawing.picture;
        parser.shape.getzIndex().setValue(1);
        parser.shape.getWrap().setValue((byte) 110);
        // The raw XML is captured only at the top level, so an anchor that turns out to hold
        // neither chart nor usable picture can be written back unchanged.
        if (parser.nesting == 0)
            try
            {
                parser.saxHandler.startFragment();
            }
            catch (IOException exp)
            {
                throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
            }
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        try
        {
            // A chart outranks a plain picture and replaces it as the drawing's picture. Either
            // way the captured XML is dropped because the drawing is kept instead. Only an anchor
            // with neither has its raw XML appended, and only at nesting 0.
            if (parser.chart != null)
            {
                if (parser.nesting == 0)
                    parser.saxHandler.discardFragment();
                parser.currentDrawing.picture = parser.chart;
                parser.drawings.add(parser.currentDrawing);
            }
            else if (parser.picture.isLegit())
            {
                if (parser.nesting == 0)
                    parser.saxHandler.discardFragment();
                parser.drawings.add(parser.currentDrawing);
            }
            else if (parser.nesting == 0)
            {
                String pictText = parser.saxHandler.endFragment();
                parser.append(pictText);
            }
            // State is cleared only at nesting 0, so a nested anchor's end leaves the enclosing
            // drawing's fields in place.
            if (parser.nesting == 0)
            {
                parser.currentDrawing = null;
                parser.shape = parser.picture = null;
                parser.currentName = null;
                parser.chart = null;
            }
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }}

private static class oneCellAnchorControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        // Same flow as the two-cell anchor: capture at nesting 0, then keep a chart or picture as
        // a drawing or write the raw XML back.
        parser.pushControls(borderMap);
        parser.currentDrawing = new ExcelDrawing();
        parser.currentDrawing.name = parser.reader.getPartPath();
        parser.shape = parser.picture = parser.currentDrawing.picture;
        parser.shape.getzIndex().setValue(1);
        parser.shape.getWrap().setValue((byte) 110);
        if (parser.nesting == 0)
            try
            {
                parser.saxHandler.startFragment();
            }
            catch (IOException exp)
            {
                throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
            }
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        try
        {
            if (parser.chart != null)
            {
                if (parser.nesting == 0)
                    parser.saxHandler.discardFragment();
                parser.currentDrawing.picture = parser.chart;
                parser.drawings.add(parser.currentDrawing);
            }
            else if (parser.picture.isLegit())
            {
                if (parser.nesting == 0)
                    parser.saxHandler.discardFragment();
                parser.drawings.add(parser.currentDrawing);
            }
            else if (parser.nesting == 0)
            {
                String pictText = parser.saxHandler.endFragment();
                parser.append(pictText);
            }
            if (parser.nesting == 0)
            {
                parser.currentDrawing = null;
                parser.shape = parser.picture = null;
                parser.currentName = null;
                parser.chart = null;
            }
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }}

private static class wsDr_ChoiceControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        parser.pushControls(bodyMap);
    }}

private static class wsDr_AlternateContentControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        parser.pushControls(boldMap);
        try
        {
            parser.saxHandler.startFragment();
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }

    @Override
    void endElement(XlsxReader parser, String tag) throws TinyException, WordMLException {
        try
        {
            // Unlike the anchors, this always appends the whole captured fragment and clears the
            // drawing state, whatever nesting is.
            String pictText = parser.saxHandler.endFragment();
            parser.append(pictText);
            parser.currentDrawing = null;
            parser.shape = parser.picture = null;
            parser.currentName = null;
            parser.chart = null;
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }}

private static class pivotCacheControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        // cacheId is required and must be numeric. The r:id is stored as given, even when null.
        int cachedId = Integer.parseInt(atts.get("cacheId"));
        String id = atts.get("r:id");
        parser.getDocument().getHeader().getWorkbook().addPivotCache(new PivotCache(cachedId, id));
    }}

private static class workbookPivotCachesControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(ltrMap);
    }}

private static class workbookProtectionControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes att) throws WordMLException {
        try
        {
            parser.saxHandler.startFragment();
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        try
        {
            // The captured raw XML of the whole element is stored as the protection value.
            String text = parser.saxHandler.endFragment();
            parser.getDocument().getHeader().getWorkbook().getWorkbookProtection().setValue(text);
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }}

private static class definedNameControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes att) {
        parser.definedName = new ElementWorkbook.DefinedName(att.get("name"));
        String nameStr = att.get("localSheetId");
        // localSheetId is optional. When absent it stays unset, and the shift in
        // definedNamesControl skips the name.
        if (nameStr != null)
            parser.definedName.getLocalSheetId().setValue(Integer.parseInt(nameStr));
        nameStr = att.get("hidden");
        // Only "1" or "true" mark the name hidden, and any other value sets it to false. An absent
        // attribute leaves hidden unset.
        if (nameStr != null)
            parser.definedName.getHidden().setValue(nameStr.equals("1") || nameStr.equals("true"));
        parser.getDocument().getHeader().getWorkbook().addDefinedName(parser.definedName);
    }

    /**
     * Element text can arrive in several calls, so each piece is appended to the value so far.
     */
    @Override
    void handleText(XlsxReader parser, String str, String text) throws WordMLException {
        parser.definedName.setValue(parser.definedName.getValue() + text);
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        // Cleared so text outside a defined name is never added to the last one.
        parser.definedName = null;
    }}

private static class definedNamesControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String tag, OfficeMLAttributes atts) {
        parser.pushControls(addCellMap);
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        // A type of -1 leaves every defined name as read. Otherwise each sheet-local name whose
        // localSheetId is at or above type moves down by one. With type 2, ids 3 and 2 become 2
        // and 1 and id 1 stays.
        if (parser.type == -1)
            return;
        Iterator iter = parser.getDocument().getHeader().getWorkbook().definedNamesIterator();
        while (iter.hasNext())
        {
            ElementWorkbook.DefinedName defName = (ElementWorkbook.DefinedName)iter.next();
            if ((defName.getLocalSheetId().isSet()) && (defName.getLocalSheetId().getValue() >= parser.type))
                defName.getLocalSheetId().setValue(defName.getLocalSheetId().getValue() - 1);
        }
    }}

/**
 * Shared scratch values for the anchor currently being read. Col and row are cell indexes and the
 * offsets are in EMU.
 */
private static int xdrCol;
private static int xdrColOff;
private static int xdrRow;
private static int xdrRowOff;
private Document document;
private XmlSaxHandler saxHandler;
private boolean fontsSeen;
private Map styleMap;
private float defaultCharWidth = 111.5F;
private ElementWorkbook.DefinedName definedName;
private int position;
private ArrayList drawings;
/**
 * -1 means unset. For type, -1 makes definedNamesControl leave sheet ids alone.
 */
private int topIndex = -1;
private int type = -1;
private boolean hasValue;
private int width = 0;
private ElementBlock shape;
private ElementPict picture;
private ElementChartNative chart;
public Relationship relationship;
private ExcelDrawing currentDrawing;
private String currentName;
private Map activeMap;
private int nesting = 0;
protected int level;
OpcPackageReader reader;
private String startText;
private String lastText;
private boolean first = true;
private static Map colMap;
private static Map colIndexMap;
private static Map charPropsMap;
private static Map charMap;
private static Map cellFormatMap;
private static Map cellMap;
private static Map bottomMap;
private static Map borderMap;
private static Map boldMap;
private static Map bodyMap;
private static Map pictureMap;
private static Map bytesMap;
private static Map causeMap;
private static Map equalsMap;
private static Map appendMap;
private static Map externalLinkMap;
private static Map assignMap;
private static Map parseIntMap;
private static Map importFontMap;
private static Map addCellMap;
private static Map addMap;
private static Map ltrMap;
private static Map familyMap;
private static Map fontMap;
private static Map headerMap;
private static Map heightMap;
private static Map leftMap;
public ArrayList dxfStyles;
public TableStyle tableStyle;

}
