package net.evsavo.format.wordml;

import app.diagram.DrawingImporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.NodeSet;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.xlsx.XlsxReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.TextUtil;

/**
 * Reads a WordML document. Each element is handled by a control object; the control is called
 * when the element starts, for the element's text value and when the element ends. Controls may
 * push a map of controls for the element's children.
 */
public class WordMLReader extends OfficeXmlUtil
{

    /*
     * Control maps. The anchor, position, graphic, pic and blip fill maps are pushed by the
     * controls below when their element starts.
     */
    private static Map blockMap;
    private static Map addPictureMap;
    private static Map containsKeyMap;
    private static Map endsWithMap;
    private static Map anchorMap;
    private static Map positionHMap;
    private static Map positionVMap;
    private static Map graphicMap;
    private static Map graphicDataMap;
    private static Map picMap;
    private static Map nvPicPrMap;
    private static Map blipFillMap;
    private static Map bottomMap;
    private static Map charMap;
    private static Map colLastMap;

    protected Document document;

    public ArrayList blockItems;

    /**
     * handle table entries
     */
    private FootnoteProperty footnoteProperty;

    private int height = 0;

    /**
     * picture index in the document header by the picture's path in the package
     */
    private Map picIndexByPath;

    /**
     * name (or description) of the picture being read
     */
    private String pictureName;

    private boolean inParagraph;

    private int listIndex;

    protected ArrayList controlStack;

    protected ArrayList mapStack;

    private LinkedList padding;

    /**
     * used for OoxmlPackage to hold zip info
     */
    private OoxmlPackage ooxmlPackage;

    private XmlSaxHandler saxHandler;

    private int dpi = 96;

    private Map verticalPositions = new HashMap<>();

    private Map verticalRelatives = new HashMap<>();

    private static String[] tokenNames;

    private abstract static class WordMLControl {
        void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws TinyException, WordMLException { }

        void applyValue(WordMLReader reader, String name, String value) throws WordMLException { }

        void end(WordMLReader reader, String name) throws TinyException, WordMLException { }
    }

    private static class blipControl extends WordMLControl {
        private blipControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String relId = attributes.getValue("r:embed");
            if (relId != null) {
                reader.addEmbeddedImage(relId);
            }
        }

        @Override
        void end(WordMLReader reader, String name) throws TinyException, WordMLException {
            if (!reader.currentBlockItem().pict.isLegit()) {
                return;
            }
            try {
                DocHeader.PictData picture = reader.document.getHeader().getPicture(reader.currentBlockItem().pict.getImageIndex());
                // bitmap types 7 and 9 take their pixel size from the element's extent
                if (picture.getBitmapType() == 9 || picture.getBitmapType() == 7) {
                    reader.currentBlockItem().pict
                            .setPixelWidth((reader.currentBlockItem().block.getWidth().getValue() * reader.dpi + 720)
                            / 1440);
                    reader.currentBlockItem().pict
                            .setPixelHeight((reader.currentBlockItem().block.getHeight().getValue() * reader.dpi
                            + 720) / 1440);
                    return;
                }
                ImageInfo info = ImageHandler.readBitmapHeader(reader.document.getHeader().getPicture(reader.currentBlockItem().pict.getImageIndex())
                        .getData(), picture.getBitmapType(), reader.dpi,
                        reader.dpi);
                reader.currentBlockItem().pict.setPixelWidth(info.getSizeX());
                reader.currentBlockItem().pict.setPixelHeight(info.getSizeY());
                int xScale = (reader.currentBlockItem().block.getWidth().getValue() + reader.currentBlockItem().pict.getCrop().getLeft().getValue()
                        + reader.currentBlockItem().pict.getCrop().getRight().getValue()) * 100
                        * (info.getDpiX() == -1 ? reader.dpi : info.getDpiX())
                        / (info.getSizeX() * 72 * 20);
                reader.currentBlockItem().pict.getxScale().setValue(Math.max(xScale, 1));
                int yScale = (reader.currentBlockItem().block.getHeight().getValue() + reader.currentBlockItem().pict.getCrop().getTop().getValue()
                        + reader.currentBlockItem().pict.getCrop().getBottom().getValue()) * 100
                        * (info.getDpiY() == -1 ? reader.dpi : info.getDpiY())
                        / (info.getSizeY() * 72 * 20);
                reader.currentBlockItem().pict.getyScale().setValue(Math.max(yScale, 1));
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
            }
        }
    }

    private static class spPrControl extends WordMLControl {
        private spPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
            try {
                reader.saxHandler.startRecording();
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
            }
        }

        @Override
        void end(WordMLReader reader, String name) throws TinyException, WordMLException {
            try {
                reader.currentBlockItem().pict.getSpPr().setValue(reader.saxHandler.getRecorded());
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
            }
        }
    }

    private static class blipFillControl extends WordMLControl {
        private blipFillControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.pushControlMap(WordMLReader.blipFillMap);
        }
    }

    private static class cNvPrControl extends WordMLControl {
        private cNvPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.pictureName = attributes.getValue("name");
            reader.currentBlockItem().pict.setName(reader.pictureName);
        }
    }

    private static class nvPicPrControl extends WordMLControl {
        private nvPicPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.pushControlMap(WordMLReader.nvPicPrMap);
        }
    }

    private static class picControl extends WordMLControl {
        private picControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.pushControlMap(WordMLReader.picMap);
        }
    }

    private static class chartDgmRelIdsControl extends WordMLControl {
        private chartDgmRelIdsControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws TinyException {
            DrawingImporter importer = new DrawingImporter(reader.ooxmlPackage);
            importer.addPart(attributes.getValue("r:dm"), reader.document.getHeader(), true);
            importer.addPart(attributes.getValue("r:lo"), reader.document.getHeader(), true);
            importer.addPart(attributes.getValue("r:qs"), reader.document.getHeader(), true);
            importer.addPart(attributes.getValue("r:cs"), reader.document.getHeader(), true);
            reader.currentBlockItem().diagram = importer.build();
        }
    }

    private static class chartControl extends WordMLControl {
        private chartControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
            // a picture name that is a tag makes a tag chart, anything else a native chart
            boolean isTag = false;
            try {
                isTag = BaseTag.factory(reader.pictureName, 0, true) != null;
            } catch (TagException e) {}
            if (isTag) {
                reader.currentBlockItem().block = reader.currentBlockItem().chart = new ElementChart(reader.currentBlockItem().pict);
                String relId = attributes.getValue("r:id");
                String chartPath = "word/" + reader.ooxmlPackage.getRelationship(relId).getTarget();
                try {
                    byte[] chartXml = reader.ooxmlPackage.getPartBytes(chartPath);
                    if (chartXml != null && chartXml.length != 0) {
                        reader.currentBlockItem().chart.setChartXmlString(new String(chartXml, "UTF8"));
                        String windowsPath = FileUtil.toWindowsPath(chartPath);
                        int lastSlash = windowsPath.lastIndexOf(92);
                        String relsPath = windowsPath.substring(0, lastSlash) + "\\_rels" + windowsPath.substring(lastSlash) + ".rels";
                        byte[] rels = reader.ooxmlPackage.getPartBytes(relsPath);
                        if (rels != null) {
                            reader.document.getHeader().addChartRelFile(relsPath, rels);
                            reader.currentBlockItem().chart.setChartRelsPart(new String(rels, "UTF8"));
                            XmlDocument relsDoc;
                            try {
                                relsDoc = XmlDocument.parse(new ByteArrayInputStream(rels));
                            } catch (TinyException e) {
                                throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
                            }
                            for (Iterator iterator = relsDoc.selectNodes("ns",
                                    "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship")
                                    .iterator(); iterator.hasNext();) {
                                XmlElement2 relationship = (XmlElement2) iterator.next();
                                String target = relationship.getAttribute("Target");
                                String type = relationship.getAttribute("Type");
                                if (target != null) {
                                    String partPath = FileUtil.resolvePath("word/charts/", target);
                                    byte[] partData = reader.ooxmlPackage.getPartBytes(partPath);
                                    if (!target.startsWith("colors") && !target.startsWith("style")) {
                                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes"
                                                .equals(type)) {
                                            int drawingIndex = reader.document.getHeader().addChartDrawing(partData);
                                            reader.currentBlockItem().chart.addReferencedDrawing(drawingIndex);
                                            continue;
                                        }
                                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"
                                                .equals(type)) {
                                            String picPath = "word/"
                                                    + ImageHandler.ensureCorrectExtension(partPath, partData).substring(3);
                                            int picIndex;
                                            if (reader.picIndexByPath.containsKey(picPath)) {
                                                picIndex = (Integer) reader.picIndexByPath.get(picPath);
                                            } else {
                                                picIndex = reader.document.getHeader()
                                                        .addPicture(picPath, HtmlImage.stringToTypeNoError(partPath), partData);
                                                reader.picIndexByPath.put(picPath, new Integer(picIndex));
                                            }
                                            reader.currentBlockItem().chart.addReferencedPic(picIndex, relationship.getAttribute("Id"));
                                        }
                                        continue;
                                    }
                                    reader.currentBlockItem().chart.addReferencedFile(partPath, partData);
                                }
                            }
                        }
                    } else {
                        reader.currentBlockItem().chart.setChartXmlString(null);
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
                }
            } else {
                reader.currentBlockItem().block = reader.currentBlockItem().nativeChart = new ElementChartNative(reader.currentBlockItem().pict, reader.document);
                String relId = attributes.getValue("r:id");
                String chartPath = "word/" + reader.ooxmlPackage.getRelationship(relId).getTarget();
                byte[] chartXml = reader.ooxmlPackage.getPartBytes(chartPath);
                try {
                    if (chartXml != null && chartXml.length > 0) {
                        String chartXmlString = new String(chartXml, "UTF8");
                        reader.currentBlockItem().nativeChart.setChartXmlString(chartXmlString);
                        reader.currentBlockItem().nativeChart.setAxisTitles();
                        String windowsPath = FileUtil.toWindowsPath(chartPath);
                        int lastSlash = windowsPath.lastIndexOf(92);
                        String relsPath = windowsPath.substring(0, lastSlash) + "\\_rels" + windowsPath.substring(lastSlash) + ".rels";
                        byte[] rels = reader.ooxmlPackage.getPartBytes(relsPath);
                        if (rels != null) {
                            reader.document.getHeader().addChartRelFile(relsPath, rels);
                            reader.currentBlockItem().nativeChart.setChartRelsPart(new String(rels, "UTF8"));
                            XmlDocument relsDoc;
                            try {
                                relsDoc = XmlDocument.parse(new ByteArrayInputStream(rels));
                            } catch (TinyException e) {
                                throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
                            }
                            NodeSet relationships = relsDoc.selectNodes("ns", "http://schemas.openxmlformats.org/package/2006/relationships",
                                    "//ns:Relationship");
                            boolean oleFound = false;
                            boolean xlsxFound = false;
                            for (Iterator iterator = relationships.iterator(); iterator.hasNext();) {
                                XmlElement2 relationship = (XmlElement2) iterator.next();
                                String target = relationship.getAttribute("Target");
                                String type = relationship.getAttribute("Type");
                                if (type.endsWith("/oleObject")) {
                                    oleFound = true;
                                }
                                if (TextUtil.endsWithIgnoreCase(target, ".xlsx")) {
                                    String xlsxPath = target;
                                    boolean embedded;
                                    byte[] xlsxData;
                                    if (FileUtil.getPathType(xlsxPath) == 1 && !new File(xlsxPath).exists()) {
                                        embedded = true;
                                        xlsxPath = FileUtil.resolvePath("word/charts/", xlsxPath);
                                        xlsxData = reader.ooxmlPackage.getPartBytes(xlsxPath);
                                    } else {
                                        DebugTrace.assertion(!xlsxPath.startsWith("file"));
                                        embedded = false;
                                        InputStream stream = FileUtil.openInputStream(xlsxPath);
                                        xlsxData = FileUtil.readAllBytes(stream);
                                        stream.close();
                                    }
                                    reader.currentBlockItem().nativeChart.setExcelFile(xlsxPath, xlsxData, embedded);
                                    OoxmlPackage xlsxPackage = new OoxmlPackage(9, new ByteArrayInputStream(xlsxData));
                                    XlsxReader xlsxReader = new XlsxReader(xlsxPackage, 0);
                                    xlsxPackage.parse(xlsxReader);
                                    Document xlsxDocument = xlsxReader.getDocument();
                                    reader.currentBlockItem().nativeChart.setExcelFile(xlsxPath, xlsxDocument);
                                    xlsxFound = true;
                                    continue;
                                }
                                if (target != null) {
                                    String partPath = FileUtil.resolvePath("word/charts/", target);
                                    byte[] partData = reader.ooxmlPackage.getPartBytes(partPath);
                                    if (!target.startsWith("colors") && !target.startsWith("style")) {
                                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes"
                                                .equals(type)) {
                                            int drawingIndex = reader.document.getHeader().addChartDrawing(partData);
                                            reader.currentBlockItem().nativeChart.addReferencedDrawing(drawingIndex);
                                            continue;
                                        }
                                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"
                                                .equals(type)) {
                                            String picPath = "word/"
                                                    + ImageHandler.ensureCorrectExtension(partPath, partData).substring(3);
                                            int picIndex;
                                            if (reader.picIndexByPath.containsKey(picPath)) {
                                                picIndex = (Integer) reader.picIndexByPath.get(picPath);
                                            } else {
                                                picIndex = reader.document.getHeader()
                                                        .addPicture(picPath, HtmlImage.stringToTypeNoError(partPath), partData);
                                                reader.picIndexByPath.put(picPath, new Integer(picIndex));
                                            }
                                            reader.currentBlockItem().nativeChart.addReferencedPic(picIndex, relationship.getAttribute("Id"));
                                        }
                                        continue;
                                    }
                                    reader.currentBlockItem().nativeChart.addReferencedFile(partPath, partData);
                                }
                            }
                            if (!xlsxFound) {
                                String message = "Embedded XLSX data not found for native chart.";
                                if (oleFound) {
                                    message = message + " OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported.";
                                }
                                throw new WordMLException(new TemplateParseException(message), 2, reader.getPath(), reader.listIndex);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
                } catch (TinyException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
                } catch (IOException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
                }
            }
        }
    }

    private static class graphicDataControl extends WordMLControl {
        private graphicDataControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.pushControlMap(WordMLReader.graphicDataMap);
        }
    }

    private static class graphicControl extends WordMLControl {
        private graphicControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.pushControlMap(WordMLReader.graphicMap);
        }
    }

    private static class bitmap_docPrControl extends WordMLControl {
        private bitmap_docPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
            String descr = attributes.getValue("descr");
            if (descr == null) {
                descr = attributes.getValue("name");
                if (descr == null) {
                    descr = "Image" + (reader.getDocument().getHeader().getNumPictures() + 1);
                }
            }
            reader.pictureName = descr;
            reader.currentBlockItem().pict.setName(reader.pictureName);
            if (descr.startsWith("<wr:") || descr.startsWith("</wr:")) {
                try {
                    BaseTag tag = BaseTag.factory(descr, 0, true);
                    reader.currentBlockItem().pict.setTag(tag);
                } catch (TagException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.listIndex);
                }
            }
        }
    }

    private static class wrapTopAndBottomControl extends WordMLControl {
        private wrapTopAndBottomControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 98);
        }
    }

    private static class wrapTightControl extends WordMLControl {
        private wrapTightControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 116);
        }
    }

    private static class wrapThroughControl extends WordMLControl {
        private wrapThroughControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 104);
        }
    }

    private static class wrapSquareControl extends WordMLControl {
        private wrapSquareControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 115);
        }
    }

    private static class wrapNoneControl extends WordMLControl {
        private wrapNoneControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 110);
        }
    }

    private static class extentControl extends WordMLControl {
        private extentControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWidth().setValue(Math.max(OfficeXmlUtil.emuToTwips(attributes.getValue("cx")), 1));
            reader.currentBlockItem().block.getHeight().setValue(Math.max(OfficeXmlUtil.emuToTwips(attributes.getValue("cy")), 1));
        }
    }

    private static class effectExtentControl extends WordMLControl {
        private effectExtentControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String left = attributes.getValue("l");
            if (left != null) {
                reader.currentBlockItem().pict.getEffectExtent().getLeft().setValue(OfficeXmlUtil.emuToTwips(left));
            }
            String top = attributes.getValue("t");
            if (top != null) {
                reader.currentBlockItem().pict.getEffectExtent().getTop().setValue(OfficeXmlUtil.emuToTwips(top));
            }
            String right = attributes.getValue("r");
            if (right != null) {
                reader.currentBlockItem().pict.getEffectExtent().getRight().setValue(OfficeXmlUtil.emuToTwips(right));
            }
            String bottom = attributes.getValue("b");
            if (bottom != null) {
                reader.currentBlockItem().pict.getEffectExtent().getBottom().setValue(OfficeXmlUtil.emuToTwips(bottom));
            }
        }
    }

    private static class positionV_posOffsetControl extends WordMLControl {
        private positionV_posOffsetControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader reader, String name, String value) throws WordMLException {
            reader.currentBlockItem().block.getTop().setValue(OfficeXmlUtil.emuToTwips(value));
        }
    }

    private static class positionV_alignControl extends WordMLControl {
        private positionV_alignControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader reader, String name, String value) throws WordMLException {
            reader.currentBlockItem().block.getPositionVertical().setDocxVertAlign(value);
        }
    }

    private static class positionVControl extends WordMLControl {
        private positionVControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getPositionVerticalRelative().setDocxPositionV(attributes.getValue("relativeFrom"));
            reader.pushControlMap(WordMLReader.positionVMap);
        }
    }

    private static class positionH_alignControl extends WordMLControl {
        private positionH_alignControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader reader, String name, String value) throws WordMLException {
            if (!value.equals("left") && !value.equals("center") && !value.equals("right")) {
                DebugTrace.trap();
            } else {
                reader.currentBlockItem().block.getPositionHorizontal().setDocxJustify(value);
            }
        }
    }

    private static class positionH_posOffsetControl extends WordMLControl {
        private positionH_posOffsetControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader reader, String name, String value) throws WordMLException {
            reader.currentBlockItem().block.getLeft().setValue(OfficeXmlUtil.emuToTwips(value));
        }
    }

    private static class positionHControl extends WordMLControl {
        private positionHControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getPositionHorizontalRelative().setDocxPositionH(attributes.getValue("relativeFrom"));
            reader.pushControlMap(WordMLReader.positionHMap);
        }
    }

    private static class anchorControl extends WordMLControl {
        private anchorControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String allowOverlap = attributes.getValue("allowOverlap");
            if (allowOverlap != null) {
                reader.currentBlockItem().block.getAllowOverlap().setValue(WordMLReader.parseBoolean(allowOverlap));
            }
            String behindDoc = attributes.getValue("behindDoc");
            if (behindDoc != null) {
                ((ElementPict) reader.currentBlockItem().block).getBehindDoc().setValue(WordMLReader.parseBoolean(behindDoc));
            }
            String hidden = attributes.getValue("hidden");
            if (hidden != null) {
                reader.currentBlockItem().block.getVisible().setValue(!WordMLReader.parseBoolean(hidden));
            }
            String relativeHeight = attributes.getValue("relativeHeight");
            if (relativeHeight != null) {
                reader.currentBlockItem().block.getzIndex().setValue(Integer.parseInt(relativeHeight));
            }
            String distLeft = attributes.getValue("distL");
            if (distLeft != null) {
                reader.currentBlockItem().block.getPadding().getLeft().setValue(OfficeXmlUtil.emuToTwips(distLeft));
            }
            String distRight = attributes.getValue("distR");
            if (distRight != null) {
                reader.currentBlockItem().block.getPadding().getRight().setValue(OfficeXmlUtil.emuToTwips(distRight));
            }
            String distTop = attributes.getValue("distT");
            if (distTop != null) {
                reader.currentBlockItem().block.getPadding().getTop().setValue(OfficeXmlUtil.emuToTwips(distTop));
            }
            String distBottom = attributes.getValue("distB");
            if (distBottom != null) {
                reader.currentBlockItem().block.getPadding().getBottom().setValue(OfficeXmlUtil.emuToTwips(distBottom));
            }
            String layoutInCell = attributes.getValue("layoutInCell");
            if (layoutInCell != null) {
                reader.currentBlockItem().block.getLayoutInCell().setValue(WordMLReader.parseBoolean(layoutInCell));
            }
            reader.pushControlMap(WordMLReader.anchorMap);
        }
    }
}
