package net.evsavo.document;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ColumnLayout;
import net.evsavo.xmlreport.TextMetricsProvider;

/**
 * Holds a table of contents field in the document body.
 * Not intended for developer use.
 */

public class ElementFieldTOC extends ElementField {
    /**
     * TOC build method is by heading level.
     */
    public static final int HEADINGS = 1;
    /**
     * TOC build method is by entry level.
     */
    public static final int LEVELS = 2;
    /**
     * TOC build method is by user styles.
     */
    public static final int STYLES = 4;

    /**
     * Bit set of HEADINGS, LEVELS and STYLES. It stays 0 until a build switch is parsed, and the
     * constructor turns 0 into HEADINGS.
     */
    private int method = 0;
    /**
     * Inclusive range of heading levels taken by \o, 1 to 3 unless a range is given.
     */
    private int headingStartLevel = 1;
    private int headingEndLevel = 3;
    private boolean hyperlink = false;
    // The style name / level pairs that will match TOC entities.
    private Map mapStyles = null;
    // The alternative to page numbers.
    private String sepText = null;
    private boolean showPageNum = true;

    /**
     * Shared by all instances; used to measure page number text in updatePageNum.
     */
    private static TextMetricsProvider textMetrics = new TextMetricsProvider();

    private static Random random = new Random();

    private static final long serialVersionUID = 1L;

    /**
     * Creates a copy of an existing TOC field.
     */
    public ElementFieldTOC(ElementFieldTOC fldTemplate) {
        // The copy gets a null body; only the parsed switches are carried over.
        super(fldTemplate.cmd, null);
        method = fldTemplate.method;
        headingStartLevel = fldTemplate.headingStartLevel;
        headingEndLevel = fldTemplate.headingEndLevel;
        hyperlink = fldTemplate.hyperlink;
        // A separate map, so that changing one copy's style levels does not change the other's.
        mapStyles = new HashMap(fldTemplate.mapStyles);
        sepText = fldTemplate.sepText;
        showPageNum = fldTemplate.showPageNum;
    }

    /**
     * Creates a TOC field from its field instruction.
     *
     * @param cmd  is the full field instruction, EXCEPT does not have the { } delimiters.
     * @param body is the Word document body for this element.
     */
    public ElementFieldTOC(String cmd, LinkedList body) {
        super(cmd, body);
        mapStyles = new HashMap();

        String[] ss = ElementField.parseOptions(cmd);
        // Starts at 1 because ss[0] is the field name.
        for (int i = 1; i < ss.length; i++) {
            if (ss[i].equals("\\a") || ss[i].equals("\\u") || ss[i].equals("\\w") || ss[i].equals("\\x") || ss[i].equals("\\z")) {
                // These switches are ignored.
                TraceException.traceIf(ss[i].equals("\\a"));
                TraceException.traceIf(ss[i].equals("\\w"));
                TraceException.traceIf(ss[i].equals("\\x"));
            } else if (ss[i].equals("\\b") || ss[i].equals("\\c") || ss[i].equals("\\d") || ss[i].equals("\\f") || ss[i].equals("\\l") || ss[i].equals("\\s")) {
                // These switches and their argument are skipped.
                TraceException.traceIf(ss[i].equals("\\b"));
                TraceException.traceIf(ss[i].equals("\\d"));
                TraceException.traceIf(ss[i].equals("\\l"));
                TraceException.traceIf(ss[i].equals("\\s"));
                // Skips this switch's argument.
                i++;
            } else if (ss[i].equals("\\n")) {
                showPageNum = false;
                // \n may take a level range such as "1-3". It is consumed only when the next token
                // starts with a digit, so a following switch is not swallowed. The range is
                // dropped, and page numbers are turned off for every level.
                if ((i < ss.length - 1) && (ss[i + 1].length() > 0) && (ss[i + 1].charAt(0) != '\\') &&
                        Character.isDigit(ss[i + 1].charAt(0))) {
                    TraceException.trace();
                    i++;
                }
                continue;
            } else if (ss[i].equals("\\p")) {
                // Separator text used instead of the page number tab.
                if (i < ss.length - 1)
                    sepText = ss[++i];
            } else if (ss[i].equals("\\h")) {
                hyperlink = true;
            } else if (ss[i].equals("\\l")) {
                TraceException.trace();
                AssertException._assert(false);
                method |= LEVELS;
                if (i < ss.length - 1)
                    parseHeadingRange(ss[++i]);
            } else if (ss[i].equals("\\o")) {
                method |= HEADINGS;
                if ((i < ss.length - 1) && (ss[i + 1].charAt(0) != '\\'))
                    parseHeadingRange(ss[++i]);
            } else if (ss[i].equals("\\t")) {
                method |= STYLES;
                // The argument holds style/level pairs, read two tokens at a time. For example,
                // "My Heading,1,Note,2" maps "my heading" to 1 and "note" to 2. Names are stored
                // lowercase so getLevel can match them without regard to case.
                StringTokenizer stk = new StringTokenizer(ss[++i], ",");
                while (stk.hasMoreTokens()) {
                    String name = stk.nextToken().trim();
                    int level = Integer.parseInt(stk.nextToken().trim());
                    mapStyles.put(name.toLowerCase(), new Integer(level));
                }
            }
        }

        // If no build option was specified, build by heading levels.
        if (method == 0)
            method = HEADINGS;
    }

    /**
     * Parses "start-end", for example "1-3" gives start 1 and end 3. The assertion expects exactly
     * that three-character form.
     */
    private void parseHeadingRange(String range) {
        AssertException._assert(range.length() == 3);
        int sep = range.indexOf('-');
        headingStartLevel = Integer.parseInt(range.substring(0, sep));
        headingEndLevel = Integer.parseInt(range.substring(sep + 1));
    }


    /**
     * Creates a copy of this element.
     */
    public Element dup(boolean childrenOnly) {
        // childrenOnly has no effect here; the copy always carries the switches and no body.
        return new ElementFieldTOC(this);
    }


    public int getMethod() {
        return method;
    }


    public boolean isDynamic() {
        return true;
    }


    /**
     * Rebuilds the body of this field with one TOC entry for each passed in paragraph that has a TOC level.
     *
     * @param settings   the standard settings for this report.
     * @param pnTemplate the paragraph holding this field.
     * @param rgPara     the ParaPair objects of the candidate paragraphs.
     */
    public void buildBody(DocumentSettings settings, ElementPara pnTemplate, List rgPara) {
        // The last paragraph and character elements of the old body must be found before it is
        // cleared. The paragraph is put back after all entries, and the character element is the
        // format context for every PAGEREF field built below.
        ElementPara pnPara = null;
        ElementChar chCur = null;
        {
            // Find the last paragraph and character element.
            ListIterator it = body.listIterator(body.size());
            while (it.hasPrevious()) {
                Element el = (Element) it.previous();
                if ((pnPara == null) && (el instanceof ElementPara)) {
                    pnPara = (ElementPara) el;
                    if (chCur != null)
                        break;
                }
                if ((chCur == null) && (el instanceof ElementChar)) {
                    chCur = (ElementChar) el;
                    if (pnPara != null)
                        break;
                }
            }
        }

        // Get rid of existing TOC.
        body.clear();

        // The first entry is written into pnTemplate, the paragraph holding this field, so it
        // opens no new paragraph, even when candidates that are no TOC entry come before it.
        boolean firstTOCEntry = true;

        // Current list numbers, by list id.
        Map mapListNums = new HashMap();
        // Right aligned tab stop with a dot leader at the line width, for the page numbers.
        int paraWidth = pnTemplate.getLineWidth(settings.getLayoutInfo(), 0, null, null, null, true);
        // Right aligned tab at the full line width with a dot leader, used for the page numbers.
        TabStop tabStop = new TabStop(paraWidth, 'r', '.');
        for (Iterator it = rgPara.iterator(); it.hasNext();) {
            ParaPair pp = (ParaPair) it.next();
            int level = getLevel(settings, pp.getPara());
            if (level == -1) {
                continue;
            }

            // run one paragraph.
            String refID = null;
            if (pp.getMark() != null)
                refID = pp.getMark().getName();
            else {
                // A paragraph without its own bookmark gets a generated "_Toc" name, which the
                // link and the PAGEREF both point to.
                refID = "_Toc" + Math.abs(random.nextInt());
            }

            Style style = settings.getTocStyle(level);
            // Build marker ("1.1 ").
            String num = null;
            TabStop numTab = null;
            // List counters must be advanced for each entry in document order before they are
            // read, so that mapListNums holds this paragraph's current numbers.
            ColumnLayout.advanceListNumber(settings, pp.getPara(), mapListNums, true);
            if (pp.getPara().getListIndex().getValue() != -1) {
                ListDefinition list = settings.getListDefinition(pp.getPara().getListIndex().getValue());
                int[] cur = (int[]) mapListNums.get(new Integer(list.getId()));
                ListLevel level1 = settings.getListLevel(pp.getPara().getListIndex().getValue(), pp.getPara().getListLevel().getValue());
                num = level1.formatLabel(cur, true);

                // Tab stop at the list indent.
                numTab = new TabStop(level1.getLeftIndent().getValue());
            }

            // Each entry after the first starts a new paragraph.
            if (!firstTOCEntry) {
                pnTemplate = new ElementPara(style.getParaProps(), true);
                pnTemplate.getProps().getStyle().setValue(style.getStyleId());
                // Add custom tab stops.
                if ((sepText == null) && (numTab != null))
                    pnTemplate.getProps().addTab(numTab.getPosition(), numTab.getAlign(), numTab.getLeader());
                body.add(pnTemplate);
                ElementChar chTOC = new ElementChar(style.getCharProps());
                body.add(chTOC);
            }
            firstTOCEntry = false;

            if ((num != null) && (num.length() > 0)) {
                // Add Marker ("1.2 ").
                body.add(new ElementText(num));
                body.add(new ElementTab(numTab));
            }

            if (hyperlink) {
                ElementLink link = new ElementLink(refID, net.evsavo.document.ElementLink.BOOKMARK);
                body.add(link);
                settings.addLink(link);
            }

            // Entry text, in the character format of the paragraph style.
            ElementChar ech = new ElementChar(settings.getStyle(pnTemplate.getProps().getStyle().getValue()).getCharProps());
            body.add(ech);
            if (sepText == null) {
                body.add(new ElementText(pp.getText()));
                if (showPageNum && (tabStop != null)) {
                    pnTemplate.getProps().addTab(tabStop.getPosition(), tabStop.getAlign(), tabStop.getLeader());
                    body.add(new ElementTab(tabStop));
                }
            } else
                body.add(new ElementText(pp.getText() + sepText));

            // Add page number.
            if (showPageNum) {
                StringBuffer cmd = new StringBuffer("PAGEREF ");
                cmd.append(refID);
                if (hyperlink)
                    cmd.append(" \\h");
                ElementFieldPageRef t;
                // The PAGEREF result starts as the source paragraph's current page number.
                // setParaRef links it to that paragraph so updatePageNum can find and update it
                // later.
                Element[] els = ElementField.factory(settings, chCur, cmd.toString(), new ElementText(Integer.toString(pp.getPara().getPageNum())));
                t = (ElementFieldPageRef) els[0];
                t.setParaRef(pp.getPara().getRefId());
                body.add(t);
            }

            if (hyperlink) {
                body.add(new ElementLinkEnd());
            }
        }

        if (pnPara != null)
            body.add(pnPara);
    }


    /**
     * Sets the page numbers of the PAGEREF fields in the body from the passed in paragraphs and moves the text and
     * tabs when the width of a page number changes.
     *
     * @param settings - the standard settings for this report.
     * @param rgPara   the ParaPair objects of the TOC paragraphs.
     */
    public void updatePageNum(DocumentSettings settings, List rgPara) {
        // align, chCur and tabCur follow the most recent paragraph, tab and character element as
        // the body is walked. addToTab holds a width change waiting for the next tab.
        char align = 'l';
        ElementChar chCur = null;
        ElementTab tabCur = null;
        int addToTab = 0;
        for (Iterator itFld = body.iterator(); itFld.hasNext();) {
            Element elCur = (Element) itFld.next();
            if (elCur instanceof ElementPara) {
                align = ((ElementPara) elCur).getProps().getAlignment().getValue();
                addToTab = 0;
                chCur = null;
                continue;
            }
            if (elCur instanceof ElementTab) {
                tabCur = (ElementTab) elCur;
                align = tabCur.getAlignment();
                // Carry the width change of the previous page number over to this tab.
                if (addToTab != 0) {
                    TraceException.trace();
                    tabCur.setWidth(tabCur.getWidth() - addToTab);
                    addToTab = 0;
                }
                continue;
            }
            // Any element other than a tab clears the pending width change, so it only reaches a
            // tab that directly follows the page number field.
            addToTab = 0;
            if (elCur instanceof ElementChar) {
                chCur = (ElementChar) elCur;
                continue;
            }
            if (elCur instanceof ElementPosition) {
                tabCur = null;
                continue;
            }
            if (!(elCur instanceof ElementFieldPageRef))
                continue;

            ElementFieldPageRef fld = (ElementFieldPageRef) elCur;

            // Complete list.
            for (Iterator itProp = rgPara.iterator(); itProp.hasNext();) {
                ParaPair item = (ParaPair) itProp.next();
                if (item.getPara().getRefId() != fld.getParaRef())
                    continue;

                // Width of the current page number text.
                int widthOld = 0;
                if (chCur != null) {
                    ElementText text = findTextElement(fld);
                    if (text != null)
                        widthOld = text.getWidth();
                }
                fld.setPageNum(item.getPara().getPageNum());
                // If char info not available or result not character data - skip it.
                if (chCur == null)
                    continue;
                ElementText text = findTextElement(fld);
                if (text == null)
                    continue;

                // Measure the new page number text.
                FontInfo font = settings.getFontInfo(chCur.getFont(3).getValue());
                int widthNew = 0;
                try {
                    // The font size value is halved before measuring and the measured width is
                    // scaled by 20. For example, a size value of 24 is measured at 12, and a
                    // measured width of 10.5 becomes 210.
                    widthNew = (int) (textMetrics.measureWidth(font.getDisplayName(), chCur.getFontSize(0).getValue() / 2.0f, font.getFamily(),
                            text.getText()) * 20f);
                } catch (IOException e) {
                    // A failed measurement counts as width 0, so it is treated as a change unless
                    // the old width was also 0.
                    widthNew = 0;
                    TraceException.trace();
                }
                if (widthNew == widthOld)
                    continue;

                // Set width.
                text.setWidth(widthNew);
                int tabOffset;
                // This is the movement of the new tab position.
                switch (align) {
                    case 'r':
                        tabOffset = widthNew - widthOld;
                        addToTab = 0;
                        break;
                    case 'c':
                        TraceException.trace();
                        tabOffset = addToTab = (widthNew - widthOld) / 2;
                        break;
                    case 'l':
                        TraceException.trace();
                        tabOffset = 0;
                        addToTab = widthNew - widthOld;
                        break;
                    default:
                        TraceException.trace();
                        addToTab = tabOffset = 0;
                        break;
                }

                // The text moves left by the offset, and the tab before it shrinks by the same
                // amount, so the text keeps its end position.
                text.setXPos(text.getXPos() - tabOffset);
                if (tabCur != null)
                    tabCur.setWidth(tabCur.getWidth() - tabOffset);
            }
        }
    }


    /**
     * Returns the first text element in the field's result, or null if it has none.
     */
    private ElementText findTextElement(ElementFieldPageRef fld) {
        for (Iterator it = fld.body.iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            if (el instanceof ElementText)
                return (ElementText) el;
        }
        return null;
    }


    /**
     * Return the level of the passed in paragraph for this TOC field. This is the generic Word level, not any list/numbering the paragraph is a member of.
     *
     * @param settings the standard settings for this report.
     * @param para     is the paragraph.
     * @return the TOC level. -1 means not a TOC entry.
     */
    public int getLevel(DocumentSettings settings, ElementPara para) {
        // Style mappings are checked before heading levels, so a mapped style wins. The style name
        // is tried before the style id.
        if ((method & STYLES) != 0) {
            Style style = settings.getStyleOfType(para.getProps().getStyle().getValue(), 1);
            Integer level = (Integer) mapStyles.get(style.getName().toLowerCase());
            if (level == null)
                level = (Integer) mapStyles.get(style.getStyleId().toLowerCase());
            if (level != null)
                return level.intValue();
        }
        if ((method & HEADINGS) != 0) {
            Style style = settings.getStyleOfType(para.getProps().getStyle().getValue(), 1);
            int level = style.getHeadingLevel();
            // A heading level outside the range falls through and returns -1.
            if ((level >= headingStartLevel) && (level <= headingEndLevel))
                return level;
        }
        if ((method & LEVELS) != 0)
            AssertException._assert(false);
        return -1;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("field-toc{");

        buf.append(super.toString());


        buf.append("}");
        return buf.toString();
    }


    /**
     * Pairs a TOC source paragraph with its bookmark and its TOC text.
     */
    public static class ParaPair {
        private ElementPara para;
        private ElementMark mark;
        private String text;

        public ParaPair(ElementPara para, ElementMark mark, String text) {
            this.para = para;
            this.mark = mark;
            this.text = text;
        }

        public ElementPara getPara() {
            return para;
        }


        public ElementMark getMark() {
            return mark;
        }


        /**
         * Return this TOC text.
         */
        public String getText() {
            return text;
        }
    }
}
