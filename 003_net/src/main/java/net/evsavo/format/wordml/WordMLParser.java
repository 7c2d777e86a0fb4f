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

public class WordMLParser extends OfficeXmlUtil {
    /**
     * Per-scope tables of element handlers; the matching one is handed to pushControls when a
     * parent element opens.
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
    private TableStyles tableStyles;
    private TableStyle tableStyle;
    public ArrayList blockItems;
    /**
     * The style we are currently assinging.
     */
    private ParaStyle currentStyle;
    private ParaSubList currentLevel;
    /**
     * set to true while the document defaults are being read.
     */
    private boolean inDocDefaults;
    private FootnoteProperty footnoteProperty;
    private ByteArrayOutputStream outputBuffer;
    private boolean active;
    private List lists;
    private int listIndex;
    private int listLevel;
    private String pendingText;
    protected int depth;
    protected ArrayList autoTagParts;
    private boolean inParagraph;
    private OoxmlPackage ooxmlPackage;
    private Map listIndexById = new HashMap();
    private Map levelStyles = new HashMap();
    private ElementAlternateContent alternateContent;
    private static String[] stringTable;

    /**
     * Base for per-element handlers. start receives the opening element's attributes and end2 runs
     * when the element closes. Every method defaults to doing nothing, so subclasses override only
     * what they need.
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
     * markLeft and isBottom2 share one flag; markBottom and isBottom share the other.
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
            this.bottom = true;
        }

        /**
         * Mark the bottom border as defined.
         */
        public void markBottom() {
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
            // Values are twips as integers; a non-numeric value throws NumberFormatException.
            if (val != null)
                tg.paraStatus().para.getProps().getSpacing().getBefore().setValue(Integer.parseInt(val));
            val = xa.getAttribute("w:after");
            if (val != null)
                tg.paraStatus().para.getProps().getSpacing().getAfter().setValue(Integer.parseInt(val));
            val = xa.getAttribute("w:line");
            if (val != null) {
                tg.paraStatus().para.getProps().getSpacing().getLine().setValue(Integer.parseInt(val));
                // Both spellings of the rule attribute are accepted, "w:line-rule" with "at-least"
                // and "w:lineRule" with "atLeast". exact maps to -1, at least to 1, and any other
                // value to 0. The rule is read only when w:line is present.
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

    private static class bidiControl extends WordMLControl {
        private bidiControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            boolean val = WordMLParser.parseOnOff(xa.getAttribute("w:val"));
            tg.paraStatus().para.getProps().getBidi().setValue(val);
            // Setting bidi also forces the alignment to right or left, replacing any alignment set
            // earlier on the same properties.
            tg.paraStatus().para.getProps().getAlignment().setValue(val ? 'r' : 'l');
        }
    }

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
            // w:pos must be present and an integer, or parseInt throws NumberFormatException.
            // w:val and w:leader are optional.
            tab.setPosition(Integer.parseInt(xa.getAttribute("w:pos")));
            tg.paraStatus().para.getProps().getTabs().addTab(tab);
        }
    }

    private static class tabsControl extends WordMLControl {
        private tabsControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.pushControls(WordMLParser.tabsMap);
        }
    }

    private static class para_shdControl extends WordMLControl {
        private para_shdControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            // The first shading read for a paragraph wins; a later shd is ignored once the
            // background is set.
            if (tg.paraStatus().para.getProps().getBackground().isSet())
                return;
            tg.readShading(xa, tg.paraStatus().para.getProps().getBackground());
        }
    }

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

    private static class bdr_rightControl extends WordMLControl {
        private bdr_rightControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            // Borders go to whatever properties are on top of propsStack, so the same controls
            // serve paragraphs, styles and cells.
            ParagraphProperties prop = (ParagraphProperties) tg.paraStatus().propsStack.peek();
            tg.readBorder(xa, prop.getBorder().getRight());
            // The cell is marked only when the top of the stack is the cell's own props object,
            // compared by identity. Cells with no visitor data record nothing.
            if ((tg.paraStatus().cell != null) && (tg.paraStatus().cell.getProps() == prop)) {
                CellBordersSet bord = (CellBordersSet) tg.paraStatus().cell
                        .getVisitorData();
                if (bord != null)
                    bord.markLeft();
            }
        }
    }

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
            int val = Integer.parseInt(xa.getAttribute("w:val"));
            // An ilfo of 0 explicitly turns list numbering off for this paragraph, unlike an unset
            // index.
            if (val == 0) {
                tg.paraStatus().para.getListIndex().setOff(true);
                return;
            }

            // The int is autoboxed to Integer for the lookup, so listIndexById must be keyed by
            // Integer for ids to match. An id with no entry leaves the list index unset rather
            // than turning it off.
            Integer ix = (Integer) tg.listIndexById.get(val);
            if (ix != null)
                tg.paraStatus().para.getListIndex().setValue(ix);
        }
    }

    private static class ilvlControl extends WordMLControl {
        private ilvlControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.paraStatus().para.getListLevel().setValue(Integer.parseInt(xa.getAttribute("w:val")));
        }
    }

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
            // listPr and numPr share one end step, so both element spellings finish list
            // properties the same way.
            WordMLParser.endListProps(tg);
        }
    }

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

    private static class widowControlControl extends WordMLControl {
        private widowControlControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            // A missing w:val means on. Only "off" and "0" turn it off; any other value counts as
            // on.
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

    private static class pStyleControl extends WordMLControl {
        private pStyleControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String id = xa.getAttribute("w:val");
            ParaStyle style = tg.document.getHeader().getStyle(id);
            // Inside a style definition, the referenced style's paragraph and char props (mask 47)
            // are copied onto the current para. In a document paragraph, only the id is recorded
            // and applyParaStyle does the rest.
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

    private static class pPrControl extends WordMLControl {
        private pPrControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            // Picks which properties this pPr writes into. Inside a table style it is a fresh
            // paragraph over the table style's props, inside any other style it is the style's own
            // para, and in the document defaults it is the header props. Otherwise the current
            // paragraph is kept.
            if (tg.currentStyle != null) {
                if (tg.paraStatus().propsStack.peek() instanceof TableStyle)
                    tg.paraStatus().para = new ElementPara(tg.tableStyle.getParaProps());
                else
                    tg.paraStatus().para = tg.currentStyle.getPara();
            } else if (tg.inDocDefaults)
                tg.paraStatus().para = tg.document.getHeader().getParaProps();

            tg.pushControls(WordMLParser.pPrMap);
            tg.paraStatus().inParaProps = true;
            // Only one level of char props is saved, so end2 restores what was current before this
            // pPr opened.
            tg.paraStatus().savedCharProps = tg.paraStatus().charProps;
            tg.paraStatus().charProps = tg.paraStatus().para.getProps().getrPr();
            // The border controls write to the top of propsStack, so these props must be pushed
            // before any pBdr child is read. They are popped in end2.
            tg.paraStatus().propsStack.push(tg.paraStatus().para.getProps());
        }

        @Override
        void end2(WordMLParser tg, String ns) {
            // A style's para is only borrowed, so it is cleared here. Outside a style the
            // paragraph is left in place.
            if (tg.currentStyle != null)
                tg.paraStatus().para = null;
            tg.paraStatus().inParaProps = false;
            tg.paraStatus().charProps = tg.paraStatus().savedCharProps;
            tg.paraStatus().propsStack.pop();
        }
    }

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

    private static class basedOnControl extends WordMLControl {
        private basedOnControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            tg.currentStyle.getBasedOn().setValue(xa.getAttribute("w:val"));
        }
    }

    private static class styleControl extends WordMLControl {
        private styleControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            // Starting any style clears the table styles in progress.
            tg.tableStyles = null;

            // addImportStyle returns the name under which the new style was stored, and that name
            // is used to fetch it back.
            String name = tg.document.getHeader().addImportStyle(new ParaStyle(tg.document));
            tg.currentStyle = tg.document.getHeader().getStyle(name);
            String ty = xa.getAttribute("w:type");
            if (ty != null) {
                // The type codes are paragraph 1, character 2, table 3, and list or numbering 4.
                // w:default is read only when w:type is present.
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
                ty = xa.getAttribute("w:default");
                if (ty != null) {
                    if (ty.length() > 0) {
                        if (WordMLParser.parseOnOff(ty))
                            tg.currentStyle.setDefaultStyle(true);
                    }
                }
            }
            tg.currentStyle.setId(xa.getAttribute("w:styleId"));

            tg.currentStyle.getPara().getProps().getStyle().setValue(tg.currentStyle.getId());

            tg.pushControls(WordMLParser.defaultsMap);
            // Pushed so pPr and border children of the style write into the style's props. It is
            // popped in end2.
            tg.paraStatus().propsStack.push(tg.currentStyle.getPara().getProps());
        }

        @Override
        void end2(WordMLParser tg, String ns) {
            // a paragraph style with no parent takes the document defaults
            if ((tg.currentStyle.getBasedOn().getValue() == null)
                    && (tg.currentStyle.getStyleType() == 1)) {
                tg.currentStyle.getChar().assign(tg.document.getHeader().getCharProps(), 22);
                tg.currentStyle.getPara().assign(tg.document.getHeader().getParaProps(), 22);
                tg.applyStyleDefault(0);
                tg.applyStyleDefault(2);
            }
            // A right-to-left paragraph style makes its table props right-to-left without marking
            // them dirty.
            if ((tg.currentStyle.getTableProps() != null) && (tg.currentStyle.getPara().getProps().getBidi().getValue()))
                tg.currentStyle.getTableProps().getLtr().setValueNoDirty(false);
            // Clearing these ends the style scope, so controls that check currentStyle treat later
            // elements as document content.
            tg.currentStyle = null;
            tg.paraStatus().para = null;
            tg.paraStatus().charProps = null;
            tg.paraStatus().propsStack.pop();
        }
    }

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

    private static class docDefaultsControl extends WordMLControl {
        private docDefaultsControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            // pPrControl reads this flag to send a pPr inside docDefaults to the header's
            // paragraph props.
            tg.inDocDefaults = true;
            tg.pushControls(WordMLParser.docDefaultsMap);
        }

        @Override
        void end2(WordMLParser tg, String ns) throws TinyException, WordMLException {
            // Clears what the defaults pass left behind, so the first style or paragraph does not
            // write into the header props.
            tg.inDocDefaults = false;
            tg.paraStatus().charProps = null;
            tg.paraStatus().para = null;
        }
    }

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
                ((ParaSubList) entry.getValue()).setStyle(style.getId());
                // A level's style that itself carries a list index marks that list as an outline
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
                // Walks up the based-on chain and copies the first list index it finds onto the
                // starting style. The loop only replaces the local variable; the outer iterator is
                // not disturbed.
                while (!style.getPara().getListIndex().isSet() && style.getBasedOn().getValue() != null) {
                    style = tg.document.getHeader().getStyle(style.getBasedOn().getValue());
                    if (style.getPara().getListIndex().isSet()) {
                        base.getPara().getListIndex().setValue(style.getPara().getListIndex().getValue());
                        break;
                    }
                }
            }

            // Runs after the list index pass, so indexes copied from ancestors are already in
            // place when the based-on styles are applied.
            for (Iterator it = styles.iterator(); it.hasNext(); ) {
                ParaStyle style = (ParaStyle) it.next();
                tg.setBasedOnStyle(style, style.getBasedOn().getValue());
            }
        }
    }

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
            if (bullet == null)
                bullet = "";
            // each %n becomes the digit n; its position in the text is stored at index n-1
            StringBuilder jb = new StringBuilder();
            ArrayList nums = new ArrayList();
            for (int ii = 0; ii < bullet.length(); ++ii) {
                // A '%' that is the last character is kept as literal text. A '%' followed by a
                // non-digit is dropped and only that character is kept, so "%%" yields "%".
                if ((bullet.charAt(ii) == '%') && (ii != (bullet.length() - 1))) {
                    ++ii;
                    char c = bullet.charAt(ii);
                    if (!Character.isDigit(c)) {
                        jb.append(c);
                    } else {
                        // Each %n is replaced by the digit n, and its position in the output text
                        // is stored at index n-1, with gaps left at -1. For example, "%1.%2."
                        // gives the text "1.2." and the numbers [0, 2], while "%2)" alone gives
                        // "2)" and [-1, 0].
                        int num = c - '1';
                        while (nums.size() <= num)
                            nums.add(-1);
                        nums.set(num, jb.length());
                        jb.append(c);
                    }
                } else
                    jb.append(bullet.charAt(ii));
            }

            // The boxed list is copied into an int[] only after all positions are known, because a
            // later %n can still grow the list.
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

    private static class lvlpStyleControl extends WordMLControl {
        private lvlpStyleControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            String id = xa.getAttribute("w:val");
            // Only recorded here. The link to the style is made in stylesControl.end2 after all
            // styles are read.
            tg.levelStyles.put(id, tg.currentLevel);
        }
    }

    private static class nfcControl extends WordMLControl {
        private nfcControl() {
            super();
        }

        @Override
        public void start(WordMLParser tg, String ns, OfficeMLAttributes xa) {
            // The numeric w:val is passed through unchanged as an RTF number type.
            int nfc = Integer.parseInt(xa.getAttribute("w:val"));
            tg.currentLevel.getNumFmt().setRtfNumType(nfc);
        }
    }
}
