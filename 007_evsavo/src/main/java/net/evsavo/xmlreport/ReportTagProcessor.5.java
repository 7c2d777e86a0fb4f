package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.LocaleSymbols;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtil;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.NestedTagState;
import org.apache.log4j.Logger;

public class ReportTagProcessor implements ElementIterator {
    private static Logger log = Logger.getLogger(ReportTagProcessor.class);
    private ErrorHandler errorHandler = new ErrorHandler();
    public DataSourceRegistry dataSourceManager;
    private ProcessReport processReport;
    private Locale locale;
    public Document document;
    private DocBody body;
    public RemoveMode removeMode;

    public enum LinkState {LINK_NONE, LINK_GOOD, LINK_EMPTY}

    private ElementMark bookmarkMark = null;
    private LinkedList<XmlWriter> dataXmlElements;

    public NestedTagState defaults = new NestedTagState();

    /**
     * Both indexes stay -1 when the body has no current table.
     */
    private static class TableRange {
        private int startIndex = -1;
        private int endIndex = -1;

        public TableRange(DocBody body) {
            ElementTable table = body.getTable();
            if (table != null) {
                int level = table.getNestLevel();
                startIndex = body.tableStart(level);
                endIndex = body.tableEnd(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * A null tag leaves xmlType at 0 and attributes as an empty map.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            attributes = new HashMap();
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        public int getXmlType() {
            return xmlType;
        }

        public Map getAttributes() {
            return attributes;
        }
    } // inner class MacroState

    private DocIterator processQuery(DocIterator li, QueryTag tag) throws DataSourceException, TagException, TinyException {
        try {
            boolean resultExists = dataSourceManager.getDataSource(tag.getDatasource()).addQuery(tag, dataSourceManager.getContext());
            // A missing result is passed to the check as null, and an existing one as true.
            errorHandler.check(tag, resultExists ? true : null,
                    dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getContext());
            tryAdvance(li);
            createNamedElement((BaseTag) tag, null);
            return li;
        } catch (DataSourceException dse) {
            // An ignored error returns li unadvanced, and no named element is created.
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processQuery", dse);
                throw dse;
            }
            return li;
        }
    }

    private DocIterator processSet(DocIterator li, SetTag tag) throws DataSourceException, TagException, TinyException {
        try {
            MacroState wms = obtainMacroState();
            dataSourceManager.getDataSource(tag.getDatasource()).addSet(tag, dataSourceManager.getContext(), locale, wms);
            applyMacroState(wms);
            Object rawValue = processReport.getParameters().get(tag.getAttribute("var"));
            errorHandler.check(tag, rawValue, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getContext());

            createNamedElement((BaseTag) tag, null);
            tryAdvance(li);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processSet", dse);
                throw dse;
            }
        }
        return li;
    }

    private DocIterator processIf(DocIterator li, IfTag tag) throws DataSourceException, TagException, TinyException {
        boolean exists;
        try {
            MacroState wms = obtainMacroState();
            exists = dataSourceManager.getDataSource(tag.getDatasource()).isIf(tag, dataSourceManager.getContext(), wms);
            applyMacroState(wms);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processIf", dse);
                throw dse;
            }
            // An ignored error treats the condition as false. Removal starts with false because
            // the tag has not been consumed yet.
            removeUntilEnd(tag, li, false);
            return li;
        }
        errorHandler.check(tag, exists ? true : null,
                dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getContext());
        // The start paragraph and character are captured before the tag is consumed and the false
        // branch is removed, so insertStartElements can rebuild a container from them afterwards.
        ParaCharPair start = findStartPoint();
        boolean removed = tryAdvance(li);
        XmlWriter elemDataXml = createNamedElement((BaseTag) tag, null);
        if (elemDataXml != null) {
            elemDataXml.addAttribute("value", (exists ? "true" : "false"));
            dataXmlElements.add(elemDataXml);
        }

        // A true condition keeps the content and pushes the tag. An open paragraph is closed when
        // the source continues with a new paragraph.
        if (exists) {
            defaults.push(tag, false);
            if ((body.currentContainer() instanceof ElementPara) && (li.peek() instanceof ElementPara))
                body.closeLevel();
            return li;
        }

        // Stack depth is recorded before removal so the check below can tell whether removal
        // changed it.
        int stackSize = defaults.current().stackSize();

        removeUntilEnd(tag, li, removed);

        // The data element for this if is dropped only when removeUntilEnd left the current
        // state's stack depth as it was before the removal. The first entry in dataXmlElements is
        // never removed.
        if ((dataXmlElements != null) && (dataXmlElements.size() > 1) && (stackSize == defaults.current().stackSize()))
            dataXmlElements.removeLast();

        insertStartElements(li, start);

        // Drop the empty paragraph left behind; inside a table only when more content follows in the cell.
        if ((li.peek() instanceof ElementParaEnd) && (body.currentContainer() instanceof ElementPara) && (body.lastElement() instanceof ElementChar) && (body.currentList().size() == 1)) {
            boolean doRemove = true;
            if (body.inTable()) {
                doRemove = false;
                // The scan uses a copy so li itself is not advanced.
                DocIterator di = li.copy();
                while (di.hasNext()) {
                    Element next = di.nextElement();
                    if (next instanceof ElementCellEnd)
                        break;
                    if (next instanceof ElementParaEnd)
                        continue;
                    doRemove = true;
                    break;
                }
            }
            if (doRemove) {
                body.closeLevel();
                body.removeLast();
                body.setChanged(true);
            }
        }
        if ((body.currentContainer() instanceof ElementPara) && (li.peek() instanceof ElementPara) && (body.depth() > li.depth()))
            body.closeLevel();
        // Bare text at the top level is trapped because text is expected inside a paragraph here.
        Diagnostics.trapIf((body.depth() == 1) && (li.peek() instanceof ElementText));
        return li;
    }

    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

    // Find the element to be used to add char (& para, if needed).
    private ParaCharPair findStartPoint() {
        ParaCharPair start = new ParaCharPair();

        // Below depth 2 there is no parent list to search, so the last element is opened.
        // setChanged(false) keeps that opening from marking the body as changed.
        if (body.depth() < 2) {
            body.openLevel(body.lastElement());
            body.setChanged(false);
        }

        if (body.depth() >= 2) {
            ListBody bodyParent = body.listAt(body.depth() - 2);
            // Walk the parent list backwards to the nearest paragraph and take its first character
            // element. A table met first stops the search, leaving both fields null.
            for (ListIterator<Element> it = bodyParent.listIterator(bodyParent.size()); it.hasPrevious(); ) {
                Element elem = it.previous();
                if (elem instanceof ElementPara) {
                    start.para = (ElementPara) elem;
                    for (Iterator iterator = start.para.getContent().iterator(); iterator.hasNext(); ) {
                        Element elem2 = (Element) iterator.next();
                        if (elem2 instanceof ElementChar) {
                            start.character = (ElementChar) elem2;
                            break;
                        }
                    }
                    break;
                } else if (elem instanceof ElementTable) {
                    Diagnostics.trap();
                    break;
                }
            }
        } else
            Diagnostics.trap();

        Diagnostics.trapIf((start.para == null) || (start.character == null));
        return start;
    }

    private void insertStartElements(DocIterator li, ParaCharPair start) {
        if ((start.para != null) && (body.currentContainer() == null)) {
            // Add a copy of the start para and char unless a para, content control or table ends the list.
            ListBody body = this.body.currentList();
            // With markers skipped, the last element decides the insert point. A para, content
            // control or table means no insert. Anything else gives its own index, so the copies
            // go in front of it. For [text, mark] the copies go in at 0, and an empty list also
            // gives 0.
            int insertTopAt = body.size();
            for (ListIterator frlt = body.listIterator(body.size()); frlt.hasPrevious(); ) {
                Element elemCurr = (Element) frlt.previous();
                if (elemCurr instanceof ElementMark)
                    continue;            // skip markers
                else if (elemCurr instanceof ElementPara)
                    insertTopAt = -1;
                else if (elemCurr instanceof ElementContentControlBase)
                    insertTopAt = -1;
                else if (elemCurr instanceof ElementTable)
                    insertTopAt = -1;
                else
                    insertTopAt = frlt.nextIndex();
                break;
            }
            if (insertTopAt >= 0) {
                Element elemNext = li.peek();
                // Nothing is inserted when the source has no next element or the next element is
                // itself a paragraph.
                if ((elemNext == null) || (elemNext instanceof ElementPara)) {
                } else {
                    body.insert(insertTopAt, start.para.copy(3, 0));
                    ((ElementPara) body.get(insertTopAt)).getContent().append(start.character.copy(3, 0));
                }
            }
        }
        // If no container is open yet, reopen the last element when it has a body. Otherwise
        // append copies of the start para and char so later content has a container.
        if (this.body.currentContainer() == null) {
            if (this.body.lastElement() instanceof IElementBody) {
                this.body.openLevel(this.body.lastElement());
                this.body.setChanged(false);
            } else {
                this.body.add(start.para.copy(3, 0));
                this.body.add(start.character.copy(3, 0));
            }
        }
    }

    private DocIterator processEndTag(DocIterator li, BaseTag elem) {
        ParaCharPair start = findStartPoint();
        boolean removed = tryAdvance(li);

        removeUntilEnd(elem, li, removed);
        defaults.pop();

        // The first data element is never removed.
        if ((dataXmlElements != null) && (dataXmlElements.size() > 1))
            dataXmlElements.removeLast();

        insertStartElements(li, start);
        // a blank paragraph before a paragraph end with no cell text is closed out
        if ((body.depth() > 1) && (body.elementAt(body.depth() - 2) instanceof ElementPara)) {
            ElementPara lastPara = (ElementPara) body.elementAt(body.depth() - 2);
            if (lastPara.isBlank() && (li.peek() instanceof ElementParaEnd)) {
                StringBuilder cellText = defaults.current().getCellText();
                if ((cellText == null) || (cellText.length() == 0)) {
                    body.openLevel(lastPara.getLastChild());
                    body.truncate(body.depth() - 1);
                    body.setChanged(true);
                }
            }
        }
        return li;
    }


    // close out (remove) the tags to the level provided.
    private DocIterator closeTagLevel(DocIterator li, BaseTag elem, int level) {
        // For these types, a link end is written only when a link element was actually emitted.
        // LINK_EMPTY pushed the tag without one. Resetting to LINK_NONE lets the next link tag
        // pass the nesting check in processLink.
        if ((defaults.top().getTag().getXmlType() == 10) || (defaults.top().getTag().getXmlType() == 24)) {
            if (defaults.current().getLinkState() == LinkState.LINK_GOOD)
                processElement(li, new ElementLinkEnd(), true);
            defaults.pop();
            defaults.current().setLinkState(LinkState.LINK_NONE);
            return li;
        }
        // Apart from type 6, the end tag is consumed under the same rule as in processIf: inside a
        // table, only when non-paragraph content follows before the cell end.
        if (defaults.top().getTag().getXmlType() != 6) {
            boolean doRemove = true;
            if (body.inTable()) {
                doRemove = false;
                DocIterator di = li.copy();
                while (di.hasNext()) {
                    Element next = di.nextElement();
                    if (next instanceof ElementCellEnd)
                        break;
                    if (next instanceof ElementParaEnd)
                        continue;
                    doRemove = true;
                    break;
                }
            }
            if (doRemove)
                tryAdvance(li);
        }
        if ((defaults.top().getTag().getXmlType() == 8) ||
                (defaults.top().getTag().getXmlType() == 1) ||
                (defaults.top().getTag().getXmlType() == 21)) {
            defaults.pop();
            if ((dataXmlElements != null) && (dataXmlElements.size() > 1))
                dataXmlElements.removeLast();
        }
        // Returns null once elem's level is at or below the requested level, and li otherwise.
        if (elem.getLevel() <= level)
            return null;
        // Reopen the last paragraph so following inline content lands in it, unless the next
        // element opens its own body or table.
        if ((body.currentContainer() == null) && (!(li.peek() instanceof IElementBody) && (!(li.peek() instanceof ElementTable))) &&
                (body.lastElement() instanceof ElementPara)) {
            body.openLevel(body.lastElement());
            body.setChanged(false);
        }
        return li;
    }

    private DocIterator processLink(DocIterator li, LinkTag tag) throws TagException, DataSourceException, TinyException {
        String val = null;
        try {
            val = dataSourceManager.getDataSource(tag.getDatasource()).getLink(tag, dataSourceManager.getContext());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processLink", dse);
                throw dse;
            }
            return li;
        }
        XmlWriter elemDataXml = createNamedElement((BaseTag) tag, null);
        if (elemDataXml != null)
            elemDataXml.addAttribute("value", val);

        // Only one link can be open per state. The data element above is still created before this
        // throws.
        if (defaults.current().getLinkState() != LinkState.LINK_NONE)
            throw new TagException(9, null, tag);

        if (val == null)
            val = "";

        String typ = tag.getAttribute("type");
        boolean isBookmark = ((typ != null) && (typ.equals("bookmark")));
        if (isBookmark)
            val = toBookmarkName(val);

        // An empty target writes no link element, but the tag is still pushed so its end tag has a
        // state to pop.
        if (val.length() == 0) {
            defaults.current().setLinkState(LinkState.LINK_EMPTY);
            defaults.push(tag, false);
            return li;
        }

        ElementLink link = new ElementLink(val, isBookmark ? 1 : 0);
        li = processElement(li, link, true);
        defaults.current().setLinkState(LinkState.LINK_GOOD);
        defaults.push(tag, false);
        return li;
    }

    private DocIterator processDrillDown(DocIterator li, DrillDownTag tag) throws TagException, DataSourceException {
        String val;
        try {
            val = dataSourceManager.getDataSource(tag.getDatasource()).getLink(tag, dataSourceManager.getContext());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processLink", dse);
                throw dse;
            }
            return li;
        }
        // A missing node is an error outside debug mode. In debug mode the message is written as
        // text and the tag's node becomes the target.
        if (val == null) {
            if (!processReport.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + tag.toText(), 1);
            else {
                processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                val = tag.getNode();
            }
        }
        ProcessReport.DrillDownTemplate ddInfo = processReport.getDrillDownInfo();
        if (ddInfo == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        // A value without a colon is resolved against the template directory. A value with a colon
        // is used as given.
        if (val.indexOf(':') == -1)
            val = SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
        else
            Diagnostics.trapIf(val.indexOf("http") != -1);
        // Result has the form wddp:/<encoded target>?<pipe name>=<encoded guid>, optionally
        // followed by &props=name:value;...
        StringBuffer buf = new StringBuffer("wddp:/");
        if ((val.length() > 0) && ((val.charAt(0) == '/') || (val.charAt(0) == '\\')))
            val = "file://" + val;
        buf.append(LocaleSymbols.encode(val)).append('?');
        buf.append(ddInfo.getPipeName()).append('=').append(LocaleSymbols.encode(ddInfo.getGuid()));
        String variables = tag.getAttribute("variables");
        if ((variables != null) && (variables.length() > 0)) {
            buf.append("&props=");
            // For "a:x;b:y", each pair is split at its first colon. The value is evaluated, its =
            // : ; are escaped, and it is then encoded. If evaluation throws, the raw value text is
            // appended unencoded. A pair without a colon is skipped.
            StringUtil.EscapedTokenizer tok = new StringUtil.EscapedTokenizer(variables, ";");
            while (tok.hasMore()) {
                String pair = tok.nextToken();
                int pos = pair.indexOf(':');
                if (pos == -1) {
                    Diagnostics.trap();
                    continue;
                }
                buf.append(LocaleSymbols.encode(pair.substring(0, pos))).append(':');
                try {
                    String propVal = evaluateOut(pair.substring(pos + 1), tag.getDatasource(), false);
                    propVal = StringUtil.escapeChars(propVal, "=:;");
                    buf.append(LocaleSymbols.encode(propVal));
                } catch (Exception ex) {
                    buf.append(pair.substring(pos + 1));
                }
                buf.append(';');
            }
        }
        ElementLink link = new ElementLink(buf.toString(), 2);
        li = processElement(li, link, true);
        defaults.current().setLinkState(LinkState.LINK_GOOD);
        defaults.push(tag, false);
        return li;
    }

    private DocIterator processBookmark(DocIterator li, BookmarkTag tag) throws DataSourceException, TagException {
        String val;
        try {
            val = dataSourceManager.getDataSource(tag.getDatasource()).getLink(tag, dataSourceManager.getContext());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processBookmark", dse);
                throw dse;
            }
            return li;
        }

        errorHandler.check(tag, val, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getContext());

        // A null value writes nothing outside debug mode. A name that is empty after cleanup
        // writes no mark.
        if (val == null) {
            if (processReport.isDebugMode())
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
        } else {
            val = toBookmarkName(val);
            if (val.length() > 0) {
                bookmarkMark = new ElementMark(val);
                return processElement(li, bookmarkMark, true);
            }
        }
        return li;
    }

    // make acceptable bookmark name;
    private String toBookmarkName(String val) {
        // Example: "12 Sales-Q1 total" becomes "12_SalesQ1_total" and then "_SalesQ1_total". Only
        // leading digits are stripped, and the result is cut to 40 chars.
        val = val.trim();
        // letters and digits only, spaces become underscores
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < val.length(); ind++) {
            char ch = val.charAt(ind);
            if (Character.isLetterOrDigit(ch))
                buf.append(ch);
            else if (ch == ' ')
                buf.append('_');
        }

        // removing leading digits
        while ((buf.length() > 0) && (Character.isDigit(buf.charAt(0))))
            buf.deleteCharAt(0);

        // make sure it is not longer than 40 chars.
        String rtn = (buf.length() > 40) ? buf.substring(0, 40) : buf.toString();
        if (!rtn.equals(val))
            log.warn("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
        return rtn;
    }
}
