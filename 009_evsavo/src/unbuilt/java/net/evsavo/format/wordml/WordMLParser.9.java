/*
 * Converts WordprocessingML parts of an Office package into a Document model through a set of
 * small Handler classes, each reacting to the start, text or end of one kind of XML element. Every
 * handler is a stateless static class that receives the WordMLParser and changes that parser's
 * state: the current shape or group shape, the shape state's block, pict, chart or drawing, the
 * current container's elements and toggles, and the document header. Some handlers pass another
 * handler table to registerImageIds as they start. The picture and description handlers record
 * currentName, which the chart handler reads later to choose between a tag-driven chart and a
 * native chart. Chart and diagram handlers read more parts through packageFile, and imageIds keeps
 * each image part from being added to the header more than once.
 */
package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.Label;
import net.evsavo.document.element.drawing.NamedChartHolder;
import net.evsavo.document.element.drawing.Note;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.NodeList;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.DrawingMLParser;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.IoUtils;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.StringUtils2;

/**
 * The nested handlers keep no fields of their own, so one instance of each can serve every
 * element; everything they change is reached through the parser argument.
 */
public class WordMLParser extends OpenXmlFormat {
        /**
         * Static handler tables keyed by tag name; several of them are handed to registerImageIds
         * by the handlers below.
         */
        private static Map<String, Handler> picHandlers;
        private static Map<String, Handler> chartHandlers2;
        private static Map<String, Handler> chartHandlers;
        private static Map<String, Handler> drawingHandlers2;
        private static Map<String, Handler> startHandlers;
        private static Map<String, Handler> picTags;
        private static Map<String, Handler> compatHandlers;
        private static Map<String, Handler> shapeHandlers;
        private static Map<String, Handler> drawingHandlers3;
        private static Map<String, Handler> combinedTags;
        /**
         * Target model; handlers write header data such as title, keywords, word count,
         * compatibility mode, images, user shapes and extra parts into its header.
         */
        protected Document document;
        /**
         * Last picture or image name seen; PictHandler and ImageDescrHandler set it, and
         * ChartHandler parses it to decide which chart element to build, so it carries over
         * between elements.
         */
        private String currentName;
        /**
         * Source package; handlers use it to resolve relationship ids to targets and to read raw
         * part bytes.
         */
        protected OfficePackage packageFile;

        // handler that takes no action for its tags
        private static class IgnoreHandler extends Handler {
        }

        private static class DrawingHandler extends Handler {
            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    TinyException, WordMLException {
                // Needs a current shape; handleEnd assumes the Label attached here is still the
                // shape's line info when it stores the text.
                ElementShape shape = parser.getShape();
                shape.setLineInfo(new Label());
                flush(parser);
            }

            @Override
            void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
                ElementShape shape = parser.getShape();
                // Stores the result of readText in the Label that handleStart attached, so the
                // start and end callbacks must come in that order for the same shape.
                shape.getLineInfo().setText(readText(parser));
            }
        }

        private static class DrawingRefHandler extends Handler {
            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    TinyException, WordMLException {
                ElementShape shape = parser.getShape();
                // The idx attribute becomes the holder's name; if the attribute is absent the
                // holder is named with null.
                String name = attributes.get("idx");
                NamedChartHolder chartHolder = new NamedChartHolder(name);
                // The holder goes both into the shape's style reference, where it stays, and into
                // the parser's working list of chart holders.
                shape.getStyleRef().addNamedChart(chartHolder);
                parser.getChartHolders().add(chartHolder);
                parser.registerImageIds(colorTags);
            }

            @Override
            void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
                // Empties the whole working list, not only the holder added by this element; the
                // holders stay attached to the shape's style reference.
                parser.getChartHolders().clear();
            }
        }

        private static class HyperlinkHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                String dest = attributes.get("w:dest");
                String bookmark = attributes.get("w:bookmark");
                ElementLink link;
                // An empty attribute counts as absent; a non-empty w:dest takes priority over
                // w:bookmark, and the second constructor argument is 0 for a destination and 1 for
                // a bookmark.
                if (dest != null && dest.length() > 0) {
                    link = new ElementLink(dest, 0);
                } else if (bookmark != null && bookmark.length() > 0) {
                    link = new ElementLink(attributes.get("w:bookmark"), 1);
                } else {
                    // With neither attribute, _assert(false) is called, and if it returns, a
                    // placeholder link of kind 0 is still added so the ElementLinkEnd from
                    // handleEnd has a start to pair with.
                    AssertException._assert(false);
                    link = new ElementLink("http://localhost", 0);
                }
                parser.getContainer().elements.add(link);
            }

            @Override
            void handleEnd(WordMLParser parser, String tag) {
                // Closes the link started in handleStart; the elements between the two markers
                // make up the link's content.
                parser.getContainer().elements.add(new ElementLinkEnd());
            }
        }

        private static class OleObjectHandler extends Handler {
            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    TinyException, WordMLException {
                String id = attributes.get("r:id");
                // The relationship id is stored on the textbox and its part loaded only when the
                // id is non-empty.
                if (id != null && id.length() > 0) {
                    parser.getShapeState().textbox.setRelationshipId(id);
                    parser.loadPart(id);
                }
                String prog = attributes.get("ProgID");
                // ProgID is set whether or not the attribute is present, so a missing ProgID sets
                // the name to null.
                parser.getShapeState().textbox.setName2(prog);
            }
        }

        private static class CompatibilityModeHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                String name = attributes.get("w:name");
                String val = attributes.get("w:val");
                // Matches w:name case-insensitively, so a name such as CompatibilityMode also
                // qualifies; other settings and a missing value are ignored.
                if (name == null || !name.toLowerCase().equals("compatibilitymode"))
                    return; // not what we are looking for
                if (val == null)
                    return;

                // A non-numeric w:val makes Integer.parseInt throw NumberFormatException, which is
                // not caught here.
                parser.document.getHeader().getCompatibilityMode().setValue(Integer.parseInt(val));
            }
        }

        private static class ItalicHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                String val = attributes.get("w:val");
                // Only off, false and 0 turn the property off; any other value, such as 1 or true,
                // turns it on, and a missing w:val uses ToggleProp.TOGGLE. The non-short-circuit |
                // gives the same result as || here.
                if (val != null)
                    parser.getContainer().toggles.setToggle(new ToggleProp(!(val.equals("off") | val.equals("false") | val.equals("0"))));
                else
                    parser.getContainer().toggles.setToggle(ToggleProp.TOGGLE);
            }
        }

        private static class BoolToggleTag extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                String value = attributes.get("w:val");
                boolean enabled;

                // A missing w:val counts as enabled; only off, false or 0 disable the property.
                if (value != null && (value.equals("off") || value.equals("false") || value.equals("0")))
                    enabled = false;
                else
                    enabled = true;
                // Enabling sets flag 2. Disabling resets the flag to 0 only when it is currently
                // 2, so a different flag set by another property survives; checking for null first
                // keeps the comparison with 2 from unboxing a null.
                if (enabled)
                    parser.getContainer().toggles.setFlag(2);
                else if (parser.getContainer().toggles.getFlag() != null && parser.getContainer().toggles.getFlag() == 2)
                    parser.getContainer().toggles.setFlag(0);
            }
        }

        private static class AppendPrefixHandler2 extends Handler {
            @Override
            public void handleText(WordMLParser parser, String tag, String text) {
                // handleText can run more than once for one element, and each chunk is appended to
                // the existing title rather than replacing it.
                parser.document.getHeader().setTitle((parser.document.getHeader().getTitle() + text));
            }
        }

        private static class AppendSuffixHandler extends Handler {
            @Override
            public void handleText(WordMLParser parser, String tag, String text) {
                // Appends each text chunk to the existing keywords in the order it arrives.
                parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + text);
            }
        }

        private static class FontSizeHandler extends Handler {
            @Override
            public void handleText(WordMLParser parser, String tag, String text) {
                try {
                    // The text is parsed as a float and truncated toward zero into the header's
                    // word count, e.g. 12.7 becomes 12.
                    float word = Float.parseFloat(text);
                    parser.document.getHeader().setWordCount((int) word);
                } catch (NumberFormatException ex) {
                    // On non-numeric text the error is reported and the previous word count stays.
                    Diagnostics.reportError();
                }
            }
        }

        private static class ParseState2 {
            /**
             * Integer codes for the state field; 0 is the starting value.
             */
            private static final int STATE_IDLE = 0;
            private static final int STATE_TEXT = 1;
            private static final int KIND_SEPARATE = 2;
            private static final int STATE_END = 3;

            private int state = STATE_IDLE;
            private boolean active = false;

            private ParseState2() {
            }

            /**
             * Copies both fields from the parent, so a nested state starts as the enclosing one
             * was.
             */
            private ParseState2(ParseState2 parent) {
                this.state = parent.state;
                this.active = parent.active;
            }
        }

        private static class PictHandler extends Handler {
            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    TinyException, WordMLException {
                ElementPict pict;
                Object temp = null;
                // Picks the target in priority order: the current shape, then the group shape,
                // then the shape state's pict.
                if (parser.getShape() != null)
                    pict = parser.getShape();
                else if (parser.getGroupShape() != null)
                    pict = parser.getGroupShape();
                else
                    pict = parser.getShapeState().pict;

                Diagnostics.check(pict == null);

                // The name is recorded both on the picture and in currentName, where ChartHandler
                // looks for it later.
                if (attributes.containsKey("name")) {
                    parser.currentName = attributes.get("name");
                    pict.setName2(parser.currentName);
                }

                // A Note for the fill text is created only for a shape or group shape; the plain
                // pict fallback gets no Note and its text is not read in handleEnd.
                if (parser.getShape() != null) {
                    parser.getShape().setFillInfo(new Note());
                    flush(parser);
                } else if (parser.getGroupShape() != null) {
                    parser.getGroupShape().setFillInfo(new Note());
                    flush(parser);
                }

            }

            @Override
            void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
                // Uses the same shape-first priority as handleStart; for a group shape the text is
                // stored through getGroupFillInfo.
                if (parser.getShape() != null) {
                    parser.getShape().getFillInfo().setText(readText(parser));
                } else if (parser.getGroupShape() != null) {
                    parser.getGroupShape().getGroupFillInfo().setText(readText(parser));
                }
            }
        }

        private static class ElementStartHandler2 extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                parser.registerImageIds(compatHandlers);
            }
        }

        private static class ElementEndHandler2 extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                parser.registerImageIds(picTags);
            }
        }

        private static class DrawingMLHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    TinyException {
                // A separate DrawingML parser reads from the same package so relationship ids
                // resolve against it.
                DrawingMLParser dmlParser = new DrawingMLParser(parser.packageFile);
                String file;

                // The four relationship attributes r:dm, r:lo, r:qs and r:cs are added in this
                // fixed order, each with the shared document header; a missing attribute passes
                // null to addFile.
                file = attributes.get("r:dm");
                dmlParser.addFile(file, parser.document.getHeader(), true);

                file = attributes.get("r:lo");
                dmlParser.addFile(file, parser.document.getHeader(), true);

                file = attributes.get("r:qs");
                dmlParser.addFile(file, parser.document.getHeader(), true);

                file = attributes.get("r:cs");
                dmlParser.addFile(file, parser.document.getHeader(), true);

                // The drawing is read only after all four parts have been added.
                parser.getShapeState().drawing = dmlParser.getDrawing();
            }
        }

        private static class ChartHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    WordMLException {
                // a name that parses as a tag selects ElementChart instead of ElementChartNative
                boolean importimage = false;
                try {
                    // If currentName parses to a non-null tag, an ElementChart is built; a null
                    // result or a TagException leads to the ElementChartNative path.
                    BaseTag chartTag = BaseTag.factory(parser.currentName, 0, true);
                    if (chartTag != null)
                        importimage = true;
                } catch (TagException e) {
                }

                if (importimage) {
                    // The new chart is stored both as the shape state's block, which the wrap and
                    // position handlers later change, and as its chart.
                    parser.getShapeState().block = parser.getShapeState().chart = new ElementChart(parser.getShapeState().pict);

                    String relId = attributes.get("r:id");
                    // Relationship targets are relative to the word folder, e.g. target
                    // charts/chart1.xml gives word/charts/chart1.xml.
                    String partName = "word/" + parser.packageFile.findRelationship(relId).getTarget();

                    try {
                        byte[] data = parser.packageFile.getPartBytes(partName);
                        // A missing or empty chart part leaves the chart with null XML and no
                        // relationships.
                        if (data == null || data.length == 0) {
                            parser.getShapeState().chart.setChartXml(null);
                        } else {
                            parser.getShapeState().chart.setChartXml(new String(data, "UTF8"));
                            // load the rels data
                            partName = IoUtils.toBackslashes(partName);
                            int pos = partName.lastIndexOf('\\');
                            // Builds the relationships part name: word/charts/chart1.xml becomes
                            // word\charts\chart1.xml, pos points at the last backslash, and the
                            // result is word\charts\_rels\chart1.xml.rels. The word/ prefix makes
                            // sure a separator exists, so pos is at least 4.
                            partName = partName.substring(0, pos) + "\\_rels" + partName.substring(pos) + ".rels";

                            data = parser.packageFile.getPartBytes(partName);
                            if (data != null) {
                                // The rels part is also copied into the document header under its
                                // backslash name.
                                parser.document.getHeader().addPart(partName, data);
                                parser.getShapeState().chart.setRelsXml(new String(data, "UTF8"));
                                XmlDocument xout;
                                try {
                                    xout = XmlDocument.parse(new ByteArrayInputStream(data));
                                } catch (TinyException e) {
                                    throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                                }
                                // Walks every Relationship element of the chart's rels part by
                                // namespace-qualified XPath.
                                Iterator iterator = xout.selectNodesWithNamespace("ns",
                                        "http://schemas.openxmlformats.org/package/2006/relationships",
                                        "//ns:Relationship").getIterator();
                                while (iterator.hasNext()) {
                                    XmlElement node = (XmlElement) iterator.next();
                                    String part = node.readAttributeValue("Target");
                                    String type = node.readAttributeValue("Type");
                                    if (part == null)
                                        continue;

                                    // Relationship targets are resolved against word/charts/, the
                                    // chart part's own folder.
                                    partName = IoUtils.joinPath("word/charts/", part);
                                    data = parser.packageFile.getPartBytes(partName);
                                    // Colors and style parts are kept as raw data on the chart;
                                    // user shapes and images are matched by relationship type; any
                                    // other relationship is skipped.
                                    if (part.startsWith("colors") || part.startsWith("style")) {
                                        parser.getShapeState().chart.addPartData(partName, data);
                                    } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type)) {
                                        int userShapesIdx = parser.document.getHeader().addUserShapes(data);
                                        parser.getShapeState().chart.setUserShapesIndex(userShapesIdx);
                                    } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
                                        int imageIndex;
                                        // substring(3) drops the first three characters of the
                                        // corrected target, e.g. ../media/image1.png with a
                                        // matching extension becomes word/media/image1.png.
                                        String imagePart = "word/" + ImageHandler.ensureCorrectExtension(part, data).substring(3);
                                        // imageIds keeps an image shared by several charts from
                                        // being added to the header twice; the existing index is
                                        // reused.
                                        if (parser.imageIds.containsKey(imagePart)) {
                                            imageIndex = parser.imageIds.get(imagePart);
                                        } else {
                                            imageIndex = parser.document.getHeader().addImage(imagePart, HtmlImage.stringToTypeNoError(partName), data);
                                            parser.imageIds.put(imagePart, imageIndex);
                                        }
                                        // Links the header image index to the relationship Id so
                                        // references inside the chart XML can find the image.
                                        parser.getShapeState().chart.addRelIndex(imageIndex, node.readAttributeValue("Id"));
                                    }
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    }
                } else {
                    // native chart
                    parser.getShapeState().block = parser.getShapeState().nativeChart = new ElementChartNative(parser.getShapeState().pict, parser.document);

                    // get part
                    String relId = attributes.get("r:id");
                    String partName = "word/" + parser.packageFile.findRelationship(relId).getTarget();

                    byte[] data = parser.packageFile.getPartBytes(partName);
                    // A missing or empty chart part returns at once, leaving the native chart
                    // without XML or data source.
                    if (data == null || data.length <= 0)
                        return;

                    try {
                        String chartXml = new String(data, "UTF8");
                        parser.getShapeState().nativeChart.setChartXml(chartXml);

                        // Axis titles are loaded only after the chart XML has been set.
                        parser.getShapeState().nativeChart.loadAxisTitles();

                        // load the rels data
                        partName = IoUtils.toBackslashes(partName);
                        int pos = partName.lastIndexOf('\\');
                        // Same relationships part naming as above, e.g.
                        // word\charts\_rels\chart1.xml.rels.
                        partName = partName.substring(0, pos) + "\\_rels" + partName.substring(pos) + ".rels";

                        data = parser.packageFile.getPartBytes(partName);
                        // Without a rels part there is no workbook to read, so the chart keeps its
                        // XML and nothing more.
                        if (data == null)
                            return;

                        parser.document.getHeader().addPart(partName, data);
                        parser.getShapeState().nativeChart.setChartRelsXml(new String(data, "UTF8"));
                        XmlDocument xout;
                        try {
                            xout = XmlDocument.parse(new ByteArrayInputStream(data));
                        } catch (TinyException e) {
                            throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                        }
                        NodeList relationships = xout.selectNodesWithNamespace("ns",
                                "http://schemas.openxmlformats.org/package/2006/relationships",
                                "//ns:Relationship");
                        // proccessedXlsx records whether any embedded workbook was read, and
                        // oleFound whether an oleObject relationship was seen; both are checked
                        // after the loop.
                        boolean proccessedXlsx = false;
                        boolean oleFound = false;
                        Iterator iterator = relationships.getIterator();
                        while (iterator.hasNext()) {
                            XmlElement node = (XmlElement) iterator.next();
                            String part = node.readAttributeValue("Target");
                            String type = node.readAttributeValue("Type");
                            if (type.endsWith("/oleObject"))
                                oleFound = true;
                            // Any target containing .xlsx is read as the chart's data workbook;
                            // all other targets go through the part handling below.
                            if (StringUtils2.containsSubstring(part, ".xlsx")) {
                                byte[] bytes;
                                boolean filesystem;
                                partName = part;
                                // When pathKind reports kind 1 and no such file exists on disk,
                                // the target is read from the package under word/charts/ and
                                // filesystem is set to true; otherwise it is opened through
                                // openStream2 and filesystem is false.
                                if (IoUtils.pathKind(partName) == 1 && !new File(partName).exists()) {
                                    filesystem = true;
                                    partName = IoUtils.joinPath("word/charts/", partName);
                                    bytes = parser.packageFile.getPartBytes(partName);
                                } else {
                                    Diagnostics.check(!partName.startsWith("file"));
                                    filesystem = false;
                                    InputStream is = IoUtils.openStream2(partName);
                                    bytes = IoUtils.readAll(is);
                                    is.close();

                                }
                                // The raw workbook bytes are stored first, then parsed as their
                                // own package.
                                parser.getShapeState().nativeChart.setSourceWithBytes(partName, bytes, filesystem);

                                // The bytes are parsed as a second OfficePackage with an
                                // XlsxParser, and the resulting Document becomes the chart's data
                                // source.
                                OfficePackage xlsxPackage = new OfficePackage(9,
                                        new ByteArrayInputStream(bytes));
                                XlsxParser xlsxParser = new XlsxParser(xlsxPackage, 0);
                                xlsxPackage.readPackage(xlsxParser);
                                Document xlsxDoc = xlsxParser.getDocument();
                                parser.getShapeState().nativeChart.setSource(partName, xlsxDoc);
                                proccessedXlsx = true;
                            } else if (part == null)
                                continue;
                            else {
                                partName = IoUtils.joinPath("word/charts/", part);
                                data = parser.packageFile.getPartBytes(partName);
                                // Colors and style parts are passed to addImage by their resolved
                                // name; user shapes and images are handled as on the tag-driven
                                // chart path.
                                if (part.startsWith("colors") || part.startsWith("style")) {
                                    parser.getShapeState().nativeChart.addImage(partName, data);
                                } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type)) {
                                    int userShapesIdx = parser.document.getHeader().addUserShapes(data);
                                    parser.getShapeState().nativeChart.setUserShapesRelId(userShapesIdx);
                                } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
                                    int imageIndex;
                                    String imagePart = "word/" + ImageHandler.ensureCorrectExtension(part, data).substring(3);
                                    // Uses the same imageIds lookup as the tag-driven path, so
                                    // both chart kinds share one image index per part.
                                    if (parser.imageIds.containsKey(imagePart)) {
                                        imageIndex = parser.imageIds.get(imagePart);
                                    } else {
                                        imageIndex = parser.document.getHeader().addImage(imagePart, HtmlImage.stringToTypeNoError(partName), data);
                                        parser.imageIds.put(imagePart, imageIndex);
                                    }
                                    parser.getShapeState().nativeChart.addImageRelId(imageIndex, node.readAttributeValue("Id"));
                                }
                            }
                        }

                        // With no workbook found, a chart that had no oleObject relationship
                        // continues without data, while one that had one stops the parse with an
                        // error.
                        if (!proccessedXlsx) {
                            if (log2.isDebugEnabled())
                                log2.debug("Embedded XLSX data not found for native chart.");
                            if (oleFound)
                                throw new WordMLException(new TemplateParseException("OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported."), 2, parser.getPartName(), parser.errorPosition);
                        }

                    } catch (UnsupportedEncodingException e) {
                        // Encoding, XML and I/O failures are all wrapped as WordMLException with
                        // code 2 and the current part name and error position.
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    } catch (TinyException e) {
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    } catch (IOException e) {
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    }
                }
            }
        }

        private static class BoolPropTag extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                parser.registerImageIds(graphicContentTags);
            }
        }

        private static class PictTag extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                parser.registerImageIds(graphicDataTags);
            }
        }

        private static class ImageDescrHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    WordMLException {
                // image descr
                String descr = attributes.get("descr");
                // Name fallback order is descr, then name, then a generated name, e.g. with 3
                // images in the header it becomes Image4.
                if (descr == null) {
                    descr = attributes.get("name");
                    if (descr == null)
                        descr = "Image" + (parser.getDocument().getHeader().getImageCount() + 1);
                }
                // The description becomes currentName, so a later chart element in the same
                // drawing is judged by it.
                parser.currentName = descr;
                parser.getShapeState().pict.setName2(parser.currentName);
                // Only a description that starts with <wr: or </wr: is parsed as a tag and
                // attached to the picture; a parse failure becomes a WordMLException.
                if (descr.startsWith("<wr:") || descr.startsWith("</wr:")) {
                    try {
                        BaseTag baseTag = BaseTag.factory(descr, 0, true);
                        parser.getShapeState().pict.setTag(baseTag);
                    } catch (TagException e) {
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    }
                }
            }
        }

        private static class TextboxHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                // Like the other wrap and position handlers, this needs shape state's block to be
                // assigned already, e.g. by ChartHandler.
                ElementBlock block = parser.getShapeState().block;
                // withWrapType builds a new w10Wrap from the current one with wrap type b, so the
                // other parts of the current value are passed on to it.
                block.w10Wrap = TextWrapping.withWrapType(block.w10Wrap, (byte) 'b');
            }
        }

        private static class WrapTopBottomHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                // Replaces msoWrap with a new value instead of deriving it from the old one.
                block.msoWrap = new TextWrapping((byte) 't');
            }
        }

        private static class WrapSquareHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                // Replaces msoWrap with a new value instead of deriving it from the old one.
                block.msoWrap = new TextWrapping((byte) 'h');
            }
        }

        private static class WrapTextHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                // Sets wrap type s on w10Wrap, then sets the side from wrapText if the attribute
                // is present.
                block.w10Wrap = TextWrapping.withWrapType(block.w10Wrap, (byte) 's');
                if (attributes.containsKey("wrapText")) {
                    String sideVal = attributes.get("wrapText");
                    // bothSides maps to b, largest to a, left to l and right to r; any other value
                    // leaves the side unchanged.
                    if (sideVal.equals("bothSides"))
                        block.w10Wrap = TextWrapping.withWrapSide(block.w10Wrap, (byte) 'b');
                    else if (sideVal.equals("largest"))
                        block.w10Wrap = TextWrapping.withWrapSide(block.w10Wrap, (byte) 'a');
                    else if (sideVal.equals("left"))
                        block.w10Wrap = TextWrapping.withWrapSide(block.w10Wrap, (byte) 'l');
                    else if (sideVal.equals("right"))
                        block.w10Wrap = TextWrapping.withWrapSide(block.w10Wrap, (byte) 'r');
                }
            }
        }

        private static class WrapNoneHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                // Replaces msoWrap with a new value instead of deriving it from the old one.
                block.msoWrap = new TextWrapping((byte) 'n');
            }
        }

        private static class ExtentHandler extends Handler {

            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
                ElementBlock block = parser.getShapeState().block;
                // cx and cy are EMU values converted to twips; one inch is 914400 EMU and 1440
                // twips.
                block.setExtent(new Dimensions(LengthUnits.parseEmuToTwips(attributes.get("cx")), LengthUnits.parseEmuToTwips(attributes.get("cy"))));
            }
        }

        private static class PaddingHandler extends Handler {

            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
                ElementBlock block = parser.getShapeState().block;
                // The four EMU edges are passed to EdgeProperty in the order left, top, right,
                // bottom.
                block.setEffectExtent(new EdgeProperty(LengthUnits.parseEmuToTwips(attributes.get("l")), LengthUnits.parseEmuToTwips(attributes.get("t")),
                        LengthUnits.parseEmuToTwips(attributes.get("r")), LengthUnits.parseEmuToTwips(attributes.get("b"))));

            }

        }

        private static class GraphicOffsetHandler extends Handler {

            @Override
            void handleText(WordMLParser parser, String tag, String text) throws WordMLException {
                ElementBlock block = parser.getShapeState().block;
                // The offset comes from the element's text rather than an attribute and sets the
                // block's top.
                block.top = LengthUnits.parseEmuToTwips(text);
            }

        }

        private static class VertAlignHandler extends Handler {

            @Override
            void handleText(WordMLParser parser, String tag, String text) throws WordMLException {
                ElementBlock block = parser.getShapeState().block;
                // The alignment keyword in the element text is parsed and wrapped as the block's
                // vertical alignment.
                block.vertAlign = new VertAlignProperty(VertAlignProperty.parseVertAlign(text));
            }

        }


        private static class RelativeHorizHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                // relativeFrom is parsed as a ReferenceFrame and stored as posY; its code is then
                // folded into w10Wrap through withPosY.
                block.posY = ReferenceFrame.parseFullFrame(attributes.get("relativeFrom"));
                block.w10Wrap = TextWrapping.withPosY(block.w10Wrap, block.posY.getCode());
                // positionVTags is handed to registerImageIds after posY is stored.
                parser.registerImageIds(positionVTags);
            }
        }

        private static class HorzAlignHandler2 extends Handler {

            @Override
            void handleText(WordMLParser parser, String tag, String text) throws WordMLException {
                ElementBlock block = parser.getShapeState().block;
                // The alignment keyword in the element text is parsed and wrapped as the block's
                // horizontal alignment.
                block.horzAlign = new HorzAlignProperty(HorzAlignProperty.parseAlign(text));
            }

        }

        private static class OffsetHandler extends Handler {

            @Override
            void handleText(WordMLParser parser, String tag, String text) throws WordMLException {
                ElementBlock block = parser.getShapeState().block;
                // The offset comes from the element's text and sets the block's left.
                block.left = LengthUnits.parseEmuToTwips(text);
            }

        }

        private static class RelativeVertHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                // relativeFrom is parsed with RelativeTo and stored as posX; its code is then
                // folded into w10Wrap through withPosX.
                block.posX = RelativeTo.parse(attributes.get("relativeFrom"));
                block.w10Wrap = TextWrapping.withPosX(block.w10Wrap, block.posX.getCode());
                // positionHTags is handed to registerImageIds after posX is stored.
                parser.registerImageIds(positionHTags);
            }
        }
}
