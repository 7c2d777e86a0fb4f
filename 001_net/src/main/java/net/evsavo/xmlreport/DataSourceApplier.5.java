package net.evsavo.xmlreport;
import engine.ElementBuilder;
import engine.DataSourceTree;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.UrlEncoding;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.QueryModes;
import net.evsavo.util.macro.IMacroState;

import org.apache.log4j.Logger;

/**
 * Visits template tags and merges data into the document. elementTable tracks the output position,
 * elementBuilder holds the open tags, and writerStack holds the debug nodes currently being
 * written.
 */
public class DataSourceApplier implements TagVisitor {


    /**
     * The data source tree we use to evaluate tags.
     */
    private DataSourceTree dataSourceTree;

    /**
     * Our parameters.
     */
    private ProcessReport processReport;

    /**
     * The document we are currently merging our data in to.
     */
    private Document document;

    /**
     * Our current location in the document.
     */
    private net.evsavo.document.ElementTable2 elementTable;

    /**
     * Any needed updates after document is built.
     */
    UdtUpdate[] udtUpdates;


    /**
     * If we are doing an attribute tag, this is the tag for it.
     */
    private BaseTag attributeTag;


    /**
     * The debug document we are creating if in debug mode, or null if not in debug mode.
     */
    private EvsavoDocument debugDocument;

    private RemoveParaSetting removeParaSetting;

    private int chartRelFile = 0;

    private int childCount = 0;

    private boolean elementAdded;

    private static TextModeSetting textModeSetting;
    private static boolean usePicture;

    /**
     * The Logger we will use for our logging.
     */
    private static Logger logger;

    private ElementMarkEnd markEnd;

    private net.evsavo.document.element.ElementSource elementSource;

    /**
     * Used to hold position information for debugging and error messages when processing the document.
     */
    private DocumentPosition documentPosition = new DocumentPosition();

    /**
     * Used to hold the position information currently being processed.
     */
    private DocumentPosition currentPosition = documentPosition;

    /**
     * The recording/playback data source, if any.
     */
    private RecorderDataSource recorderDataSource;

    /**
     * List with information about the imports.
     */
    private List importInfos;

    private List stateList = new ArrayList();

    /**
     * The last bookmark created.
     */
    private ElementMark bookmarkMark = null;

    private LinkedList writerStack;

    private static int selectDefault;

    private int selectMode = selectDefault;

    private ElementBuilder elementBuilder = new ElementBuilder();

    private static String[] dataKeys;

    public static class EvsavoMacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            attributes = new HashMap<>();
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        @Override
        public int getXmlType() {
            return xmlType;
        }

        @Override
        public Map getAttributes() {
            return attributes;
        }
    }

    private static class TagStart {
        ElementPara paragraph;
        ElementChar character;

        public TagStart() {
            paragraph = null;
            character = null;
        }
    }

    public enum LinkType {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

    /**
     * Finds the last paragraph in the body two levels up and the first character-format element
     * inside it, so restoreTagStart can recreate that formatting after a tag's contents are
     * skipped. The backward scan stops at a table. Fields left null mean nothing was found. If
     * depth is below 2, this first moves to the parent and clears the started flag, which changes
     * the element table even for a lookup.
     */
    private TagStart findTagStart() {
        ListIterator iterator;
        TagStart tagStart = new TagStart();

        // not deep enough to look at the enclosing body - step out to the parent first
        if (elementTable.getDepth() < 2) {
            elementTable.moveTo(elementTable.getParent());
            elementTable.setStarted(false);
        }
        if (elementTable.getDepth() >= 2) {
            net.evsavo.document.Body body = elementTable.getBody(elementTable.getDepth() - 2);
            for (iterator = body.listIterator(body.size()); iterator.hasPrevious(); ) {
                Element o = (Element) iterator.previous();

                if (o instanceof ElementPara) {
                    tagStart.paragraph = (ElementPara) o;
                    Iterator charIterator = tagStart.paragraph.getElementBody().iterator();
                    while (charIterator.hasNext()) {
                        o = (Element) charIterator.next();
                        if (o instanceof ElementChar) {
                            tagStart.character = (ElementChar) o;
                            break;
                        }
                    }
                    break;
                }

                if (o instanceof ElementTable) {
                    Checks.trap();
                    break;
                }
            }
        } else {
            Checks.trap();
        }

        Checks.verify((tagStart.paragraph == null) || (tagStart.character == null));
        return tagStart;
    }

    /**
     * Only acts when nothing was added since the tag (getAdded is null). Unknown and mark elements
     * are passed over because they do not begin content. A paragraph, content control or table at
     * the front means the body already opens with a block, so nothing is inserted there.
     * Afterwards it either steps out to a container parent or adds copies of the saved paragraph
     * and character at the current position.
     */
    private void restoreTagStart(BodyIterator bodyIterator, TagStart tagStart) {
        if (tagStart.paragraph != null && (elementTable.getAdded() == null)) {
            net.evsavo.document.Body body = elementTable.getCurrentBody();
            // find where the first real content of the body starts, -1 if it already starts with a block element
            int found = body.size();
            ListIterator<Element> iterator = body.listIterator();
            Element element;
            while (iterator.hasNext()) {
                element = iterator.next();
                if (element instanceof ElementUnknown)
                    continue;
                if (element instanceof ElementMark)
                    continue;
                if (element instanceof ElementPara) {
                    found = -1;
                    break;
                }
                if (element instanceof ElementContentControlBase) {
                    found = -1;
                    break;
                }
                if (element instanceof ElementTable) {
                    found = -1;
                    break;
                }
                Checks.trap();
                // nextIndex() after next() is one past the element just read, so the duplicated
                // paragraph and character go in after the first leading non-block element.
                found = iterator.nextIndex();
                break;
            }

            if (found >= 0) {
                Checks.trap();
                element = bodyIterator.current();
                Checks.verify(element instanceof ElementPsuedoEnd);
                if (element != null && !(element instanceof ElementPara)) {
                    Checks.trap();
                    body.add(found, tagStart.paragraph.duplicate(3, 0));
                    ((ElementPara) body.get(found)).getElementBody().add(tagStart.character.duplicate(3, 0));
                }
            }
        }

        if (elementTable.getAdded() == null) {
            if (elementTable.getParent() instanceof net.evsavo.document.ElementContainer) {
                elementTable.moveTo(elementTable.getParent());
                elementTable.setStarted(false);
            } else {
                elementTable.add(tagStart.paragraph.duplicate(3, 0));
                elementTable.add(tagStart.character.duplicate(3, 0));
            }
        }
    }

    /**
     * Skip the contents of a tag and restore the paragraph the tag started in.
     *
     * @param bodyIterator Iter at the tag.
     * @param tag          The tag we are processing.
     * @return The body iterator we should use after we are done.
     */
    private BodyIterator skipTag(BodyIterator bodyIterator, BaseTag tag) {
        // findTagStart must run before updateLevel and skipToEnd, because both move the element
        // table and the paragraph to restore is the one in force where the tag began.
        TagStart tagStart = findTagStart();
        boolean levelChanged = updateLevel(bodyIterator);
        skipToEnd(tag, bodyIterator, levelChanged);
        elementBuilder.pop();
        // Size greater than one keeps the bottom writer, so only nested debug nodes are ever
        // removed.
        if ((writerStack != null) && (writerStack.size() > 1))
            writerStack.removeLast();

        restoreTagStart(bodyIterator, tagStart);
        return bodyIterator;
    }


    /**
     * Process the end of the tag on top of the element builder.
     *
     * @param bodyIterator  Iter at the end tag.
     * @param tag           The tag we are processing.
     * @param iteratorLevel The level of the iterator.
     * @return The body iterator we should use after we are done (null if tag was at or below the iterator level).
     */
    private BodyIterator processEndTag(BodyIterator bodyIterator, BaseTag tag, int iteratorLevel) {
        // xml types 10 and 24 close a link
        if ((elementBuilder.peek().getTag().getXmlType() != 10) && (elementBuilder.peek().getTag().getXmlType() != 24)) {
            if (elementBuilder.peek().getTag().getXmlType() != 6)
                if (!elementTable.isSuspended())
                    updateLevel(bodyIterator);
            if ((elementBuilder.peek().getTag().getXmlType() == 8) || (elementBuilder.peek().getTag().getXmlType() == 1) || (elementBuilder.peek().getTag().getXmlType() == 21)) {
                elementBuilder.pop();
                if ((writerStack != null) && (writerStack.size() > 1))
                    writerStack.removeLast();
            }
            // Returning null tells the caller that this end tag is at or below the level it is
            // iterating, so that loop should stop.
            if (tag.getLevel() <= iteratorLevel)
                return null;

            // Nothing was added since the tag and the parent is a paragraph, so step out of it.
            // Otherwise the following content would land inside that paragraph.
            if ((elementTable.getAdded() == null) && !(bodyIterator.current() instanceof net.evsavo.document.ElementContainer) && !(bodyIterator.current() instanceof ElementTable) &&
                    (elementTable.getParent() instanceof ElementPara)) {
                elementTable.moveTo(elementTable.getParent());
                elementTable.setStarted(false);
            }
            return bodyIterator;
        }


        // Only LINK_GOOD inserted an ElementLink, so only it gets a matching ElementLinkEnd. An
        // empty link has nothing to close. The type is then reset to LINK_NONE, which processLink
        // requires before another link can open.
        if (elementBuilder.getState().getLinkType() == LinkType.LINK_GOOD) {
            insertElement(bodyIterator, new ElementLinkEnd(), true);
        }

        elementBuilder.pop();
        elementBuilder.getState().setLinkType(LinkType.LINK_NONE);

        return bodyIterator;
    }


    private BodyIterator processQuery(BodyIterator bodyIterator, QueryTag tag) throws DataSourceException, TagException, TinyException {
        try {
            dataSourceTree.getNode(tag.getDatasource()).addQuery(tag, dataSourceTree.getContext());
            updateLevel(bodyIterator);
            addDebugNode(tag, null);
        } catch (DataSourceException e) {
            logger.warn("processQuery", e);
            throw e;
        }


        return bodyIterator;
    }


    private BodyIterator processSet(BodyIterator bodyIterator, SetTag tag) throws DataSourceException, TagException,
            TinyException {
        try {
            EvsavoMacroState macroState = acquireMacroState();
            dataSourceTree.getNode(tag.getDatasource()).addSet(tag, dataSourceTree.getContext(), macroState);
            releaseMacroState(macroState);

            addDebugNode(tag, null);

            updateLevel(bodyIterator);
        } catch (DataSourceException e) {
            logger.warn("processSet", e);
            throw e;
        }

        return bodyIterator;
    }

    private BodyIterator processIf(BodyIterator bodyIterator, IfTag tag) throws DataSourceException, TagException,
            TinyException {
        boolean value;
        try {
            EvsavoMacroState macroState = acquireMacroState();
            value = dataSourceTree.getNode(tag.getDatasource()).isIf(tag, dataSourceTree.getContext(), macroState);
            releaseMacroState(macroState);
        } catch (DataSourceException e) {
            logger.warn("processIf", e);
            throw e;
        }

        TagStart tagStart = findTagStart();

        boolean levelChanged = updateLevel(bodyIterator);
        net.evsavo.util.xml.XmlElementWriter debugNode = addDebugNode(tag, null);
        if (debugNode != null) {
            debugNode.addAttribute("value", value ? "true" : "false");
            writerStack.add(debugNode);
        }

        if (value) {
            elementBuilder.push(tag, false);
            // When the current element is itself a paragraph, drop the paragraph just added so it
            // is not doubled.
            if ((elementTable.getAdded() instanceof ElementPara) && (bodyIterator.current() instanceof ElementPara))       // remove paragraph we may have added
                elementTable.removeAdded();
            return bodyIterator;
        }

        // Record the builder level before skipping. The debug writer is popped only if skipToEnd
        // left the builder at the same level.
        int oldElementBuilderLevel = elementBuilder.getState().getLevel();
        skipToEnd(tag, bodyIterator, levelChanged);
        if ((writerStack != null) && (writerStack.size() > 1) && (oldElementBuilderLevel == elementBuilder.getState().getLevel()))
            writerStack.removeLast();

        restoreTagStart(bodyIterator, tagStart);
        Checks.verify((1 == elementTable.getDepth()) && (bodyIterator.current() instanceof ElementText));

        return bodyIterator;
    }


    /**
     * Start a link at the element given by bodyIterator.
     *
     * @param bodyIterator The iterator of the object to link.
     * @param tag          The tag causing this
     * @return The body iterator we should use after we are done.
     * @throws TagException         If already inside a link.
     * @throws DataSourceException If problem getting the link.
     */
    private BodyIterator processLink(BodyIterator bodyIterator, LinkTag tag) throws TagException, DataSourceException,
            TinyException {

        String url;
        try {
            url = dataSourceTree.getNode(tag.getDatasource()).getLink(tag, dataSourceTree.getContext());
        } catch (DataSourceException e) {
            logger.warn("processLink", e);
            throw e;
        }

        net.evsavo.util.xml.XmlElementWriter debugNode = addDebugNode(tag, null);
        if (debugNode != null) {
            debugNode.addAttribute("value", url);
        }

        // The debug node is written before this check, so a nested link still appears in debug
        // output before the exception.
        if (elementBuilder.getState().getLinkType() != LinkType.LINK_NONE)
            throw new TagException(9, null, tag);

        // A null url is treated as empty, which yields LINK_EMPTY rather than an error.
        if (url == null)
            url = "";
        String type = tag.getAttribute("type");
        boolean internal = ((type != null) && type.equals("bookmark"));
        if (internal)
            url = toBookmarkName(url);
        // The tag is still pushed so processEndTag can pop it, but no ElementLink is inserted.
        if (url.length() == 0) {
            elementBuilder.getState().setLinkType(LinkType.LINK_EMPTY);
            elementBuilder.push(tag, false);
            return bodyIterator;
        }

        bodyIterator = insertElement(bodyIterator, new ElementLink(url, (internal ? 1 : 0)), true);
        elementBuilder.getState().setLinkType(LinkType.LINK_GOOD);
        elementBuilder.push(tag, false);

        return bodyIterator;
    }


    /**
     * Start a drill-down link at the element given by bodyIterator.
     *
     * @param bodyIterator The iterator of the object to link.
     * @param tag          The tag causing this
     * @return The body iterator we should use after we are done.
     * @throws TagException         If problem processing the tag.
     * @throws DataSourceException If the node does not exist or no drill-down template is set.
     */
    private BodyIterator processDrillDown(BodyIterator bodyIterator, DrillDownTag tag) throws TagException, DataSourceException {
        String url;
        try {
            url = dataSourceTree.getNode(tag.getDatasource()).getLink(tag, dataSourceTree.getContext());
        } catch (DataSourceException e) {
            logger.warn("processLink", e);
            throw e;
        }

        // In debug mode a missing node inserts a visible message and falls back to the tag's node
        // name. Otherwise it throws.
        if (url == null) {
            if (!processReport.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + tag.toText(), 1);
            insertElement(bodyIterator, new ElementText("Nonexistent node: " + tag.toText()), true);
            url = tag.getNode();
        }

        ProcessReport.DrillDownTemplate info = processReport.getDrillDownInfo();
        if (info == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        // A url with no colon is taken as relative and resolved against the drill-down template
        // directory.
        if (url.indexOf(":") == -1) {
            // not a full url - resolve it against the drill-down template directory
            url = SystemWrapper.resourceName(info.getTemplateDir(), url, 24);
        } else {
            Checks.verify(url.indexOf("http") != -1);
        }

        // Builds "wddp:/" + encoded url + "?" + pipe name "=" + encoded guid, followed by
        // "&props=" when variables are given. Each "name:value" pair ends with ';', the last one
        // included, and a token without ':' is skipped.
        StringBuffer buf = new StringBuffer("wddp:/");
        if ((url.length() > 0) && ((url.charAt(0) == '/') || (url.charAt(0) == '\\')))
            url = "file://" + url;
        buf.append(UrlEncoding.encode(url)).append('?');
        buf.append(info.getPipeName()).append('=').append(UrlEncoding.encode(info.getGuid()));

        String nodes = tag.getAttribute("variables");
        if ((nodes != null) && (nodes.length() > 0)) {
            buf.append("&props=");
            QueryModes.EscapeStringTokenizer tokenizer = new QueryModes.EscapeStringTokenizer(nodes, ";");
            while (tokenizer.hasMoreTokens()) {
                String nvalue = tokenizer.nextToken();
                int split = nvalue.indexOf(':');
                if (split == -1) {
                    Checks.trap();
                    continue;
                }
                buf.append(UrlEncoding.encode(nvalue.substring(0, split))).append(':');
                // The value goes through psuedoOut, has "=", ":" and ";" escaped, and is then
                // url-encoded. On any failure the raw value is appended without encoding.
                try {
                    buf.append(UrlEncoding.encode(QueryModes.escape(psuedoOut(nvalue.substring(split + 1), tag.getDatasource(), false), "=:;")));
                } catch (Exception e) {
                    buf.append(nvalue.substring(split + 1));
                }
                buf.append(';');
            }
        }

        bodyIterator = insertElement(bodyIterator, new ElementLink(buf.toString(), 2), true);
        elementBuilder.getState().setLinkType(LinkType.LINK_GOOD);
        elementBuilder.push(tag, false);

        return bodyIterator;
    }


    /**
     * Insert a bookmark at the element given by bodyIterator.
     *
     * @param bodyIterator The iterator to place the bookmark at.
     * @param tag          The tag causing this
     * @return The body iterator we should use after we are done.
     * @throws TagException         If problem processing the tag.
     * @throws DataSourceException If problem getting the bookmark name.
     */
    private BodyIterator processBookmark(BodyIterator bodyIterator, BookmarkTag tag)
            throws DataSourceException, TagException {
        String name;
        try {
            name = dataSourceTree.getNode(tag.getDatasource()).getLink(tag, dataSourceTree.getContext());
        } catch (DataSourceException e) {
            logger.warn("processBookmark", e);
            throw e;
        }

        // A null name inserts a message in debug mode. Otherwise nothing is inserted and the
        // iterator is returned unchanged.
        if (name == null) {
            if (processReport.isDebugMode())
                return insertElement(bodyIterator, new ElementText("Nonexistent node: " + tag.toText()), true);
        } else {

            // Word is more restricted on bookmark names so we have to fix this one
            name = toBookmarkName(name);
            // A name that reduces to empty is not inserted. bookmarkMark holds only the last
            // bookmark created.
            if (name.length() > 0) {
                bookmarkMark = new ElementMark(name);
                bodyIterator = insertElement(bodyIterator, bookmarkMark, true);
            }
        }

        return bodyIterator;
    }

    /**
     * Letters and digits are kept, spaces become underscores and everything else is dropped,
     * including existing underscores. Leading digits are then removed and the result is cut to 40
     * characters. Example: " 12 Sales-Q3 " trims to "12 Sales-Q3", maps to "12_SalesQ3", and ends
     * as "_SalesQ3". A warning is logged whenever the result differs from the trimmed input.
     */
    private String toBookmarkName(String name) {

        // Word naming restrictions:
        // 1. Name can not exceed 40 characters.
        // 2. Only letters, digits and underscores.
        // 3. Must not start with a digit.
        String trimmed = name.trim();
        StringBuffer str =  new StringBuffer();
        for (int i = 0; i < trimmed.length(); i++) {
            char c=trimmed.charAt(i);
            if (Character.isLetterOrDigit(c))
                str.append(c);
            else
                if (c==' ')
                    str.append('_');
        }
        while ((str.length()>0) && Character.isDigit(str.charAt(0)))
            str.deleteCharAt(0);

        if (str.length()>40)
            name=str.substring(0, 40);
        else
           name=str.toString();

        if (!name.equals(trimmed))
            logger.warn("The bookmark '"+trimmed+"' was renamed '"+name+"' due to Word naming requirements");

        return name;
    }


    /**
     * Import a file (template, pdf, text or image) at the element given by bodyIterator.
     *
     * @param bodyIterator The iterator to place the import at.
     * @param tag          The tag causing this
     * @return The body iterator we should use after we are done.
     * @throws TagException         If the file cannot be found or loaded.
     * @throws DataSourceException If problem getting the file.
     */
    private BodyIterator processImport(BodyIterator bodyIterator, ImportTag tag) throws TagException,
            DataSourceException, TemplateParseException, OutputLimitationException, TinyException {
        String url;
        try {
            url = dataSourceTree.getNode(tag.getDatasource()).getImport(tag, dataSourceTree.getContext());
        } catch (DataSourceException e) {
            logger.warn("processImport", e);
            throw e;
        }

        currentPosition.setImportFilename(url);

        // A non-null result means the display attribute fully handled the import, so it is
        // recorded and returned before any file is read.
        BodyIterator displayIterator = processImportDisplay(tag.getAttribute("display"), url, bodyIterator, tag.getDatasource());
        if (displayIterator != null) {
            Checks.verify(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), url));
            return displayIterator;
        }

        // The default is used only when the data source gives a null or empty url.
        if (tag.containsAttribute("default") && ((url == null) || (url.length() == 0))) {
            url = tag.getAttribute("default");
            currentPosition.setImportFilename(url);
        }

        if ((url != null) && (url.length() != 0)) {
            url = net.evsavo.util.PathUtils.normalize(url.trim());

            try {
                if (tag.containsAttribute("credentials")) {
                    String creds = tag.getAttribute("credentials").trim();
                    // A value of the form ${name} is looked up in the data source provider's map.
                    // It is written back into the tag attributes so readImport receives the
                    // resolved value.
                    if (creds.startsWith("${") && creds.endsWith("}")) {
                        // should be a parameter
                        creds = getDataSourceProvider(tag.getDatasource()).getMap().get(creds.substring(2, creds.length() - 1)).toString();

                        tag.getAttributes().put("credentials", creds);
                    }
                }


                // get data out of either the loaded file or the recorded data -- both can return null
                LoadStream stream;
                try {
                    // With no recorder, read directly. When recording, read and hand the stream to
                    // the recorder node to store. During playback, read only from the recorder.
                    // Any exception here is rethrown as a DataSourceException.
                    if (recorderDataSource == null) {
                        stream = ProcessReport.getImportingProvider().readImport(url, tag.getAttributes(),
                                processReport.getBaseDirectory());
                    } else if (recorderDataSource.isRecording()) {
                        LoadStream stream2 = ProcessReport.getImportingProvider().readImport(url, tag.getAttributes(),
                                processReport.getBaseDirectory());
                        stream = ((RecorderDataSource.RecorderNode) dataSourceTree.getNode(tag.getDatasource())).readImportedData(stream2);
                    } else {
                        stream = ((RecorderDataSource.RecorderNode) dataSourceTree.getNode(tag.getDatasource())).readImportedData(null);
                    }

                } catch (Exception e) {
                    throw new DataSourceException(url, e, 1);
                }

                // During playback a null stream is not treated as missing here. Otherwise the url
                // is resolved against the base directory so the error shows where the file was
                // looked for.
                if (stream == null && (recorderDataSource == null || recorderDataSource.isRecording())) {
                    url = net.evsavo.util.PathUtils.resolve(processReport.getBaseDirectory(), url);
                    Checks.verify(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(0, tag.toText(), url));
                    throw new TagException(6, url, tag);
                }

                net.evsavo.util.xml.XmlElementWriter debugNode = addDebugNode(tag, null);
                if (debugNode != null) {
                    Checks.trap();
                    debugNode.addAttribute("value", url);
                }

                String type;
                // The type attribute wins. Otherwise the extension after the last dot is used, so
                // "logo.PNG" gives "png". A name with no dot gives "", which matches no branch and
                // ends in the unknown-type error.
                if (tag.containsAttribute("type"))
                    type = tag.getAttribute("type").toLowerCase();
                else {
                    int split = url.lastIndexOf('.');
                    if (split == -1)
                        type = "";
                    else
                        type = url.substring(split + 1).toLowerCase();
                }
                String typeLow = type.toLowerCase();

                // if the stream has a filename, use it
                if ((stream != null) && (stream.getFilename() != null) && (stream.getFilename().length() > 0)) {
                    url = stream.getFilename();
                    currentPosition.setImportFilename(url);
                }

                // The debug node stays on the writer stack for the duration of the include, so
                // nodes from the included template nest under it. "use-parent-format" overrides
                // the static usePicture default.
                if (isIncludeType(typeLow) || typeLow.equals("template")) {
                    if (debugNode != null) {
                        Checks.trap();
                        writerStack.add(debugNode);
                    }
                    if (importInfos != null) {
                        importInfos.add(new ImportInfo(1, tag.toText(), stream.getFilename()));
                    }
                    bodyIterator = processRtfInclude(bodyIterator, url, stream.getStream(),
                            (tag.getAttribute("inline").equals("true")) ? 2 : 0, tag.getAttribute("break"),
                            null, tag.containsAttribute("use-parent-format") ?
                            tag.getAttribute("use-parent-format").equals("true") : usePicture, tag.getDatasource());
                    stream.getStream().close();
                    if (debugNode != null) {
                        Checks.trap();
                        writerStack.removeLast();
                    }
                    return bodyIterator;
                }

                if (typeLow.equals("pdf")) {
                    Checks.verify(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(3, tag.toText(), stream.getFilename()));
                    ElementPdf elementPdf = new ElementPdf(tag, stream.getStream());
                    elementTable.add(elementPdf);
                    stream.getStream().close();
                    return bodyIterator;
                }

                if (typeLow.equals("txt")) {
                    Checks.verify(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(4, tag.toText(), stream.getFilename()));
                    // The whole stream is read and decoded with the platform default charset.
                    byte[] buff = readBytes(stream.getStream());
                    stream.getStream().close();
                    return insertText(bodyIterator, new String(buff));
                }

                if (ImageHandler.CanHandle(typeLow) || typeLow.equals("bitmap")) {
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(2, tag.toText(), stream.getFilename()));
                    bodyIterator = insertElement(bodyIterator, createPicture(stream.getStream(), tag, HtmlImage.stringToTypeNoError(typeLow), null, 600), true);
                    stream.getStream().close();
                    return bodyIterator;
                }

                // if here it is unknown, throw an error
                Checks.verify(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, tag.toText(), stream.getFilename()));
                // An empty url reports a different error than an unrecognised type.
                if (url.length() == 0)
                    throw new TagException(16, "", tag);
                throw new TagException(4, url, tag);
            } catch (FileNotFoundException e) {
                logger.warn("processImport", e);
                // make sure message is the full filename so it shows where the file was looked for
                if (url.indexOf(':') < 2) {
                    File file = new File(url);
                    if (!file.isAbsolute()) {
                        if ((processReport.getBaseDirectory() != null) && (processReport.getBaseDirectory().length() > 0))
                            file = new File(processReport.getBaseDirectory(), url);
                        url = file.getAbsolutePath();
                    }
                }
                if (!processReport.isDebugMode())
                    throw new TagException(5, url, tag);
                return insertElement(bodyIterator, new ElementText("File not found: " + url), true);
            } catch (IOException e) {
                logger.warn("processImport", e);
                // if no ; separator, this is a single filename -- add where it was looked for
                if ((url != null) && (url.indexOf(';') == -1)) {
                    try {
                        File file = new File(url);
                        if (!file.isAbsolute()) {
                            if ((processReport.getBaseDirectory() != null) && (processReport.getBaseDirectory().length() != 0))
                                file = new File(processReport.getBaseDirectory(), url);
                        }
                        url = url + " (" + file.getAbsolutePath() + ')';
                    } catch (Exception e2) {
                        Checks.trap();
                    }
                }
                if (e.getMessage() != null)
                    url += ", " + e.getMessage();
                if ((processReport != null) && processReport.isDebugMode())
                    return insertElement(bodyIterator, new ElementText("File IO error: " + url), true);
                throw new TagException(6, url, tag, e);
            }
        }

        // Reached when both the data source value and any default are null or empty. The import is
        // recorded with no filename.
        Checks.verify(importInfos != null);
        if (importInfos != null)
            importInfos.add(new ImportInfo(0, tag.toText(), null));
        if (processReport.isDebugMode())
            return insertElement(bodyIterator, new ElementText("Nonexistent node: " + tag.toText()), true);
        return bodyIterator;
    }

}
