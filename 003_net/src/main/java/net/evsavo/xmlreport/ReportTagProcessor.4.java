package net.evsavo.xmlreport;

import app.template.DataSourceStack;
import app.template.TagStack;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementStackWalker;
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
import net.evsavo.document.element.ElementAnchor;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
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
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.xml.XmlElementWriter;

import org.apache.log4j.Logger;

/**
 * Processes the report tags found in the template.
 */
public class ReportTagProcessor implements ElementHandler {

    private DataSourceStack dataSources;

    private ProcessReport processReport;

    private ElementStackWalker elementWalker;
    UdtUpdate[] udtUpdates;

    private DebugCommand debugCommand;

    private BaseTag currentTag;

    /**
     * if a Evsavo document, the document being processed
     */
    private EvsavoDocument evsavoDocument;

    private RemoveParaSetting removeParaSetting;

    private int embedCount = 0;

    private int counter = 0;

    private static boolean useParentFormat;

    private static Logger LOG;

    private static Random random;

    private ElementMarkEnd markEnd;

    private ElementAnchor anchor;

    private DocumentPosition position = defaultPosition;

    /**
     * If not null, we are either recording the data read or playing it back.
     */
    private RecorderDataSource recorder;

    private List importInfos;

    private ElementMark bookmarkMark = null;

    /**
     * the XML value nodes we are inside of...
     */
    private LinkedList valueNodes;

    private static int defaultBreakpoint;

    private int breakpointHits = defaultBreakpoint;

    /**
     * The stack of open tags.
     */
    private TagStack tagStack = new TagStack();

    public static class EvsavoMacroState implements IMacroState {
        
        private EvsavoEventHandler handler;
        
        private int xmlType;

        private Map attributes;

        public EvsavoMacroState(BaseTag bt, EvsavoEventHandler handler) {
            this.handler = handler;
            attributes = new HashMap();
            // With a null tag, xmlType stays 0 and the attributes map is empty.
            if (bt == null)
                return;

            xmlType = bt.getXmlType();
            attributes = bt.getAttributes();
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return handler;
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

    /**
     * The paragraph and character elements a tag started in.
     */
    private static class TagStart {
        /**
         * The tag start element. Are we in a paragraph.
         */
        ElementPara paragraph = null;
        /**
         * The char element we are currently in. Are we in a section of text.
         */
        ElementChar character = null;
    }

    /**
     * If a LinkTag starts, we need to track the element connected to it and the its end.
     */
    public static enum LinkType {
        /**
         * We are not inside a link.
         */
        LINK_NONE,
        /**
         * We are inside a link with one or more elements inside
         */
        LINK_GOOD,
        /**
         * We are inside a link with no elements inside.
         */
        LINK_EMPTY;
    }

    /**
     * Process a query tag.
     *
     * @param tag the tag
     */
    private DocumentElementIterator processQuery(DocumentElementIterator c_, QueryTag tag)
            throws DataSourceException, TagException, TinyException {
        try {
            // The query is registered with its data source before pending output is flushed and
            // the tag's XML element is written.
            dataSources.findNodeByName(tag.getDatasource()).addQuery(tag, dataSources.getNodes());
            flushPending(c_);
            createXmlElement(tag, null);
            return c_;
        }
        catch (DataSourceException ex) {
            LOG.warn("processQuery", ex);
            throw ex;
        }
    }

    /**
     * Process a set tag.
     *
     * @param tag the tag
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *
     */
    private DocumentElementIterator processSet(DocumentElementIterator c_, SetTag tag) throws DataSourceException, TagException, TinyException {
        try {
            EvsavoMacroState wms = currentState();
            dataSources.findNodeByName(tag.getDatasource()).addSet(tag, dataSources.getNodes(), wms);
            // The breakpoint is checked after the set has been applied to the data source.
            checkBreakpoint(wms);
            createXmlElement(tag, null);
            flushPending(c_);

            return c_;
        }
        catch (DataSourceException ex) {
            LOG.warn("processSet", ex);
            throw ex;
        }
    }

    /**
     * Test an if tag. If false, its body is skipped.
     *
     * @param tag the tag
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *
     */
    private DocumentElementIterator processIf(DocumentElementIterator c_, IfTag tag) throws DataSourceException, TagException, TinyException {
       
        boolean bRet;
        try {
            EvsavoMacroState wms = currentState();
            bRet = dataSources.findNodeByName(tag.getDatasource()).isIf(tag, dataSources.getNodes(), wms);
            checkBreakpoint(wms);
        }
        catch (DataSourceException ex) {
            LOG.warn("processIf", ex);
            throw ex;
        }
        // The start paragraph and character are captured before the pending output is flushed.
        // appendBody later duplicates them after the skipped body.
        TagStart tagStart = findTagStart();

        boolean inParagraph = flushPending(c_);
        XmlElementWriter xml = createXmlElement(tag, null);
        if (xml != null) {
            // The result of the test is recorded as "true" or "false" on the tag's XML element.
            xml.setAttribute("value", (bRet ? "true" : "false"));
            valueNodes.add(xml);
        }

        if (bRet) {
            // When the condition is true, the tag stays open on the stack and its body is
            // processed as ordinary elements. When it is false, the body is consumed below and the
            // tag never goes on the stack.
            tagStack.addTag(tag, false);
            // did a new start to a non-existent paragraph - merge it .
            if ((elementWalker.topStartElement() instanceof ElementPara) && c_.currentElement() instanceof ElementPara)
                elementWalker.popAndMerge();
            return c_;
        }
        else {
            // The scope's item count is taken before the body is skipped. If skipping added no
            // items to the scope, the value node pushed above is dropped again, but the outermost
            // value node is always kept.
            int sc = tagStack.currentScope().getItemCount();
            processBody(tag, c_, inParagraph);
            if ((valueNodes != null) && (valueNodes.size() > 1) && (sc == tagStack.currentScope().getItemCount()))
                valueNodes.removeLast();
            appendBody(c_, tagStart);
        }

        net.evsavo.env.DebugTrace.traceIf((elementWalker.size() == 1) && (c_.currentElement() instanceof ElementText));
        return c_;
    }

    /**
     * Find the paragraph and character elements we are in.
     */
    private TagStart findTagStart() {
        TagStart ts = new TagStart();
        // at body level, enter the top element first
        if (elementWalker.size() < 2) {
            elementWalker.enter(elementWalker.topElement());
            elementWalker.setSkipNext(false);
        }

        // If the walker still has fewer than two levels, there is nothing to search and both
        // fields of the result stay null.
        if (elementWalker.size() < 2) {
            net.evsavo.env.DebugTrace.trace();
            net.evsavo.env.DebugTrace.traceIf((((ts.paragraph == null) || (ts.character == null))));
            return ts;
        }

        // The list one level above the innermost is searched backwards for the nearest paragraph.
        // Reaching a table first stops the search, and both fields stay null.
        net.evsavo.document.ElementList domEl = elementWalker.elementsAt(elementWalker.size()
                - 2);
        ListIterator liter = domEl.listIterator(domEl.size());
        while (liter.hasPrevious()) {
            Element element = ((Element) liter.previous());
            if (element instanceof ElementPara) {
                ts.paragraph = ((ElementPara) element);
                // The first ElementChar in the paragraph body is used. If the paragraph has none,
                // character stays null.
                Iterator iter = ts.paragraph.getElementBody().iterator();
                while (iter.hasNext()) {
                    element = ((Element) iter.next());
                    if (element instanceof ElementChar) {
                        ts.character = ((ElementChar) element);
                        break;
                    }
                }
                net.evsavo.env.DebugTrace.traceIf((((ts.paragraph == null) || (ts.character == null))));
                return ts;
            }
            else if (element instanceof ElementTable) {
                net.evsavo.env.DebugTrace.trace();
                break;
            }
        }

        net.evsavo.env.DebugTrace.traceIf((((ts.paragraph == null) || (ts.character == null))));
        return ts;
    }

    /**
     * We are in a paragraph with data after our ending element. Copy the paragraph and the character
     * from before to them.
     *
     * @param c_      the element iterator
     * @param tagStart the start paragraph and character...
     */
    private void appendBody(DocumentElementIterator c_, TagStart tagStart) {
        if ((tagStart.paragraph != null) && (elementWalker.topStartElement() == null)) {
            net.evsavo.document.ElementList domEl = elementWalker.topElements();
            // pos defaults to the end of the list. Leading unknown and mark elements are skipped,
            // so a list made only of them gets the duplicate paragraph appended at the end.
            int pos = domEl.size();
            ListIterator liter = domEl.listIterator();
            while (liter.hasNext()) {
                Element element = (Element) liter.next();
                if (element instanceof ElementUnknown)
                    continue;
                if (element instanceof ElementMark)
                    continue;
                // A following paragraph, content control or table already gives the trailing
                // content a container, so nothing is inserted.
                if (element instanceof ElementPara) {
                    pos = -1;
                    break;
                }
                else if (element instanceof ElementContentControlBase) {
                    pos = -1;
                    break;
                }
                else if (element instanceof ElementTable) {
                    pos = -1;
                    break;
                }
                else {
                    // Hmmm... this type of element is on a paragraph that should have just ended
                    net.evsavo.env.DebugTrace.trace();
                    // Any other element means loose content was left after the tag. For example,
                    // an ElementText at index 0 gives pos 1, so the duplicate paragraph goes in
                    // right after it.
                    pos = liter.nextIndex();
                    break;
                }
            }
            if (pos >= 0) {
                net.evsavo.env.DebugTrace.trace();
                Element element = c_.currentElement();
                net.evsavo.env.DebugTrace.traceIf(element instanceof ElementPsuedoEnd);
                // Nothing is inserted when the iterator is at the end of the document or already
                // at a paragraph.
                if ((element != null) && !(element instanceof ElementPara)) {
                    net.evsavo.env.DebugTrace.trace();
                    domEl.insertElement(pos, tagStart.paragraph.duplicate(3, 0));
                    ((ElementPara) domEl.get(pos)).getElementBody().addLinked(tagStart.character.duplicate(3, 0));
                }
            }
        }
        // If the walker has no start element open, the top element is entered when it is a
        // container. Otherwise a copy of the start paragraph and character is added so that
        // following content has a place to go.
        if (elementWalker.topStartElement() == null) {
            // if we are adding to a top level paragraph item - we should just enter it.
            if (elementWalker.topElement() instanceof net.evsavo.document.ElementContainer) {
                elementWalker.enter(elementWalker.topElement());
                elementWalker.setSkipNext(false);
            }
            else {
                elementWalker.add(tagStart.paragraph.duplicate(3, 0));
                elementWalker.add(tagStart.character.duplicate(3, 0));
            }
        }
    }

    /**
     * Skip the body of a tag and close it.
     *
     * @param baseTag the tag
     */
    private DocumentElementIterator endTag(DocumentElementIterator c_, BaseTag baseTag) {
        TagStart tagStart = findTagStart();

        boolean inParagraph = flushPending(c_);

        processBody(baseTag, c_, inParagraph);

        // The tag is popped only after its body has been consumed.
        tagStack.removeLastTag();
        // drop the innermost value node, keeping the outermost one
        if ((valueNodes != null) && (valueNodes.size() > 1))
            valueNodes.removeLast();

        appendBody(c_, tagStart);

        return c_;
    }

    /**
     * Process the end of the current tag. A link or drill down ends its link; other tags are
     * closed and the iterator continues unless the tag's level is at or below the given level.
     *
     * @param baseTag the tag
     * @param level the level to stop at
     * @return the element iterator, or null if the tag's level is at or below level
     */
    private DocumentElementIterator closeRelFile(DocumentElementIterator c_, BaseTag baseTag, int level) {
        // Types 10 and 24 are the tags that open a link. They are closed here without flushing.
        // The closing ElementLinkEnd is attached only when a start ElementLink was attached, which
        // is the LINK_GOOD state.
        if ((tagStack.currentTagState().getTag().getXmlType() == 10) || (tagStack.currentTagState().getTag().getXmlType() == 24)) {
            if (tagStack.currentScope().getLinkType() == LinkType.LINK_GOOD) {
                attachElement(c_, new ElementLinkEnd(), true);
            }

            tagStack.removeLastTag();
            // The scope must go back to LINK_NONE, because processLink throws on any link that
            // starts while the scope is still in another link state.
            tagStack.currentScope().setLinkType(LinkType.LINK_NONE);
            return c_;
        }

        // Type 6 tags, and any position inside a table, are closed without flushing pending
        // output.
        if ((tagStack.currentTagState().getTag().getXmlType() != 6) && (!elementWalker.hasTable()))
            flushPending(c_);

        // Only types 8, 1 and 21 are popped from the tag stack here. Any other tag is left open
        // for its own handler to close.
        if ((tagStack.currentTagState().getTag().getXmlType() == 8) || (tagStack.currentTagState().getTag().getXmlType() == 1) || (tagStack.currentTagState().getTag().getXmlType() == 21)) {
            tagStack.removeLastTag();
            // drop the innermost value node, keeping the outermost one
            if ((valueNodes != null) && (valueNodes.size() > 1))
                valueNodes.removeLast();
        }

        // Returning null tells the caller to stop iterating. This happens once the tag's level is
        // at or below the requested level, and it comes after the tag has been popped and flushed.
        if (baseTag.getLevel() <= level)
            return null;

        // After closing at body level, the walker re-enters a top paragraph unless the next
        // element is itself a container or a table.
        if ((elementWalker.topStartElement() == null) && !(c_.currentElement() instanceof net.evsavo.document.ElementContainer)
                && !(c_.currentElement() instanceof ElementTable) && (elementWalker.topElement() instanceof ElementPara)) {
            elementWalker.enter(elementWalker.topElement());
            elementWalker.setSkipNext(false);
        }

        return c_;
    }

    /**
     * For a TAG_LINK start.
     *
     * @param link the tag
     * @param c_ the element iterator
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *
     */

    private DocumentElementIterator processLink(DocumentElementIterator c_, LinkTag link) throws TagException, DataSourceException, TinyException {
        String linkVal;
        try {
            linkVal = dataSources.findNodeByName(link.getDatasource()).getLink(link, dataSources.getNodes());
        }
        catch (DataSourceException ex) {
            LOG.warn("processLink", ex);
            throw ex;
        }
        XmlElementWriter xml = createXmlElement(link, null);
        if (xml != null)
            xml.setAttribute("value", linkVal);

        // Links may not nest. The XML element and its value are already written before this check
        // throws.
        if (tagStack.currentScope().getLinkType() != LinkType.LINK_NONE)
            throw new TagException(9, null, link);

        // A null link value is treated as empty. An empty link attaches no ElementLink, but the
        // tag is still pushed so that its end tag pairs up with it.
        if (linkVal == null)
            linkVal = "";

        String type = link.getAttribute("type");
        boolean bookmark = ((type != null) && type.equals("bookmark"));
        if (bookmark) {
            // Bookmark targets go through the same renaming as bookmark names, so a link still
            // matches a bookmark that was renamed.
            linkVal = sanitizeName(linkVal);
        }

        if (linkVal.length() == 0)
            tagStack.currentScope().setLinkType(LinkType.LINK_EMPTY);
        else {
            c_ = attachElement(c_, new ElementLink(linkVal, bookmark ? 1 : 0), true);
            tagStack.currentScope().setLinkType(LinkType.LINK_GOOD);
        }

        tagStack.addTag(link, false);
        return c_;
    }

    /**
     * Start ElementLink for a drill down.
     *
     * @param link the tag
     * @param c_ the element iterator
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *
     */
    private DocumentElementIterator processDrillDown(DocumentElementIterator c_, DrillDownTag link) throws TagException, DataSourceException {
        String linkVal;
        try {
            linkVal = dataSources.findNodeByName(link.getDatasource()).getLink(link, dataSources.getNodes());
        }
        catch (DataSourceException ex) {
            LOG.warn("processLink", ex);
            throw ex;
        }
        if (linkVal == null) {
            // Outside debug mode a missing node is an error. In debug mode the error text is
            // written into the document and the node name is used as the link.
            if (!processReport.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + link.toText(), 1);
            attachElement(c_, new ElementText("Nonexistent node: " + link.toText()), true);
            linkVal = link.getNode();
        }

        ProcessReport.DrillDownTemplate drillDownInfo = processReport.getDrillDownInfo();
        if (drillDownInfo == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);

        // A value with no colon is a relative name and is resolved against the drill-down template
        // directory. A value with a colon is used as it stands.
        if (linkVal.indexOf(':') == -1)
            linkVal = SystemWrapper.resourceName(drillDownInfo.getTemplateDir(), linkVal, 24);
        else
            net.evsavo.env.DebugTrace.traceIf(linkVal.indexOf("http") != -1);

        final String wddp = "wddp:/";
        StringBuffer linkUrl = new StringBuffer(wddp);
        if ((linkVal.length() > 0) && ((linkVal.charAt(0) == '/') || (linkVal.charAt(0) == '\\')))
            linkVal = "file://" + linkVal;
        // The URL has the form wddp:/<encoded link>?<pipe name>=<encoded guid>, optionally
        // followed by &props=name:value; pairs.
        linkUrl.append(net.evsavo.env.CurrencyFormats.encodeValue(linkVal)).append('?');
        linkUrl.append(drillDownInfo.getPipeName()).append('=').append(net.evsavo.env.CurrencyFormats.encodeValue(drillDownInfo.getGuid()));


        String values = link.getAttribute("variables");
        if ((values != null) && (values.length() > 0)) {
            linkUrl.append("&props=");
            // Variables are ';'-separated name:value pairs, and tokens without a colon are
            // skipped. Each value is escaped for '=', ':' and ';' before encoding so the pairs can
            // be split apart again. If a value cannot be resolved, its raw text is appended
            // unescaped.
            net.evsavo.util.TextUtil.EscapeStringTokenizer st = new net.evsavo.util.TextUtil.EscapeStringTokenizer(values, ";");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int index = s.indexOf(':');
                if (index == -1) {
                    net.evsavo.env.DebugTrace.trace();
                    continue;
                }
                linkUrl.append(net.evsavo.env.CurrencyFormats.encodeValue(s.substring(0, index))).append(':');
                String val;
                try {
                    val = resolveValue(s.substring(index + 1), link.getDatasource(), false);
                    linkUrl.append(net.evsavo.env.CurrencyFormats.encodeValue(net.evsavo.util.TextUtil.escapeChars(val, "=:;")));
                }
                catch (Exception ex) {
                    linkUrl.append(s.substring(index + 1));
                }
                linkUrl.append(';');
            }
        }

        c_ = attachElement(c_, new ElementLink(linkUrl.toString(), 2), true);
        tagStack.currentScope().setLinkType(LinkType.LINK_GOOD);
        tagStack.addTag(link, false);
        return c_;
    }

    /**
     * We have hit a TAG_BOOKMARK. Process it.
     *
     * @param bookmark the bookmark tag
     * @param c_ the element iterator
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *
     */
    private DocumentElementIterator processBookmark(DocumentElementIterator c_, BookmarkTag bookmark) throws DataSourceException, TagException {
        String bmName;
        try {
            bmName = dataSources.findNodeByName(bookmark.getDatasource()).getLink(bookmark, dataSources.getNodes());
        }
        catch (DataSourceException ex) {
            LOG.warn("processBookmark", ex);
            throw ex;
        }
        if (bmName == null) {
            if (processReport.isDebugMode())
                c_ = attachElement(c_, new ElementText("Nonexistent node: " + bookmark.toText()), true);
        }
        else {
            String bookmarkName = sanitizeName(bmName);
            if (bookmarkName.length() > 0) {
                // The mark is kept in a field as well as being attached to the document.
                bookmarkMark = new ElementMark(bookmarkName);
                c_ = attachElement(c_, bookmarkMark, true);
            }
        }
        return c_;
    }

    /**
     * Return a sanitized version of the given name for use as a Word bookmark name: only letters,
     * digits and underscores (for spaces), no leading digits, at most 40 characters.
     *
     * @param bmName The original name
     * @return the sanitized version
     */
    private String sanitizeName(String bmName) {
        bmName = bmName.trim();
        StringBuffer sb = new StringBuffer();
        for (int ii = 0; ii < bmName.length(); ++ii) {
            char ch = bmName.charAt(ii);
            if (Character.isLetterOrDigit(ch))
                sb.append(ch);
            else if (ch == ' ')
                sb.append('_');
        }
        // Leading digits are removed after filtering. For example, "12 My-Name" becomes
        // "12_MyName", and then "_MyName". The underscore that comes from a space is not a digit,
        // so the stripping stops there.
        while ((sb.length() > 0) && Character.isDigit(sb.charAt(0)))
            sb.deleteCharAt(0);
        // The result can be empty. Callers check the length before using it.
        String newName = (sb.length() > 40 ? sb.substring(0, 40) : sb.toString());

        // The warning is also logged when the input only had surrounding spaces, because the
        // comparison is against the trimmed text.
        if (!newName.equals(bmName))
            LOG.warn("The bookmark '" + bmName + "' was renamed '" + newName + "' due to Word naming requirements");
        return newName;
    }

    /**
     * We have hit a TAG_IMPORT. Process it.
     *
     * @param theTag the import tag
     * @param c_ the element iterator
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *          on file open/read error
     * @throws TagException        if a TAG_IMPORT tag is invalid
     * @throws TemplateParseException
     * @throws net.evsavo.env.OutputLimitationException
     */
    private DocumentElementIterator processImport(DocumentElementIterator c_, ImportTag theTag) throws TagException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException {
        // The value is the filename.
        String filename;
        try {
            filename = dataSources.findNodeByName(theTag.getDatasource()).getImport(theTag, dataSources.getNodes());
        }
        catch (DataSourceException ex) {
            LOG.warn("processImport", ex);
            throw ex;
        }
        position.setImportFilename(filename);

        // The display attribute is handled first. If it produces output, no file is read at all.
        DocumentElementIterator displayed = processDisplay(theTag.getAttribute("display"), filename, c_, theTag.getDatasource());
        if (displayed != null) {
            net.evsavo.env.DebugTrace.traceIf(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, theTag.toText(), filename));
            return displayed;
        }

        // get filename and validate
        if (theTag.containsAttribute("default") && ((filename == null) || (filename.length() == 0))) {
            filename = theTag.getAttribute("default");
            position.setImportFilename(filename);
        }

        // When there is no filename, an entry with a null name is recorded. Debug mode shows the
        // tag text in the document; otherwise the tag is silently dropped.
        if ((filename == null) || (filename.length() == 0)) {
            net.evsavo.env.DebugTrace.traceIf(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, theTag.toText(), null)); // no filename
            if (processReport.isDebugMode())
                return attachElement(c_, new ElementText("Nonexistent node: " + theTag.toText()), true);
            else
                return c_;
        }

        filename = net.evsavo.util.FileUtil.normalizeSeparators(filename.trim());
        try {
            if (theTag.containsAttribute("credentials")) {
                String pwd = theTag.getAttribute("credentials").trim();
                // A credentials value of the form "${name}" is looked up in the data source's map.
                // For example, "${pw}" reads key "pw". The tag's credentials attribute is replaced
                // with the result before the read.
                if (pwd.startsWith("${") && pwd.endsWith("}")) {
                    DataSourceProvider provider = startDatasource(theTag.getDatasource());
                    Object res = provider.getMap().get(pwd.substring(2, pwd.length() - 1));
                    String newPwd = res.toString();
                    theTag.getAttributes().put("credentials", newPwd);
                }
            }
            LoadStream info;
            try {
                // With no recorder the file is read directly. While recording, the read data is
                // passed through the recorder node. During playback the recorder node supplies the
                // data and no file is read.
                if (recorder == null)
                    info = ProcessReport.getImportingProvider().readImport(filename, theTag.getAttributes(), processReport.getBaseDirectory());
                else if (recorder.isRecording()) {
                    LoadStream data = ProcessReport.getImportingProvider().readImport(filename, theTag.getAttributes(), processReport.getBaseDirectory());
                    RecorderDataSource.RecorderNode rn = (RecorderDataSource.RecorderNode) dataSources.findNodeByName(theTag.getDatasource());
                    info = rn.readImportedData(data);
                }
                else {
                    RecorderDataSource.RecorderNode rn = (RecorderDataSource.RecorderNode) dataSources.findNodeByName(theTag.getDatasource());
                    info = rn.readImportedData(null);
                }
            }
            catch (IOException ex) {
                // FileNotFoundException is an IOException, so a missing file during the read is
                // turned into a DataSourceException here. The outer FileNotFoundException and
                // IOException handlers only see failures from the later steps, such as closing the
                // stream or including the file.
                throw new DataSourceException(filename, ex, 1);
            }

            // A missing file is reported only when the file was actually read. In debug mode the
            // message goes into the document; otherwise it is an error.
            if ((info == null) && ((recorder == null) || recorder.isRecording())) {
                filename = net.evsavo.util.FileUtil.resolvePath(processReport.getBaseDirectory(), filename);
                net.evsavo.env.DebugTrace.traceIf(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, theTag.toText(), filename));
                if (!processReport.isDebugMode())
                    throw new TagException(6, filename, theTag);
                return attachElement(c_, new ElementText("File not found: " + filename), true);
            }

            XmlElementWriter xml = createXmlElement(theTag, null);
            if (xml != null) {
                net.evsavo.env.DebugTrace.trace();
                xml.setAttribute("value", filename);
            }

            String filetype;
            // An explicit type attribute overrides the file extension. For example, "report.DOCX"
            // gives "docx".
            if (theTag.containsAttribute("type"))
                filetype = theTag.getAttribute("type").toLowerCase();
            else {
                int ii = filename.lastIndexOf('.');
                if (ii == -1)
                    filetype = "";
                else {
                    filetype = filename.substring(ii + 1).toLowerCase();
                }
            }

            String fileExt = filetype.toLowerCase();
            // A filename reported by the provider replaces the requested one from here on.
            if ((info != null) && (info.getFilename() != null) && (info.getFilename().length() > 0)) {
                filename = info.getFilename();
                position.setImportFilename(filename);
            }

            // For included documents, the XML value node is pushed only for the duration of the
            // include so that nested tags write under it.
            if (isSelectType(fileExt) || fileExt.equals("template")) {
                if (xml != null) {
                    net.evsavo.env.DebugTrace.trace();
                    valueNodes.add(xml);
                }
                if (importInfos != null)
                    importInfos.add(new ImportInfo(1, theTag.toText(), info.getFilename()));
                // An inline value of "true" selects mode 2 and anything else selects 0. A
                // use-parent-format attribute overrides the class-wide default.
                c_ = processRtfInclude(c_, filename, info.getStream(), (theTag.getAttribute("inline").equals("true") ? 2 : 0), theTag.getAttribute("break"), null, (theTag.containsAttribute("use-parent-format") ? theTag.getAttribute("use-parent-format").equals("true") : useParentFormat), theTag.getDatasource());
                info.getStream().close();
                if (xml != null) {
                    net.evsavo.env.DebugTrace.trace();
                    valueNodes.removeLast();
                }
                return c_;
            }
            else if (fileExt.equals("pdf")) {
                net.evsavo.env.DebugTrace.traceIf(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(3, theTag.toText(), info.getFilename()));
                elementWalker.add(new ElementPdf(theTag, info.getStream()));
                info.getStream().close();
                return c_;
            }
            else if (fileExt.equals("txt")) {
                net.evsavo.env.DebugTrace.traceIf(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(4, theTag.toText(), info.getFilename()));
                byte[] baseFont = readFont(info.getStream());
                info.getStream().close();
                return processTextImport(c_, new String(baseFont));
            }
            else if (ImageHandler.CanHandle(fileExt) || fileExt.equals("bitmap")) {
                if (importInfos != null) {
                    importInfos.add(new ImportInfo(2, theTag.toText(), info.getFilename()));
                }
                // Imported images are always created at 600 dpi.
                int dpi = 600;
                c_ = attachElement(c_, createPicture(info.getStream(), theTag, HtmlImage.stringToTypeNoError(fileExt), null, dpi), true);
                info.getStream().close();
                return c_;
            }
            else {
                net.evsavo.env.DebugTrace.traceIf(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, theTag.toText(), info.getFilename()));
                // An empty filename gets error 16. Any other file with an unsupported type gets
                // error 4.
                if (filename.length() == 0)
                    throw new TagException(16, "", theTag);
                throw new TagException(4, filename, theTag);
            }
        }
        catch (FileNotFoundException ex) {
            LOG.warn("processImport", ex);
            // if we have a relative file path, add our base directory
            if (filename.indexOf(':') < 2) {
                File file = new File(filename);
                if (!file.isAbsolute()) {
                    if ((processReport.getBaseDirectory() != null) && (processReport.getBaseDirectory().length() > 0))
                        file = new File(processReport.getBaseDirectory(), filename);
                    filename = file.getAbsolutePath();
                }
            }

            if (!processReport.isDebugMode())
                throw new TagException(5, filename, theTag);
            return attachElement(c_, new ElementText("File not found: " + filename), true);
        }
        catch (IOException ex) {
            LOG.warn("processImport", ex);
            // Names containing ';' are not expanded into a path.
            if ((filename != null) && (filename.indexOf(';') == -1)) {
                try {
                    File file = new File(filename);
                    if (!file.isAbsolute() && (processReport.getBaseDirectory() != null) && (processReport.getBaseDirectory().length() != 0))
                        file = new File(processReport.getBaseDirectory(), filename);
                    filename += " (" + file.getAbsolutePath() + ')';
                }
                catch (Exception ex2) {
                    net.evsavo.env.DebugTrace.trace();
                }
            }
            if ((processReport != null) && processReport.isDebugMode())
                return attachElement(c_, new ElementText("File IO error: " + (ex.getMessage() == null ? filename : filename + ", " + ex.getMessage())), true);
            // The exception message, when present, is appended to the filename. The original
            // exception is kept as the cause.
            throw new TagException(6, ((ex.getMessage() == null) ? filename : filename + ", " + ex.getMessage()), theTag, ex);
        }
    }

}
