package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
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
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.UrlEncoder;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.ListTrackingState;

/**
 * process template tags (loops, link, etc).
 */
public class TagProcessor implements ExpandContext {
  private static final Logger log = Logger.getLogger(TagProcessor.class);

  private List<BaseAccessProvider> accessProviders = null;

  private ProcessReport report;
  private Locale locale;
    public DataSourceRegistry dataSources;

  private DocBody body;

    private boolean atEndOfForEach;

    private boolean ifSkipping = false;

    private BaseTag lastTag;
    private int pendingIndex;
    private int textIndex;

    UdtUpdate[] udtUpdates;

    private ErrorHandler errorHandler = new ErrorHandler();

    public List<ImportInfo> importInfos;


    /** last para and char in body. */
    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar ch = null;
    }

    /** state of the link being built. */
    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

    public enum RemoveState {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    /**
     * process a SetTag tag.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     * @throws net.evsavo.env.DataSourceException
     */
    private DocIterator processSet(DocIterator li, final SetTag tag) throws DataSourceException, TinyException {
        try {
            MacroState wms = acquireMacroState();
            DataSourceNode top = dataSources.getDataSource(tag.getDatasource());
            top.addSet(tag, dataSources.getNodes(), locale, wms);
            releaseMacroState(wms);
            // Reads back the variable the set tag just stored so the error handler can check its
            // value.
            Object val = report.getParameters().get(tag.getAttribute("var"));

            errorHandler.check(tag, val, dataSources.getDataSource(tag.getDatasource()), dataSources.getNodes());

            createDataElement((BaseTag) tag, null);

            // Tag text is removed only after the set is applied and its data element created.
            body.removeTags(li);

        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processSet", dse);
                throw dse;
            }
        }
        return li;
    }

    /**
     * process a FORROW_IF tag.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     * @throws net.evsavo.env.DataSourceException
     */
    private DocIterator processIf(DocIterator li, final IfTag tag) throws DataSourceException, InvalidImportException, IOException, OutputLimitationException, TagException, TemplateParseException, TinyException {
        String ds = tag.getDatasource();
        DataSourceNode top = dataSources.getDataSource(ds);
        DataSourceNode[] nodes = dataSources.getNodes();
        boolean val;
        try {
            MacroState wms = acquireMacroState();
            val = top.isIf(tag, nodes, wms);
            releaseMacroState(wms);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processIf", dse);
                throw dse;
            }
            // On an ignored error the body up to the matching end tag is skipped, as for a false
            // condition.
            processBodyUntilEnd(tag, li, false);        // skip until end
            return li;
        }

        // A false result is passed as null, so the error handler sees only true or nothing.
        errorHandler.check(tag, val ? true : null, top, nodes);

        // Must run before removeTags, which can empty the current paragraph; the saved para and
        // char let insertStartElements restore one if skipping leaves the body without a
        // paragraph.
        ParaCharPair start = findStart();
        boolean removed = false;
        removed = body.removeTags(li);

        XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
        if (elemDataXml != null) {
            elemDataXml.setAttribute("value", val ? "true" : "false");
            dataXmlStack.add(elemDataXml);
        }

        // A true condition leaves the body in place; the tag is pushed so its matching end tag is
        // handled later by processEndTag.
        if (val) {
            xsnvState.pushTag(tag, false);
            if (body.getCurrentPara() instanceof ElementPara && li.peek() instanceof ElementPara)
                body.removePara();
            // Clears the pending tag and text positions; -1 means none is pending.
            lastTag = null;
            pendingIndex = -1;
            textIndex = -1;
            return li;  // nothing to do with if or endif
        }

        // Captured before the skipped body is processed, so the data element pushed above is
        // dropped only when skipping left the build stack at the same depth; the bottom entry of
        // dataXmlStack is always kept.
        int stackSize = xsnvState.getCurrent().getStackSize();
        processBodyUntilEnd(tag, li, removed);
        if (dataXmlStack != null && dataXmlStack.size() > 1 && stackSize == xsnvState.getCurrent().getStackSize())
            dataXmlStack.removeLast();
        insertStartElements(li, start);
        if (li.peek() instanceof ElementParaEnd && body.getCurrentPara() instanceof ElementPara && body.getLastElement() instanceof ElementChar && body.getCurrentList().size() == 1) {
            // for with just a linebreak and #IF_NOT #ENDIF, remove the paragraph leaving only 1 linebreak.
            // but not if table cell.
            boolean doRemove = true;
            if (body.isInTableCell()) {      // if in table cell
                doRemove = false;
                // Inside a table cell the paragraph is kept unless something other than paragraph
                // ends follows before the cell end, so a cell is never left without its paragraph.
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
                body.removePara();       // remove para
                body.removeChar();  // remove char
                body.setModified(true);
            }
        }
        if (body.getCurrentPara() instanceof ElementPara && li.peek() instanceof ElementPara)
            if (body.getDepth() > li.getDepth())
                body.removePara();
        // On return the body must be back at depth 1 and the next element must be text.
        Assertions.isTrue(body.getDepth() == 1 && li.peek() instanceof ElementText);
        return li;
    }

    /** return the last para and char in the body more or less.
     * It does not return the last char only because there may be markup in between and we really only want the last one.
     */
    private ParaCharPair findStart() {
        ParaCharPair start = new ParaCharPair();
        // Too shallow to have a parent list; moving to the last element deepens the body, and
        // clearing the modified flag keeps that move from counting as an edit.
        if (body.getDepth() < 2) {
            // can happen if only got a start element.
            body.moveTo(body.getLastElement());
            body.setModified(false);
        }
        if (body.getDepth() >= 2) {
            ListBody bodyParent = body.getList(body.getDepth() - 2);
          // stepping backwards, find last para and char
          for (ListIterator<Element> it = bodyParent.listIterator(bodyParent.size());it.hasPrevious(); ) {
              Element elem = it.previous();
              if (elem instanceof ElementPara) {
                  start.para = (ElementPara) elem;
                  for (Object elem2 : start.para.getChildren()) {
                      if (elem2 instanceof ElementChar) {
                          start.ch = (ElementChar) elem2;
                          break;
                      }
                  }
                  break;
              }
              if (elem instanceof ElementTable) {
                  Assertions.fail();
                  break;
              }
          }
        } else
            Assertions.fail();
        Assertions.isTrue(start.para == null || start.ch == null);

        return start;
    }

    /**
     * if the body was empty, we need to add a para and char.
     * only if start.para is not null of course.
     *
     * @param li  location in body to next processing at.
     * @param start last para and char to add back.
     */
    private void insertStartElements(DocIterator li, ParaCharPair start) {
        if (start.para != null && body.getCurrentPara() == null) {
            ListBody listBody = body.getCurrentList();
            int insertTopAt = listBody.size();
            // Marks are skipped. If the last other element is a paragraph, content control or
            // table, nothing is inserted at the top; otherwise the copy goes at that element's
            // index, just before it. An empty list leaves the index at size, so the copy is
            // appended.
            for (ListIterator it = listBody.listIterator(listBody.size()); it.hasPrevious();) {
                Element elem = (Element) it.previous();
                if (elem instanceof ElementMark)
                    continue;
                if (elem instanceof ElementPara)
                    insertTopAt = -1;       // insert last para and char back in
                else if (elem instanceof ElementContentControlBase)
                    insertTopAt = -1;       // insert last para and char back in (in case this "if" inside some control tags).
                else if (elem instanceof ElementTable)
                    insertTopAt = -1;       // insert last para and char back in
                else
                  insertTopAt = it.nextIndex();
                break;
            }

            if (insertTopAt >= 0) {
                Element elemNext = (Element) li.peek();
                // A next element that is missing or is itself a paragraph supplies the paragraph,
                // so none is added.
                if (elemNext == null || (elemNext instanceof ElementPara))
                    ;       // an empty para, nothing to add
                else {
                    listBody.insert(insertTopAt, start.para.duplicate(3, 0));
                    ((ElementPara) listBody.get(insertTopAt)).getChildren().addElement(start.ch.duplicate(3, 0));
                }
            }
        }
        if (body.getCurrentPara() == null) {
            // need to add a para back.
            if (body.getLastElement() instanceof IElementBody) {
                // para already in body
                body.moveTo(body.getLastElement());
                body.setModified(false);
            } else {
                body.add(start.para.duplicate(3, 0));
                // With no saved char, a new one takes the char properties of the saved paragraph.
                Element newChar = (start.ch != null ? start.ch.duplicate(3, 0) : new ElementChar(getHeader().lookupCharProperties(start.para.getParaProperties().getCharProperties())));
                body.add(newChar);
            }
        }
    }

    /**
     * process a tag not otherwise processed.
     *
     * @param li    location in body the tag is at.
     * @param elem  extended tag to process.
     * @return location in body to continue processing at.
     */
    private DocIterator processBlockTag(DocIterator li, BaseTag elem) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        ParaCharPair start = findStart();
        boolean removed = false;
        removed = body.removeTags(li);
        processBodyUntilEnd((BaseTag) elem, li, removed);
        // Pops the data element pushed for this tag but always keeps the bottom entry.
        if (dataXmlStack != null && dataXmlStack.size() > 1)
            dataXmlStack.removeLast();
        insertStartElements(li, start);
        if (body.getDepth() > 1 && body.getElement(body.getDepth() - 2) instanceof ElementPara) {
            ElementPara lastPara = (ElementPara) body.getElement(body.getDepth() - 2);
            if (lastPara.isLineBreakOnly() && li.peek() instanceof ElementParaEnd) {
                // for #FOR with just a linebreak, remove the paragraph leaving only 1 linebreak.
              StringBuilder cellText = xsnvState.getCurrent().getCellText();
                // Null or empty cell text means the loop body produced nothing, so the body moves
                // out of the line break only paragraph.
                if ((cellText == null) || (cellText.length() == 0)) {
                    // nothing added to the list.
                    body.moveTo(lastPara.getLast());
                    body.moveTo(body.getDepth() - 1);
                    body.setModified(true);
                }
            }
        }
        return li;
    }

    /**
     * process end of loop tag not otherwise processed.
     *
     * @param li      location in body the tag is at.
     * @param elem    extended tag to process.
     * @param rmLevel level of the tag being ended.
     * @return location in body to continue processing at, null if done with the tag.
     */
    private DocIterator processEndTag(DocIterator li, BaseTag elem, int rmLevel) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        // A link that produced an ElementLink is closed here; an empty link only pops its state.
        // Both reset the link state to LINK_NONE.
        if ((xsnvState.getListState().getTag().getXmlType() == 10) || (xsnvState.getListState().getTag().getXmlType() == 24)) {
            if (xsnvState.getCurrent().getLinkState() == LinkState.LINK_GOOD)
                processElement(li, new ElementLinkEnd(), true);
            xsnvState.pop();
            xsnvState.getCurrent().setLinkState(LinkState.LINK_NONE);
            return li;
        }

        if (xsnvState.getListState().getTag().getXmlType() != 6) {
            boolean doRemove = true;
            if (body.isInTableCell()) {      // if in table cell
                doRemove = false;
                // Same table cell rule as in processIf: the tags are removed only if content other
                // than paragraph ends follows before the cell end.
                for (DocIterator di = li.copy(); di.hasNext(); ) {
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
                body.removeTags(li);
        }

        int xmlType = xsnvState.getListState().getTag().getXmlType();
        if ((xmlType == 8) || (xmlType == 1) || (xmlType == 21)) {
            xsnvState.pop();
            ListTrackingState newTs = xsnvState.getListState();
            // Restores the skipping flag from the enclosing tracking state once the inner state is
            // popped.
            if (newTs != null && elem.getXmlType() == 3 && xmlType == 8)
                ifSkipping = newTs.isSkipping();
            if (dataXmlStack != null && dataXmlStack.size() > 1)
                dataXmlStack.removeLast();
        }

            if (elem instanceof EndForEachTag)
                atEndOfForEach = isDeleteRowScope(elem);

            // A null return tells the caller this tag is finished.
            if (elem.getLevel() <= rmLevel)
                li = null;      // we are done with tag, return null
        // With no open paragraph and no paragraph or table coming next, the body moves into its
        // last paragraph so following content has a home.
        if (li != null && body.getCurrentPara() == null && !(li.peek() instanceof IElementBody) && !(li.peek() instanceof ElementTable) && body.getLastElement() instanceof ElementPara) {
            // this tag does not appear to be within a paragraph or table cell, so we need to add in one.
          {
                body.moveTo(body.getLastElement());
                body.setModified(false);
            }
        }
        return li;
    }




    /**
     * process link tag.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     */
    private DocIterator processLink(DocIterator li, final LinkTag tag) throws TagException, DataSourceException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        String val;
        try {
            val = dataSources.getDataSource(tag.getDatasource()).getLink(tag, dataSources.getNodes());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processLink", dse);
                throw dse;
            }
            return li;
        }

        XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
        if (elemDataXml != null)
            elemDataXml.setAttribute("value", val);

        // Checked after the data element is created, so a nested link still records its value in
        // debug output before failing.
        if (xsnvState.getCurrent().getLinkState() != LinkState.LINK_NONE)
            throw new TagException(9, null, tag);    // nested links
        // A null link is treated as empty. An empty link, including a bookmark name that cleans to
        // nothing, is tracked as LINK_EMPTY with no ElementLink, so its end tag adds no link end.
        if (val == null)
            val = "";
        String typ = tag.getAttribute("type");
        boolean isBookmark = (typ != null && typ.equals("bookmark"));
        if (isBookmark)
            val = toBookmarkName(val);

        if (val.length() == 0) {
            xsnvState.getCurrent().setLinkState(LinkState.LINK_EMPTY);
            xsnvState.pushTag(tag, false);
            return li;
        }
        // isBookmark selects the kind of link created.
        ElementLink link = new ElementLink(val, isBookmark ? 1 : 0);
        li = processElement(li, link, true);
        xsnvState.getCurrent().setLinkState(LinkState.LINK_GOOD);
        xsnvState.pushTag(tag, false);

        return li;
    }

    /**
     * process drill-down link.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     */
    private DocIterator processDrillDown(DocIterator li, final DrillDownTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        String val;
        try {
            val = dataSources.getDataSource(tag.getDatasource()).getLink(tag, dataSources.getNodes());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processLink", dse);
                throw dse;
            }
            return li;
        }

        if (val == null) {
            // nonexistent nodes are an error, but for debugging an error message reports their location.
            if (!report.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + tag.safeToText(), 1);
            else {
                // let the error get added
                processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                val = tag.getNode();
            }
        }

        ProcessReport.DrillDownTemplate ddInfo = report.getDrillDownInfo();
        if (ddInfo == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);

        // if no colons, we need to add the template dir in front. If http: it is a server
        if (val.indexOf(':') == -1)
            val = SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
        else
            Assertions.isTrue(val.contains("http"));
        // The result has the form wddp:/<encoded path>?<pipe name>=<encoded guid>, then
        // &props=name:value;... when variables are given.
        StringBuffer buf = new StringBuffer("wddp:/");
        if (val.length() > 0 && (val.charAt(0)=='/' || val.charAt(0)=='\\'))
          // if local resource, since it starts with '/', need another '/'.
          val = "file://" + val;
        buf.append(UrlEncoder.encode(val)).append('?');
        buf.append(ddInfo.getPipeName()).append('=').append(UrlEncoder.encode(ddInfo.getGuid()));
        String variables = tag.getAttribute("variables");
        if (variables != null && variables.length() > 0) {
            buf.append("&props=");
            // variables are name:value pairs separated by ';'.
            for(StringUtils.Tokenizer tok = new StringUtils.Tokenizer(variables, ";"); tok.hasMoreTokens(); ) {
                String pair = (String) tok.nextToken();
                int pos = pair.indexOf(':');
                // A pair with no colon is skipped.
                if (pos == -1) {
                    Assertions.fail();
                    continue;
                }
                buf.append(UrlEncoder.encode(pair.substring(0, pos))).append(':');
                try {
                    String propVal = evaluateText(pair.substring(pos + 1), tag.getDatasource(), false);
                    // '=', ':' and ';' in the value are escaped before URL encoding so they cannot
                    // be read as separators.
                    propVal = StringUtils.escapeString(propVal, "=:;");
                    buf.append(UrlEncoder.encode(propVal));
                } catch (Exception ex) {
                    // If evaluation fails the raw text after the colon is appended without
                    // escaping or encoding.
                    buf.append(pair.substring(pos + 1));
                }
                buf.append(';');
            }
        }
        ElementLink link = new ElementLink(buf.toString(), 2);
        li = processElement(li, link, true);
        xsnvState.getCurrent().setLinkState(LinkState.LINK_GOOD);
        xsnvState.pushTag(tag, false);

        return li;
    }

    /**
     * process bookmark tag.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     */
    private DocIterator processBookmark(DocIterator li, final BookmarkTag tag) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        String val;
        try {
            val = dataSources.getDataSource(tag.getDatasource()).getLink(tag, dataSources.getNodes());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processBookmark", dse);
                throw dse;
            }
            return li;
        }

        errorHandler.check(tag, val, dataSources.getDataSource(tag.getDatasource()), dataSources.getNodes());

        // A missing node adds nothing outside debug mode; in debug mode a text element marks where
        // it was.
        if (val == null) {
            // nonexistent nodes are normally just skipped, but for debugging an error message reports their location.
            if (report.isDebugMode()) {
                // let the error get added
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
        } else {
            val = toBookmarkName(val);
            if (val.length() > 0) {
                // Kept in bookmarkMark as the mark created for the last bookmark.
                bookmarkMark = new ElementMark(val);
                return processElement(li, bookmarkMark, true);
            }
        }

        return li;
    }

    /** trim and convert string to a valid bookmark name. */
    private String toBookmarkName(String val) {
        // Only letters and digits are kept and spaces become underscores; leading digits are then
        // removed and the result is cut to 40 chars. Example: " 12 Sales-Q3 " gives "_SalesQ3".
        // Only digits are stripped at the front, so a leading underscore stays.
        val = val.trim();
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < val.length(); ++ind) {
            char ch = val.charAt(ind);
            if (Character.isLetterOrDigit(ch))
                buf.append(ch);
            else if (ch == ' ')
                buf.append('_');
        }
        while (buf.length() > 0 && Character.isDigit(buf.charAt(0)))
            buf.deleteCharAt(0);
        String rtn = buf.length() > 40 ? buf.substring(0, 40) : buf.toString();
        // Compared with the trimmed value, so surrounding whitespace alone logs no warning; an
        // input that cleans to nothing returns "".
        if (!rtn.equals(val))
            log.warn("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
        return rtn;
    }

    /** mark created for the last bookmark. */
    private ElementMark bookmarkMark = null;


  private LinkedList<XmlElement> dataXmlStack;        // when running debug mode, records the current datasource while processing data.xml.

  public ElementBuildState xsnvState = new ElementBuildState();
}
