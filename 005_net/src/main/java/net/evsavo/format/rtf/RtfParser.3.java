package net.evsavo.format.rtf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.Checks;
import net.evsavo.format.DocumentParser;
import net.evsavo.util.AssertException;

/**
 * Parser for .RTF files.
 */
public class RtfParser implements DocumentParser {

    /**
     * The control table, keyed by the lower case control word.
     */
    private static Map controls = null;
    /**
     * The document we are loading.
     */
    private Document document;
    /**
     * Stack of the pushed group states.
     */
    private net.evsavo.document.ElementDeque bodies;
    /**
     * Contains a stack of command handler objects, which are used to read in and convert specific destinations.
     */
    private net.evsavo.document.ElementDeque handlerStack;
    /**
     * The current tokenizer we are reading.
     */
    private RtfTokenizer tokenizer;
    /**
     * The current paragraph we are in.
     */
    private ElementPara currentPara;
    /**
     * The current character formatting.
     */
    private ElementChar currentChar;
    /**
     * The root section, whose headers/footers are cleaned up at the end.
     */
    private ElementSection rootSection;
    /**
     * The current border we are in, if any.
     */
    private Border border;
    /**
     * If we are in a border, the number of tokens we have left before we end the border.
     */
    private int countdown;
    /**
     * Skip count in effect for the current group.
     */
    private int skipCount;
    private int counter = 0;
    /**
     * Collected pieces of the auto tag data.
     */
    private ArrayList autoTagParts;
    /**
     * Style name given to new paragraphs that have no style set.
     */
    private String defaultStyleName;

    public int dpi = 96;


    /**
     * Get the document we are loading.
     *
     * @return The document.
     */
    @Override
    public Document getDocument() {
        return document;
    }

    /**
     * Get the tokenizer we are reading.
     *
     * @return The tokenizer.
     */
    public RtfTokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * Push a handler for the current group depth.
     *
     * @param handler The handler.
     */
    public void pushHandler(RtfDestination handler) throws RtfException {
        // The handler is keyed by the group depth at push time. endGroup uses that depth to decide
        // when the handler's group has closed.
        handlerStack.add(new CmdHandlers(tokenizer.getGroupDepth(), handler));
    }

    /**
     * Find the innermost handler of the given class.
     *
     * @param handlerClass The class of the handler.
     * @return The handler, or null if none.
     */
    public RtfDestination findHandler(Class handlerClass) {
        // The class must match exactly: subclasses are not found. The innermost match wins.
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.handler.getClass() == handlerClass)
                return handler.handler;
        }
        return null;
    }

    /**
     * Inner interface to the table of controls.
     */
    private interface RtfControl {
        void apply(RtfParser parser, RtfToken token) throws IOException, RtfException;
    }

    /**
     * Values associated with a command destination.
     */
    private static class CmdHandlers {
        /**
         * Group depth at the time of the push.
         */
        int code;
        // The handler for this destination.
        RtfDestination handler;
        // Positioning information for this, if any.
        TablePos tablePos;

        CmdHandlers(int code, RtfDestination handles) {
            this.code = code;
            this.handler = handles;
            this.tablePos = null;
        }


        /**
         * Table entries use a flag destination as their handler. A non-null tablePos routes
         * element bodies to the current cell and keeps endGroup from popping the entry.
         */
        CmdHandlers(RtfParser p, int code, TablePos _tablePos) {
            this.code = code;
            this.handler = new RtfFlagDestination(p, false);
            this.tablePos = _tablePos;
        }
    }


    /**
     * Push down state.
     */
    private static class State {
        int fontCollectionIndex;
        int codepage;
        boolean enabled;
        ElementChar adjust;
        ElementPara para;

        State(int _fontCollectionIndex, int _codepage, boolean _enabled, ElementChar _adjust, ElementPara _para) {
            fontCollectionIndex = _fontCollectionIndex;
            codepage = _codepage;
            enabled = _enabled;
            adjust = _adjust;
            para = _para;
        }
    }

    @Override
    public void parse(InputStream is) throws IOException, RtfException {
        int docState = 0;

        try {
            tokenizer = new RtfTokenizer(is);
            tokenizer.setInterpretEscapes(true);

            // Make sure that there is a default body
            currentPara = createPara();
            document.addBody(currentPara);
            currentChar = new ElementChar(currentPara);
            prepareChar(currentChar);
            document.addBody(currentChar);

            // Extract all commands and text
            while (tokenizer.hasNext()) {
                // Check for end of a border
                if (border != null) {
                    // The countdown is decremented before each token is read, and the border is
                    // dropped once it goes below zero. A countdown of 2 therefore keeps the border
                    // for the next three tokens.
                    countdown--;
                    if (countdown < 0)
                        border = null;
                }

                // Read the next token
                RtfToken token = tokenizer.next();

                // Pass the token to the handler
                if (handlerStack.size() > 0)
                    ((CmdHandlers) handlerStack.peekLast()).handler.onToken(token);

                // The first token must open a group and the second must be the control word "rtf"
                // with parameter 1. Anything else is rejected as a non-RTF stream.
                switch (docState) {
                    case 0:
                        if (token.type != 2)
                            throw new RtfException(5, tokenizer.getLineNumber(), tokenizer.getColumnNumber());
                        docState = 1;
                        break;
                    case 1:
                        if ((token.type != 5) || !token.text.equals("rtf") || token.param != 1)
                            throw new RtfException(5, tokenizer.getLineNumber(), tokenizer.getColumnNumber());
                        docState = 2;
                        break;
                }

                switch (token.type) {
                    case 1:
                        if (handlerStack.size() > 0) {
                            RtfDestination rtfDestination = ((CmdHandlers) handlerStack.peekLast()).handler;
                            // Send the text to the current destination
                            if (rtfDestination.acceptsText()) {
                                rtfDestination.onText(token);
                                break;
                            }
                        }
                        // else it is text for the body
                        ((ElementText) getOrAddElement(9)).append(token.text);
                        break;


                    case 2:
                        // The order of these arguments matches the crosswise reads in endGroup:
                        // the skip count is stored in the codepage slot. Each group open pushes
                        // exactly one State, and endGroup pops exactly one.
                        bodies.pushLast(new State(getFontCollectionIndex(), skipCount, tokenizer.isPutBytes(),
                                new ElementChar(currentChar), getCurrentPara()));

                        // Notify the handler when a group opens directly inside its own group
                        if (handlerStack.size() > 0) {
                            CmdHandlers cmd = (CmdHandlers) handlerStack.peekLast();
                            // Only a group opened exactly one level inside the handler's own group
                            // triggers onSubgroupStart. Deeper groups do not.
                            if (cmd.code + 1 == tokenizer.getGroupDepth())
                                cmd.handler.onSubgroupStart();
                        }
                        break;


                    case 3:
                        endGroup();
                        break;

                    case 4:
                    case 5:
                        // The lookup is on the lower-cased word, so every key in the controls
                        // table must be lower case.
                        RtfControl ctrlObj = (RtfControl) controls.get(token.text.toLowerCase());
                        if (ctrlObj != null)
                            ctrlObj.apply(this, token);
                        else {
                            // If this is unknown and ignorable, skip all its data
                            if (tokenizer.isIgnorable()) {
                                if (handlerStack.size() > 0) {
                                    ((CmdHandlers) handlerStack.peekLast()).handler.handleUnknown(token, tokenizer);
                                    // If the handler consumed the group's closing token itself,
                                    // the depth is now below the number of saved States, so
                                    // endGroup runs here to pop the matching State.
                                    if (tokenizer.getGroupDepth() < bodies.size()) {
                                        endGroup();
                                    }
                                } else
                                    tokenizer.skipIgnorable();
                            } // If ignorable
                        } // If not control

                        break;

                    case 6:
                        if (handlerStack.size() == 0)
                            // it is text for the body
                            ((ElementText) getOrAddElement(9)).append(token.text);

                        ((CmdHandlers) handlerStack.peekLast()).handler.onFinishGroup();
                        break;

                    default:
                        throw new RtfException(3, tokenizer.getLineNumber(), tokenizer.getColumnNumber());
                } // switch

            } // while

            setupHeader(true);

            // remove trailing char and paragraph elements from the current body
            for (Element temp = getLastElement();
                 temp != null && (temp.getType() == 3 || temp.getType() == 6);
                 temp = getLastElement()) {
                // The loop stops after removing one para, or once the body has at most one element
                // left. Trailing chars before a para are all removed.
                removeLastElement();
                if (getCurrentBody().size() <= 1 || temp.getType() == 6)
                    break;
            }

            cleanHeaderBodies();
            postProcess();

            // Auto tag pieces are joined in arrival order and stored once. The list is then
            // dropped.
            if (autoTagParts != null && autoTagParts.size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (int ii = 0; ii < autoTagParts.size(); ii++)
                    sb.append((String) autoTagParts.get(ii));
                autoTagParts.clear();
                autoTagParts = null;

                document.getHeader().setAutoTagData(sb.toString());
            }

            // When parsing ends, the stream must be fully consumed, every group must be closed and
            // no State must be left.
            AssertException._assert(is.read() == -1);
            AssertException._assert(tokenizer.getGroupDepth() == 0);
            AssertException._assert(bodies.size() == 0);

            tokenizer = null;

            // A style that refers to a list marks that list as an outline and names itself as the
            // style of the matching sublist level.
            for (ParaStyle parab : (Collection<ParaStyle>) document.getHeader().styleCollection()) {
                if (parab.getPara().getListIndex().getValue() != -1) {
                    ParaList list = document.getHeader().getListByIndex(parab.getPara().getListIndex().getValue());
                    if (list != null) {
                        list.setOutline(true);
                        if (parab.getPara().getListLevel().getValue() != -1) {
                            ParaSubList gj = list.getSublist(parab.getPara().getListLevel().getValue());
                            if (gj != null)
                                gj.setStyle(parab.getName());
                        }
                    }
                }
            }


            // Without facing pages, slots 2 and 3 are reset when slot 0 exists, and slots 6 and 7
            // are reset when slot 4 exists. With facing pages, slots 0 and 4 are reset instead.
            if (!document.getHeader().isFacingPages()) {
                if (document.getHeader().getSection().getHeader(0).exists()) {
                    if (document.getHeader().getSection().getHeader(2).exists())
                        document.getHeader().getSection().setHeader(2, new PageHeader());
                    if (document.getHeader().getSection().getHeader(3).exists())
                        document.getHeader().getSection().setHeader(3, new PageHeader());
                }
                if (document.getHeader().getSection().getHeader(4).exists()) {
                    if (document.getHeader().getSection().getHeader(7).exists())
                        document.getHeader().getSection().setHeader(7, new PageHeader());
                    if (document.getHeader().getSection().getHeader(6).exists())
                        document.getHeader().getSection().setHeader(6, new PageHeader());
                }
            } else {
                Checks.verify(document.getHeader().getSection().getHeader(0).exists());
                if (document.getHeader().getSection().getHeader(0).exists())
                    document.getHeader().getSection().setHeader(0, new PageHeader());
                if (document.getHeader().getSection().getHeader(4).exists())
                    document.getHeader().getSection().setHeader(4, new PageHeader());
            }

            ParaStyle defStyle = document.getHeader().getDefStyle(1);
            // apply the same header fixes to every section, and styles/tabs to every paragraph
            net.evsavo.document.ElementCursor cursor = new net.evsavo.document.ElementCursor(document);
            while (cursor.hasNext()) {
                Element temp = cursor.next();
                if (temp instanceof ElementSection) {
                    ElementSection tmp = (ElementSection) temp;
                    // The same slot rules are applied to every section found by the cursor as to
                    // the header section.
                    if (!document.getHeader().isFacingPages()) {
                        if (tmp.getHeader(0).exists()) {
                            if (tmp.getHeader(2).exists())
                                tmp.setHeader(2, new PageHeader());
                            if (tmp.getHeader(3).exists())
                                tmp.setHeader(3, new PageHeader());
                        }
                        if (tmp.getHeader(4).exists()) {
                            if (tmp.getHeader(7).exists())
                                tmp.setHeader(7, new PageHeader());
                            if (tmp.getHeader(6).exists())
                                tmp.setHeader(6, new PageHeader());
                        }
                    } else {
                        Checks.mark();
                        if (tmp.getHeader(0).exists())
                            tmp.setHeader(0, new PageHeader());
                        if (tmp.getHeader(4).exists())
                            tmp.setHeader(4, new PageHeader());
                    }

                } else if (temp instanceof ElementPara) {
                    ElementPara para = (ElementPara) temp;
                    ElementParaProps paraProps = para.getProps();

                    // A para with no style gets the default style's name, and that style's
                    // properties are applied to it.
                    if (defStyle != null && !paraProps.getStyle().isSet()) {
                        paraProps.getStyle().setValue(defStyle.getName());
                        applyStyle(para, getHeader4().getDefStyle(1));
                    }

                    // clear tabs from the style chain that the paragraph does not set itself
                    if (paraProps.getStyle().isSet()) {
                        // This walks the style and its basedOn chain until a style has no parent.
                        // Each inherited tab that the para does not repeat with the same position
                        // and kind gets an 'x' tab at that position.
                        for (String styleName = paraProps.getStyle().getValue(); styleName != null; ) {
                            ParaStyle style = getHeader4().getStyle(styleName);

                            Iterator iter = style.getPara().getProps().getTabs().tabListIterator();
                            while (iter.hasNext()) {
                                TabAttributes tabAttributes = (TabAttributes) iter.next();
                                // Tabs of kind 'x' are skipped on both sides, so the clearing tabs
                                // added here are never matched or re-cleared.
                                if (tabAttributes.getTabStop() == 'x')
                                    continue;
                                boolean found = false;

                                Iterator tabs = paraProps.getTabs().tabListIterator();
                                while (tabs.hasNext()) {
                                    TabAttributes tabAttributes5 = (TabAttributes) tabs.next();
                                    if (tabAttributes5.getTabStop() == 'x')
                                        continue;
                                    if (tabAttributes5.getPosition() == tabAttributes.getPosition() && tabAttributes5.getTabStop() == tabAttributes.getTabStop()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    paraProps.getTabs().addTab(tabAttributes.getPosition(), 'x', ' ');
                            }
                            styleName = style.getBasedOn().getValue();
                        }
                    }

                    // Paras in a list have their tabs adjusted to the sublist for their list index
                    // and level.
                    if (para.getListIndex().isSet()) {
                        para.getProps().getTabs().adjustFromRtf(document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue()));

                        if (para.getOutlineLevel().getValue() != -1 && para.getListIndex().getValue() != -1) {
                            ParaSubList sub = document.getHeader().getSubListByIndex(para.getListIndex().getValue(),
                                    para.getOutlineLevel().getValue());
                            sub.setStyle(para.getProps().getStyle().getValue());
                        }
                    }
                }
            }

            if (docState < 2)
                throw new RtfException(5, 1, 1);
        } catch (RtfException re) {
            // Any failure before the header has been validated is reported as the same format
            // error at 1,1, so garbage input does not surface an unrelated error.
            if (docState < 2)
                throw new RtfException(5, 1, 1);
            else
                throw re;
        }

        // finally, convert to para bodies
        document.convertToParaBodies();
        // Conversion and normalization run only after the whole tree, including the section and
        // para fixes above, has been built.
        document.normalize();
    }


    /**
     * Make sure we have a default style for this type, and that we have the Times New Roman font.
     *
     * @param defname
     * @param type
     */
    void ensureDefStyle(String defname, int type) {
        // A style is created only if none exists for this type. An existing default style is left
        // unchanged.
        ParaStyle ps = document.getHeader().getDefStyle(type);
        if (ps == null) {
            ps = new ParaStyle(document);
            ps.setName(defname);
            ps.setId(defname);
            ps.setStyleType(type);

            ps.setDefaultStyle(true);
            ps.setLegit();
            ps.getChar().getFontSizeByRegion(0).setValue(24);
            ps.getChar().getFontSizeByRegion(2).setValue(24);

            // set the font size and Times New Roman as the font of the style
            FontAttributes fa = document.getHeader().getFont("Times New Roman");
            if (fa == null) {
                fa = new FontAttributes();
                fa.setName("Times New Roman");
                fa.setCharset(0);
                fa.setFamily(6);
                fa.setPitch(2);
                // With no default font, Times New Roman is added as a plain font. Otherwise it
                // goes through addImportFont, and the returned attributes are used for the name.
                if (document.getHeader().getDefaultFont() == null)
                    document.getHeader().addFont(fa);
                else
                    fa = document.getHeader().addImportFont(fa);
            }
            ps.getChar().getFont().getAscii().setValue(fa.getName());

            document.getHeader().addStyle(ps);
        }
    }

    /**
     * Remove trailing char and paragraph elements from the bodies of the root section's headers/footers.
     */
    private void cleanHeaderBodies() {
        // Eight header/footer slots are checked, and the ones that do not exist are skipped.
        for (int ii = 0; ii < 8; ii++) {
            PageHeader pgHeader = rootSection.getHeader(ii);
            if (!pgHeader.exists())
                continue;

            Element temp = pgHeader.getBody().peekLast();
            // A header body is never trimmed below three elements. At most one para is removed,
            // together with the chars that follow it.
            for (; temp != null && pgHeader.getBody().size() > 2 && (temp.getType() == 3 || temp.getType() == 6);
                   temp = pgHeader.getBody().peekLast()) {
                pgHeader.getBody().popLast();
                if (pgHeader.getBody().size() <= 1 || temp.getType() == 6)
                    break;
            }
        }
    }


    private void endGroup() throws RtfException {
        if (handlerStack.size() > 0) {
            // We reached the end of a group. Check if any handlers end
            CmdHandlers cmd = (CmdHandlers) handlerStack.peekLast();
            // A handler is closed once the group that was open when it was pushed has ended, i.e.
            // when its recorded depth minus one is at or above the current depth. Entries that
            // carry a table position stop the loop, so they are never popped here.
            while (cmd != null && (cmd.code - 1) >= tokenizer.getGroupDepth() && cmd.tablePos == null) {
                // onEnd runs while the handler is still on the stack and onGroupEnd runs after it
                // is popped, so each sees a different innermost handler.
                cmd.handler.onEnd();
                handlerStack.popLast();

                cmd.handler.onGroupEnd();
                if (handlerStack.size() > 0)
                    cmd = (CmdHandlers) handlerStack.peekLast();
                else
                    cmd = null;
            }

            // A handler whose own group is still open gets only onClose when a nested group at or
            // below its depth closes.
            if (cmd != null && cmd.code >= tokenizer.getGroupDepth() && cmd.tablePos == null)
                cmd.handler.onClose();
        }

        // The outermost closing brace pops the last State without restoring formatting, because
        // nothing encloses it.
        if (tokenizer.getGroupDepth() == 0) {
            bodies.popLast();
            return;
        }

        State state = (State) bodies.popLast();
        // restore the character formatting of the enclosing group
        if (!state.adjust.equals(currentChar)) {
            ElementChar ec = (ElementChar) getOrAddElement(3);
            ec.assign(state.adjust, 47);
            // we need to check old font first so the codepage is correct
            FontAttributes fa = document.getHeader().getFont(currentChar.getFont().getAscii().getValue());
            if (fa != null) {
                setCodepage2(fa.getCodepage());
            }
            currentChar.assign(state.adjust, 47);
        }

        currentPara = state.para;

        // if the last element of the current body is a para, reset it to the restored para
        if (getCurrentBody().size() > 0) {
            Element temp = getLastElement();
            if (temp.getType() == 6)
                ((ElementPara) temp).assign(state.para);
        }

        // reset to correct values
        setCodepage2(state.fontCollectionIndex);
        tokenizer.setSkipCount(skipCount = state.codepage);
        tokenizer.setPutBytes(state.enabled);
    }


    /**
     * Get the element of the given type at the cursor position. If the last element of the current body has that type, use that object.
     *
     * @param type the element type of the object.
     * @return the object for us to write to; an existing or a newly added element.
     * @throws RtfException If the type is not supported.
     */
    private Element getOrAddElement(int type) throws RtfException {
        // If the last element already has the requested type it is reused. Consecutive text tokens
        // therefore append to one ElementText instead of creating many.
        if (getCurrentBody().size() > 0) {
            Element temp = getLastElement();
            if (temp.getType() == type)
                return temp;
        }

        Element ret;
        switch (type) {
            case 6:
                ret = new ElementPara(getCurrentPara(), true);
                if (defaultStyleName != null && !((ElementPara) ret).getProps().getStyle().isSet())
                    ((ElementPara) ret).getProps().getStyle().setValueNoDirty(defaultStyleName);
                break;

            case 9:
                ret = new ElementText();
                break;

            case 3:
                ret = new ElementChar(currentChar);
                setCodepage2(document.getHeader().getFont(currentChar.getFont().getAscii().getValue()).getCodepage());
                break;

            case 1:
                ret = new ElementBreak(1);
                break;

            default:
                throw new RtfException(3, tokenizer.getLineNumber(), tokenizer.getColumnNumber());
        }

        addElement(ret);
        return ret;
    }


    /**
     * Unlike getCurrentPara, this also makes the found or newly ensured para the current one.
     */
    private ElementPara obtainPara() {
        ElementPara para = findCurrentPara();
        if (para != null) {
            currentPara = para;
            return para;
        }
        ensurePara(false);
        return currentPara;
    }

    /**
     * Get the para for the cursor position in the order: current para, para of the current handler or body, a new para.
     *
     * @return the para.
     */
    private ElementPara getCurrentPara() {
        // A para made by createPara here is neither stored nor added to the body.
        if (currentPara != null)
            return currentPara;

        ElementPara para = findCurrentPara();
        if (para != null)
            return para;

        return createPara();
    }


    /**
     * Create a new para, with the default style name if one is set.
     *
     * @return the new para.
     */
    private ElementPara createPara() {
        ElementPara para = new ElementPara(document);
        if (defaultStyleName != null && !para.getProps().getStyle().isSet())
            para.getProps().getStyle().setValueNoDirty(defaultStyleName);
        return para;
    }

    private FontAttributes currentFontAttributes() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != RtfFontDestination.class)
            return null;
        return ((RtfFontDestination) handler.handler).getFontAttributes();
    }

    private ParaListIndex currentListIndex() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != ParaListIndexHolder.class)
            return null;
        return ((ParaListIndexHolder) handler.handler).getParaListIndex();
    }

    private ParaList currentList() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != ParaListHolder.class)
            return null;
        return ((ParaListHolder) handler.handler).getParaList();
    }

    private ParaSubList currentSublist() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != ParaSublistHandler.class)
            return null;
        return ((ParaSublistHandler) handler.handler).getSublist();
    }

    private ParaStyle currentStyle() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        // Unlike the other current* accessors, this accepts any StyleHandler subclass.
        if (!(handler.handler instanceof StyleHandler))
            return null;
        return ((StyleHandler) handler.handler).getStyle();
    }

    private PictureHandler.PictInfo currentPictInfo() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != PictureHandler.class)
            return null;
        return ((PictureHandler) handler.handler).getPictInfo();
    }

    private ShapeHandler currentShapeHandler() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != ShapeHandler.class)
            return null;
        return (ShapeHandler) handler.handler;
    }

    /**
     * The search runs from the innermost handler outward and stops at a table or field boundary,
     * so a para outside the cell or field is never returned.
     */
    private ElementPara getTargetPara() {
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null || handler.handler.isField())
                break;
            ElementPara para = handler.handler.getParagraph();
            if (para != null)
                return para;
        }

        return obtainPara();
    }

    /**
     * Unlike getTargetPara, the search stops only at a table boundary, not at a field. If no
     * handler is in a paragraph, a char element is added or reused in the current body.
     */
    private ElementChar getTargetChar() throws RtfException {
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                break;
            if (handler.handler.isInParagraph())
                return handler.handler.getCharFormat();
        }

        return (ElementChar) getOrAddElement(3);
    }

    /**
     * Get the para of the current handler, or the last para in the current body.
     *
     * @return elem or null if none.
     */
    private ElementPara findCurrentPara() {
        // Only the top handler is asked. If it is a table or field entry, the last para of the
        // current body is used instead.
        if (handlerStack.size() > 0) {
            CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
            if (handler.tablePos == null && !handler.handler.isField())
                return handler.handler.getParagraph();
        }

        return findLastPara(getCurrentBody());
    }


    /**
     * Get the last para in this body, searching containers too.
     *
     * @return elem or null if none.
     */
    private ElementPara findLastPara(List body) {
        if (body.size() == 0)
            return null;

        // The search goes backward through the body and descends into containers, so a para nested
        // in a later container wins over an earlier top-level para.
        for (ListIterator iter = body.listIterator(body.size()); iter.hasPrevious(); ) {
            Element elem = (Element) iter.previous();

            if (elem instanceof ElementPara)
                return (ElementPara) elem;
            if (elem instanceof net.evsavo.document.ElementContainer) {
                ElementPara para = findLastPara(((net.evsavo.document.ElementContainer) elem).getElementBody());
                if (para != null)
                    return para;
            }
        }

        return null;
    }


    /**
     * Add an elem to the current table cell, field or the root body.
     *
     * @param elem The elem to append to the indicated body.
     */
    void addElement(Element elem) {
        // if we are adding a para, it is the current para now
        if (elem.getType() == 6) {
            this.currentPara = (ElementPara) elem;
        }

        // the para before the new element is no longer collapsed
        if (elem.getType() != 15) {
            // This runs before the new element is added, so it looks at the element two back from
            // the new one.
            List container = getCurrentBody();
            if (container.size() >= 2) {
                Element temp = (Element) container.get(container.size() - 2);
                if (temp.getType() == 6)
                    ((ElementPara) temp).setCollapsed(false);
            }
        }

        // a char following a char is merged into it
        if (elem instanceof ElementChar) {
            Element temp = getLastElement();
            // A char following a char is folded into the existing one with mask 47 and the new
            // object is not added to the body.
            if (temp instanceof ElementChar) {
                ((ElementChar) temp).assign((ElementChar) elem, 47);
                return;
            }
        }

        // Elements go to the innermost table cell or field handler. If there is neither, they go
        // to the document body.
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null) {
                handler.tablePos.getCurrentCell().addBody(elem);
                return;
            }
            if (handler.handler.isField()) {
                handler.handler.addElement(elem);
                return;
            }
        }

        document.addBody(elem);
    }


    /**
     * Get the body we currently add elements to (cell, field, or the document).
     *
     * @return The current body.
     */
    private List getCurrentBody() {
        // getCurrentBody, getLastElement and removeLastElement must use the same search order, or
        // the trimming loops would read one body and remove from another.
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                return handler.tablePos.getCurrentCell().getBody();
            if (handler.handler.isField())
                return handler.handler.getElementGroup();
        }

        return document.getBody();
    }

    /**
     * Get the last elem in the body we currently add elements to (cell, field, or the document).
     *
     * @return The last element in the current body.
     */
    private Element getLastElement() {
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                return handler.tablePos.getCurrentCell().getBodyLast();
            if (handler.handler.isField())
                return handler.handler.getLastElement();
        }

        return document.bodyGetLast();
    }

    /**
     * Get and remove the last elem in the body we currently add elements to (cell, field, or the document).
     *
     * @return The removed element.
     */
    private Element removeLastElement() {
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                return handler.tablePos.getCurrentCell().removeBodyLast();
            if (handler.handler.isField())
                return handler.handler.getParentElement();
        }

        return document.bodyRemoveLast();
    }

    /**
     * Get the table properties of the current table or table style.
     *
     * @return the table properties.
     */
    private ElementTableProps getTableProps() {
        // Only a table entry or a style handler can supply table props. Reaching the end asserts.
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                return handler.tablePos.getTable().getProps();

            if (handler.handler instanceof StyleHandler)
                return ((StyleHandler) handler.handler).getStyle().getTableProps();
        }

        AssertException._assert(false);
        return null;
    }
}
