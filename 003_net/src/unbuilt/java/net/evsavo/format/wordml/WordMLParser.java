package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.evsavo.document.ParagraphProperties;
import net.evsavo.document.Document;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.document.DequeList;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.LangProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.util.AssertException;

public class WordMLParser extends OfficeXmlUtil {
    /**
     * Static control tables shared by every parser instance; a container handler hands one to
     * pushControls when its element opens, and that table is then in force for the elements nested
     * inside it.
     */
    private static Map stylesMap;
    private static Map docDefaultsMap;
    private static Map defaultsMap;
    private static Map pPrMap;
    private static Map numPrMap;
    private static Map listPrMap;
    private static Map pBdrMap;
    private static Map tabsMap;
    private static Map documentMap;
    private static Map bodyMap;
    private static Map paraMap;
    private static Map runMap;
    private static Map runPropsMap;
    private static Map tableMap;
    private static Map tablePropsMap;
    private static Map rowMap;
    private static Map cellMap;
    private static Map cellPropsMap;
    private static Map sectionMap;
    private static Map fontsMap;
    private static Map numberingMap;
    private static Map levelMap;
    private static Map settingsMap;
    /**
     * The document we are working on.
     */
    protected Document document;
    /**
     * Reset to null whenever a new style element starts.
     */
    private TableStyles tableStyles;
    /**
     * When a style's pPr opens with a TableStyle on top of the properties stack, a fresh paragraph
     * is built around this table style's paragraph properties instead of the style's own
     * paragraph.
     */
    private TableStyle tableStyle;
    public ArrayList blockItems;
    /**
     * The style we are currently assinging.
     */
    private ParaStyle currentStyle;
    /**
     * Target of the lvlJc, lvlText, lvlRestart, lvlpStyle and nfc controls, which use it without a
     * null check, so it has to be set before any of those elements is handled.
     */
    private ParaSubList currentLevel;
    /**
     * set to true while the document defaults are being read.
     */
    private boolean inDocDefaults;
    private FootnoteProperty footnoteProperty;
    private ByteArrayOutputStream outputBuffer;
    private boolean active;
    private List lists;
	/**
	 * Set by the list and num controls for the length of their element and cleared at its end;
	 * ilst, abstractNumId and startOverride write into it, so they only work inside one of those
	 * elements.
	 */
	private ParaListIndex listIndex;
	/**
	 * Level being filled inside a lvl element; lvlControl reads it right after calling nextLevel,
	 * and both its end2 and startOverride's end2 reset it to null.
	 */
	private ParaSubList listLevel;
    private String pendingText;
    protected int depth;
    protected ArrayList autoTagParts;
    private boolean inParagraph;
    private OoxmlPackage ooxmlPackage;
    private Map listIndexById = new HashMap();
    /**
     * Maps a style id named by a level's pStyle to that level; it is filled while numbering is
     * read and consumed when the styles element closes, and a later level naming the same id
     * replaces the earlier one.
     */
    private Map levelStyles = new HashMap();
    private ElementAlternateContent alternateContent;
    private static String[] stringTable;

    /**
     * Base for all element handlers, with empty hooks so each subclass overrides only the ones it
     * needs: start on the opening tag with its attributes, applyValue with a string value, end2 on
     * the closing tag.
     */
    private abstract static class WordMLControl {
        void start(WordMLParser tg, String ns, OfficeXmlUtil.OfficeMLAttributes xa) throws TinyException, WordMLException {
        }

        void applyValue(WordMLParser tg, String ns, String val) throws WordMLException {
        }

        void end2(WordMLParser tg, String ns) throws TinyException, WordMLException {
        }
    }

    /**
     * Pair of flags kept as a cell's visitor data; the right and bottom border controls set them
     * only when the border they read belongs to that cell's own properties.
     */
    private static class CellBordersSet {
        /**
         * set when the right border is defined.
         */
        private boolean bottom;

        private CellBordersSet() {
            this.bottom = false;
        }

        /**
         * the bottom border is set.
         */
        private boolean bottom2 = false;

        /**
         * Mark the right border as defined.
         */
        public void markLeft() {
            // Sets the first flag, which isBottom2 reports; bdr_rightControl is the caller.
            this.bottom = true;
        }

        /**
         * Mark the bottom border as defined.
         */
        public void markBottom() {
            // Sets the second flag, which isBottom reports; bdr_bottomControl is the caller.
            this.bottom2 = true;
        }

        /**
         * @return true if the right border is defined.
         */
        public boolean isBottom2() {
            return this.bottom;
        }

        /**
         * @return true if the bottom border is defined.
         */
        public boolean isBottom() {
            return this.bottom2;
        }
    }

    private static class spacingControl extends WordMLControl {
        private spacingControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String val = xa.getAttribute("w:before");
            if (val != null)
                tg.paraStatus().para.getProps().getSpacing().getBefore().setValue(Integer.parseInt(val));
            val = xa.getAttribute("w:after");
            if (val != null)
                tg.paraStatus().para.getProps().getSpacing().getAfter().setValue(Integer.parseInt(val));
            val = xa.getAttribute("w:line");
            if (val != null) {
                tg.paraStatus().para.getProps().getSpacing().getLine().setValue(Integer.parseInt(val));
                // The hyphenated spelling is tried first; when it is present the camel-case
                // attribute is not looked at.
                String rule = xa.getAttribute("w:line-rule");
                if (rule != null) {
                    if (rule.equals("exact"))
                        tg.paraStatus().para.getProps().getSpacing().getLineRule().setValue(-1);
                    else if (rule.equals("at-least")) {
                        tg.paraStatus().para.getProps().getSpacing().getLineRule().setValue(1);
                    } else {
                        tg.paraStatus().para.getProps().getSpacing().getLineRule().setValue(0);
                    }
                } else {
                    // With neither spelling present the line rule stays as it was.
                    rule = xa.getAttribute("w:lineRule");
                    if (rule != null) {
                        if (rule.equals("exact"))
                            tg.paraStatus().para.getProps().getSpacing().getLineRule().setValue(-1);
                        else if (rule.equals("atLeast")) {
                            tg.paraStatus().para.getProps().getSpacing().getLineRule().setValue(1);
                        } else {
                            tg.paraStatus().para.getProps().getSpacing().getLineRule().setValue(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the w:val on/off flag into bidi and also overwrites the alignment, 'r' when on and 'l'
     * when off, so any alignment set earlier on the same properties is replaced.
     */
    private static class bidiControl extends WordMLControl {
        private bidiControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            boolean val = WordMLParser.parseOnOff(xa.getAttribute("w:val"));
            tg.paraStatus().para.getProps().getBidi().setValue(val);
            tg.paraStatus().para.getProps().getAlignment().setValue(val ? 'r' : 'l');
        }
    }

    /**
     * Builds one tab stop and appends it to the current paragraph's tab list; w:val and w:leader
     * are optional, but w:pos is parsed unconditionally and a missing or non-numeric position
     * throws NumberFormatException.
     */
    private static class tabs_tabControl extends WordMLControl {
        private tabs_tabControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            TabAttributes tab = new TabAttributes();
            String val = xa.getAttribute("w:val");
            if (val != null)
                tab.setDocxTabStop(val);
            val = xa.getAttribute("w:leader");
            if (val != null)
                tab.setDocxLeader(val);
            tab.setPosition(Integer.parseInt(xa.getAttribute("w:pos")));
            tg.paraStatus().para.getProps().getTabs().addTab(tab);
        }
    }

    /**
     * Only switches the control table for the nested elements; the tab stops themselves are added
     * by the child handlers.
     */
    private static class tabsControl extends WordMLControl {
        private tabsControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.pushControls(WordMLParser.tabsMap);
        }
    }

    /**
     * Shading is read only while the background is unset, so the first shading seen for a
     * paragraph wins over later ones.
     */
    private static class para_shdControl extends WordMLControl {
        private para_shdControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            if (tg.paraStatus().para.getProps().getBackground().isSet())
                return;
            tg.readShading(xa, tg.paraStatus().para.getProps().getBackground());
        }
    }

    /**
     * Border sides are written to the properties on top of propsStack, not to paraStatus().para,
     * so these controls serve whichever pPr or style pushed its properties last.
     */
    private static class insideVControl extends WordMLControl {
        private insideVControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.readBorder(xa, ((ParagraphProperties) tg.paraStatus().propsStack.peek()).getBorder().getVertical());
        }
    }

    private static class insideHControl extends WordMLControl {
        private insideHControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.readBorder(xa, ((ParagraphProperties) tg.paraStatus().propsStack.peek()).getBorder().getHorizontal());
        }
    }

    private static class bdr_betweenControl extends WordMLControl {
        private bdr_betweenControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.readBorder(xa, ((ParagraphProperties) tg.paraStatus().propsStack.peek()).getBorder().getBetween());
        }
    }

    /**
     * Besides reading the border, it marks the cell's flags when the properties on the stack are
     * the very object the current cell owns (identity, not equality) and the cell carries a
     * CellBordersSet; otherwise only the border is read.
     */
    private static class bdr_rightControl extends WordMLControl {
        private bdr_rightControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            ParagraphProperties prop = (ParagraphProperties) tg.paraStatus().propsStack.peek();
            tg.readBorder(xa, prop.getBorder().getRight());
            if ((tg.paraStatus().cell != null) && (tg.paraStatus().cell.getProps() == prop)) {
                CellBordersSet bord = (CellBordersSet) tg.paraStatus().cell
                        .getVisitorData();
                if (bord != null)
                    bord.markLeft();
            }
        }
    }

    /**
     * Same pattern as the right border, marking the second flag through markBottom.
     */
    private static class bdr_bottomControl extends WordMLControl {
        private bdr_bottomControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            ParagraphProperties prop = (ParagraphProperties) tg.paraStatus().propsStack.peek();
            tg.readBorder(xa, prop.getBorder().getBottom());
            if ((tg.paraStatus().cell != null)
                    && (tg.paraStatus().cell.getProps() == prop)) {
                CellBordersSet bord = (CellBordersSet) tg.paraStatus().cell
                        .getVisitorData();
                if (bord != null)
                    bord.markBottom();
            }
        }
    }

    private static class bdr_leftControl extends WordMLControl {
        private bdr_leftControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.readBorder(xa, ((ParagraphProperties) tg.paraStatus().propsStack.peek()).getBorder().getLeft());
        }
    }

    private static class bdr_topControl extends WordMLControl {
        private bdr_topControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.readBorder(xa, ((ParagraphProperties) tg.paraStatus().propsStack.peek()).getBorder().getTop());
        }
    }

    /**
     * Selects pBdrMap for the border sides nested in this element.
     */
    private static class pBdrControl extends WordMLControl {
        private pBdrControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.pushControls(WordMLParser.pBdrMap);
        }
    }

    private static class ilfoControl extends WordMLControl {
        private ilfoControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            // A value of 0 means no numbering: the list index is switched off and no lookup is
            // made. A missing or non-numeric value throws NumberFormatException.
            int val = Integer.parseInt(xa.getAttribute("w:val"));
            if (val == 0) {
                tg.paraStatus().para.getListIndex().setOff(true);
                return;
            }

            // The int is autoboxed to Integer for the lookup, so listIds must be keyed by
            // Integer for ids to match. An id with no entry leaves the list index unset rather
            // than turning it off.
            Integer ix = (Integer) tg.listIds.get(val);
            if (ix != null)
                tg.paraStatus().para.getListIndex().setValue(ix);
        }
    }

    /**
     * Stores w:val as the list level without checking it against the levels the list defines.
     */
    private static class ilvlControl extends WordMLControl {
        private ilvlControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.paraStatus().para.getListLevel().setValue(Integer.parseInt(xa.getAttribute("w:val")));
        }
    }

    /**
     * listPr and numPr behave alike: each selects its own table for the nested list index and
     * level elements, and calls endListProps on close, after those children have been applied.
     */
    private static class listPrControl extends WordMLControl {
        private listPrControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.pushControls(WordMLParser.listPrMap);
        }

        @Override
        void end2(WordMLParser tg, String ns) throws TinyException, WordMLException {
            WordMLParser.endListProps(tg);
        }
    }

    /**
     * Same closing step as listPrControl, so the ilvl and list index values set by the children
     * are complete when endListProps runs.
     */
    private static class numPrControl extends WordMLControl {
        private numPrControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.pushControls(WordMLParser.numPrMap);
        }

        @Override
        void end2(WordMLParser tg, String ns) throws TinyException, WordMLException {
            WordMLParser.endListProps(tg);
        }
    }

    /**
     * Without w:val the flag is on; with one, only the strings off and 0 turn it off and every
     * other value turns it on. The next three controls apply the same rule to page break before,
     * keep lines together and keep with next.
     */
    private static class widowControlControl extends WordMLControl {
        private widowControlControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String val = xa.getAttribute("w:val");
            if (val == null)
                tg.paraStatus().para.getProps().getWidows().setValue(true);
            else
                tg.paraStatus().para.getProps().getWidows().setValue((!val.equals("off") && !val.equals("0")));
        }
    }

    private static class pageBreakBeforeControl extends WordMLControl {
        private pageBreakBeforeControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String val = xa.getAttribute("w:val");
            if (val == null)
                tg.paraStatus().para.getProps().getPageBreakBefore().setValue(true);
            else
                tg.paraStatus().para.getProps().getPageBreakBefore().setValue((!val.equals("off") && !val.equals("0")));
        }
    }

    private static class keepLinesControl extends WordMLControl {
        private keepLinesControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String val = xa.getAttribute("w:val");
            if (val == null)
                tg.paraStatus().para.getProps().getKeepTogether().setValue(true);
            else
                tg.paraStatus().para.getProps().getKeepTogether().setValue((!val.equals("off") && !val.equals("0")));
        }
    }

    private static class keepNextControl extends WordMLControl {
        private keepNextControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String val = xa.getAttribute("w:val");
            if (val == null)
                tg.paraStatus().para.getProps().getKeepWithNext().setValue(true);
            else
                tg.paraStatus().para.getProps().getKeepWithNext().setValue((!val.equals("off") && !val.equals("0")));
        }
    }

    /**
     * Looks up the style named by w:val in the header. While a style definition is open, that
     * style's paragraph properties and id are copied into the paragraph being filled, and its
     * character properties into charProps when that is set; otherwise only the id is recorded and
     * applyParaStyle applies the style.
     */
    private static class pStyleControl extends WordMLControl {
        private pStyleControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String id = xa.getAttribute("w:val");
            ParaStyle style = tg.document.getHeader().getStyle(id);
            if (tg.currentStyle != null) {
                tg.paraStatus().para.assign(style.getPara());
                tg.paraStatus().para.getProps().getStyle().setValue(style.getId());
                if (tg.paraStatus().charProps != null)
                    tg.paraStatus().charProps.assign(style.getChar(), 47);
                if (tg.currentStyle == null) {
                    tg.paraStatus().runProps.assign(style.getChar(), 47);
                    tg.paraStatus().baseRunProps.assign(style.getChar(), 47);
                }
            } else {
                tg.paraStatus().para.getProps().getStyle().setValue(style.getId());
                tg.applyParaStyle();
            }
        }
    }

    /**
     * Chooses the paragraph the nested elements fill: inside a style definition it is a new
     * paragraph over the table style's paragraph properties when a TableStyle is on top of the
     * stack, or else the style's own paragraph; inside document defaults it is the header's
     * paragraph properties; otherwise the paragraph already in paraStatus() is kept.
     */
    private static class pPrControl extends WordMLControl {
        private pPrControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            if (tg.currentStyle != null) {
                if (tg.paraStatus().propsStack.peek() instanceof TableStyle)
                    tg.paraStatus().para = new ElementPara(tg.tableStyle.getParaProps());
                else
                    tg.paraStatus().para = tg.currentStyle.getPara();
            } else if (tg.inDocDefaults)
                tg.paraStatus().para = tg.document.getHeader().getParaProps();

            tg.pushControls(WordMLParser.pPrMap);
            tg.paraStatus().inParaProps = true;
            // charProps is saved and redirected to the paragraph's rPr, so run properties nested
            // inside pPr land on the paragraph's properties; end2 puts the saved value back.
            tg.paraStatus().savedCharProps = tg.paraStatus().charProps;
            tg.paraStatus().charProps = tg.paraStatus().para.getProps().getrPr();
            // end2 pops this entry, so start and end2 must stay paired or the border controls
            // would write into the wrong properties.
            tg.paraStatus().propsStack.push(tg.paraStatus().para.getProps());
        }

        @Override
        void end2(WordMLParser tg, String ns) {
            // Inside a style the paragraph reference is dropped so later elements of the style do
            // not write into it; outside a style it is kept.
            if (tg.currentStyle != null)
                tg.paraStatus().para = null;
            tg.paraStatus().inParaProps = false;
            tg.paraStatus().charProps = tg.paraStatus().savedCharProps;
            tg.paraStatus().propsStack.pop();
        }
    }

    /**
     * This and the next three controls write into currentStyle without a check, so they are only
     * valid between a style element's start and end.
     */
    private static class style_nameControl extends WordMLControl {
        private style_nameControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String name = xa.getAttribute("w:val");
            tg.currentStyle.setName(name);
        }
    }

    private static class lockedControl extends WordMLControl {
        private lockedControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.currentStyle.getLocked().setValue(WordMLParser.parseOnOff(xa.getAttribute("w:val")));
        }
    }

    private static class linkControl extends WordMLControl {
        private linkControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.currentStyle.getLinkStyle().setValue(xa.getAttribute("w:val"));
        }
    }

    /**
     * Only the parent id is stored here; it is resolved against the other styles when the styles
     * element closes, once every style has been read.
     */
    private static class basedOnControl extends WordMLControl {
        private basedOnControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.currentStyle.getBasedOn().setValue(xa.getAttribute("w:val"));
        }
    }

    /**
     * Registers a new style with the header and then works on the header's instance, found again
     * by the name addImportStyle returns. The type maps paragraph to 1, character to 2, table to 3
     * and list or numbering to 4, so w:type="numbering" gives 4; an unknown type only logs a
     * trace.
     */
    private static class styleControl extends WordMLControl {
        private styleControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.tableStyles = null;

            String name = tg.document.getHeader().addImportStyle(new ParaStyle(tg.document));
            tg.currentStyle = tg.document.getHeader().getStyle(name);
            String ty = xa.getAttribute("w:type");
            if (ty != null) {
                if (ty.equals("paragraph"))
                    tg.currentStyle.setStyleType(1);
                else if (ty.equals("character"))
                    tg.currentStyle.setStyleType(2);
                else if (ty.equals("table"))
                    tg.currentStyle.setStyleType(3);
                else if (ty.equals("list") || ty.equals("numbering"))
                    tg.currentStyle.setStyleType(4);
                else
                    // unexpected style type
                    DebugTrace.trace();
                // w:default is only looked at when w:type was given, and an empty value is
                // skipped.
                ty = xa.getAttribute("w:default");
                if (ty != null) {
                    if (ty.length() > 0) {
                        if (WordMLParser.parseOnOff(ty))
                            tg.currentStyle.setDefaultStyle(true);
                    }
                }
            }
            tg.currentStyle.setId(xa.getAttribute("w:styleId"));

            // The style's own paragraph properties record its id as their style value.
            tg.currentStyle.getPara().getProps().getStyle().setValue(tg.currentStyle.getId());

            tg.pushControls(WordMLParser.defaultsMap);
            // end2 pops this entry and clears currentStyle, the paragraph and charProps, so nested
            // controls see the style only while it is open.
            tg.paraStatus().propsStack.push(tg.currentStyle.getPara().getProps());
        }

        @Override
        void end2(WordMLParser tg, String ns) {
            // a paragraph style with no parent takes the document defaults
            if ((tg.currentStyle.getBasedOn().getValue() == null)
                    && (tg.currentStyle.getStyleType() == 1)) {
                // The header's character and paragraph properties are copied in at this point, so
                // the document defaults must already be in the header when a root paragraph style
                // closes for it to receive them.
                tg.currentStyle.getChar().assign(tg.document.getHeader().getCharProps(), 22);
                tg.currentStyle.getPara().assign(tg.document.getHeader().getParaProps(), 22);
                tg.applyStyleDefault(0);
                tg.applyStyleDefault(2);
            }
            // A style with table properties whose paragraph is right-to-left gets its table's
            // left-to-right flag cleared without marking it dirty.
            if ((tg.currentStyle.getTableProps() != null) && (tg.currentStyle.getPara().getProps().getBidi().getValue()))
                tg.currentStyle.getTableProps().getLtr().setValueNoDirty(false);
            tg.currentStyle = null;
            tg.paraStatus().para = null;
            tg.paraStatus().charProps = null;
            tg.paraStatus().propsStack.pop();
        }
    }

    /**
     * pPrDefault and rPrDefault both select defaultsMap; a pPr nested here targets the header
     * while inDocDefaults is set.
     */
    private static class pPrDefaultControl extends WordMLControl {
        private pPrDefaultControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.pushControls(WordMLParser.defaultsMap);
        }
    }

    private static class rPrDefaultControl extends WordMLControl {
        private rPrDefaultControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.pushControls(WordMLParser.defaultsMap);
        }
    }

    /**
     * The flag redirects pPrControl to the header's paragraph properties for as long as this
     * element is open; end2 clears it together with the paragraph and charProps.
     */
    private static class docDefaultsControl extends WordMLControl {
        private docDefaultsControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.inDocDefaults = true;
            tg.pushControls(WordMLParser.docDefaultsMap);
        }

        @Override
        void end2(WordMLParser tg, String ns) throws TinyException, WordMLException {
            tg.inDocDefaults = false;
            tg.paraStatus().charProps = null;
            tg.paraStatus().para = null;
        }
    }

    /**
     * Selects stylesMap for the style elements; end2 does its work on close, when every style is
     * known.
     */
    private static class stylesControl extends WordMLControl {
        private stylesControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.pushControls(WordMLParser.stylesMap);
        }

        @Override
        void end2(WordMLParser tg, String ns) {
            // link list levels to the styles they name
            for (Iterator it = tg.levelStyles.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                ParaStyle style = tg.document.getHeader().getStyle((String) entry.getKey());
                // A level whose named style is missing is skipped and keeps no style. Only levels
                // recorded before this element closes are linked, so numbering has to be read
                // before the styles end.
                if (style == null)
                    continue;
                ((ParaSubList) entry.getValue()).setStyle(style.getId());
                // A linked style that already carries a list index marks that list as an outline
                // list.
                if (style.getPara().getListIndex().isSet()) {
                    ParaList listVals = tg.document.getHeader().getListByIndex((style.getPara().getListIndex().getValue()));
                    if (listVals != null)
                        listVals.setOutline(true);
                }
            }

            // a style without a list index takes the first one found up its based-on chain
            Collection styles = tg.document.getHeader().styleCollection();
            for (Iterator it = styles.iterator(); it.hasNext(); ) {
                ParaStyle style = (ParaStyle) it.next();
                ParaStyle base = style;
                // The walk stops at the first ancestor with an index or at a missing parent, and a
                // style that has its own index is left as is. For C based on B based on A where
                // only A has index 5, C receives 5.
                while (!style.getPara().getListIndex().isSet() && style.getBasedOn().getValue() != null) {
                    style = tg.document.getHeader().getStyle(style.getBasedOn().getValue());
                    if (style == null)
                        break;
                    if (style.getPara().getListIndex().isSet()) {
                        base.getPara().getListIndex().setValue(style.getPara().getListIndex().getValue());
                        break;
                    }
                }
            }

            // The last pass resolves each style's parent id through setBasedOnStyle, after the
            // list indexes are settled; a style with no parent passes null.
            for (Iterator it = styles.iterator(); it.hasNext(); ) {
                ParaStyle style = (ParaStyle) it.next();
                tg.setBasedOnStyle(style, style.getBasedOn().getValue());
            }
        }
    }

    /**
     * Justification comes from w:val through setDocxJustify.
     */
    private static class lvlJcControl extends WordMLControl {
        private lvlJcControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.currentLevel.getJustify().setDocxJustify(xa.getAttribute("w:val"));
        }
    }

    private static class lvlTextControl extends WordMLControl {
        private lvlTextControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String bullet = xa.getAttribute("w:val");
            // A missing w:val gives an empty bullet and an empty numbers array.
            if (bullet == null)
                bullet = "";
            // each %n becomes the digit n; its position in the text is stored at index n-1
            StringBuilder jb = new StringBuilder();
            ArrayList nums = new ArrayList();
            for (int ii = 0; ii < bullet.length(); ++ii) {
                // A '%' followed by a non-digit keeps just that character, so %% yields a single
                // %, and a '%' in last place is copied literally.
                if ((bullet.charAt(ii) == '%') && (ii != (bullet.length() - 1))) {
                    ++ii;
                    char c = bullet.charAt(ii);
                    if (!Character.isDigit(c)) {
                        jb.append(c);
                    } else {
                        // For "%1.%2." the text becomes "1.2." and numbers is {0, 2}; levels that
                        // do not appear keep -1, so "%2" alone gives {-1, 0}.
                        int num = c - '1';
                        while (nums.size() <= num)
                            nums.add(-1);
                        nums.set(num, jb.length());
                        jb.append(c);
                    }
                } else
                    jb.append(bullet.charAt(ii));
            }

            // The boxed positions are copied to a plain int array before being stored with the
            // bullet.
            int nn[] = new int[nums.size()];
            for (int ii = 0; ii < nn.length; ++ii)
                nn[ii] = (Integer) nums.get(ii);
            tg.currentLevel.setBullet(jb.toString());
            tg.currentLevel.setNumbers(nn);
        }
    }

    private static class lvlRestartControl extends WordMLControl {
        private lvlRestartControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.currentLevel.getLvlRestart().setValue(Integer.parseInt(xa.getAttribute("w:val")));
        }
    }

    /**
     * Only records the level against the style id; the style may not have been read yet, so the
     * link is made when the styles element closes.
     */
    private static class lvlpStyleControl extends WordMLControl {
        private lvlpStyleControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String id = xa.getAttribute("w:val");
            tg.levelStyles.put(id, tg.currentLevel);
        }
    }

    /**
     * Takes the numeric format code, where numFmtControl takes the format name.
     */
    private static class nfcControl extends WordMLControl {
        private nfcControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            int nfc = Integer.parseInt(xa.getAttribute("w:val"));
            tg.currentLevel.getNumFmt().setRtfNumType(nfc);
        }
    }

	/**
	 * Control tables for document properties, fonts and numbering, chosen through nextMap.
	 */
	private static Map rootMap;
	private static Map docPropertiesMap;
	private static Map fontMap;
	private static Map numMap;
	private static Map listsMap;
	private static Map listPicBulletMap;
	private static Map abstractNumMap;
	private static Map lvlMap;
	private static Map listMap;
	private static Map styleMap;
	private ElementSection firstSection;
	private boolean fontSet;
	private FontAttributes fontAttrs;
	private ParaList list;
	/**
	 * Level number of the open lvlOverride element, or -1 outside one.
	 */
	private int listOverride = -1;
	private FootnoteProperty footnoteProp;
	private String hint;
	private Map indentMap;
	private boolean left;
	/**
	 * True only while a lists element is open.
	 */
	private boolean leftPercent;
	private WordMLControl listStyleControl;
	private OoxmlPackage paraProps; // (pPr)
	/**
	 * Maps a definition id from the file to the id the header assigned the list; filled by listDef
	 * and abstractNum, read by ilst and abstractNumId.
	 */
	private Map listDefIds = new HashMap<>();
	/**
	 * Maps a list instance index from the file (ilfo or numId) to the header's id for it; filled
	 * by list and num, read by ilfoControl.
	 */
	private Map listIds = new HashMap<>();
	/**
	 * Writes w:val as the start number of the level being defined.
	 */
	private static class startControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			int tmp = Integer.parseInt(attrs.getAttribute("w:val"));
			parser.listLevel.getStartAt().setValue(tmp);
		}
	}
	/**
	 * tab maps to 0, space to 1 and nothing to 2; any other value leaves the suffix unchanged.
	 */
	private static class suffControl extends WordMLControl { // (suff)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			String strval = attrs.getAttribute("w:val");

			if (strval.equals("tab")) {
				parser.listLevel.getSuffix().setValue(0);
			} else if (strval.equals("nothing")) {
				parser.listLevel.getSuffix().setValue(2);
			} else if (strval.equals("space")) {
				parser.listLevel.getSuffix().setValue(1);
			}
		}
	}
	/**
	 * Presence alone turns legal numbering on; w:val is not read.
	 */
	private static class isLglControl extends WordMLControl { // (isLgl)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.listLevel.isLegal().setValue(true);
		}
	}
	private static class numFmtControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			String numType = attrs.getAttribute("w:val");

			parser.listLevel.getNumFmt().setDocxNumType(numType);
		}
	}
	private static class lvlControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// nextLevel picks the level for w:ilvl; the control table then switches to lvlMap, and
			// the level gets number format 2 and a single tab at the header's first tab stop after
			// position 0 as defaults that nested elements may replace.
			parser.nextLevel(Integer.parseInt(attrs.getAttribute("w:ilvl")));

			parser.nextMap(WordMLParser.lvlMap);

			parser.listLevel.getNumFmt().setValue(2);
			parser.listLevel.getTab().setSingleTab(parser.document.getHeader().getParaProps().getProps().getTabs().getNextTab(0));

			// The level's character properties become the current chars, and a scratch paragraph
			// bound to the header collects nested paragraph properties such as indents and tabs;
			// its properties go on the deque that end2 pops.
			parser.paraStatus().chars = parser.listLevel.getChar();
			parser.paraStatus().para = new ElementPara(parser.document.getHeader());
			parser.paraStatus().deque.push(parser.paraStatus().para.getProps());
		}

		@Override
		void end2(WordMLParser parser, String name) {
			// Only the first-line and left indents are copied back from the scratch paragraph;
			// other paragraph properties set inside the level are dropped along with it.
			parser.listLevel.getIndent().getFirst()
					.assign(parser.paraStatus().para.getProps().getIndent().getFirst(), 47);
			parser.listLevel.getIndent().getLeft()
					.assign(parser.paraStatus().para.getProps().getIndent().getLeft(), 47);
			// When tabs were set, the last one wins: tabs at 360 and 720 leave the level with 720.
			if (parser.paraStatus().para.getProps().getTabs().hasSetTabs()) {
				int lastTab = parser.paraStatus().para.getProps().getTabs().getNumTabs() - 1;
				parser.listLevel.getTab().setSingleTab(parser.paraStatus().para.getProps().getTabs().getTab(lastTab));
			}
			parser.listLevel = null;
			parser.paraStatus().para = null;
			parser.paraStatus().deque.pop();
		}
	}
	/**
	 * This and the next three controls write into the list opened by listDef or abstractNum and
	 * need that list to be set.
	 */
	private static class listStyleLinkControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.list.getListStyle().setValue(attrs.getAttribute("w:val"));
		}
	}
	private static class styleLinkControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.list.getStyleLink().setValue(attrs.getAttribute("w:val"));
		}
	}
	private static class list_nameControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.list.setName(attrs.getAttribute("w:val"));
		}
	}
	/**
	 * The hex value is parsed as a long and narrowed to int, so eight-digit values above 7FFFFFFF
	 * wrap to negatives, for example FFFFFFFF gives -1, where Integer.parseInt would throw.
	 */
	private static class tmplControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			int tmp = (int) Long.parseLong(attrs.getAttribute("w:val"), 16);
			parser.list.setTemplateId(tmp);
		}
	}
	/**
	 * Both capitalisations are accepted; singleLevel maps to 0, multilevel to 1 and
	 * hybridMultilevel to 2, and anything else leaves the type unset.
	 */
	private static class pltControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			String listType = attrs.getAttribute("w:val");

			if (listType.equals("SingleLevel") || listType.equals("singleLevel")) {
				parser.list.setListType(0);
			} else if (listType.equals("Multilevel") || listType.equals("multilevel")) {
				parser.list.setListType(1);
			} else if (listType.equals("HybridMultilevel") || listType.equals("hybridMultilevel")) {
				parser.list.setListType(2);
			}
		}
	}
	/**
	 * The start value is stored on the list index for the level held in listOverride, which
	 * lvlOverride sets from its w:ilvl.
	 */
	private static class startOverrideControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			int value = Integer.parseInt(attrs.getAttribute("w:val"));
			parser.listIndex.setStartOverride(parser.listOverride, value);
		}

		@Override
		void end2(WordMLParser parser, String name) throws TinyException, WordMLException {
			parser.listLevel = null;
		}
	}
	/**
	 * Selects styleMap for the override's children and keeps the level number until end2 restores
	 * -1.
	 */
	private static class lvlOverrideControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.styleMap);

			parser.listOverride = Integer.parseInt(attrs.getAttribute("w:ilvl"));
		}

		@Override
		void end2(WordMLParser parser, String name) throws TinyException, WordMLException {
			parser.listOverride = -1;
		}
	}
	/**
	 * Resolves the file's list definition id through listDefIds; the lookup only finds definitions
	 * read earlier, and an id never registered gives null.
	 */
	private static class ilstControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			int id = Integer.parseInt(attrs.getAttribute("w:val"));
			Integer newId = (Integer) parser.listDefIds.get(id);
			parser.listIndex.setId(newId);
			parser.listIndex.setLegit();
		}
	}
	/**
	 * Opens a list instance: a new index is registered with the header, and its file index from
	 * w:ilfo is recorded in listIds so paragraphs' ilfo values can be translated later.
	 */
	private static class listControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.listMap);

			parser.listIndex = new ParaListIndex();
			int index = Integer.parseInt(attrs.getAttribute("w:ilfo"));
			parser.listIndex.setIndex(index);

			int id = parser.document.getHeader().addImportListIndex(parser.listIndex, false);
			parser.listIds.put(index, id);
		}

		@Override
		void end2(WordMLParser parser, String name) {
			parser.listIndex = null;
		}
	}
	/**
	 * Creates a list definition, registers it, records the file id to header id mapping, then
	 * fetches the list back from the header so the nested controls edit the stored instance; end2
	 * calls setLegit before releasing it.
	 */
	private static class listDefControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.abstractNumMap);

			parser.list = new ParaList();
			int index = Integer.parseInt(attrs.getAttribute("w:listDefId"));
			parser.list.setId(index);

			int id = parser.document.getHeader().addImportList(parser.list, false);
			parser.listDefIds.put(index, id);
			parser.list = parser.document.getHeader().getList(id);
		}

		@Override
		void end2(WordMLParser parser, String name) {
			parser.list.setLegit();
			parser.list = null;
		}
	}
	private static class listPicBulletControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.listPicBulletMap);
		}
	}
	/**
	 * leftPercent is true only while this element is open.
	 */
	private static class listsControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.leftPercent = true;

			parser.nextMap(WordMLParser.listsMap);
		}

		@Override
		void end2(WordMLParser parser, String name) throws TinyException, WordMLException {
			parser.leftPercent = false;
		}
	}
	/**
	 * Same lookup as ilstControl for the abstractNumId form, going through listDefIds, so the
	 * abstract definition must be read first.
	 */
	private static class abstractNumIdControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			int id = Integer.parseInt(attrs.getAttribute("w:val"));
			Integer newId = (Integer) parser.listDefIds.get(id);
			parser.listIndex.setId(newId);
			parser.listIndex.setLegit();
		}
	}
	/**
	 * Same registration as listControl, keyed by w:numId; nextMap is then called again with
	 * numMap, the last table selected before the children are read.
	 */
	private static class numControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.listMap);

			parser.listIndex = new ParaListIndex();
			int index = Integer.parseInt(attrs.getAttribute("w:numId"));
			parser.listIndex.setIndex(index);

			int id = parser.document.getHeader().addImportListIndex(parser.listIndex, false);
			parser.listIds.put(index, id);

			parser.nextMap(WordMLParser.numMap);
		}

		@Override
		void end2(WordMLParser parser, String name) {
			parser.listIndex = null;
		}
	}
	/**
	 * Same as listDefControl, keyed by w:abstractNumId.
	 */
	private static class abstractNumControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.abstractNumMap);

			parser.list = new ParaList();
			int index = Integer.parseInt(attrs.getAttribute("w:abstractNumId"));
			parser.list.setId(index);

			int id = parser.document.getHeader().addImportList(parser.list, false);
			parser.listDefIds.put(index, id);
			parser.list = parser.document.getHeader().getList(id);
		}

		@Override
		void end2(WordMLParser parser, String name) {
			parser.list.setLegit();
			parser.list = null;
		}
	}
	private static class pitchControl extends WordMLControl { // (Pitch)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			String val = attrs.getAttribute("w:val");

			// fixed maps to 1, variable to 2 and default to 0; any other value fails the
			// assertion.
			if (val.equals("fixed"))
				parser.fontAttrs.setPitch(1);
			else if (val.equals("variable"))
				parser.fontAttrs.setPitch(2);
			else if (val.equals("default"))
				parser.fontAttrs.setPitch(0);
			else
				AssertException._assert(false);
		}
	}
	private static class familyControl extends WordMLControl { // (Family)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// The value is lowercased first, so Swiss and swiss both give 4; an unknown family
			// fails the assertion.
			String val = attrs.getAttribute("w:val").toLowerCase();

			if ("decorative".equals(val) || "decor".equals(val))
				parser.fontAttrs.setFamily(2);
			else if ("modern".equals(val))
				parser.fontAttrs.setFamily(3);
			else if ("roman".equals(val))
				parser.fontAttrs.setFamily(6);
			else if ("script".equals(val))
				parser.fontAttrs.setFamily(5);
			else if ("swiss".equals(val))
				parser.fontAttrs.setFamily(4);
			else if ("nil".equals(val) || "tech".equals(val))
				parser.fontAttrs.setFamily(7);
			else if ("auto".equals(val))
				parser.fontAttrs.setFamily(8);
			else
				AssertException._assert(false);
		}
	}
	private static class charsetControl extends WordMLControl { // (Charset)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// w:val is hexadecimal, so CC gives 204.
			int charset = Integer.parseInt(attrs.getAttribute("w:val"), 16);
			parser.fontAttrs.setCharset(charset);
		}
	}
	private static class panoseControl extends WordMLControl { // (Panose)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.fontAttrs.setPanose(attrs.getAttribute("w:val"));
		}
	}
	private static class altNameControl extends WordMLControl { // (AltName)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.fontAttrs.setAltName(attrs.getAttribute("w:val"));
		}
	}
	private static class fontControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			FontAttributes fontAttributes = new FontAttributes();
			fontAttributes.setName(attrs.getAttribute("w:name"));
			// fontAttrs is whatever addImportFont returns for the new attributes, and the font's
			// nested controls fill that object until end2 clears it.
			parser.fontAttrs = parser.document.getHeader().addImportFont(fontAttributes);

			parser.nextMap(WordMLParser.fontMap);
		}

		@Override
		void end2(WordMLParser parser, String name) {
			parser.fontAttrs = null;
		}
	}
	private static class defaultFontsControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// Each attribute names a font slot: ascii fills slot 0, hAnsi or h-ansi slot 1, cs
			// slot 2 and eastAsia or fareast slot 3, reached through the nested negative tests.
			// hint sets the default font hint to 0, 3 or 2 for ansi, eastAsia and cs, and any
			// other attribute name or hint fails the assertion.
			for (int i = 0; i < attrs.getCount(); i++) {
				String attrName = attrs.getName(i);
				String attrValue = attrs.getValue(i);
				if (attrName.equals("w:ascii")) {
					setDefaultFont(parser, attrValue, 0);
					setDefaultFont(parser, attrValue, 0);
				} else if (!attrName.equals("w:h-ansi") && !attrName.equals("w:hAnsi")) {
					if (!attrName.equals("w:fareast") && !attrName.equals("w:eastAsia")) {
						if (attrName.equals("w:cs")) {
							setDefaultFont(parser, attrValue, 2);
						} else if (attrName.equals("w:hint")) {
							DebugTrace.trace();
							String hintValue = attrs.getValue(i);
							if (hintValue.equals("ansi")) {
								parser.document.getHeader().getCharProps().getFont().getHint().setValue(0);
							} else if (hintValue.equals("eastAsia")) {
								parser.document.getHeader().getCharProps().getFont().getHint().setValue(3);
							} else if (hintValue.equals("cs")) {
								parser.document.getHeader().getCharProps().getFont().getHint().setValue(2);
							} else {
								AssertException._assert(false);
							}
						} else {
							AssertException._assert(false);
						}
					} else {
						setDefaultFont(parser, attrValue, 3);
					}
				} else {
					setDefaultFont(parser, attrValue, 1);
				}
			}
		}

		// adds the font to the header first when it is not known yet
		private void setDefaultFont(WordMLParser parser, String fontName, int index) {
			// A null or empty name changes nothing; otherwise the name is set in the same slot
			// whether the font was already known or first had to be added through addMissingFont.
			if (fontName != null && fontName.length() != 0) {
				if (parser.document.getHeader().getFont(fontName) != null) {
					parser.document.getHeader().getCharProps().getFont().getFont(index).setValue(fontName);
					return;
				}
				WordMLParser.addMissingFont(parser, fontName);
				parser.document.getHeader().getCharProps().getFont().getFont(index).setValue(fontName);
				return;
			}
		}
	}
	private static class fontsControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.fontsMap);
		}
	}
	private static class TitleControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			// Appends each value to the current title, so several calls for one element join their
			// text; the subject, keywords, description and author controls below do the same for
			// their fields.
			parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + value);
		}
	}
	private static class SubjectControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + value);
		}
	}
	private static class KeywordsControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + value);
		}
	}
	private static class DescriptionControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			parser.document.getHeader().setDescription(parser.document.getHeader().getDescription() + value);
		}
	}
	private static class AuthorControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + value);
		}
	}
	private static class DocumentPropertiesControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.docPropertiesMap);
		}
	}
	private static class AppVersionControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			float verno;
			try {
				// The version is parsed as a float and truncated, so 12.0000 gives 12 and 16.5
				// gives 16; a non-numeric value is logged and leaves the version unchanged.
				verno = Float.parseFloat(value);
				parser.document.getHeader().setTemplateOfficeVersion((int) verno);
			} catch (NumberFormatException e2) {
				// ignore bad files
				DebugTrace.trace();
			}
		}
	}
	/**
	 * Holds the parse position inside a paragraph, table and field. The copy constructor shares
	 * the stack list but gives the copy its own deque holding the same entries, so pushes and pops
	 * on one deque do not affect the other.
	 */
	private static class ParaStatus {
		private ElementPara para;
		private boolean done;
		private ElementChar startChar;
		private ElementChar endChar;
		private ElementChar midChar;
		private ElementChar chars;
		private boolean inField;
		private ElementList elements;
		private ElementTable table;
		private ElementRow row;
		private ElementCell cell;
		private ElementTableProps tableProps;
		private ElementRowProps rowProps;
		private ElementCellProps cellProps;
		private int level;
		private FieldStatus field;
		private ArrayList stack;
		private OfficeMLAttributes attrs;
		private DequeList deque;
		private boolean pending;
		private int index;
		private PageHeader header;

		private ParaStatus() {
			para = null;
			done = false;
			chars = null;
			midChar = null;
			endChar = null;
			table = null;
			row = null;
			cell = null;
			tableProps = null;
			rowProps = null;
			cellProps = null;
			pending = false;
			elements = null;
			index = -1;
			header = null;
			deque = new DequeList();
			level = 0;
			field = null;
			stack = new ArrayList<>();
		}

		/**
		 * startChar, inField, field and attrs are not copied and keep their defaults in the copy.
		 */
		private ParaStatus(ParaStatus copy) {
			para = copy.para;
			done = copy.done;
			endChar = copy.endChar;
			midChar = copy.midChar;
			chars = copy.chars;
			elements = copy.elements;
			table = copy.table;
			row = copy.row;
			cell = copy.cell;
			tableProps = copy.tableProps;
			rowProps = copy.rowProps;
			cellProps = copy.cellProps;
			pending = copy.pending;
			index = copy.index;
			header = copy.header;
			deque = new DequeList();
			deque.addAll(copy.deque);
			level = copy.level;
			stack = copy.stack;
		}
	}
	private static class SdtStatus {
		private int level;

		private SdtStatus() {
			level = 0;
		}

		private SdtStatus(SdtStatus copy) {
			level = copy.level;
		}
	}
	private static class FieldStatus {
		private int level;
		private StringBuffer text;
		private ElementChar chars;
		private String value;
		private LangProperty lang;

		private FieldStatus() {
			level = 0;
		}

		/**
		 * The copy shares the text buffer with the original, so appends through either show in
		 * both; lang is not copied.
		 */
		private FieldStatus(FieldStatus copy) {
			level = copy.level;
			text = copy.text;
			chars = copy.chars;
			value = copy.value;
		}
	}
	private static class StackVars {
		public String name;
		public Map vars;

		/**
		 * vars stays null until a caller assigns a map.
		 */
		public StackVars(String n) {
			name = n;
			vars = null;
		}
	}
	private static class MarkPair {
		public ElementMark mark;
		public int id;

		public MarkPair(ElementMark m, int i) {
			mark = m;
			id = i;
		}
	}
	private static class BlockItem {
		public ElementBlock block;
		public ElementTextbox textbox;
		public ElementPict pict;
		public ElementObject object;
		public ElementChart chart;
		public ElementChartNative chartNative;
		public ElementDrawing drawing;
	}
}
