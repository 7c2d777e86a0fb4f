package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import net.evsavo.document.ElementCursor;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.ElementStack;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Checks;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.TextMeasurer;

/**
 * Table of contents field.
 */
public class ElementFieldTOC extends ElementField
{
    /**
     * Bit set of methods used to generate table of contents.
     */
    public static final int HEADINGS = 1, LEVELS = 1 << 1, STYLES = 1 << 2;
    /**
     * Method(s) to generate TOC.  Bit set of HEADINGS, LEVELS, STYLES.
     */
    private int method = 0;
    /**
     * Start and end level to use for HEADINGS.
     */
    private int headingStartLevel = 1, headingEndLevel = 3;
    /**
     * True to include hyperlinks, else links are ignored.
     */
    private boolean hyperlink = false;
    /**
     * Mapping of style name to TOC level level, or null if STYLES doesn't apply.
     */
    private Map mapStyles = null;
    /**
     * String to put between TOC entry and page number, else null;
     */
    private String sepText = null;
    /**
     * True to show page number, else don't.
     */
    private boolean showPageNum = true;

    /**
     * TextMeasurer we can use to measure text.
     */
    private static TextMeasurer textMeasurer = new TextMeasurer(0);

    /**
     * A paragraph to list in the TOC, with its level, bookmark and text.
     */
    public static class ParaPair
    {
        private int level;
        private ElementPara para;
        private ElementMark mark;
        private String text;

        /**
         * Create a TOC entry description.
         *
         * @param level The level (1-??) of this paragraph.
         * @param para  The original user paragraph.
         * @param mark  The target Mark link for the user para.
         * @param text  The text to show for the entry.
         */
        public ParaPair(int level, ElementPara para, ElementMark mark, String text)
        {
            this.level = level;
            this.para = para;
            this.mark = mark;
            this.text = text;
        }

        public int getLevel()
        {
            return level;
        }

        public ElementPara getPara()
        {
            return para;
        }

        public ElementMark getMark()
        {
            return mark;
        }

        public String getText()
        {
            return text;
        }
    }

    /**
     * Copy the settings of another TOC field, without its body.
     */
    public ElementFieldTOC(ElementFieldTOC object)
    {
        // Built as a complex field with no body; buildBody fills it later.
        super(false, null, object.instrText, null);
        method = object.method;
        headingStartLevel = object.headingStartLevel;
        headingEndLevel = object.headingEndLevel;
        hyperlink = object.hyperlink;
        // A new map, so later changes to the copy's styles do not reach the source.
        mapStyles = new HashMap(object.mapStyles);
        sepText = object.sepText;
        showPageNum = object.showPageNum;
    }

    // NOTE: not sure if TOC field can be a complex field or not.
    public ElementFieldTOC(boolean isSimple, String instrText, ElementList elements)
    {
        super(isSimple, null, instrText, elements);
        mapStyles = new HashMap();

        String[] options = parseOptions(instrText);
        // Token 0 is skipped; only the tokens after it are switches and their arguments.
        for (int ii = 1; ii < options.length; ii++)
        {
            // Turns off page numbers. A following token starting with a digit is a range and is
            // consumed.
            if (options[ii].equals("\\n"))   // replace pagenum
            {
                showPageNum = false;    // replace with spaces

                // \n option may be followed by a range => ignored
                if ((ii < (options.length - 1) && (options[ii + 1].length() > 0) && (options[ii + 1].charAt(0) != '\\')
                        && Character.isDigit(options[ii + 1].charAt(0))))
                {
                    Checks.trap();
                    ii++; // ignore end range
                }
            }
            else if (options[ii].equals("\\p"))   // TOC entry separator (between TOC text and pagenum)
            {
                // The separator is the next token, if there is one.
                if (ii < options.length - 1)
                    sepText = options[++ii];
            }
            else if (options[ii].equals("\\h"))
                hyperlink = true;
            else if (options[ii].equals("\\l"))   // level range
            {
                Checks.trap();
                AssertException._assert(false);     // not supported yet
                method |= LEVELS;
                if (ii < options.length - 1)
                    setHeadingRange(options[++ii]);
            }
            else if (options[ii].equals("\\o"))   // heading range
            {
                method |= HEADINGS;
                // The range after \o is optional; a next token starting with a backslash is the
                // next switch instead.
                if ((ii < (options.length - 1)) && (options[ii + 1].charAt(0) != '\\'))
                    setHeadingRange(options[++ii]);
            }
            else if (options[ii].equals("\\t"))   // "Styles" entry
            {
                method |= STYLES;
                // The next token holds style,level pairs: "MyHead,1,MyTitle,2" maps "myhead" to 1
                // and "mytitle" to 2. A trailing name without a level is dropped. A level that is
                // not a number throws NumberFormatException.
                StringTokenizer tokenizer = new StringTokenizer(options[++ii], ",");
                while (tokenizer.hasMoreTokens())
                {
                    String styleName = tokenizer.nextToken().trim();
                    if (!tokenizer.hasMoreTokens())
                        break;  // syntax error
                    int level = Integer.parseInt(tokenizer.nextToken().trim());
                    mapStyles.put(styleName.toLowerCase(), new Integer(level));
                }
            }
            else
            {               // can't handle all the options!
                // For a switch not handled here, a following token that is not a switch is taken
                // as its argument and skipped.
                if (ii < (options.length - 1) && options[ii + 1].charAt(0) != '\\')      // assume it is an option we ignore
                    ii++;
            }
        }
        // if there are no options, the default is heading range 1-3
        if (method == 0)
            method = HEADINGS;  // todo: need to check if verify Word does this or if it errors with no options
    }

    /**
     * Expects exactly three characters, as in "2-4", which gives levels 2 to 4; two-digit levels
     * fail the assertion.
     */
    private void setHeadingRange(String range)
    {
        AssertException._assert(range.length() == 3);
        int dash = range.indexOf('-');
        headingStartLevel = Integer.parseInt(range.substring(0, dash));
        headingEndLevel = Integer.parseInt(range.substring(dash + 1));
    }

    public ElementFieldTOC(ElementFieldTOC object, int flags)
    {
        super(object, flags);
        method = object.method;
        headingStartLevel = object.headingStartLevel;
        headingEndLevel = object.headingEndLevel;
        hyperlink = object.hyperlink;
        mapStyles = new HashMap(object.mapStyles);
        sepText = object.sepText;
        showPageNum = object.showPageNum;
    }

    public ElementFieldTOC duplicate(int start, int end)
    {
        // Only end 0 is expected; it is passed on as the copy flags.
        AssertException._assert(end == 0);
        return new ElementFieldTOC(this, end);
    }

    public Element dup(boolean wantValue)
    {
        return new ElementFieldTOC(this);
    }

    public int getMethod()
    {
        return method;
    }

    public boolean isDynamic()
    {
        return true;
    }

    /**
     * Build TOC from the pairs of paras given.
     * @param header The Doc header.
     * @param para Base paragraph to build the TOC entries "from".
     * @param paraPairs A list of ParaPair's describing the para info to build the TOC from.
     */
    public void buildBody(DocHeader header, ElementPara para, List paraPairs)
        throws WordMLException
    {
        ElementChar elemChar = null;
        boolean first = true;
        // create list of TOC paras so we know them when we in enter the para pairs;
        ArrayList listTOCParas = new ArrayList();
        // Collects the properties of the existing TOC paragraphs before the body is cleared, so
        // their tab settings survive a rebuild.
        for(Iterator iter = body.iterator(); iter.hasNext();)
        {
            Element elem = (Element) iter.next();
            if (!(elem instanceof ElementPara))
                continue;
            ElementParaProps newParaProps = ((ElementPara) elem).getProps();
            if ((newParaProps.getStyle().getValue() == null) || !newParaProps.getStyle().getValue().toUpperCase().startsWith("TOC"))
                continue;
            int level;
            try
            {
                // Takes the level from the style name after "TOC", e.g. "TOC 2" gives " 2", then
                // 2. A style such as "TOC" alone does not parse and is skipped.
                level = Integer.parseInt(newParaProps.getStyle().getValue().substring(3).trim());
            }
            catch (NumberFormatException e)
            {
                Checks.trap();     // didn't think of this (ie TOC styles without a heading number - ie "Table of Contents")
                continue;
            }
            // Pads the list so it can be indexed by level. Only the first TOC paragraph found for
            // each level is kept.
            while (listTOCParas.size() <= level)
                listTOCParas.add(null);
            if (listTOCParas.get(level) == null)
                listTOCParas.set(level, newParaProps);
        }

        // Must come after the scan above; clearing first would lose the old TOC paragraph
        // properties.
        body.clear();
        ElementStack appendData = new ElementStack(body, header);

        Map listLevels = new HashMap();

        // right align to page # with a tab (use the dot leader by default)
        int tabPosition = para.getLineWidth(header.getSection(), 0, null, null,
                null, true) - 10 + para.getProps().getIndent().getRight().getValue();
        // A right-aligned tab with a dot leader, 10 units short of the line width plus the right
        // indent. A width of 9000 with right indent 0 puts it at 8990.
        TabAttributes tabAttrs = new TabAttributes(tabPosition, 'r', '.');

        for(Iterator iter = paraPairs.iterator(); iter.hasNext();)
        {
            ParaPair para2 = (ParaPair) iter.next();

            // Entries outside headingStartLevel..headingEndLevel (1..3 by default) are left out.
            if ((para2.getLevel() < headingStartLevel) || (headingEndLevel < para2.getLevel()))
                continue;   // wrong level to include in TOC

            String mark2;
            if (para2.getMark() != null)
                mark2 = para2.getMark().getName();
            else
            {
                // no bookmark - make up a unique name
                int number = Math.abs(random.nextInt());
                // A paragraph without a bookmark gets a made-up name built from a random number,
                // e.g. "_Toc48213".
                mark2 = "_Toc" + number;
            }

            // Bullet / list is a little tricky, as the styles may have a different list / list-level then the
            // main para; we first update the "counters" with the paras, then we do bullet
            String listBullet = null;
            TabAttributes listTabAttrs = null;    // for hanging indents (3rd tab)
            // Counters are advanced before the bullet is read, so the bullet shows this
            // paragraph's place in its list.
            updateListCounters(header, para2.getPara(), listLevels, true);
            if (para2.getPara().getListIndex().getValue() != -1)
            {
                ParaList list = header.getListByIndex(para2.getPara().getListIndex().getValue());
                // Same key as updateListCounters uses, so the counter array it stored is found
                // here.
                Integer listKey = new Integer(list.getId());
                int[] levels = (int[]) listLevels.get(listKey);
                ParaSubList sublist = header.getSubListByIndex(para2.getPara().getListIndex().getValue(),
                        para2.getPara().getListLevel().getValue());
                listBullet = sublist.getBullet(levels, true, false);
                listTabAttrs = new TabAttributes(sublist.getIndent().getLeft().getValue());
            }

            ParaStyle style = null;
            if (!first)
            {
                style = header.getStyleTOC(para2.getLevel());
                if ((style != null) && ((para.getProps().getStyle() == null) || (style.getId() != para.getProps().getStyle().getValue())))
                {
                  para.getProps().assign(style.getPara().getProps(), 22);
                  para.getProps().getStyle().setValue(style.getId());
                }
            }
            else
            {
                // The first entry starts a new paragraph from the TOC style for its level. Without
                // one it uses default style 1, and without that a bare paragraph.
                style = header.getStyleTOC(para2.getLevel());
                if (style == null)
                {
                    style = header.getDefStyle(1);
                    if (style != null)
                        para = new ElementPara(style.getPara(), true);
                    else
                        para = new ElementPara(header);
                }
                else
                {
                    para = new ElementPara(style.getPara(), true);
                    para.getProps().getStyle().setValue(style.getId());
                }
                // todo: apply to all TOC styles, from all TOCs (so don't have to save first one)
                para.getProps().getTabs().clearTabs();
                para.getProps().assign(para.getProps(), 128);
                // Reuses the tabs of the old TOC paragraph at this level, when there was one.
                if (listTOCParas.size() > para2.getLevel())
                {
                    ElementParaProps props = (ElementParaProps) listTOCParas.get(para2.getLevel());
                    if (props != null)
                        para.getProps().assignTabs(props);
                }

                appendData.add(para);
                ElementChar paraChar;
                if (style == null)
                    paraChar = new ElementChar(para);
                else
                    paraChar = new ElementChar(style.getChar());
                paraChar.assign(paraChar, 128);
                appendData.add(paraChar);
            }

            if (listBullet != null && listBullet.length() > 0)
            {
                boolean hangingIndent = false;  // todo: go by indent, not first
                // A first-line indent left of the left indent means a hanging indent. The bullet
                // is then followed by a tab to the list's left indent; otherwise it is followed by
                // a space.
                if (para.getProps().getIndent().getFirst().getValue() < para.getProps().getIndent().getLeft().getValue())
                    hangingIndent = true;

                if (!hangingIndent)
                    appendData.add(new ElementText(listBullet + " "));
                else
                {
                    appendData.add(new ElementText(listBullet));
                    appendData.add(new ElementTab(listTabAttrs));
                }
            }
            if (hyperlink)
                appendData.add(new ElementLink(mark2, 1));

            ElementChar chr = new ElementChar(header.getStyle(para.getProps().getStyle().getValue()).getChar());
            // replace a char props element directly before this one
            if (appendData.current() instanceof ElementChar)
                appendData.removeCurrent();

            appendData.add(chr);
            // With a \p separator, the text and separator are joined and no tab is used. Without
            // one, a tab leads to the page number.
            if (sepText == null)
            {
                appendData.add(new ElementText(para2.getText()));
                if (showPageNum)
                {
                    if (tabAttrs != null)
                    {
                        // The right-aligned tab stop is added only when the paragraph has no tabs
                        // of its own.
                        if (para.getProps().getTabs().getNumTabs() == 0)
                            para.getProps().getTabs().addTab(tabAttrs.getPosition(), tabAttrs.getTabStop(), tabAttrs.getLeader());
                        appendData.add(new ElementTab(tabAttrs));
                    }
                }
            }
            else
                appendData.add(new ElementText(para2.getText() + sepText));

            if (showPageNum)
            {
                // Builds an instruction such as "PAGEREF _Toc48213 \h", with the current page
                // number as the initial result. Only the first element returned is used.
                ElementFieldPageRef pageRef = (ElementFieldPageRef) safeFactory(header, elemChar, true, "PAGEREF " + mark2 + (hyperlink ? " \\h" : ""),
                        new ElementText(Integer.toString(para2.getPara().getPageNum())))[0];
                // Links the field to its source paragraph; updatePageNum finds entries by this
                // identity.
                pageRef.setPara(para2.getPara());
                appendData.add(pageRef);
                appendData.add(new ElementFieldEnd(pageRef));
            }
            if (hyperlink)
                appendData.add(new ElementLinkEnd());
            if (first)
                appendData.add(new ElementParaEnd(para));
            first = true;
        }
    }

    private static Random random = new Random();

    /**
     * listLevels maps a list id to counters indexed by list level. With bulletOnly, this
     * paragraph's counter is advanced by one.
     */
    private static void updateListCounters(DocHeader header, ElementPara para, Map listLevels, boolean bulletOnly)
    {
        if (para.getListIndex().getValue() == -1)
            return;

        // this one is a tad tricky, as we have to properly nest for the "start"/"resume"/"override"
        ParaListIndex index = header.getListIndex(para.getListIndex().getValue());
        ParaList list = header.getList(index.getId());
        ParaSubList sublist = header.getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue());

        Integer listKey = new Integer(list.getId());
        int[] levels = (int[]) listLevels.get(listKey);

        // For the first entry of a list, or a deeper level than seen so far, each level starts
        // from its start override, else the merged sublist's startAt, else 1. Counters already
        // kept are then copied over the shallower entries.
        if (levels == null || levels.length <= para.getListLevel().getValue())
        {
            // first entry requires get override or set based on level before
            int[] newLevels = new int[para.getListLevel().getValue() + 1];
            for (int ii = 0; ii < newLevels.length; ii++)
            {
                if (index.hasStartOverride(ii))
                    newLevels[ii] = index.getStartOverride(ii);
                else if (ii < index.getMergedNumSublist(list))     // use sublist value
                    newLevels[ii] = index.getMergedSublist(ii, list).getStartAt().getValue();
                else        //todo probably wrong now to get default
                    newLevels[ii] = 1;
            }
            if (levels != null)
                System.arraycopy(levels, 0, newLevels, 0, levels.length);
            levels = newLevels;
            // Stored before the decrement below, because the map holds this same array.
            listLevels.put(listKey, levels);     // do before level--, since this is pointer, not a copy
            if (bulletOnly)
                levels[para.getListLevel().getValue()]--;
        }
        else if (levels.length > para.getListLevel().getValue() + 1)
        {
            // deeper levels than this one are dropped
            int[] newLevels = new int[para.getListLevel().getValue() + 1];
            // Returning to a shallower level drops the deeper counters, so they start afresh next
            // time. Counters of length 3 with a level-0 paragraph become length 1.
            System.arraycopy(levels, 0, newLevels, 0, newLevels.length);
            levels = newLevels;
            listLevels.put(listKey, levels);
        }
        else
        {
            if (index.hasStartOverride(para.getListLevel().getValue()))
            {
                // Repeating a level that has a start override resets its counter to that value.
                // The decrement and the final increment leave it showing the override.
                levels[para.getListLevel().getValue()] = index.getStartOverride(para.getListLevel().getValue());
                // todo: assume we don't care about "stop" in index.getChildren()
                if (bulletOnly)
                    levels[para.getListLevel().getValue()]--;
                listLevels.put(listKey, levels);
            }
        }

        if (bulletOnly)
            levels[para.getListLevel().getValue()]++;
    }

    /**
     * Update a TOC field with the page #'s after bookmark positions are known.
     */
    public void updatePageNum(DocHeader header, List paras)
    {
        // Sets each page reference's result, then shifts the text and the nearby tab so the
        // alignment holds when the number's width changes.
        ElementChar elemChar = null;
        ElementTab tabStop = null;
        int tabOffset = 0;      // width change still to apply to the next tab
        char align = 'l';
        ElementCursor cursor = new ElementCursor(body);
        while (cursor.hasNext())
        {
            Element elem = cursor.next();

            if (elem instanceof ElementPara)
            {
                // The paragraph's alignment applies until a tab sets its own.
                align = ((ElementPara) elem).getProps().getAlignment().getValue();
                elemChar = null;
                tabOffset = 0;
            }
            else if (elem instanceof ElementTab)
            {
                tabStop = (ElementTab) elem;
                align = tabStop.getAlignment();
                if (tabOffset != 0)
                {
                    // shift this tab by the width change of the page number before it
                    Checks.trap();
                    // The next tab shrinks by the width the page number gained.
                    tabStop.setWidth(tabStop.getWidth() - tabOffset);
                    tabOffset = 0;
                }
            }
            else
            {
                // Any element other than a paragraph or a tab drops a pending tab shift, so only a
                // tab reached directly keeps it.
                tabOffset = 0;
                if (elem instanceof ElementChar)
                    elemChar = (ElementChar) elem;
                else if (elem instanceof ElementPosition)
                    tabStop = null;
                else if (elem instanceof ElementFieldPageRef)
                {
                    ElementFieldPageRef pageRef = (ElementFieldPageRef) elem;
                    for(Iterator iter2 = paras.iterator(); iter2.hasNext();)
                    {
                        ParaPair para3 = (ParaPair) iter2.next();
                        // Matched by paragraph identity, as set through setPara in buildBody.
                        if (para3.getPara() != pageRef.getPara())
                            continue; // not this paragraph, ignore

                        // set result then measure to see if the width changed
                        int origWidth = 0;
                        // Widths are compared only once a char props element has been seen in this
                        // paragraph. Without one the result is still set, but nothing is moved.
                        if (elemChar != null)
                        {
                            ElementText text = findText(pageRef);
                            if (text != null)
                                origWidth = text.getWidth();
                        }
    
                        pageRef.setPageNum(para3.getPara().getPageNum());
    
                        if (elemChar != null)
                        {
                            ElementText text = findText(pageRef);
                            if (text != null)
                            {
                                FontAttributes font = header.getFont(elemChar.getFont().getAscii().getValue());
                                int newWidth = 0;
                                try
                                {
                                    // The stored size is halved and the width scaled by 20. A size
                                    // of 24 is measured at 12, and a measured width of 15.5
                                    // becomes 310.
                                    newWidth = (int) (20.0F *textMeasurer.measureWidth(font.getName(), elemChar.getFontSizeByRegion(0).getValue() / 2.0F, // todo: other regions
                                            font.getFamily(), 0, text.getText(), true));
                                }
                                catch (Exception e)
                                {
                                    // If measuring fails, newWidth stays 0 and is applied like any
                                    // other change.
                                    Checks.trap();
                                }
    
                                if (newWidth != origWidth)
                                {
                                    text.setWidth(newWidth);
                                    int leftShift = 0;
                                    // Right-aligned text grows leftward, so both x and the tab
                                    // before it shrink by the growth: 200 to 300 moves x left by
                                    // 100. Centred text moves half now and passes half to the next
                                    // tab. Left-aligned text passes the whole change to the next
                                    // tab. Decimal and justified text move nothing.
                                    switch (align)
                                    {
                                    case 'c':
                                        Checks.trap();
                                        leftShift = tabOffset = (newWidth - origWidth) / 2;
                                        break;

                                    case 'd':
                                    case 'j':
                                        Checks.trap(); // need to handle this
                                        tabOffset = 0;
                                        leftShift = 0;
                                        break;
    
                                    case 'r':
                                        leftShift = newWidth - origWidth;
                                        tabOffset = 0;
                                        break;
    
                                    default:
                                        leftShift = 0;
                                        tabOffset = newWidth - origWidth;
                                    }
    
                                    text.setXPos(text.getXPos() - leftShift);
                                    if (tabStop != null)
                                        tabStop.setWidth(tabStop.getWidth() - leftShift);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Return the first text element in the page reference's body, or null if it has none.
     */
    private ElementText findText(ElementFieldPageRef field)
    {
        // Only the first text element of the field body is returned.
        for(Iterator iter = field.body.iterator(); iter.hasNext();)
        {
            Element elem = (Element) iter.next();
            if (elem instanceof ElementText)
                return (ElementText) elem;
        }
        return null;
    }

    /**
     * Return the TOC level of the paragraphs.
     *
     * @param header   The doc header.
     * @param styleName Style Name
     * @return 1-??? if should be included in TOC, else -1.
     */
    public int getLevel(DocHeader header, String styleName)
    {
        // is STYLE field specified
        if ((method & STYLES) != 0)
        {
            ParaStyle style = header.getFullStyle(styleName, 1);
            // Keys were stored lower-case, so the name is lower-cased to match. The style id is
            // tried next. A match under STYLES wins over headings.
            Integer level = (Integer) mapStyles.get(style.getName().toLowerCase());
            if (level == null)
                level = (Integer) mapStyles.get(style.getId().toLowerCase());   // unlikely
            if (level != null)
                return ((Integer) level).intValue();
        }
        if ((method & HEADINGS) != 0)
        {
            // go through style, including "based on"
            ParaStyle style = header.getFullStyle(styleName, 1);
            int headingLevel2 = style.getHeadingLevel();
            // Follows the basedOn chain until a heading level is found or the chain ends. The
            // level counts only within headingStartLevel..headingEndLevel; otherwise -1 is
            // returned.
            while ((headingLevel2 == -1) && (style.getBasedOn().getValue() != null) &&
                    (style.getBasedOn().getValue().length() > 0))
            {
                style = header.getFullStyle(style.getBasedOn().getValue(), 1);
                headingLevel2 = style.getHeadingLevel();
            }

            // then see if in heading range
            if ((headingStartLevel <= headingLevel2) && (headingLevel2 <= headingEndLevel))
                return headingLevel2;
        }
        if ((method & LEVELS) != 0)
        {
            AssertException._assert(false);
            // TODO: step through styles and get out level value (unclear)
        }
        return -1;  // style not in TOC
    }

    public String toString()
    {
        return "field-toc{" + super.toString() + "}";
    }

}
