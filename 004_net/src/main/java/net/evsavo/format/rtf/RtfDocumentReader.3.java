package net.evsavo.format.rtf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocumentBody;
import net.evsavo.document.Border;
import net.evsavo.document.ElementBodyHolder;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListCounter;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementParaProps;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementText;
import net.evsavo.document.Style;
import net.evsavo.document.TabStop;
import net.evsavo.document.ListLevel;
import net.evsavo.document.FontInfo;
import net.evsavo.env.DebugTrap;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;

public class RtfDocumentReader implements TemplateLoader {
    // RTF control words (lower case) and how to process them
    private static Map controls = null;

    private DocumentBody document;

    private LinkedList bodyStack; // State

    private LinkedList handlerStack; // CmdHandlers

    private RtfTokenizer tokenizer;

    private LinkedList tabStack;

    private ElementPara currentPara;

    private ElementChar currentChar;

    private ElementChar lastChar;

    private ElementRow rowCache;

    private ElementSection currentSection;

    private int deleteCellsDepth = -1, equalsDepth = -1;

    private boolean paraOpen = false;

    private Border bodyBorder;

    private int bodyCountdown;

    private int codepage;

    private int cellCount;

    private ArrayList fontParts;

    // style applied to new paragraphs that have none set
    private String defaultStyleId;

    public int dpi = 96;

    private char headerAlign = 'l';

    private char pendingSeparator = (char) 32;

    private boolean lastFlag = false;

    private boolean lastRowFlag = false;

    /**
     * An RTF control word and how to handle it.
     */
    private interface RtfControl {
        /**
         * Process the specified RTF control word.
         *
         * @param rdr      The reader that is loading the document.
         * @param keyword  The RTF keyword (and optional parameter) that this class was
         *                 registered to handle.
         * @throws IOException problem reading from RTF file.
         * @throws RtfException problem with the RTF file
         */
        void apply(RtfDocumentReader rdr, RtfToken keyword) throws IOException, RtfException;
    }

    /**
     * The state saved when a group opens and restored when it closes.
     */
    private static class State {
        /**
         * Holds the codepage saved at group open (see load), not a group depth; endGroup passes it
         * to setCodepage.
         */
        int depth;

        int cell;

        boolean flag; // RtfTokenizer useCodePage flag

        ElementChar charProps;

        ElementPara paraProps;

        State(int de, int ce, boolean fl, ElementChar ef, ElementPara pf) {
            depth = de;
            cell = ce;
            flag = fl;
            charProps = ef;
            paraProps = pf;
        }
    }

    /**
     * A handler on the handler stack and the group depth it belongs to.
     */
    private static class CmdHandlers {
        int command; // group depth when the handler was pushed

        RtfHandler handler; // what handles this

        TablePos tablePos;

        CmdHandlers(int command, RtfHandler handler) {
            this.command = command;
            this.handler = handler;
            tablePos = null;
        }

        /**
         * Table position entries stop body and paragraph lookups at the handlers below them, and
         * endGroup never removes them.
         */
        CmdHandlers(RtfDocumentReader pthis, int command, TablePos tablePos) {
            this.command = command;
            this.handler = new FlagHandler(pthis, false);
            this.tablePos = tablePos;
        }
    }

    /**
     * Release this object's resources.
     */
    public void close() {
        tokenizer = null;
        document.dispose();
        document = null;
        bodyStack.clear();
        bodyStack = null;
        tabStack = null;
        currentChar = null;
        lastChar = null;
        currentPara = null;
        // Codepage and cell count return to their initial values.
        codepage = 1252;
        cellCount = 1;
    }

    /**
     * Obtain the document.
     *
     * @return The document that this object created.
     */
    public DocumentBody getDocument() {
        return document;
    }

    /**
     * Access the RTF tokenizer.
     *
     * @return Tokenizer for the current document.
     */
    public RtfTokenizer getReader() {
        return tokenizer;
    }

    /**
     * Push the specified handler on top of the handler stack, so that until it
     * is removed, every token we read goes to it first.
     *
     * @param handler Handler to push onto the stack.
     * @throws RtfException problem with the RTF file
     */
    public void pushHandler(RtfHandler handler) throws RtfException {
        handlerStack.add(new CmdHandlers(tokenizer.getGroupDepth(), handler));
    }

    /**
     * Look for the specified handler on the handler stack.
     *
     * @param desired Handler class to look for.
     * @return pointer to the specified handler or null.
     */
    public RtfHandler findHandler(Class desired) {
        // Innermost first and exact class only, so subclasses of the desired class do not match.
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            CmdHandlers info = (CmdHandlers) handlerStack.get(i);
            if (info.handler.getClass() == desired) {
                return info.handler;
            }
        }
        // not found
        return null;
    }

    /**
     * Load the RTF document from the specified stream.
     *
     * @param in The stream to read the document from.
     * @throws IOException  problems reading from the stream.
     * @throws RtfException problems with the RTF file itself.
     */
    public void load(InputStream in) throws IOException, RtfException {
        int readerStarted = 0;

        RtfControl control;
        RtfToken token;
        Style style;
        State state;
        try {
            tokenizer = new RtfTokenizer(in);
            tokenizer.setKeepEscapes(true);
            // A paragraph and a char element are placed first, so text before any paragraph or
            // formatting keyword has both to follow.
            currentPara = createPara();
            document.appendElement(currentPara);
            ElementChar ch = new ElementChar(currentPara);
            initCharProps(ch);
            document.appendElement(ch);

            while (tokenizer.hasNext()) {
                // Each token consumes one step of the border countdown. With a countdown of 2, the
                // border survives two more tokens and is cleared before the third.
                if (bodyBorder != null) {
                    bodyCountdown--;
                    if (bodyCountdown < 0) {
                        bodyBorder = null;
                    }
                }

                token = tokenizer.next();
                // The innermost handler sees every token before normal processing; this does not
                // stop the token being handled below.
                if (handlerStack.size() > 0) {
                    ((CmdHandlers) handlerStack.getLast()).handler.onControl(token);
                }

                // handle the very beginning of the document which has to be correct
                switch (readerStarted) {
                    case 0: // expect the opening group
                        if (token.type != 2) {
                            throw new RtfException(5, tokenizer.getLine(), tokenizer
                                    .getColumn());
                        }
                        readerStarted = 1;
                        break;

                    case 1: // expect the "\rtf1" keyword
                        if (token.type != 5 || !token.text.equals("rtf") || token.param != 1) {
                            throw new RtfException(5, tokenizer.getLine(), tokenizer
                                    .getColumn());
                        }
                        readerStarted = 2;
                        break;
                }

                switch (token.type) {
                    case 1:
                        if (handlerStack.size() > 0) {
                            RtfHandler tHandler = ((CmdHandlers) handlerStack.getLast()).handler;
                            if (tHandler.collectsText()) {
                                tHandler.onValue(token);
                                break;
                            }
                        }
                        // Appends to the trailing text element, or to a new one if the last
                        // element is not text.
                        ElementText elementText = (ElementText) getLast(9);
                        elementText.append(token.text);
                        break;

                    case 2: // group start
                        // Snapshot of codepage, cell count, tokenizer codepage flag, character
                        // properties and paragraph, restored by endGroup when this group closes.
                        state = new State(getCodepage(), cellCount, tokenizer.isUseCodePage(),
                                new ElementChar(currentChar), getCurrentPara());
                        bodyStack.addLast(state);

                        if (handlerStack.size() > 0) {
                            CmdHandlers comHan = (CmdHandlers) handlerStack.getLast();
                            // onGroupOpen fires only for groups opened directly inside the
                            // handler's group. A handler pushed at depth 3 sees the group that
                            // reaches depth 4, not one at 5.
                            if (comHan.command + 1 == tokenizer.getGroupDepth()) {
                                comHan.handler.onGroupOpen();
                            }
                        }
                        break;

                    case 3: // group end
                        endGroup();
                        break;

                    // Falls through, so both token types are looked up in the control table.
                    case 4:

                    case 5:
                        // The table is looked up with lowercase text, so its keys must be
                        // lowercase.
                        RtfControl rc = (RtfControl) controls.get(token.text.toLowerCase());

                        control = rc;
                        if (control != null) {
                            control.apply(this, token);
                        } else {
                            // Unknown keywords with no parameter are ignored. With a parameter,
                            // the innermost handler decides; with no handler, the parameter group
                            // is skipped.
                            if (tokenizer.hasParameter()) {
                                if (handlerStack.size() > 0) {
                                    CmdHandlers his = (CmdHandlers) handlerStack.getLast();
                                    his.handler.onUnknown(token, tokenizer);
                                    // A handler may consume the closing brace itself in onUnknown.
                                    // If the depth is now below the number of saved states,
                                    // endGroup runs here so bodyStack stays one entry per open
                                    // group.
                                    if (tokenizer.getGroupDepth() < bodyStack.size()) {
                                        endGroup();
                                    }
                                } else {
                                    tokenizer.skipParamGroup();
                                }
                            }
                        }
                        break;

                    case 6:
                        // Outside any handler the token text goes into the body; inside one, the
                        // handler only gets onParagraphEnd.
                        if (handlerStack.size() == 0) {
                            ((ElementText) getLast(9)).append(token.text);
                        } else {
                            ((CmdHandlers) handlerStack.getLast()).handler.onParagraphEnd();
                        }
                        break;

                    default:
                        throw new RtfException(3, tokenizer.getLine(), tokenizer
                                .getColumn());
                }
            }

            finish(true);

            // remove trailing char and paragraph elements from the body
            Element currentChildBodyHolder = getLastElement();
            // Trailing char elements are removed, then at most one paragraph. It stops after
            // removing a paragraph or when one element or none remains. For example, [text, para,
            // char] becomes [text].
            while (currentChildBodyHolder != null && (currentChildBodyHolder.getTypeCode() == 3 || currentChildBodyHolder.getTypeCode() == 6)) {
                removeLastElement();
                int size = getCurrentBody().size();
                if (size <= 1 || currentChildBodyHolder.getTypeCode() == 6) {
                    break;
                }
                currentChildBodyHolder = getLastElement();
            }
            trimHeaders();

            completeDocument();

            if (fontParts != null && fontParts.size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < fontParts.size(); i++) {
                    sb.append((String) fontParts.get(i));
                }

                fontParts.clear();
                fontParts = null;
                document.getHeader().setAutoTagData(sb.toString());
            }
            // After the loop the stream must be fully consumed, every group closed, and every
            // saved state popped.
            AssertException._assert(in.read() == -1); // EOF
            AssertException._assert(tokenizer.getGroupDepth() == 0);
            AssertException._assert(bodyStack.size() == 0);
            tokenizer = null;

            // A style that refers to a list marks that list as an outline and gives the referenced
            // level the style's name. A -1 index or level, or an unknown list, skips the style.
            for (Iterator it = document.getHeader().getStyleValues().iterator(); it.hasNext(); ) {

                style = (Style) it.next();
                if (style.getPara().getListIndex().getValue() == -1) {
                    continue;
                }
                ListDefinition def = document.getHeader().getListByIndex(style.getPara().getListIndex().getValue());
                if (def == null) {
                    continue;
                }
                def.setOutline(true);
                if (style.getPara().getListLevel().getValue() == -1) {
                    continue;
                }
                ListLevel level = def.getSublist(style.getPara().getListLevel().getValue());
                if (level == null) {
                    continue;
                }
                level.setStyle(style.getName());
            }

            // Without facing pages, content in slot 0 clears slots 2 and 3, and content in slot 4
            // clears slots 7 and 6. With facing pages, slots 0 and 4 are cleared. The same rule is
            // applied to every section below.
            if (!document.getHeader().isFacingPages()) {
                if (document.getHeader().getSection().getHeader(0).hasElements()) {
                    if (document.getHeader().getSection().getHeader(2).hasElements()) {
                        document.getHeader().getSection().setHeader(2, new HeaderInfo());
                    }
                    if (document.getHeader().getSection().getHeader(3).hasElements()) {
                        document.getHeader().getSection().setHeader(3, new HeaderInfo());
                    }
                }

                if (document.getHeader().getSection().getHeader(4).hasElements()) {
                    if (document.getHeader().getSection().getHeader(7).hasElements()) {
                        document.getHeader().getSection().setHeader(7, new HeaderInfo());
                    }
                    if (document.getHeader().getSection().getHeader(6).hasElements()) {
                        document.getHeader().getSection().setHeader(6, new HeaderInfo());
                    }
                }
            } else {
                DebugTrap.checkIf(document.getHeader().getSection().getHeader(0).hasElements());
                if (document.getHeader().getSection().getHeader(0).hasElements()) {
                    document.getHeader().getSection().setHeader(0, new HeaderInfo());
                }

                if (document.getHeader().getSection().getHeader(4).hasElements()) {
                    document.getHeader().getSection().setHeader(4, new HeaderInfo());
                }
            }
            // Paragraphs with no style get default style type 1, and its properties are applied to
            // them.
            style = document.getHeader().getDefaultStyle(1);

            DocIterator it = new DocIterator(document.getBody(), document.getHeader().getSection());
            while (it.hasNext()) {
                Element obj = (Element) it.next();

                if (obj instanceof ElementSection) {
                    ElementSection elemSect = (ElementSection) obj;
                    if (!document.getHeader().isFacingPages()) {
                        if (elemSect.getHeader(0).hasElements()) {
                            if (elemSect.getHeader(2).hasElements()) {
                                elemSect.setHeader(2, new HeaderInfo());
                            }
                            if (elemSect.getHeader(3).hasElements()) {
                                elemSect.setHeader(3, new HeaderInfo());
                            }
                        }

                        if (elemSect.getHeader(4).hasElements()) {
                            if (elemSect.getHeader(7).hasElements()) {
                                elemSect.setHeader(7, new HeaderInfo());
                            }
                            if (elemSect.getHeader(6).hasElements()) {
                                elemSect.setHeader(6, new HeaderInfo());
                            }
                        }
                    } else {
                        DebugTrap.check();
                        if (elemSect.getHeader(0).hasElements()) {
                            elemSect.setHeader(0, new HeaderInfo());
                        }

                        if (elemSect.getHeader(4).hasElements()) {
                            elemSect.setHeader(4, new HeaderInfo());
                        }
                    }
                    continue;
                }
                if (obj instanceof ElementPara) {
                    ElementPara para = (ElementPara) obj;
                    ElementParaProps paraProps = para.getProps();

                    if (style != null && !paraProps.getStyle().isSet()) {
                        paraProps.getStyle().setValue(style.getName());
                        applyStyle(para, getDocumentContext().getDefaultStyle(1));
                    }

                    // Each tab of the style and of every style it is based on, other than 'x'
                    // tabs, is checked against the paragraph. When the paragraph has no tab with
                    // the same position and alignment, an 'x' tab is added at that position.
                    if (paraProps.getStyle().isSet()) {
                        // walk the style and the styles it is based on
                        String name = paraProps.getStyle().getValue();
                        while (name != null) {
                            Style baseStyle = getDocumentContext().findStyleByName(name);
                            for (Iterator it2 = baseStyle.getPara().getProps().tabListIterator(); it2.hasNext(); ) {
                                TabStop tab = (TabStop) it2.next();
                                if (tab.getAlign() == 'x') {
                                    continue;
                                }
                                boolean found = false;
                                for (Iterator it3 = paraProps.tabListIterator(); it3.hasNext(); ) {
                                    TabStop tab2 = (TabStop) it3.next();
                                    if (tab2.getAlign() == 'x') {
                                        continue;
                                    }
                                    if (tab2.getPosition() == tab.getPosition() && tab2.getAlign() == tab.getAlign()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    paraProps.addTab(tab.getPosition(), 'x', ' ');
                                }
                            }

                            name = baseStyle.getBasedOn();
                        }
                    }

                    // Paragraph properties are adjusted from the list level. When an outline level
                    // is also set, that level of the list takes the paragraph's style name.
                    if (para.getListIndex().isSet()) {
                        ListLevel list = document.getHeader().getListLevel(para.getListIndex().getValue(), para.getListLevel().getValue());
                        para.getProps().adjustFromRtf(list);
                        if (para.getOutlineLevel().getValue() != -1 && para.getListIndex().getValue() != -1) {
                            ListLevel list2 = document.getHeader().getListLevel(para.getListIndex().getValue(), para.getOutlineLevel().getValue());
                            list2.setStyle(para.getProps().getStyle().getValue());
                        }
                    }
                }
            }
            // A stream that ends before the rtf keyword is accepted reports error 5 at the start,
            // like any parse error before that point.
            if (readerStarted < 2) {
                throw new RtfException(5, 1, 1);
            }
        } catch (RtfException e) {
            // Errors raised before the header is accepted are replaced by error 5 at line 1,
            // column 1.
            if (readerStarted < 2) {
                throw new RtfException(5, 1, 1);
            }
            throw e;
        }
    }

    /**
     * Adds a default style of the given type, named id, when the document has
     * none for that type.
     *
     * @param id    new style id
     * @param type  style type
     */
    void setDataField(String id, int type) {
        // Does nothing when the document already has a default style of this type.
        if (document.getHeader().getDefaultStyle(type) == null) {
            Style style = new Style(document);
            style.setName(id);
            style.setId(id);
            style.setStyleType(type);
            style.setDefaultStyle(true);
            style.markLegit();

            // Sizes are stored in half points, so 24 means 12 pt.
            style.getChr().getFontSize(0).setValue(12 * 2);  // 12 pt
            style.getChr().getFontSize(1).setValue(12 * 2);

            FontInfo fontInfo = document.getHeader().findFont("Times New Roman");
            if (fontInfo == null) {
                fontInfo = new FontInfo();
                fontInfo.setName("Times New Roman");
                fontInfo.setCharset(0);
                fontInfo.setFamily(6);
                fontInfo.setPitch(2);
                // The font goes into slot 0 when that slot is empty; otherwise it is appended and
                // the stored copy at the new index is used.
                if (document.getHeader().getFont(0) == null) // create a new font item at item 0
                {
                    document.getHeader().putFont(fontInfo);
                } else {
                    fontInfo = document.getHeader().getFont(document.getHeader().addFont(fontInfo));  // add a new font item, and return based on new index
                }
            }

            style.getChr().getFont(3).setValue(fontInfo.getDisplayName());
            document.getHeader().putStyle(style);
        }
    }

    /**
     * Removes trailing char and paragraph elements from the headers and
     * footers of the current section.
     */
    private void trimHeaders() {
        for (int i = 0; i < 8; i++) {
            HeaderInfo info = currentSection.getHeader(i);
            if (info.hasElements() != true) {
                continue;
            }
            Element element = (Element) info.getBody().getLast();
            // Bodies of two or fewer elements are left untouched; otherwise trailing char elements
            // and at most one paragraph are removed, as in load.
            while (element != null && info.getBody().size() > 2 && (element.getTypeCode() == 3 || element.getTypeCode() == 6)) {
                info.getBody().removeLast();
                int size = info.getBody().size();
                if (size <= 1 || element.getTypeCode() == 6) {
                    break;
                }
                element = (Element) info.getBody().getLast();
            }
        }
    }

    /**
     * Reset document handling back to the saved state when a group ends.
     *
     * @throws RtfException If any error occurs in the RTF.
     */
    private void endGroup() throws RtfException {
        if (handlerStack.size() > 0) {
            // Remove the handlers that belong to the group that is ending,
            // innermost first.
            CmdHandlers info = (CmdHandlers) handlerStack.getLast();
            // A handler is removed once the depth falls below the depth it was pushed at. For
            // example, one pushed at depth 3 is finished when closing brings the depth to 2, but
            // only gets onGroupClose when a nested group closes back to 3. Entries with a table
            // position stop the unwinding and are never removed here.
            while (info != null && info.command - 1 >= tokenizer.getGroupDepth() && info.tablePos == null) {
                info.handler.onPropertyEnd();
                handlerStack.removeLast();
                info.handler.finish();
                if (handlerStack.size() > 0) {
                    info = (CmdHandlers) handlerStack.getLast();
                } else {
                    info = null;
                }
            }
            // Fire the onGroupClose for the next handler up.
            if (info != null && info.command >= tokenizer.getGroupDepth() && info.tablePos == null) {
                info.handler.onGroupClose();
            }
        }

        if (tokenizer.getGroupDepth() == 0) {
            bodyStack.removeLast();
        } else {
            // Check to see if our properties have changed.
            State state = (State) bodyStack.removeLast();

            // Character properties are restored only when they changed inside the group. The
            // trailing char element is updated too, so text after the group uses the outer
            // formatting.
            if (!state.charProps.equals(this.currentChar)) {
                // restore the character properties saved when the group opened
                ((ElementChar) getLast(3)).assign(state.charProps);
                FontInfo fontInfo = document.getHeader().findFont(this.currentChar.getFont(3).getValue());
                if (fontInfo != null) // font may be missing from the font table
                {
                    setCodepage(fontInfo.getCodepage());
                }
                this.currentChar.assign(state.charProps);
            }

            ElementPara paraDiff = state.paraProps;

            currentPara = paraDiff;
            if (getCurrentBody().size() > 0) {
                Element body = getLastElement();
                if (body.getTypeCode() == 6) {
                    ((ElementPara) body).assign(paraDiff);
                }
            }
            // This runs after any font-based codepage set above, so the codepage saved at group
            // open is the one left in effect.
            setCodepage(state.depth);
            // Restores cellCount to its value at group open and hands the same value to the
            // tokenizer as its skip count.
            tokenizer.setSkipCount(cellCount = state.cell);
            tokenizer.setUseCodePage(state.flag);
        }
    }

    /**
     * Ensure that the last element is of the specified type or new one is
     * appended to the document.
     *
     * @param type The type of element to look for.
     * @return Located or newly created element of the specified type.
     * @throws RtfException if the type isn't known.
     */
    private Element getLast(int type) throws RtfException {
        Element body;
        if (getCurrentBody().size() > 0) {
            body = getLastElement();
            if (body.getTypeCode() == type) {
                return body;
            }
        }
        // We need a new element of the correct type.
        Element element;
        switch (type) {
            case 9:
                element = new ElementText();
                break;

            case 1:
                element = new ElementBreak(1);
                break;

            case 3:
                element = new ElementChar(currentChar);
                // A new char element also switches the codepage to that of the current font, which
                // must be in the font table.
                setCodepage(document.getHeader().findFont(currentChar.getFont(3).getValue()).getCodepage());
                break;

            case 6:
                element = new ElementPara(getCurrentPara(), true);
                if (defaultStyleId != null && !((ElementPara) element).getProps().getStyle().isSet()) {
                    ((ElementPara) element).getProps().getStyle().setValueNoDirty(defaultStyleId);
                }
                break;

            default:
                throw new RtfException(3, tokenizer.getLine(), tokenizer
                        .getColumn());
        }

        addElement(element);
        return element;
    }

    /**
     * Obtain the open paragraph, starting a new one if there is none.
     *
     * @return the current paragraph.
     */
    private ElementPara getOrStartPara() {
        ElementPara props = findOpenPara();

        if (props != null) {
            currentPara = props;
            return props;
        }

        // Unlike getCurrentPara, this adds the new paragraph to the current body and makes it
        // current.
        startParagraph(false);
        return currentPara;
    }

    /**
     * Get the current paragraph, the open one, or a new one.
     *
     * @return the current ElementPara
     */
    private ElementPara getCurrentPara() {
        if (currentPara != null) return currentPara;

        ElementPara toRet = findOpenPara();
        if (toRet != null) {
            return toRet;
        }
        // The new paragraph is not added to any body and does not become the current one.
        return createPara();
    }

    /**
     * Create a new paragraph that has the default style id, if there is one.
     *
     * @return the new paragraph
     */
    private ElementPara createPara() {
        ElementPara para = new ElementPara(document);
        if (defaultStyleId != null && !para.getProps().getStyle().isSet()) {
            para.getProps().getStyle().setValueNoDirty(defaultStyleId);
        }
        return para;
    }

    /**
     * If the innermost handler is a font group handler, return its font.
     *
     * @return current font or null.
     */
    private FontInfo getCurrentFont() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != F.class) {
            return null;
        }
        return ((F) info.handler).getTrimmedText();
    }

    /**
     * If the innermost handler is a list index handler, return its list counter.
     *
     * @return current list counter or null.
     */
    private ListCounter getCurrentListCounter() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != O.class) {
            return null;
        }
        return ((O) info.handler).getDocInfo();
    }

    /**
     * If the innermost handler is a list handler, return its list definition.
     *
     * @return current list definition or null.
     */
    private ListDefinition getCurrentListDefinition() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != N.class) {
            return null;
        }
        return ((N) info.handler).getBlockInfo();
    }

    /**
     * If the innermost handler is a sublist handler, return its list level.
     *
     * @return a list level, or null.
     */
    private ListLevel getCurrentListLevel() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != TK.class) {
            return null;
        }
        return ((TK) info.handler).getSublist();
    }

    /**
     * If the innermost handler is a style handler, return its style.
     *
     * @return a style, or null.
     */
    private Style getCurrentStyle() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        // Unlike the other lookups, any subclass of StyleHandler counts here.
        if (!(info.handler instanceof StyleHandler)) {
            return null;
        }
        return ((StyleHandler) info.handler).getStyle();
    }

    /**
     * If current active handler is a picture handler, return the pict object
     * that is being built up, or null.
     *
     * @return A ElementPict or null.
     */
    private ElementPict getCurrentPict() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != OK.class) {
            return null;
        }
        return ((OK) info.handler).getPict();
    }

    /**
     * If current active handler is a shape handler, return it.
     *
     * @return A PK or null.
     */
    private PK getShapeHandler() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != PK.class) {
            return null;
        }
        return (PK) info.handler;
    }

    /**
     * Get a ElementPara from scopes above us.
     *
     * @return an ElementPara.
     */
    private ElementPara findHandlerPara() {
        ElementPara para;
        CmdHandlers info;
        // The search stops at a table position or field collector. If no handler above supplies a
        // paragraph, the open one is used or a new one is started.
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                break;
            }
            if (info.handler.isFieldCollector()) {
                break;
            }
            para = info.handler.getParagraph();
            if (para != null) {
                return para;
            }
        }
        return getOrStartPara();
    }

    /**
     * Get a ElementChar from scopes above us.
     *
     * @return an ElementChar.
     * @throws RtfException problem with the RTF file
     */
    private ElementChar findHandlerChar() throws RtfException {
        CmdHandlers info;
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                break;
            }
            // The first handler that is in a table supplies the character properties; otherwise
            // the trailing char element is used or created.
            if (info.handler.isInTable()) {
                return info.handler.getCharProps();
            }
        }
        return (ElementChar) getLast(3);
    }

    /**
     * If we are currently dealing with a paragraph, return it.
     *
     * @return current paragraph being collected.
     */
    private ElementPara findOpenPara() {
        ElementPara para;
        CmdHandlers info;

        if (handlerStack.size() > 0) {
            info = (CmdHandlers) handlerStack.getLast();
            // The innermost handler's answer is returned even when null, so the document body is
            // searched only when that handler is a table position or field collector, or there is
            // no handler.
            if (info.tablePos == null && !info.handler.isFieldCollector()) {
                return info.handler.getParagraph();
            }
        }

        // look through the elements already added
        para = findLastPara(getCurrentBody());
        if (para != null) {
            return para;
        }
        return null;
    }

    /**
     * Find the last paragraph in the list, looking into body holders too.
     *
     * @param list - a List of Elements
     * @return a ElementPara, or null.
     */
    private ElementPara findLastPara(List list) {
        if (list.size() == 0) {
            return null;
        }
        ListIterator li;
        // returns null if it never finds a para
        for (li = list.listIterator(list.size()); li.hasPrevious(); ) {
            Element ele = (Element) li.previous();
            if (ele instanceof ElementPara) {
                return (ElementPara) ele;
            }
            if (ele instanceof ElementBodyHolder) {
                ElementPara para2 = findLastPara(((ElementBodyHolder) ele).getElementBody());
                if (para2 != null) {
                    return para2;
                }
            }
        }

        return null;
    }

    /**
     * Add the element to the body that currently collects elements.
     *
     * @param element the element to add.
     */
    void addElement(Element element) {
        // Adding a paragraph makes it the current one.
        if (element.getTypeCode() == 6) {
            currentPara = (ElementPara) element;
        }
        // Except for type 15, adding an element clears the collapsed flag of a paragraph two
        // positions back.
        if (element.getTypeCode() != 15) {
            List list = getCurrentBody();
            int size = list.size();
            if (size >= 2) {
                Element body = (Element) list.get(size - 2);
                if (body.getTypeCode() == 6) {
                    ((ElementPara) body).setCollapsed(false);
                }
            }
        }
        // A char element is merged into a trailing char element instead of being added, so runs of
        // formatting keywords leave one char element.
        if (element instanceof ElementChar) {
            ElementChar ele = null;
            Element body = getLastElement();
            if (body instanceof ElementChar) {
                ele = (ElementChar) body;
                ele.assign((ElementChar) element);
                return;
            }
        }
        CmdHandlers info;
        // Elements go to the innermost table cell or field collector, else to the document.
        // getCurrentBody and getLastElement must route in the same order.
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                info.tablePos.getCurrentCell().addBody(element);
                return;
            }
            if (info.handler.isFieldCollector()) {
                info.handler.addElement(element);
                return;
            }
        }
        document.appendElement(element);
    }

    private List getCurrentBody() {
        CmdHandlers info;
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                return info.tablePos.getCurrentCell().getBody();
            }
            if (info.handler.isFieldCollector()) {
                return info.handler.getElements();
            }
        }
        return document.getBody();
    }

    private Element getLastElement() {
        CmdHandlers info;
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                return info.tablePos.getCurrentCell().getBodyLast();
            }
            if (info.handler.isFieldCollector()) {
                return info.handler.getLastElement();
            }
        }
        return document.getLastElement();
    }
}
