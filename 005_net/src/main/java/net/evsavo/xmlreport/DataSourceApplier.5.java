package net.evsavo.xmlreport;

import app.tag.DataSourceStack;
import app.tag.TagStack;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStack;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.UrlUtil;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlElementBuilder;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtils;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

public class DataSourceApplier implements TagVisitor {
    private static Logger logger;                        // log4j logger

    private ProcessReport report;
    private DocHeader document;
    private ElementDeque elementDeque;
    private ElementStack elementStack;
    private int forEachDepth = 0;
    private int bodyDepth = 0;
    private Map metaMap;

    private ElementMark lastMark = null;
    private ElementMarkEnd lastMarkEnd;
    private CheckableElement checkableElement;

    private DebugCommand docDebugCommand;
    private EvsavoDocument debugDocument;

    private BaseTag rootTag;
    /**
     * The stack of tags.
     */
    private TagStack tagStack = new TagStack();

    private DataSourceStack dataSourceStack;
    private static boolean adjustForImport;
    private static Random random;
    private List importInfos;

    private List formats = new ArrayList<>();

    private RemoveParaSetting removeParaSetting;
    private RecorderDataSource recorder;

    private DocumentPosition position = initialPosition;

    private ArrayList pendingElements = new ArrayList<>();

    private ElementCursor processSet(ElementCursor elements, SetTag tag) throws DataSourceException, TagException {
        try {
            dataSourceStack.findNode(tag.getDatasource()).addSet(tag, dataSourceStack.toArray(), getMacroState());
            createMacroBody(tag, null);
            assignElement(elements);

            return elements;
        } catch (DataSourceException de) {
            logger.warn("processSet", de);
            throw de;
        }
    }

    public enum LinkType {LINK_NONE, LINK_GOOD, LINK_EMPTY};

    private ElementCursor processIf(final ElementCursor elements, IfTag tag) throws DataSourceException, TagException {
        boolean value;
        try {
            value = dataSourceStack.findNode(tag.getDatasource()).isIf(tag,
                    dataSourceStack.toArray(), getMacroState());
        } catch (DataSourceException de) {
            logger.warn("processIf", de);
            throw de;
        }
        //this part of the code replicates the ${if} tag that was introduce within a paragraph
        //iterate through the elements
        ElementPara if_ep = null;
        ElementChar if_ec = null;
        ElementList elementList = elementStack.listAt(elementStack.depth() - 2);
        for (Element element : (Iterable<Element>) elementList) {
            if (element instanceof ElementPara) {
                if_ep = (ElementPara) element;
                ElementList elebody = if_ep.getElementBody();
                Iterator it = elebody.iterator();
                //only interested in the first element of ElementPara
                if (it.hasNext()) {
                    Element ele = (Element) it.next();
                    if (ele instanceof ElementChar) {
                        if_ec = (ElementChar) ele;
                    }
                }
                break;
            }
            if (element instanceof ElementTable) {
                //break out as this is a new table
                break;
            }
        }
        boolean assigned = assignElement(elements);

        XmlElementBuilder macroBody = createMacroBody(tag, null);
        if (macroBody != null) {
            macroBody.addAttribute("value", value ? "true" : "false");
            elementDeque.add(macroBody);
        }
        if (value) {
            tagStack.beginTag(tag, false);
        } else {
            int counter = tagStack.currentFrame().getCount();
            skipBody(tag, elements, assigned);

            if (elementDeque != null && elementDeque.size() > 1 && counter == tagStack.currentFrame().getCount()) {
                elementDeque.popLast();
            }

            //find where to insert an ElementPara when a ${if} macro is introduced within a paragraph
            if (if_ep != null) {
                ElementList elementList2 = elementStack.currentList();
                int idx = elementList2.size();
                ListIterator listIT = elementList2.listIterator();
                //look for the element that is not an ElementMark and ElementUnknown
                while (listIT.hasNext()) {
                    Element element = (Element) listIT.next();
                    if (element instanceof ElementUnknown || element instanceof ElementMark) {
                        continue;
                    }
                    //a paragraph, content control or table means no insertion
                    if (element instanceof ElementPara) {
                        idx = -1;
                    } else if (element instanceof ElementContentControlBase) {
                        idx = -1;
                    } else if (element instanceof ElementTable) {
                        idx = -1;
                    } else {
                        idx = listIT.nextIndex();
                    }
                    break;
                }//end while loop

                // get top element
                if (idx >= 0) {
                    Element top = elements.peek();
                    //only continue if the cursor doesn't have a ElementPara at the top
                    if (top != null && !(top instanceof ElementPara)) {
                        //replicate the if ${if} paragraph for the body of ${if}
                        Element new_ep = if_ep.dup(true);
                        elementList2.insertElement(idx, new_ep);
                        if (elementList2.size() >= idx + 2) {
                            if (elementList2.get(idx + 1) instanceof ElementChar) {
                                return elements;
                            }
                        }
                        Element new_ec = if_ec.dup(true);
                        elementList2.insertElement(idx + 1, new_ec);
                        return elements;
                    }
                }
            }
        }
        return elements;
    }

    private ElementCursor endBreakOut(final ElementCursor elements, BaseTag tag) {
        skipBody(tag, elements, assignElement(elements));
        tagStack.endTag();
    if(elementDeque!=null&& elementDeque.size()>1){
        elementDeque.popLast();}

        return elements;
    }

    private ElementCursor closeChildren(final ElementCursor elements, BaseTag tag, int depth) {
        if (tagStack.currentTag().getTag().getXmlType() == 10 || tagStack.currentTag().getTag().getXmlType() == 24) {
            if (tagStack.currentFrame().getLinkType() == LinkType.LINK_GOOD)
                appendElement(elements, new ElementLinkEnd(), true);
            tagStack.endTag();
            tagStack.currentFrame().setLinkType(LinkType.LINK_NONE);
            return elements;
        }

        if (tagStack.currentTag().getTag().getXmlType() != 6)
            assignElement(elements);

        if (tagStack.currentTag().getTag().getXmlType() == 8 || tagStack.currentTag().getTag().getXmlType() == 1 ||
                tagStack.currentTag().getTag().getXmlType() == 21) {
            tagStack.endTag();
            if(elementDeque!=null&& elementDeque.size()>1){
                elementDeque.popLast();}
        }

        if (tag.getLevel() <= depth)
            return null;

        return elements;
    }//closeChildren()

    private ElementCursor processLink(final ElementCursor elements, LinkTag tag) throws TagException, DataSourceException {
        String link;
        try {
            link = dataSourceStack.findNode(tag.getDatasource()).getLink(tag,
                    dataSourceStack.toArray());
        } catch (DataSourceException de) {
            logger.warn("processLink", de);
            throw de;
        }

        XmlElementBuilder macroBody = createMacroBody(tag, null);
        if (macroBody != null)
            macroBody.addAttribute("value", link);

        if (tagStack.currentFrame().getLinkType() != LinkType.LINK_NONE)
            throw new TagException(9, null, tag);

        if (link == null)
            link = "";
        String strLinkType = tag.getAttribute("type");
        boolean isBookmark = (strLinkType != null) && strLinkType.equals("bookmark");
        if (isBookmark) {
            link = toBookmarkName(link);
        }
        if (link.length() == 0) {
            tagStack.currentFrame().setLinkType(LinkType.LINK_EMPTY);
            tagStack.beginTag(tag, false);
            return elements;
        }

        ElementLink elem = new ElementLink(link, isBookmark ? 1 : 0);
        ElementCursor rtn = appendElement(elements, elem, true);
        tagStack.currentFrame().setLinkType(LinkType.LINK_GOOD);
        tagStack.beginTag(tag, false);

        return rtn;
    }//processLink()

    private ElementCursor processDrillDown(final ElementCursor elements, DrillDownTag tag)
            throws TagException, DataSourceException {
        String link;
        try {
            link = dataSourceStack.findNode(tag.getDatasource()).getLink(tag, dataSourceStack.toArray());
        } catch (DataSourceException de) {
            logger.warn("processLink", de);
            throw de;
        }

        if (link == null) {
            if (!report.isDebugMode()) {
                throw new DataSourceException("Nonexistent node: " + tag.toText(), 1);
            }
            appendElement(elements, new ElementText("Nonexistent node: " + tag.toText()), true);
            link = tag.getNode() ;
        }

        ProcessReport.DrillDownTemplate drillInfo = report.getDrillDownInfo();
        if (drillInfo == null) {
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        }
        String templateName = link;
        if (templateName.indexOf(':') == -1) {
            templateName = SystemWrapper.resourceName(drillInfo.getTemplateDir(), templateName, 24);
        } else
            Checks.assertTrue(templateName.indexOf("http") != -1);

        StringBuffer linkStr = new StringBuffer("wddp:/");
        // a path starting at the root gets a file:// prefix
        if (templateName.length() > 0 && (templateName.charAt(0) == '/' || templateName.charAt(0) == '\\'))
            templateName = "file://" + templateName;
        linkStr.append(UrlUtil.encode(templateName)).append('?');
        linkStr.append(drillInfo.getPipeName()).append('=').append(UrlUtil.encode(drillInfo.getGuid()));

        String vars = tag.getAttribute("variables");
        if (vars != null && vars.length() > 0) {
            linkStr.append("&props=");
            StringUtil.EscapeStringTokenizer dsn = new StringUtil.EscapeStringTokenizer(vars, ";");
            while (dsn.hasMoreTokens()) {
                String var = dsn.nextToken();
                int pos = var.indexOf(':');
                if (pos == -1) {
                    Checks.trap();
                    continue;
                }
                linkStr.append(UrlUtil.encode(var.substring(0, pos))).append(':');
                try {
                    String o = psuedoOut(var.substring(pos + 1), tag.getDatasource(), false);
                    linkStr.append(UrlUtil.encode(StringUtil.escape(o, "=:;")));
                } catch (Exception ee) {
                    linkStr.append(var.substring(pos + 1));
                }
                linkStr.append(';');
            }
        }
        String linkStr1 = linkStr.toString();

        ElementLink elem = new ElementLink(linkStr1, 2);
        ElementCursor rtn = appendElement(elements, elem, true);
        tagStack.currentFrame().setLinkType(LinkType.LINK_GOOD);
        tagStack.beginTag(tag, false);

        return rtn;
    }//processDrillDown()

    private ElementCursor processBookmark(final ElementCursor elements, BookmarkTag tag) throws DataSourceException, TagException {
        String name;          // the interior of the tag
        try {
            name = dataSourceStack.findNode(tag.getDatasource()).getLink(tag, dataSourceStack.toArray());
        } catch (DataSourceException de) {
            logger.warn("processBookmark", de);
            throw de;
        }
        if (name == null) {
            if (report.isDebugMode()) {
                return appendElement(elements, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
            return elements;
        }
        name = toBookmarkName(name);
        if (name.length() > 0) {
            lastMark = new ElementMark(name);
            return appendElement(elements, lastMark, true);
        }

        return elements;
    }

    private String toBookmarkName(String name) {
        name = name.trim();
        StringBuffer newName = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c))
                newName.append(c);
            else if (c == ' ')
                newName.append('_');
        }

        while (newName.length() > 0 && Character.isDigit(newName.charAt(0)))
            newName.deleteCharAt(0);
        String newNameStr = (newName.length() > 40 ? newName.substring(0, 40) : newName.toString());
        if (!newNameStr.equals(name)) {
            logger.warn("The bookmark '" + name + "' was renamed '" + newNameStr + "' due to Word naming requirements");
        }
        return newNameStr;
    }

    private ElementCursor processImport(ElementCursor elements, ImportTag tag) throws TagException,
            DataSourceException, TemplateParseException, OutputLimitationException {
        String name;          // the interior of the <import> tag
        try {
            name = dataSourceStack.findNode(tag.getDatasource()).getImport(tag,
                    dataSourceStack.toArray());
        } catch (DataSourceException de) {
            logger.warn("processImport", de);
            throw de;
        }
        position.setImportFilename(name);
        
        ElementCursor rtn = handleDisplay(tag.getAttribute("display"), name, elements, tag.getDatasource());
        if (rtn != null) {
            Checks.assertTrue(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), name));
            return rtn;
        }

        if (tag.containsAttribute("default") && (name == null || name.length() == 0)) {
            name = tag.getAttribute("default");
            position.setImportFilename(name);
        }
        
        if ((name == null) || (name.length() == 0)) {
            Checks.assertTrue(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), null));
            if (report.isDebugMode()) {
                return appendElement(elements, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
            return elements;
        }

        String fileL = name.trim();

        try {
            if (tag.containsAttribute("credentials")) {
                String credentials = tag.getAttribute("credentials").trim();
                if (credentials.startsWith("${") && credentials.endsWith("}")) {
                    DataSourceProvider ds = getDataSourceProvider(tag.getDatasource());
                    String credential = ds.getMap().get(credentials.substring(2, credentials.length() - 1)).toString();
                    Map attributes = tag.getAttributes();
                    attributes.put("credentials", credential);
                }
            }

            LoadStream xs = null;
            try {
                if (null == recorder) {
                    xs = ProcessReport.getImportingProvider().readImport(fileL, tag.getAttributes(), report.getBaseDirectory());
                } else if (recorder.isRecording()) {
                    LoadStream instantStream = ProcessReport.getImportingProvider().readImport(fileL, tag.getAttributes(), report.getBaseDirectory());
                    xs = ((RecorderDataSource.RecorderNode) dataSourceStack.findNode(tag.getDatasource())).readImportedData(instantStream);
                } else {
                    xs = ((RecorderDataSource.RecorderNode) dataSourceStack.findNode(tag.getDatasource())).readImportedData(null);
                }
            } catch (IOException ioe) {
                throw new DataSourceException(fileL, ioe, 1);
            }


            if ((null == xs) && (null == recorder || recorder.isRecording())) {
                String fileL2 = FileUtils.resolvePath(report.getBaseDirectory(), fileL);
                Checks.assertTrue(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, tag.toText(), fileL2));
                if (!report.isDebugMode())
                    throw new TagException(6, fileL2, tag);
                return appendElement(elements, new ElementText("File not found: " + fileL2), true);
            }

            XmlElementBuilder macroBody = createMacroBody(tag, null);
            if (macroBody != null) {
                Checks.trap();
                macroBody.addAttribute("value", fileL);
            }

            String extension;
            if (tag.containsAttribute("type"))
                extension = tag.getAttribute("type").toLowerCase();
            else {
                int pos = fileL.lastIndexOf('.');
                if (pos == -1)
                    extension = "";
                else
                    extension = fileL.substring(pos + 1).toLowerCase();
            }
            extension = extension.toLowerCase();
            if ((null != xs) && (null != xs.getFilename()) && (xs.getFilename().length() > 0)) {
                fileL = xs.getFilename();
                position.setImportFilename(fileL);
            }

            if (isDocumentExtension(extension) || extension.equals("template")) {
                if (macroBody != null) {
                    Checks.trap();
                    elementDeque.add(macroBody);
                }
                if (importInfos != null)
                    importInfos.add(new ImportInfo(1, tag.toText(), xs.getFilename()));
                elements = processRtfInclude(elements, fileL, xs.getStream(),
                        (tag.getAttribute("inline").equals("true")) ? 2 : 0, tag.getAttribute("break"), null,
                        (tag.getAttribute("use-parent-format").equals("true")) || adjustForImport, tag.getDatasource());
                xs.getStream().close();
                if (macroBody != null) {
                    Checks.trap();
                    elementDeque.popLast();
                }
            } else if (extension.equals("pdf")) {
                Checks.assertTrue(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(3, tag.toText(), xs.getFilename()));
                elementStack.addElement(new ElementPdf(tag, xs.getStream()));
                xs.getStream().close();
            } else if (extension.equals("txt")) {
                Checks.assertTrue(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(4, tag.toText(), xs.getFilename()));
                byte[] buf = readFully(xs.getStream());
                xs.getStream().close();
                return addText(elements, new String(buf));
            } else if (ImageHandler.CanHandle(extension) || extension.equals("bitmap")) {
                if (importInfos != null)
                    importInfos.add(new ImportInfo(2, tag.toText(), xs.getFilename()));
                ElementPict b = createPicture(xs.getStream(), tag,
                    HtmlImage.stringToTypeNoError(extension), null, 600);
                elements = appendElement(elements, b, true);
                xs.getStream().close();
            } else {
                Checks.assertTrue(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, tag.toText(), xs.getFilename()));
                if (!report.isDebugMode()) {
                    if (fileL.length() == 0)
                        throw new TagException(16, "", tag);
                    throw new TagException(4, fileL, tag);
                }
                xs.getStream().close();
                return appendElement(elements, new ElementText("Illegal extension: " + fileL), true);
            }
        } catch (FileNotFoundException nfe) {
            logger.warn("processImport", nfe);
            if ((fileL.indexOf(':') < 2)) {
                File fl = new File(fileL);
                if (!fl.isAbsolute()) {
                    if ((report.getBaseDirectory() != null) && (report.getBaseDirectory().length() > 0))
                        fl = new File(report.getBaseDirectory(), fileL);
                    fileL = fl.getAbsolutePath();
                }
            }

            if (!report.isDebugMode())
                throw new TagException(5, fileL, tag);
            return appendElement(elements, new ElementText("File not found: " + fileL), true);
        } catch (IOException ee) {
            logger.warn("processImport", ee);
            if ((fileL != null) && (fileL.indexOf(';') == -1))
                try {
                    File fl = new File(fileL);
                    if (!fl.isAbsolute()) {
                        if ((null != report.getBaseDirectory()) && (report.getBaseDirectory().length() != 0))
                            fl = new File(report.getBaseDirectory(), fileL);
                    }
                    fileL = fileL + " (" + fl.getAbsolutePath() + ')';
                } catch (Exception ee2) {
                    Checks.trap();
                }
            String s = fileL;
            if (ee.getMessage() != null)
                s = s + ", " + ee.getMessage();
            if ((report != null) && report.isDebugMode())
                return appendElement(elements, new ElementText("File IO error: " + s), true);
            throw new TagException(6, s, tag, ee);
        }

        return elements;
    }//processImport()

    private byte[] readFully(InputStream stream)
            throws IOException {
        int rtn = stream.available();
        byte[] buf = new byte[rtn];
        int val;
        int offset = 0;
        while ((rtn > 0) && (-1 != (val = stream.read(buf, offset, rtn)))) {
            offset += val;
            rtn -= val;
        }
        return buf;
    }

    private ElementCursor processBitmap(ElementCursor elements, OutTag tag)
            throws DataSourceException, IOException, TagException {
        ElementPict b;
        try {
            InputStream stream = dataSourceStack.findNode(tag.getDatasource()).getBitmap(tag,
                    dataSourceStack.toArray(), getMacroState());
            XmlElementBuilder macroBody = createMacroBody(tag, null);

            String type = (stream == null ? null : (stream.available() == 0 ? "" : "fake"));
            if (handleDisplay(tag.getAttribute("display"), type, elements, tag.getDatasource()) != null)
                return elements;

            if ((stream == null) || (stream.available() == 0)) {
                if (report.isDebugMode()) {
                    return appendElement(elements, new ElementText("Nonexistent node: " + tag.toText()), true);
                }
                return elements;
            }

            b = createPicture(stream, tag, 0, null, 600);
            stream.close();
            if ((macroBody != null) && ((report.getDataMode() & 8) != 0)) {
                Checks.trap();
                macroBody.setText(EvsavoWrapper.encodeUTF8(Base64Encoder.encode(
                        document.getPicture(b.getImageIndex()).getData(), true)));
            }
        } catch (DataSourceException de) {
            logger.warn("processBitmap", de);
            throw de;
        }

        return appendElement(elements, b, true);
    }//processBitmap()
}
