package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.AttributeList;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementText;
import net.evsavo.document.Style;
import net.evsavo.document.Property;
import net.evsavo.document.PropertyItem;
import net.evsavo.document.SlideLookup;
import net.evsavo.document.XmlAttribute;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;
import net.evsavo.util.AssertException;

/**
 * This reader turns slide XML element events into document elements and property trees. Each
 * element is handled by its own control class.
 */
public class PptxReader implements ColorRef {
    private static Map addHandlers = new HashMap<>();
    private static Map charAtMap;
    private static Map equalsMap;
    private static Map alignmentMap;
    private static Map attrListMap;
    private static Map firstIndentMap;
    private static Map fontMap;
    private static Map fontSizeMap;
    private static Map layoutFilenameMap;
    private static Map leftIndentMap;
    private static Map propsMap;
    private static Map valueMap;
    private static Map parseIntMap;
    private static Map rPrMap;
    private static Map setValueMap;
    private static Map setValueNoDirtyMap;
    private static Map shapeHandlers;
    private static Map textHandlers;
    private static Map cMap;
    private static Map bMap;
    private static Map dMap;
    private static Map runPropControls;
    private static Map attributeHandlers;
    private static Map graphicFrameNvControls;
    private static Map gridColControls;
    private static Map pathStyles;
    private int currentLevel;
    private int currentCount;
    private int fontIndex = 0;
    private Property currentProperty;
    private Property parentProperty;

    /**
     * These are no-op defaults. Each control overrides only the element events it reacts to.
     */
    private static class PptxControl {
        private PptxControl() {

        }

        void startElement2(PptxReader fg, String name, TinyReadAttributes atts) throws WordMlException {
        }

        void handleText(PptxReader fg, String name, String text) throws WordMlException {
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }

    private static class ppt_fillControl extends PptxReader.PptxControl {
        private ppt_fillControl() {
        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            // This attaches to the current tcStyle property, so it relies on an enclosing tcStyle
            // having already set one.
            getTcStyleProperty(fg).add(p);
            setFillProperty(fg, p);
            setFillActive(fg, true);
            setState(fg, fillState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setFillActive(fg, false);
        }
    }

    private static class ppt_tcStyleControl extends PptxReader.PptxControl {
        private ppt_tcStyleControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            // file the cell style under the table part that encloses it
            String elementName = fg.getCurrentElement(fg);
            // The cell style is filed by the element that encloses it: a:wholeTbl, a band element
            // or a first/last row or column element. If the parent is none of these, the property
            // goes into no list but still becomes the current tcStyle property.
            if (elementName.equals("a:wholeTbl")) {
                getWholeTblList(fg).add(p);
            } else if (fg.isBandStyle(elementName)) {
                getBandList(fg).add(p);
            } else if (fg.isFirstLastStyle(elementName)) {
                getFirstLastList(fg).add(p);
            }

            setTcStyleProperty(fg, p);
            setTcStyleActive(fg, true);
            setState(fg, tcStyleState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setTcStyleActive(fg, false);
        }
    }

    private static class ppt_tcTxStyleControl extends PptxReader.PptxControl {
        private ppt_tcTxStyleControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            String elementName = fg.getCurrentElement(fg);
            if (elementName.equals("a:wholeTbl")) {
                getWholeTblList(fg).add(p);
            } else if (fg.isBandStyle(elementName)) {
                getBandList(fg).add(p);
            } else if (fg.isFirstLastStyle(elementName)) {
                getFirstLastList(fg).add(p);
            }

            setTcTxStyleProperty(fg, p);
            setTcTxStyleActive(fg, true);
            setState(fg, tcTxStyleState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setTcTxStyleActive(fg, false);
        }
    }

    /**
     * The four first/last row and column controls behave the same way. Each files its property in
     * the table style list and switches to row/column state.
     */
    private static class ppt_firstRowControl extends PptxReader.PptxControl {
        private ppt_firstRowControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setRowColProperty(fg, p);
            setRowColActive(fg, true);
            setState(fg, rowColState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setRowColActive(fg, false);
        }
    }

    private static class ppt_lastRowControl extends PptxReader.PptxControl {
        private ppt_lastRowControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setRowColProperty(fg, p);
            setRowColActive(fg, true);
            setState(fg, rowColState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setRowColActive(fg, false);
        }
    }

    private static class ppt_firstColControl extends PptxReader.PptxControl {
        private ppt_firstColControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setRowColProperty(fg, p);
            setRowColActive(fg, true);
            setState(fg, rowColState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setRowColActive(fg, false);
        }
    }

    private static class ppt_lastColControl extends PptxReader.PptxControl {
        private ppt_lastColControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setRowColProperty(fg, p);
            setRowColActive(fg, true);
            setState(fg, rowColState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setRowColActive(fg, false);
        }
    }

    /**
     * The four band controls behave the same way. Each files its property in the table style list
     * and switches to band state.
     */
    private static class ppt_band2VControl extends PptxReader.PptxControl {
        private ppt_band2VControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setBandProperty(fg, p);
            setBandActive(fg, true);
            setState(fg, bandState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setBandActive(fg, false);
        }
    }

    private static class ppt_band1VControl extends PptxReader.PptxControl {
        private ppt_band1VControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setBandProperty(fg, p);
            setBandActive(fg, true);
            setState(fg, bandState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setBandActive(fg, false);
        }
    }

    private static class ppt_band2HControl extends PptxReader.PptxControl {
        private ppt_band2HControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setBandProperty(fg, p);
            setBandActive(fg, true);
            setState(fg, bandState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setBandActive(fg, false);
        }
    }

    private static class ppt_band1HControl extends PptxReader.PptxControl {
        private ppt_band1HControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setBandProperty(fg, p);
            setBandActive(fg, true);
            setState(fg, bandState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setBandActive(fg, false);
        }
    }

    private static class ppt_wholeTblControl extends PptxReader.PptxControl {
        private ppt_wholeTblControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setWholeTblProperty(fg, p);
            setWholeTblActive(fg, true);
            setState(fg, wholeTblState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setWholeTblActive(fg, false);
        }
    }

    private static class ppt_tblStyleControl extends PptxReader.PptxControl {
        private ppt_tblStyleControl() {

        }

        /**
         * Unlike the other table style parts, this sets no active flag, so no end handler is
         * needed.
         */
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            getTblStyleList(fg).add(p);
            setTblStyleProperty(fg, p);
            setState(fg, tblStyleState());
        }
    }

    private static class ppt_gf_tControl extends PptxReader.PptxControl {
        private ppt_gf_tControl() {

        }

        void handleText(PptxReader fg, String name, String text) {
            // Only text inside a run is formatted and appended to the document. Line 363 always
            // records the text in the current a:t, inside a run or not.
            if (isInTextRun(fg) == true) {
                AssertException._assert(getDocPos(fg).charCount != 2);
                fg.startRun(fg);
                ElementTagIndex txBodyIndex = new ElementTagIndex(getRunPropList(fg));
                Property rPr = (Property) txBodyIndex.findFirstByTag("a:rPr");
                Property latin = null;
                Property cs = null;
                if (rPr != null) {
                    ElementTagIndex rPrIndex = new ElementTagIndex(rPr);
                    latin = (Property) rPrIndex.findFirstByTag("a:latin");
                    cs = (Property) rPrIndex.findFirstByTag("a:cs");
                    // When a run has its own a:rPr, any missing latin or cs face falls back to the
                    // defaults one by one. With no a:rPr at all, only latin is looked up.
                    if (latin == null) {
                        latin = getDefaults(fg).getFontFace("latin");
                    }

                    if (cs == null) {
                        cs = (Property) getDefaults(fg).getFontFace("cs");
                    }
                } else {
                    latin = getDefaults(fg).getFontFace("latin");
                }
                String font = fg.resolveFontFace(fg, latin);
                for (int i = 0; i < 5; ++i) {
                    getDocPos(fg).prevChar.getFont(i).setValue(font);
                }
                fg.readSolidFillColor(fg);
                Property txBody = (Property) getTxBodyProps(fg);
                ElementTagIndex txBodyElem = new ElementTagIndex(txBody);
                // The size is read from the first a:rPr under the text body, not from the current
                // run's own a:rPr. Some a:rPr must exist there, or getAttrList is called on null.
                Property paraProp = (Property) txBodyElem.findFirstByTag("a:rPr");
                XmlAttribute fontSizeAttr = paraProp.getAttrList().getAttribute("sz");
                int size = 0;
                if (fontSizeAttr != null) {
                    size = Integer.parseInt(fontSizeAttr.getValue());
                } else {
                    size = getDefaults(fg).getDefaultSize();
                }
                fg.setFontSizes(fg, size);
                fg.appendText(fg, text);
            }
            getCurrentText(fg).addText(text);
        }
    }

    private static class ppt_gf_rControl extends PptxReader.PptxControl {
        private ppt_gf_rControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            String uri = getSlideLayoutName(fg);
            SlideLookup lookup = new SlideLookup(getSlideLookupSource(fg));
            lookup.findLayout(uri);
            getSectionStyle(fg).getLayoutFilename().setValue(uri);
            getDocPos(fg).inTable = false;
            setState(fg, runState());
            // The run's property list is popped and linked into the paragraph before its a:t item
            // is created. The a:t is added to the run only at end of element (line 385), so it
            // follows any a:rPr child added in between.
            setRunPropList(fg, (Property) pop(fg));
            getParaPropList(fg).add(getRunPropList(fg));
            setCurrentText(fg, new PropertyItem("a:t", fg.buildAttributes(atts)));
        }

        void endElement2(PptxReader fg, String name) {
            getRunPropList(fg).add(getCurrentText(fg));
            ElementTagIndex txBodyIndex = new ElementTagIndex(getTxBodyProps(fg));
            Property rPr = getRunProp(fg);
            Property pPr = (Property) txBodyIndex.findFirstByTag("a:pPr");
            int size = 0;
            Property latin = null;
            if (rPr != null) {
                AttributeList rPrAttrs = rPr.getAttrList();
                XmlAttribute fontSizeAttr = rPr.getAttrList().getAttribute("sz");
                if (fontSizeAttr != null) {
                    size = Integer.parseInt(fontSizeAttr.getValue());
                } else {
                    size = getDefaults(fg).getDefaultSize();
                }
                ElementTagIndex rPrIndex = new ElementTagIndex(rPr);
                latin = (Property) rPrIndex.findFirstByTag("a:latin");
                XmlAttribute isBold = rPrAttrs.getAttribute("b");
                XmlAttribute isItalic = rPrAttrs.getAttribute("i");
                XmlAttribute isUnderlined = rPrAttrs.getAttribute("u");
                XmlAttribute isStrike = rPrAttrs.getAttribute("strike");
                boolean _isBold = false;
                // The value must parse as an integer, so a value like "true" throws
                // NumberFormatException. Only 1 turns bold on. A value of 0 or no attribute leaves
                // the current bold setting as it is.
                if (isBold != null && Integer.parseInt(isBold.getValue()) == 1) {
                    _isBold = true;
                }
                boolean _isItalic = false;
                if (isItalic != null && Integer.parseInt(isItalic.getValue()) == 1) {
                    _isItalic = true;
                }
                // Bold and italic are set on indices 0 to 2 only, while fonts below are set on
                // indices 0 to 4.
                for (int i = 0; i < 3; ++i) {
                    if (_isBold) {
                        getDocPos(fg).prevChar.getBold(i).setValue(_isBold);
                    }
                    if (_isItalic) {
                        getDocPos(fg).prevChar.getItalic(i).setValue(_isItalic);
                    }
                }

            } else {

                size = getDefaults(fg).getDefaultSize();
                latin = getDefaults(fg).getFontFace("latin");
            }
            String font = fg.resolveFontFace(fg, latin);
            fg.setFontSizes(fg, size);
            for (int i = 0; i < 5; ++i) {
                getDocPos(fg).prevChar.getFont(i).setValue(font);
            }
            if (pPr != null) {
                AttributeList attrs = pPr.getAttrList();
                XmlAttribute attr = pPr.getAttrList().getAttribute("algn");
                String align;
                if (attr != null) {
                    align = attr.getValue();
                } else {
                    align = "left";
                }
                // Only the first character of algn is stored. "ctr" becomes 'c', "r" becomes 'r'
                // and the fallback "left" becomes 'l'. An empty algn value would make charAt(0)
                // throw.
                char chAlign = align.charAt(0);
                getDocPos(fg).paragraph.getProps().getAlignment().setValue(chAlign);
                XmlAttribute marL = attrs.getAttribute("marL");
                XmlAttribute marR = attrs.getAttribute("marR");
                XmlAttribute indent = attrs.getAttribute("indent");
                int maryInTwips = 0;
                int marlInTwips = 0;
                int marrInTwips = 0;
                int indentInTwips = 0;
                if (marL != null) {

                    marlInTwips = PptxReader.parseSize(marL.getValue());

                } else {
                    // When marL is missing, the left margin comes from the defaults' alignment
                    // rather than from zero.
                    marlInTwips = PptxReader.parseMarginDefault(getDefaults(fg).getDefaultAlign());
                }
                if (indent != null) {
                    indentInTwips = PptxReader.parseSize(indent.getValue());
                    // The first-line indent is relative to marL. For example, marL 720 and indent
                    // -360 give a first line at 360 and the other lines at 720, which is a hanging
                    // indent.
                    getDocPos(fg).paragraph.getProps().getFirstIndent().setValue(marlInTwips + indentInTwips);
                    getDocPos(fg).paragraph.getProps().getLeftIndent().setValue(marlInTwips);
                } else {
                    getDocPos(fg).paragraph.getProps().getLeftIndent().setValue(marlInTwips);
                    getDocPos(fg).paragraph.getProps().getFirstIndent().setValue(marlInTwips);
                }
                // The right indent is written only when marR is present. Otherwise the paragraph
                // keeps whatever right indent it already had.
                if (marR != null) {
                    marrInTwips = PptxReader.parseSize(marR.getValue());
                    getDocPos(fg).paragraph.getProps().getRightIndent().setValue(marrInTwips);
                }
            }
            // Closing a run returns the reader to paragraph state, ready for the next a:r.
            setState(fg, paraState());
        }
    }

    private static class ppt_gf_pPrControl extends PptxReader.PptxControl {
        private ppt_gf_pPrControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) pop(fg);
            getParaPropList(fg).add(p);
            // An a:pPr seen while no paragraph is open is kept only in the list.
            if (getDocPos(fg).paragraph != null) {
                getDocPos(fg).paragraph.setPPr(p);
            }
            setState(fg, pPrState());
        }
    }

    private static class ppt_gf_rPrControl extends PptxReader.PptxControl {
        private ppt_gf_rPrControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) pop(fg);
            getRunPropList(fg).add(p);
            setState(fg, runPropState());
            setRunProp(fg, p);
            setRunPropActive(fg, true);
            // An a:rPr seen while no character element exists is kept only in the run list.
            if (getDocPos(fg).prevChar != null) {
                getDocPos(fg).prevChar.setRPr(p);
            }
        }

        void endElement2(PptxReader fg, String name) {
            setRunPropActive(fg, false);
        }
    }

    private static class ppt_gf_pControl extends PptxReader.PptxControl {
        private ppt_gf_pControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Order matters here. The paragraph is created and styled, then added to the
            // container. lastChar is built from the paragraph, and prevChar is built from
            // lastChar. prevChar then goes into the container after the paragraph, and charProps
            // refers to that same object.
            getDocPos(fg).paragraph = new ElementPara(getDocument(fg).getRoot());
            setParagraphLevel(fg, 0);
            if (getParaStyleName(fg) != null) {
                getDocPos(fg).paragraph.getProps().getStyle().setValueNoDirty(getParaStyleName(fg));
            }
            // The style at index 1 of the root, when present, seeds both the paragraph and its
            // first character.
            Style style = getDocument(fg).getRoot().getStyle(1);
            if (style != null) {
                getDocPos(fg).paragraph.initIfSet(style.getPara());
            }
            getDocPos(fg).container.add(getDocPos(fg).paragraph);
            getDocPos(fg).lastChar = new ElementChar(getDocPos(fg).paragraph);
            if (style != null) {
                getDocPos(fg).lastChar.initIfSet(style.getChr());
            } else {
                // Without that style, the font size is forced to the default. The trap fires if
                // the new character did not already have it.
                DebugTrap.checkIf(getDocPos(fg).lastChar.getFontSize(0).getValue() != getDefaultFontSizeValue(fg));
                getDocPos(fg).lastChar.getFontSize(0).setValue(getDefaultFontSizeValue(fg));
            }
            getDocPos(fg).prevChar = new ElementChar(getDocPos(fg).lastChar);
            getDocPos(fg).container.add(getDocPos(fg).prevChar);
            getDocPos(fg).charProps = getDocPos(fg).prevChar;
            setParaProp(fg, (Property) pop(fg));
            getTxBodyProps(fg).add(getParaPropList(fg));
            setState(fg, paraState());
        }

        void endElement2(PptxReader fg, String name) {
            // an empty paragraph still gets an empty run so it keeps its place
            if (getParaPropList(fg).getChild("a:r") == null) {
                Property r = new Property("a:r", null);
                getParaPropList(fg).add(r);
                PropertyItem text = new PropertyItem("a:t", null);
                text.setText("");
                r.add(text);
                ElementText t1 = new ElementText("");
                getDocPos(fg).container.add(t1);
            }
            setParaProp(fg, null);
            // Inside a section, the closed paragraph is collapsed before its reference is dropped.
            if (isInSection(fg) == true) {
                if (getDocPos(fg).paragraph != null) {
                    getDocPos(fg).paragraph.setCollapsed(true);
                }
            }
            // The paragraph and character references are cleared so that nothing after this a:p
            // can attach to the closed paragraph.
            getDocPos(fg).paragraph = null;
            getDocPos(fg).lastChar = getDocPos(fg).prevChar = getDocPos(fg).charProps = null;
            // A new section element starts after the paragraph. The flag is cleared so this
            // happens once per section.
            if (isInSection(fg) == true) {
                setSectionStyle(fg, new ElementSection(getDocument(fg).getRoot()));
                getDocPos(fg).container.add(getSectionStyle(fg));
                setInSection(fg, false);
            }
            // The state goes back to text-body state only when the enclosing element is a:txBody.
            if (fg.getCurrentElement(fg).equals("a:txBody")) {
                setState(fg, txBodyState());
            }
        }
    }

    private static class ppt_a_txBodyControl extends PptxReader.PptxControl {
        private ppt_a_txBodyControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            setTxBodyProps(fg, (Property) pop(fg));
            setState(fg, txBodyState());
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
            // The shape receives the text body only when hasTxBody is true. The text-body
            // reference is cleared in either case.
            if (hasTxBody(fg) == true) {
                getDocPos(fg).shape.setTxBody(getTxBodyProps(fg));
            }
            setTxBodyProps(fg, null);
        }
    }

    private static class ppt_tailEndControl extends PptxReader.PptxControl {
        private ppt_tailEndControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            // A tail end is always filed in the line-end list, whatever its parent.
            getLineEndList(fg).add(p);
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }

    private static class ppt_roundControl extends PptxReader.PptxControl {
        private ppt_roundControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            String eName = fg.getCurrentElement(fg);
            // Properties under one of the six border-line elements go to the line-end list, and
            // those under a:ln go to the ln list. Under any other parent the popped property is
            // dropped.
            if (eName.equals("a:lnB")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnT")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnR")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnL")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnBlToTr")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnTlToBr")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:ln")) {
                getLnList(fg).add(p);
            }
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }

    private static class ppt_pattFillControl extends PptxReader.PptxControl {
        private ppt_pattFillControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            String eName = fg.getCurrentElement(fg);
            // Under the border-line elements this fill goes to the line-end list, and under p:bgPr
            // it goes to the background list. Under any other parent it is popped and dropped.
            if (eName.equals("a:lnB")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnT")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnR")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnL")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnBlToTr")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnTlToBr")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("p:bgPr")) {
                getBgPrList(fg).add(p);
            }
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }

    private static class ppt_miterControl extends PptxReader.PptxControl {
        private ppt_miterControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property p = (Property) ((Property) pop(fg));
            // A miter is always filed in the line-end list, whatever its parent.
            getLineEndList(fg).add(p);
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }

}
