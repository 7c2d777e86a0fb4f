package net.evsavo.format.wordml;

import xmlloader.RelIdsResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.xlsx.WorksheetReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtils;
import net.evsavo.util.StringUtil;

public class WordMLReader extends OfficeMLReader {

    private static Map rootControls;
    private static Map bodyControls;
    private static Map paragraphControls;
    private static Map runControls;
    private static Map inlineControls;
    private static Map anchorControls;
    private static Map positionHControls;
    private static Map positionVControls;
    private static Map graphicControls;
    private static Map graphicDataControls;
    private static Map picControls;
    private static Map nvPicPrControls;
    private static Map blipFillControls;
    private static Map tableControls;
    private static Map drawingControls;
    protected Document document;
    public ArrayList elements;
    private FootnoteProperty footnoteProperty;
    private int count = 0;
    private Map picIdByPath;
    private String shapeName;
    private boolean active;
    private int lineNumber;
    protected int level;
    protected ArrayList pendingItems;
    protected ArrayList savedItems;
    private boolean started;
    private OpcPackageReader opcReader;
    private XmlSaxHandler fragmentHandler;
    private int dpi = 96;
    private Map nameMap = new HashMap<>();
    private Map idMap = new HashMap<>();
    private Map valueMap = new HashMap<>();
    private static String[] tokens;

    private abstract static class WordMLControl {
        void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes)
                throws TinyException, WordMLException {
        }

        void applyText(WordMLReader tg, String nsUri, String value) throws WordMLException {
        }

        void handleEnd(WordMLReader tg, String nsUri) throws TinyException, WordMLException {
        }
    }

    private static class spPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) throws WordMLException {
            try {
                tg.fragmentHandler.startFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String nsUri) throws TinyException, WordMLException {
            try {
                tg.getBlockItem().pict.getSpPr().setValue(tg.fragmentHandler.endFragment());
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }
    }

    private static class blipFillControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(blipFillControls);
        }
    }

    private static class cNvPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.shapeName = attributes.getValue("name");
            tg.getBlockItem().pict.setName(tg.shapeName);
        }
    } // cNvPrControl

    private static class nvPicPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(nvPicPrControls);
        }
    } // nvPicPrControl

    private static class picControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(picControls);
        }
    } // picControl


    private static class chartDgmRelIdsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) throws TinyException {
            RelIdsResolver resolver = new RelIdsResolver(tg.opcReader);
            resolver.addRelId(attributes.getValue("r:dm"), tg.document.getHeader(), true);
            resolver.addRelId(attributes.getValue("r:lo"), tg.document.getHeader(), true);
            resolver.addRelId(attributes.getValue("r:qs"), tg.document.getHeader(), true);
            resolver.addRelId(attributes.getValue("r:cs"), tg.document.getHeader(), true);
            tg.getBlockItem().drawing = resolver.getDrawing();
        }
    } // chartDgmRelIdsControl

    // is it a Bitmap or an Office 2007 chart?
    private static class chartControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) throws WordMLException {
            boolean found = false;
            // if tag, promote to active block
            try {
                found = (null != BaseTag.factory(tg.shapeName, 0, true));
            } catch (TagException e) {
            }
            if (found) {
                tg.getBlockItem().block = tg.getBlockItem().chart = new ElementChart(tg.getBlockItem().pict);
                String id = attributes.getValue("r:id");

                String chartPath = "word/" + tg.opcReader.getRelationship((Object) id).getTarget();

                // get the chart xml
                try {
                    byte[] contents = tg.opcReader.getPartContents(chartPath);
                    if ((null == contents) || (contents.length == 0)) // missing chart??
                        tg.getBlockItem().chart.setChartXmlString(null);
                    else {
                        tg.getBlockItem().chart.setChartXmlString(new String(contents, "UTF8"));

                        // read chart rels
                        String chartRelPath = FileUtils.toBackslashes(chartPath);
                        int pos = chartRelPath.lastIndexOf('\\');
                        chartRelPath = chartRelPath.substring(0, pos) + "\\_rels" + chartRelPath.substring(pos)
                                + ".rels";
                        byte[] chartRelsPart = tg.opcReader.getPartContents(chartRelPath);
                        if (null != chartRelsPart) {
                            tg.document.getHeader().addChartRelFile(chartRelPath, chartRelsPart);

                            // put it in as part of the chart element and process the references in it
                            tg.getBlockItem().chart.setChartRelsPart(new String(chartRelsPart, "UTF8"));
                            XmlDocument xmlRels;
                            try {
                                xmlRels = XmlDocument.parse(new ByteArrayInputStream(chartRelsPart));
                            } catch (TinyException e) {
                                throw new WordMLException(e, 2, tg.getCurrentPath(),
                                        tg.lineNumber);
                            }
                            XmlNodeList aNodes = xmlRels.selectNodesNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship");
                            for (Iterator iter = aNodes.iterator(); iter.hasNext(); ) {
                                XmlElement2 node = (XmlElement2) iter.next();
                                String target = node.getAttributeByName("Target");
                                String relType = node.getAttributeByName("Type");
                                if (null == target)
                                    continue;
                                String targetPath = FileUtils.joinPath("word/charts/", target);
                                byte[] aFile = tg.opcReader.getPartContents(targetPath);

                                if (target.startsWith("colors") || target.startsWith("style"))
                                    tg.getBlockItem().chart.addReferencedFile(targetPath, aFile);
                                else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(relType)) {
                                    int drawingId = tg.document.getHeader().addChartDrawing(aFile);
                                    tg.getBlockItem().chart.addReferencedDrawing(drawingId);
                                } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(relType)) {
                                    String aFileName = ImageHandler.ensureCorrectExtension(targetPath, aFile);
                                    aFileName = "word/" + aFileName.substring(3);
                                    int picInd;
                                    if (tg.picIdByPath.containsKey(aFileName))
                                        picInd = ((Integer) tg.picIdByPath.get(aFileName)).intValue();
                                    else {
                                        picInd = tg.document.getHeader().addPicture(aFileName, HtmlImage.stringToTypeNoError(targetPath),
                                                aFile);
                                        tg.picIdByPath.put(aFileName, new Integer(picInd));
                                    }
                                    tg.getBlockItem().chart.addReferencedPic(picInd, node.getAttributeByName("Id"));
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                }
            } else {
                tg.getBlockItem().block = tg.getBlockItem().chartNative = new ElementChartNative(tg.getBlockItem().pict, tg.document);
                String id = attributes.getValue("r:id");

                String chartPath = "word/" + tg.opcReader.getRelationship((Object) id).getTarget();

                // get the chart xml
                byte[] contents = tg.opcReader.getPartContents(chartPath);
                try {
                    if (null != contents && contents.length > 0) {
                        String sXml = new String(contents, "UTF8");
                        tg.getBlockItem().chartNative.setChartXmlString(sXml);
                        tg.getBlockItem().chartNative.setAxisTitles();

                        // read chart rels
                        String chartRelPath = FileUtils.toBackslashes(chartPath);
                        int pos = chartRelPath.lastIndexOf('\\');
                        chartRelPath = chartRelPath.substring(0, pos) + "\\_rels" + chartRelPath.substring(pos)
                                + ".rels";
                        byte[] chartRelsPart = tg.opcReader.getPartContents(chartRelPath);
                        if (null != chartRelsPart) {
                            tg.document.getHeader().addChartRelFile(chartRelPath, chartRelsPart);

                            // put it in as part of the chart element and process the references in it
                            tg.getBlockItem().chartNative.setChartRelsPart(new String(chartRelsPart, "UTF8"));
                            XmlDocument xmlRels;
                            try {
                                xmlRels = XmlDocument.parse(new ByteArrayInputStream(chartRelsPart));
                            } catch (TinyException e) {
                                throw new WordMLException(e, 2, tg.getCurrentPath(),
                                        tg.lineNumber);
                            }
                            XmlNodeList aNodes = xmlRels.selectNodesNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship");
                            boolean bHasOle = false;
                            boolean bHasXlsx = false;
                            for (Iterator iter = aNodes.iterator(); iter.hasNext(); ) {
                                XmlElement2 node = (XmlElement2) iter.next();
                                String target = node.getAttributeByName("Target");
                                String relType = node.getAttributeByName("Type");

                                // remembered for the error message when no xlsx data is found
                                if (relType.endsWith("/oleObject"))
                                    bHasOle = true;

                                if (StringUtil.endsWithIgnoreCase(target, ".xlsx")) {
                                    byte[] aFile;
                                    boolean useTmpFile = false;
                                    if ((FileUtils.pathKind(target) == 1) && (!new File(target).exists())) {
                                        useTmpFile = true;
                                        target = FileUtils.joinPath("word/charts/", target);
                                        aFile = tg.opcReader.getPartContents(target);
                                    } else {
                                        Checks.assertTrue(!target.startsWith("file"));
                                        InputStream in = FileUtils.openStream(target);
                                        aFile = FileUtils.readAll(in);
                                        in.close();
                                    }
                                    tg.getBlockItem().chartNative.setExcelFile(target, aFile, useTmpFile);
                                    // note: the xlsx itself is a package (zip file)
                                    OpcPackageReader xlsxOpcReader = new OpcPackageReader(9, new ByteArrayInputStream(aFile));
                                    WorksheetReader xlsxReader = new WorksheetReader(xlsxOpcReader, 0);
                                    xlsxOpcReader.convert(xlsxReader);
                                    Document xlsWorkbook = xlsxReader.getDocument();
                                    tg.getBlockItem().chartNative.setExcelFile(target, xlsWorkbook);
                                    bHasXlsx = true;
                                } else if (null != target) {
                                    String targetPath = FileUtils.joinPath("word/charts/", target);
                                    byte[] aFile = tg.opcReader.getPartContents(targetPath);

                                    if (target.startsWith("colors") || target.startsWith("style"))
                                        tg.getBlockItem().chartNative.addReferencedFile(targetPath, aFile);
                                    else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(relType)) {
                                        int drawingId = tg.document.getHeader().addChartDrawing(aFile);
                                        tg.getBlockItem().chartNative.addReferencedDrawing(drawingId);
                                    } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(relType)) {
                                        String aFileName = ImageHandler.ensureCorrectExtension(targetPath, aFile);
                                        aFileName = "word/" + aFileName.substring(3);
                                        int picInd;
                                        if (tg.picIdByPath.containsKey(aFileName))
                                            picInd = ((Integer) tg.picIdByPath.get(aFileName)).intValue();
                                        else {
                                            picInd = tg.document.getHeader().addPicture(aFileName, HtmlImage.stringToTypeNoError(targetPath),
                                                    aFile);
                                            tg.picIdByPath.put(aFileName, new Integer(picInd));
                                        }
                                        tg.getBlockItem().chartNative.addReferencedPic(picInd, node.getAttributeByName("Id"));
                                    }
                                }
                            }

                            if (!bHasXlsx) {
                                String msg = "Embedded XLSX data not found for native chart.";
                                if (bHasOle)
                                    msg += " OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported.";
                                throw new WordMLException(new TemplateParseException(msg),
                                        2, tg.getCurrentPath(), tg.lineNumber);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                } catch (TinyException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                } catch (IOException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                }
            }
        }
    } // chartControl


    private static class graphicDataControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(graphicDataControls);
        }
    } // graphicDataControl

    private static class graphicControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(graphicControls);
        }
    } // graphicControl

    private static class bitmap_docPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) throws WordMLException {

            // if this is a tag, artificially promote to active object/block
            String name = attributes.getValue("descr");
            if (null == name) {
                name = attributes.getValue("name");
                if (null == name)
                    name = "Image" + (1 + tg.getDocument().getHeader().getNumPictures());
            }
            tg.shapeName = name;
            tg.getBlockItem().pict.setName(tg.shapeName);

            // if tag, promote to active block
            BaseTag tag;
            if (name.startsWith("<wr:") || name.startsWith("</wr:")) {
                try {
                    tag = BaseTag.factory(name, 0, true);
                    tg.getBlockItem().pict.setTag(tag);
                } catch (TagException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                }
            }
        }
    } // bitmap_docPrControl

    private static class wrapTopAndBottomControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 98);
        }
    } // wrapTopAndBottomControl

    private static class wrapTightControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 116);
        }
    } // wrapTightControl

    private static class wrapThroughControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 104);
        }
    } // wrapThroughControl

    private static class wrapSquareControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 115);
        }
    } // wrapSquareControl

    private static class wrapNoneControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 110);
        }
    } // wrapNoneControl

    private static class extentControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            // sizes never drop below 1
            tg.getBlockItem().block.getWidth().setValue(Math.max(parseLength(attributes.getValue("cx")), 1));
            tg.getBlockItem().block.getHeight().setValue(Math.max(parseLength(attributes.getValue("cy")), 1));
        }
    } // extentControl

    private static class effectExtentControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            String sValue = attributes.getValue("l");
            if (null != sValue)
                tg.getBlockItem().pict.getEffectExtent().getLeft().setValue(parseLength(sValue));
            sValue = attributes.getValue("t");
            if (null != sValue)
                tg.getBlockItem().pict.getEffectExtent().getTop().setValue(parseLength(sValue));
            sValue = attributes.getValue("r");
            if (null != sValue)
                tg.getBlockItem().pict.getEffectExtent().getRight().setValue(parseLength(sValue));
            sValue = attributes.getValue("b");
            if (null != sValue)
                tg.getBlockItem().pict.getEffectExtent().getBottom().setValue(parseLength(sValue));
        }
    } // effectExtentControl

    private static class positionV_posOffsetControl extends WordMLControl {
        @Override
        void applyText(WordMLReader tg, String nsUri, String value) throws WordMLException {
            tg.getBlockItem().block.getTop().setValue(parseLength(value));
        }
    } // positionV_posOffsetControl


    private static class positionV_alignControl extends WordMLControl {
        @Override
        void applyText(WordMLReader tg, String nsUri, String value) throws WordMLException {
            tg.getBlockItem().block.getPositionVertical().setDocxVertAlign(value);
        }
    } // positionV_alignControl


    private static class positionVControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getPositionVerticalRelative().setDocxPositionV(attributes.getValue("relativeFrom"));

            tg.applyHandlers(positionVControls);
        }
    } // positionVControl


    private static class positionH_alignControl extends WordMLControl {
        @Override
        void applyText(WordMLReader tg, String nsUri, String value) throws WordMLException {
            if (value.equals("left") || value.equals("center") || value.equals("right"))
                tg.getBlockItem().block.getPositionHorizontal().setDocxJustify(value);
            else
                Checks.fail(); // bad value here!!!
        }
    } // positionH_alignControl


    private static class positionH_posOffsetControl extends WordMLControl {
        @Override
        void applyText(WordMLReader tg, String nsUri, String value) throws WordMLException {
            tg.getBlockItem().block.getLeft().setValue(parseLength(value));
        }
    } // positionH_posOffsetControl


    private static class positionHControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getPositionHorizontalRelative().setDocxPositionH(attributes.getValue("relativeFrom"));

            tg.applyHandlers(positionHControls);
        }
    } // positionHControl


    private static class anchorControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            String sValue = attributes.getValue("allowOverlap");
            if (sValue != null)
                tg.getBlockItem().block.getAllowOverlap().setValue(toBoolean(sValue));
            sValue = attributes.getValue("behindDoc");
            if (sValue != null)
                ((ElementPict) tg.getBlockItem().block).getBehindDoc().setValue(toBoolean(sValue));
            sValue = attributes.getValue("hidden");
            if (sValue != null)
                tg.getBlockItem().block.getVisible().setValue(!toBoolean(sValue));
            sValue = attributes.getValue("relativeHeight");
            if (sValue != null)
                tg.getBlockItem().block.getzIndex().setValue(Integer.parseInt(sValue));
            sValue = attributes.getValue("distL");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getLeft().setValue(parseLength(sValue));
            sValue = attributes.getValue("distR");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getRight().setValue(parseLength(sValue));
            sValue = attributes.getValue("distT");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getTop().setValue(parseLength(sValue));
            sValue = attributes.getValue("distB");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getBottom().setValue(parseLength(sValue));
            sValue = attributes.getValue("layoutInCell");
            if (sValue != null)
                tg.getBlockItem().block.getLayoutInCell().setValue(toBoolean(sValue));

            tg.applyHandlers(anchorControls);
        }
    } // anchorControl

    private static class inlineControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            String sValue = attributes.getValue("distL");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getLeft().setValue(parseLength(sValue));
            sValue = attributes.getValue("distR");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getRight().setValue(parseLength(sValue));
            sValue = attributes.getValue("distT");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getTop().setValue(parseLength(sValue));
            sValue = attributes.getValue("distB");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getBottom().setValue(parseLength(sValue));

            tg.applyHandlers(inlineControls);
        }
    } // inlineControl


}
