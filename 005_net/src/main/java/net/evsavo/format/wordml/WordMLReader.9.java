package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

public class WordMLReader extends OfficeMLReader {

    /**
     * Logger for this class.
     */
    private static Logger log = Logger.getLogger(WordMLReader.class);


    private static int nextId;

    /**
     * applyAttributes runs at the opening tag, applyText for character data, and handleEnd at the
     * closing tag. The defaults do nothing, so subclasses override only the ones they need.
     */
    private abstract static class WordMLControl {
        // Account for any attributes to this opening tag.
        void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws TinyException, WordMLException {
        }

        // Apply text
        void applyText(WordMLReader tg, String uri, String ch) throws WordMLException {
        }

        // Handle the closing tag.
        void handleEnd(WordMLReader tg, String uri) throws TinyException, WordMLException {
        }

    }

    /**
     * State for one w:drawing; which fields are set tells drawingControl.handleEnd what kind of
     * graphic to add.
     */
    private static class BlockItem {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementObject object;
        public ElementChart chart;
        public ElementChartNative chartNative;
        public ElementDrawing drawing;
    }

    /**
     * Handle a w:t
     */
    private static class tControl extends WordMLControl {

        private tControl() {
        }

        @Override
        void applyText(WordMLReader tg, String uri, String ch) {
            // a w:sym may already have set the character
            if (!tg.getParaStatus().keepChar && !tg.getParaStatus().currentChar.equals(tg.getParaStatus().styleChar)) {
                tg.getParaStatus().currentChar = new ElementChar(tg.getParaStatus().styleChar);
                tg.getParaStatus().currentChar.getLtr().setValue(true);
                Element el = tg.getLastElement();
                // If the list already ends in an element of type 3, that ElementChar takes the new
                // properties and is reused instead of stacking a second char with nothing between
                // them. It then becomes both the current and the last char.
                if (el != null && el.getType() == 3) {
                    ((ElementChar) el).assign(tg.getParaStatus().currentChar, 47);
                    tg.getParaStatus().currentChar = (ElementChar) el;
                    tg.getParaStatus().lastChar = (ElementChar) el;
                } else
                    tg.getParaStatus().drawing.addLinked(tg.getParaStatus().currentChar);
                tg.getParaStatus().lastChar = tg.getParaStatus().currentChar;
            }

            int charset;
            Element el = tg.getLastElement();
            ElementChar next = tg.getParaStatus().currentChar;
            // The charset is resolved for each chunk of text against the current char, and it
            // decides whether this text can join the previous text element.
            charset = resolveFontIndex(ch, next);
            if (el != null && el.getType() == 9) {
                // With the same charset the text is appended, so consecutive w:t pieces in one
                // charset form a single ElementText.
                if (charset == next.getCharset())
                    ((ElementText) el).append(ch);
                else {
                    // With a different charset, a duplicate of the current char carrying the new
                    // charset is linked before the text and becomes both the current and the last
                    // char. Each text element therefore follows a char of its own charset.
                    ElementChar nch = next.duplicate(1, 1);
                    nch.setCharset(charset);
                    tg.getParaStatus().drawing.addLinked(nch);
                    tg.getParaStatus().lastChar = tg.getParaStatus().currentChar = nch;
                    tg.getParaStatus().drawing.addLinked(new ElementText(ch));
                }
            } else {
                tg.getParaStatus().drawing.addLinked(new ElementText(ch));
                // With no text to join, the new text's charset is written onto the current char
                // itself.
                next.setCharset(charset);
            }

        }

    }

    /**
     * Handle a w:p
     */
    private static class pControl extends WordMLControl {

        private pControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.beginParagraph();

            tg.getParaStatus().hadRun = false; // no run seen yet

            tg.applyHandlers(tg.paraHandlers);
            // The paragraph is begun before its handlers run, and its props are pushed after them.
            // handleEnd pops them only when nothing is pending.
            tg.getParaStatus().propsStack.push(tg.getParaStatus().para.getProps());
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) {
            // if the style didn't show up yet and somebody is looking there...
            if (!tg.getParaStatus().para.isStyleApplied())
                tg.applyPendingStyle();

            // While collapseMarks is set, every paragraph ended here is marked collapsed.
            if (tg.collapseMarks && tg.getParaStatus().para != null)
                tg.getParaStatus().para.setCollapsed(true);

            // without a run, the trailing char takes the paragraph mark's run properties.
            if (tg.getParaStatus().hadRun || tg.getParaStatus().drawing.size() < 1 || !(tg.getParaStatus().drawing.getHead() instanceof ElementChar))
                ;
            else
                ((ElementChar) tg.getParaStatus().drawing.getHead()).assign(tg.getParaStatus().para.getProps().getrPr(), 47);

            // With a pending item the props stay on propsStack and the paragraph is not closed
            // here. finishElement below runs either way.
            if (tg.getParaStatus().pending == null) {
                tg.getParaStatus().propsStack.pop();
                tg.closeParagraph();
            }

            tg.finishElement();

            // reset all
            tg.getParaStatus().para = null;
            // The char references are cleared so nothing from this paragraph carries into the next
            // w:p.
            tg.getParaStatus().styleChar = tg.getParaStatus().lastChar = tg.getParaStatus().currentChar = null;
        }

    }

    /**
     * Handle a w:continuationSeparator
     */
    private static class continuationSeparatorControl extends WordMLControl {

        private continuationSeparatorControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementSymbol(4));
        }


    }

    /**
     * Handle a w:separator
     */
    private static class separatorControl extends WordMLControl {

        private separatorControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementSymbol(3));
        }

    }

    private static Map documentHandlers;

    private static Map stylesHandlers;

    private static Map styleHandlers;

    private static Map fontsHandlers;

    private static Map fontHandlers;

    private static Map bodyHandlers;

    private static Map sdtHandlers;

    private static Map sdtPrHandlers;

    private static Map sdtContentHandlers;

    private static Map paraHandlers;

    private static Map runHandlers;

    private static Map tableHandlers;

    private static Map rowHandlers;

    private static Map drawingHandlers;

    private static Map cellHandlers;

    private static Map paraPropsHandlers;

    private static Map runPropsHandlers;

    private static Map sectPrHandlers;

    private static Map listsHandlers;

    private static Map listHandlers;

    private static Map footnotesHandlers;

    private static Map settingsHandlers;

    private static Map headerHandlers;

    private static Map themeHandlers;

    protected Document document;
    private int readState;
    private ElementSection section;
    private boolean collapseMarks;
    public ArrayList results;
    private ParaStyle paraStyle;
    private FootnoteProperty footnoteProperty;
    private int nestLevel = 0;
    private String chartTagText;
    private ByteArrayOutputStream buffer;
    // tag read from the w:tag of the current w:sdt
    private BaseTag sdtTag;
    // w:sdtPr xml of each open w:sdt
    private List sdtPrXml = new ArrayList<>();
    // w:sdtEndPr xml of each open w:sdt
    private List sdtEndPrXml = new ArrayList<>();
    private int lineNumber;
    protected int count;
    protected ArrayList pendingItems;
    protected ArrayList savedItems;
    private Map tagValues;
    private LinkedList stack;
    private XmlSaxHandler reader;

    private static class brControl extends WordMLControl {

        private brControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            String val = attributes.getValue("w:type");
            // A missing w:type, or either spelling of text wrapping, gives a line end. A w:clear
            // value other than all, none, left or right leaves the clear setting as constructed.
            if (val == null || val.equals("textWrapping") || val.equals("text-wrapping")) {
                ElementEoln eoln = new ElementEoln(1);
                val = attributes.getValue("w:clear");
                if (val != null) {
                    if (val.equals("all"))
                        eoln.setClear(1);
                    else if (val.equals("none"))
                        eoln.setClear(0);
                    else if (val.equals("left"))
                        eoln.setClear(2);
                    else if (val.equals("right"))
                        eoln.setClear(3);
                }
                tg.getParaStatus().drawing.addLinked(eoln);
            } else if (val.equals("page")) {
                // A page break is added only at nesting level 0 with no open block item. Inside a
                // block item it is dropped.
                if (tg.nestLevel > 0 || tg.currentBlockItem() != null)
                    Checks.check(tg.nestLevel == 0);
                else
                    tg.getParaStatus().drawing.addLinked(new ElementBreak(1));
            } else if (val.equals("column"))
                tg.getParaStatus().drawing.addLinked(new ElementBreak(6));
            else
                Checks.fail();
        }

    }

    /**
     * Handle a tab in a run
     */
    private static class r_tabControl extends WordMLControl {

        private r_tabControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementTab());
        }

    }

    /**
     * Handle a w:footnoteRef
     */
    private static class footnoteRefControl extends WordMLControl {

        private footnoteRefControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            // The reference points at the footnote most recently added to the header, so at least
            // one must exist while its body is read.
            ElementFootnote footnote = tg.document.getHeader().getFootnoteByIndex(tg.document.getHeader().getNumFootnotes() - 1);
            tg.getParaStatus().drawing.addLinked(new ElementFootnoteRef(footnote.getId()));
        }

    }

    /**
     * Handle a w:footnoteReference
     */
    private static class footnoteReferenceControl extends WordMLControl {

        private footnoteReferenceControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            // w:id must be a decimal integer; parseInt throws NumberFormatException on a missing
            // or non-numeric value.
            ElementFootnoteReference ref = new ElementFootnoteReference(Integer.parseInt(attributes.getValue("w:id")));
            String val = attributes.getValue("w:customMarkFollows");
            // An empty w:customMarkFollows is ignored rather than parsed.
            if (val != null && val.length() > 0)
                ref.getCustomMarkFollow().setValue(parseOnOff(val));
            tg.getParaStatus().drawing.addLinked(ref);
        }

    }

    /**
     * Handle a w:ptab
     */
    private static class ptabControl extends WordMLControl {

        private ptabControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            ElementTab tab = new ElementTab();
            tab.setAbsolute(true);
            // TabAttributes only converts the docx leader and alignment names into the values set
            // on the tab.
            TabAttributes attr = new TabAttributes();
            String val = attributes.getValue("w:leader");
            if (val != null) {
                attr.setDocxLeader(val);
                tab.setLeader(attr.getLeader());
            }
            val = attributes.getValue("w:alignment");
            if (val != null) {
                attr.setDocxTabStop(val);
                tab.setAlignment(attr.getTabStop());
            }
            val = attributes.getValue("w:relativeTo");
            if (val.equals("margin"))
                tab.setRelativeTo('m');
            else if (val.equals("indent"))
                tab.setRelativeTo('i');
            tg.getParaStatus().drawing.addLinked(tab);
        }

    }

    /**
     * Handle a w:sym
     */
    private static class symControl extends WordMLControl {

        private symControl() {
        }

        @Override
        void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            boolean ltr = tg.getParaStatus().currentChar.getLtr().getValue();
            tg.getParaStatus().currentChar = new ElementChar(tg.getParaStatus().currentChar);
            tg.getParaStatus().currentChar.getLtr().setValue(ltr);
            // keepChar stops a following w:t in this run from replacing the char set up for the
            // symbol.
            tg.getParaStatus().keepChar = true;

            // font named on the w:sym, else a font based on that name
            String name = attributes.getValue("w:font");
            FontAttributes attr = tg.document.getHeader().getFont(name);
            // findFont is relied on to return a font when the header has none of that name.
            if (attr == null)
                attr = findFont(tg, name);
            tg.getParaStatus().currentChar.getFont().gethAnsi().setValue(attr.getName());
            tg.registerFont(false);

            // w:char is hexadecimal: "F0A7" parses to 61607 and becomes one char, and the cast
            // keeps only the low 16 bits. A missing w:char makes parseInt throw
            // NumberFormatException.
            String ch = String.valueOf((char) Integer.parseInt(attributes.getValue("w:char"), 16));
            tg.getParaStatus().drawing.addLinked(new ElementText(ch));
            // The charset is resolved only after the symbol's font name is on the char.
            tg.getParaStatus().currentChar.setCharset(WordMLReader.resolveFontIndex(ch, tg.getParaStatus().currentChar));
        }

    }

    private static class softHyphenControl extends WordMLControl {

        private softHyphenControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementSymbol(1));
        }

    }

    /**
     * Handle a w:noBreakHyphen
     */
    private static class noBreakHyphenControl extends WordMLControl {

        private noBreakHyphenControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementSymbol(2));
        }

    }

    /**
     * Handle a w:background
     */
    private static class backgroundControl extends WordMLControl {

        private backgroundControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            String val = attributes.getValue("w:color");
            // An empty w:color leaves the background color as it was.
            if (val != null && val.length() > 0)
                tg.getDocument().getHeader().getBackground().getColorBackground().setValue(val);
            val = attributes.getValue("w:themeColor");
            if (val != null) {
                tg.getDocument().getHeader().getBackground().getColorBackground().getThemeColor().setValue(val);
                // Shade and tint are read only together with w:themeColor. The color is
                // recalculated from the header theme once all three are in place.
                val = attributes.getValue("w:themeShade");
                if (val != null)
                    tg.getDocument().getHeader().getBackground().getColorBackground().setDocxThemeShade(val);
                val = attributes.getValue("w:themeTint");
                if (val != null)
                    tg.getDocument().getHeader().getBackground().getColorBackground().setDocxThemeTint(val);
                tg.getDocument().getHeader().getBackground().calculateColor(tg.document.getHeader().getTheme());
            }

        }

    }

    /**
     * Handle a w:body
     */
    private static class bodyControl extends WordMLControl {

        private bodyControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            // In read state 7, flushEastAsia runs before the body's handlers are installed.
            if (tg.readState == 7)
                tg.flushEastAsia();
            tg.applyHandlers(tg.bodyHandlers);
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) {
            // Theme images are imported only after the whole body has been read.
            tg.importThemeImages(tg.document.getHeader().getTheme());
        }

    }

    /**
     * Handle a w:sdtContent
     */
    private static class sdtContentControl extends WordMLControl {

        private sdtContentControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.applyHandlers(tg.sdtContentHandlers);
        }

    }

    /**
     * Handle a w:sdt
     */
    private static class sdtControl extends WordMLControl {

        private sdtControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            tg.applyHandlers(tg.sdtHandlers);

            // Null placeholders are pushed here and overwritten by w:sdtPr and w:sdtEndPr when
            // they appear; handleEnd removes them, so nested w:sdt elements each keep their own
            // xml.
            tg.sdtPrXml.add(null);
            tg.sdtEndPrXml.add(null);
            tg.setSdtStatus(tg.getSdtStatus());
            tg.setParaStatus(tg.getParaStatus());
            // A fresh list collects this control's content apart from the surrounding paragraph or
            // body.
            tg.getParaStatus().drawing = new ElementList();

            // Depth 2 marks a w:sdt opened with no paragraph in progress, depth 1 one inside a
            // paragraph. handleEnd unwraps a leading paragraph only for depths 2 and 3.
            tg.getSdtStatus().depth = tg.getParaStatus().para == null ? 2 : 1;
            tg.getParaStatus().mode = 3;
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) throws TinyException, WordMLException {
            ElementPara paraHead = null;
            switch (tg.getSdtStatus().depth) {
                case 2:
                case 3:
                    // Only at depth 2 or 3: when the collected content starts with a paragraph,
                    // that paragraph is taken out and every body element after its first is moved
                    // back to the front of the list, tail first, so their order is kept. With a
                    // body of [a, b, c], c and then b are prepended, giving [b, c, ...] in the
                    // list while the paragraph keeps only [a].
                    if (tg.getParaStatus().drawing.size() >= 1 && tg.getParaStatus().drawing.get(0) instanceof ElementPara) {
                        paraHead = (ElementPara) tg.getParaStatus().drawing.removeHead();
                        while (paraHead.getElementBody().size() > 1) {
                            Element el = paraHead.getElementBody().removeTail();
                            tg.getParaStatus().drawing.prependElement(el);
                        }
                    }
                    break;
            }

            ElementContentControlBase el;
            // Both branches remove the last slot of sdtPrXml and sdtEndPrXml, so the two lists
            // keep exactly one entry per open w:sdt. A w:sdt without w:sdtPr or w:sdtEndPr passes
            // null here.
            if (tg.sdtTag == null)// non-custom tag
                el = ElementContentControl.factory(2, (String) tg.sdtPrXml.remove(tg.sdtPrXml.size() - 1), (String) tg.sdtEndPrXml.remove(tg.sdtEndPrXml.size() - 1), tg.getParaStatus().drawing);
            else
            {
                el = new ElementContentControlTag(2, (String) tg.sdtPrXml.remove(tg.sdtPrXml.size() - 1), (String) tg.sdtEndPrXml.remove(tg.sdtEndPrXml.size() - 1));
                ((ElementContentControlTag) el).setTag(tg.sdtTag);
            }
            int depth = tg.getSdtStatus().depth;
            ElementRow row = tg.getSdtStatus().depth == 3 ? tg.getParaStatus().row : null;

            tg.closeParagraph();
            tg.clearPending();

            // Placement uses the depth read before closeParagraph and clearPending ran. At depth 2
            // the paragraph taken off the head is put back and the control becomes the last
            // element of its body; any other depth except 3 adds the control to the list directly.
            switch (depth) {
                case 2:
                    // put our block into the para head.
                    if (paraHead == null) {
                        Checks.fail();
                        tg.getParaStatus().drawing.addLinked(el);
                    } else {
                        tg.getParaStatus().drawing.addLinked(paraHead);
                        paraHead.getElementBody().addLinked(el);
                    }
                    break;
                case 3:
                    if (paraHead == null) {
                        Checks.fail();
                        row.getLastCell().addBody(el);
                    } else {
                        Checks.fail();
                        row.getLastCell().getBody().addLinked(paraHead);
                        paraHead.getElementBody().addLinked(el);
                    }
                    break;
                default:
                    tg.getParaStatus().drawing.addLinked(el);
                    break;
            }

            // Cleared so the next w:sdt is built as a non-custom control unless it carries its own
            // wr: tag.
            tg.sdtTag = null;
            tg.finishElement();
        }

    }

    /**
     * Handle a w:sdtPr
     */
    private static class sdtPrControl extends WordMLControl {

        private sdtPrControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            try {
                // startFragment comes first so the w:sdtPr xml is captured; handleEnd stores it in
                // the slot of the innermost open w:sdt.
                tg.reader.startFragment();
                tg.applyHandlers(tg.sdtPrHandlers);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) throws TinyException, WordMLException {
            try {
                tg.sdtPrXml.set(tg.sdtPrXml.size() - 1, tg.reader.endFragment());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

    }

    /**
     * Handle a w:sdtEndPr
     */
    private static class sdtEndPrControl extends WordMLControl {

        private sdtEndPrControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            try {
                // Unlike w:sdtPr, no handlers are installed here; the w:sdtEndPr xml is only
                // captured.
                tg.reader.startFragment();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) throws TinyException, WordMLException {
            try {
                tg.sdtEndPrXml.set(tg.sdtEndPrXml.size() - 1, tg.reader.endFragment());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

    }

    /**
     * Handle a w:tag
     */
    private static class tagControl extends WordMLControl {

        private tagControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            // decode the wr: tag, and keep it.
            String val = attributes.getValue("w:val");
            if (val == null)
                return;
            // The value is trimmed before the lookup in tagValues. Only an entry shaped like a wr:
            // element, starting with "<wr:" or "</wr:" and ending with ">", becomes sdtTag;
            // anything else leaves the w:sdt untagged.
            val = val.trim();
            String wrVal = (String) tg.tagValues.get(val);
            if (wrVal == null || !(wrVal.startsWith("<wr:") || wrVal.startsWith("</wr:")) || !wrVal.endsWith(">"))
                return;

            try {
                tg.sdtTag = BaseTag.factory(wrVal, 0, false);
            } catch (TagException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

    }

    /**
     * Handle a w:drawing
     */
    private static class drawingControl extends WordMLControl {

        private drawingControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            try {
                // The fragment started here captures the w:drawing xml. Every branch of handleEnd
                // must end it or discard it.
                tg.reader.startFragment();
                // There is one BlockItem per open w:drawing. block and pict start as the same
                // placeholder ElementPict, and the drawing handlers may set chart, chartNative or
                // drawing instead.
                BlockItem item = tg.pushBlockItem();
                item.block = item.pict = new ElementPict();  // we aren't sure what type of graphic it is yet
                tg.applyHandlers(tg.drawingHandlers);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) throws WordMLException, TinyException {
            try {
                // Branch order decides the kind: chart first, then chartNative, then a generic
                // drawing, and otherwise the placeholder picture.
                if (tg.currentBlockItem().chart != null) {
                    String str = tg.reader.endFragment();
                    BaseTag tag = BaseTag.factory(tg.chartTagText, 0, true);
                    // The fragment is ended before the tag is parsed, so a null tag drops the
                    // chart but still closes the fragment.
                    if (tag != null) {
                        // mark the w14 and wp14 namespaces as ignorable.
                        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(str.getBytes("UTF8")));
                        XmlElement2 eleDrawing = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                        if (eleDrawing != null) {
                            // newns lists the declared prefixes; with both xmlns:w14 and
                            // xmlns:wp14 present it becomes "w14 wp14". With neither, no
                            // mc:Ignorable is added and the fragment text is kept as read rather
                            // than re-serialized.
                            String newns = "";
                            if (eleDrawing.hasAttribute("xmlns:w14"))
                                newns += "w14 ";
                            if (eleDrawing.hasAttribute("xmlns:wp14"))
                                newns += "wp14 ";
                            newns = newns.trim();
                            if (newns.length() > 0) {
                                final String NS_MC = "http://schemas.openxmlformats.org/markup-compatibility/2006";
                                eleDrawing.addAttributeNs("mc:Ignorable", NS_MC, newns);
                                str = doc.toPrettyXml();
                            }
                        }
                        tg.currentBlockItem().chart.setDocxDrawingElement(str);
                        // The chart's width and height are copied onto the tag's attributes as
                        // decimal strings.
                        tag.getAttributes().put("width", Integer.toString(tg.currentBlockItem().chart.getWidth().getValue()));
                        tag.getAttributes().put("height", Integer.toString(tg.currentBlockItem().chart.getHeight().getValue()));
                        tg.currentBlockItem().chart.setTag(tag);
                        tg.getParaStatus().drawing.addLinked(tg.currentBlockItem().chart);
                    }
                } else if (tg.currentBlockItem().chartNative != null) {
                    ElementChartNative native_ = tg.currentBlockItem().chartNative;
                    String str = tg.reader.endFragment();
                    // mark the w14 and wp14 namespaces as ignorable.
                    XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(str.getBytes("UTF8")));
                    XmlElement2 eleDrawing = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                    if (eleDrawing != null) {
                        String newns = "";
                        if (eleDrawing.hasAttribute("xmlns:w14"))
                            newns += "w14 ";
                        if (eleDrawing.hasAttribute("xmlns:wp14"))
                            newns += "wp14 ";
                        newns = newns.trim();
                        if (newns.length() > 0) {
                            final String NS_MC = "http://schemas.openxmlformats.org/markup-compatibility/2006";
                            eleDrawing.addAttributeNs("mc:Ignorable", NS_MC, newns);
                            str = doc.toPrettyXml();
                        }
                    }
                    native_.setDocxDrawingElement(str);
                    tg.getParaStatus().drawing.addLinked(tg.currentBlockItem().chartNative);
                } else if (tg.currentBlockItem().drawing != null) {
                    String str = tg.reader.endFragment();
                    tg.currentBlockItem().drawing.setXmlDrawing(str);
                    tg.getParaStatus().drawing.addLinked(tg.currentBlockItem().drawing);
                } else {
                    // No special graphic was found, so the xml is not kept. The placeholder
                    // picture is added only when isLegit() is true.
                    tg.reader.discardFragment(); // throw it away
                    if (tg.currentBlockItem().pict.isLegit())
                        tg.getParaStatus().drawing.addLinked(tg.currentBlockItem().block);
                }
                // Popped last, after every use of currentBlockItem in this method.
                tg.popBlockItem();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            } catch (TagException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

    }

    /**
     * Handle a w:r
     */
    private static class rControl extends WordMLControl {

        private rControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            // if the style didn't show up yet and somebody is looking there...
            if (!tg.getParaStatus().para.isStyleApplied())
                tg.applyPendingStyle();
            tg.prepareRun();
            tg.applyHandlers(tg.runHandlers);
            tg.getParaStatus().keepChar = false; // next text will hit new char
            // pControl.handleEnd reads hadRun and, when it is set, does not give the trailing char
            // the paragraph mark's run properties.
            tg.getParaStatus().hadRun = true; // the paragraph has a run
        }

    }

}
