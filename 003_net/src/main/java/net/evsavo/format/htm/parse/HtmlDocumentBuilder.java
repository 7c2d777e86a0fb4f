/*
 * Turns a stream of parsed HTML elements into a Document. processElement sends each tag or text
 * element to a handler, and the handler adds paragraphs, character-format elements, links,
 * pictures, line breaks or tables through the current HtmlDocumentBuilder2. Character formatting
 * is tracked in two ways: charStack holds the formats opened by enclosing tags and is copied onto
 * each new character element, while the on and off alteration methods save a snapshot before a tag
 * changes the format, so that the matching close tag can restore it. Table cells redirect output
 * by saving the current builder on positionStack until the cell closes. Default styles, lists and
 * heading styles are added once, on the first ensureBuilt call, or at construction when a walker
 * supplies a starting paragraph.
 */
package net.evsavo.format.htm.parse;

import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Stack;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.Property;
import net.evsavo.env.ColorDecoder;
import net.evsavo.env.LocaleText;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FileUtil;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.TextUtil;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Callers feed elements in document order. Cell opens and closes must pair up, because each cell
 * close pops positionStack without checking it.
 */
class HtmlDocumentBuilder {

    /** Document being built. */
    private Document document;

    /** Character formats pushed by open tags. */
    private HtmlCharStack charStack;

    /** Current builder state. */
    private HtmlDocumentBuilder2 builder;

    /** Previous builder objects. */
    private PositionStack positionStack;

    /** True once the header is complete and the default styles and lists have been added. */
    private boolean built;

    /**
     * Built from the walker given to the constructor. processAnchorClose uses it to find a link to
     * end, and CharOffAlterMethod uses it to find a character created by a tag name.
     */
    private ElementFinder elementFinder;

    /**
     * The bold, italic, strike, sub, sup, underline and font-off methods hold no state, so one
     * instance of each is shared by every tag. The font-on, heading-off, catch-all and background
     * methods keep their tag, so they are built anew for each use.
     */
    private BoldOnAlterMethod boldOnMethod;
    private BoldOffAlterMethod boldOffMethod;
    private FontOffAlterMethod fontOffMethod;
    private ItalicOnAlterMethod italicOnMethod;
    private ItalicOffAlterMethod italicOffMethod;
    private StrikeOnAlterMethod strikeOnMethod;
    private StrikeOffAlterMethod strikeOffMethod;
    private SubscriptOnAlterMethod subscriptOnMethod;
    private SubscriptOffAlterMethod subscriptOffMethod;
    private SuperscriptOnAlterMethod superscriptOnMethod;
    private SuperscriptOffAlterMethod superscriptOffMethod;
    private UnderlineOnAlterMethod underlineOnMethod;
    private UnderlineOffAlterMethod underlineOffMethod;

    /**
     * Constructs a new HtmlDocumentBuilder. If a walker is given, the document
     * starts with a copy of the walker's paragraph and of its last character.
     */
    public HtmlDocumentBuilder(DocHeader blankHeader, ElementStackWalker walker) {
        elementFinder = new ElementFinder(walker);
        ElementPara para = null;
        ElementChar character = null;
        if (walker != null) {
            // The starting paragraph and its last character come from the walker. initDocument
            // adds duplicates of them, not the objects themselves, to the new body.
            para = HtmlDocumentBuilder2.paraOf(walker);
            character = HtmlDocumentBuilder2.lastCharOf(para);
        }
        initDocument(blankHeader, para, character);

        boldOnMethod = new BoldOnAlterMethod();
        boldOffMethod = new BoldOffAlterMethod();
        fontOffMethod = new FontOffAlterMethod();
        italicOnMethod = new ItalicOnAlterMethod();
        italicOffMethod = new ItalicOffAlterMethod();
        strikeOnMethod = new StrikeOnAlterMethod();
        strikeOffMethod = new StrikeOffAlterMethod();
        subscriptOnMethod = new SubscriptOnAlterMethod();
        subscriptOffMethod = new SubscriptOffAlterMethod();
        superscriptOnMethod = new SuperscriptOnAlterMethod();
        superscriptOffMethod = new SuperscriptOffAlterMethod();
        underlineOnMethod = new UnderlineOnAlterMethod();
        underlineOffMethod = new UnderlineOffAlterMethod();

        // Both stacks start empty. Entries are added only as tags open.
        positionStack = new PositionStack();
        charStack = new HtmlCharStack();
    }

    /**
     * Gets the built Document object.
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Becomes true in markBuilt. ensureBuilt checks it, so this builder adds the default styles
     * and lists at most once.
     */
    public boolean isBuilt() {
        return built;
    }

    /**
     * Most handlers call this before adding content, so the default styles, list definitions and
     * heading styles exist before any paragraph or list item refers to them by id or index.
     */
    public void ensureBuilt() {
        if (!isBuilt())
            markBuilt();
    }

    /**
     * Dispatches by runtime type through one if-else chain, so the order of the tests matters.
     * Each dedicated open or close class is tested before the generic HtmlOpenTag and HtmlCloseTag
     * checks. Closes of format tags reach processInlineCloseTag before the remaining closes fall
     * through to processGenericCloseTag, and text is tested last. An element that matches no
     * branch is ignored.
     */
    public void processElement(HtmlElement e) {
        if (e instanceof HtmlAnchorOpenTag)
            processAnchorOpen((HtmlAnchorOpenTag)e);
        else if (e instanceof HtmlBodyOpenTag)
            processBodyOpen((HtmlBodyOpenTag)e);
        else if (e instanceof HtmlBoldOpenTag)
            processBoldOpen((HtmlBoldOpenTag)e);
        else if (e instanceof HtmlDivOpenTag)
            processDivOpen((HtmlDivOpenTag)e);
        else if (e instanceof HtmlEmphasisOpenTag)
            processEmphasisOpen((HtmlEmphasisOpenTag)e);
        else if (e instanceof HtmlFontOpenTag)
            processFontOpen((HtmlFontOpenTag)e);
        else if (e instanceof HtmlHeadingOpenTag)
            processHeadingOpen((HtmlHeadingOpenTag)e);
        else if (e instanceof HtmlItalicOpenTag)
            processItalicOpen((HtmlItalicOpenTag)e);
        else if (e instanceof HtmlListItemOpenTag)
            processListItemOpen((HtmlListItemOpenTag)e);
        else if (e instanceof HtmlOrderedListOpenTag)
            processOrderedListOpen((HtmlOrderedListOpenTag)e);
        else if (e instanceof HtmlParaOpenTag)
            processParaOpen((HtmlParaOpenTag)e);
        else if (e instanceof HtmlSpanOpenTag)
            processSpanOpen((HtmlSpanOpenTag)e);
        else if (e instanceof HtmlStrikeOpenTag)
            processStrikeOpen((HtmlStrikeOpenTag)e);
        else if (e instanceof HtmlStrongOpenTag)
            processStrongOpen((HtmlStrongOpenTag)e);
        else if (e instanceof HtmlSubscriptOpenTag)
            processSubscriptOpen((HtmlSubscriptOpenTag)e);
        else if (e instanceof HtmlSuperscriptOpenTag)
            processSuperscriptOpen((HtmlSuperscriptOpenTag)e);
        else if (e instanceof HtmlTableOpenTag)
            processTableOpen((HtmlTableOpenTag)e);
        else if (e instanceof HtmlTableRowOpenTag)
            processTableRowOpen((HtmlTableRowOpenTag)e);
        else if (e instanceof HtmlTableCellOpenTag)
            processTableCellOpen((HtmlTableCellOpenTag)e);
        else if (e instanceof HtmlUnderlineOpenTag)
            processUnderlineOpen((HtmlUnderlineOpenTag)e);
        else if (e instanceof HtmlUnorderedListOpenTag)
            processUnorderedListOpen((HtmlUnorderedListOpenTag)e);
        else if ((e instanceof HtmlOpenTag) && 
            HtmlTagList.formatTags.contains(((HtmlOpenTag)e).getTagName()))
            processGenericOpenTag((HtmlOpenTag) e);
        else if (e instanceof HtmlBreakTag)
            processBreak((HtmlBreakTag)e);
        else if (e instanceof HtmlImageTag)
            processImage((HtmlImageTag)e);
        else if (e instanceof HtmlSelfContainedTag)
            processSelfContained((HtmlSelfContainedTag)e);
        else if (e instanceof HtmlAnchorCloseTag)
            processAnchorClose((HtmlAnchorCloseTag)e);
        else if (e instanceof HtmlBoldCloseTag) 
            processBoldClose((HtmlBoldCloseTag)e);
        else if (e instanceof HtmlDivCloseTag) 
            processDivClose((HtmlDivCloseTag)e);
        else if (e instanceof HtmlEmphasisCloseTag) 
            processEmphasisClose((HtmlEmphasisCloseTag)e);
        else if (e instanceof HtmlFontCloseTag)
            processFontClose((HtmlFontCloseTag)e);
        else if (e instanceof HtmlHeadingCloseTag)
            processHeadingClose((HtmlHeadingCloseTag)e);
        else if (e instanceof HtmlItalicCloseTag)
            processItalicClose((HtmlItalicCloseTag)e);
        else if (e instanceof HtmlOrderedListCloseTag)
            processOrderedListClose((HtmlOrderedListCloseTag)e);
        else if (e instanceof HtmlParaCloseTag)
            processParaClose((HtmlParaCloseTag)e);
        else if (e instanceof HtmlSpanCloseTag)
            processSpanClose((HtmlSpanCloseTag)e);
        else if (e instanceof HtmlStrikeCloseTag)
            processStrikeClose((HtmlStrikeCloseTag)e);
        else if (e instanceof HtmlStrongCloseTag)
            processStrongClose((HtmlStrongCloseTag)e);
        else if (e instanceof HtmlSubscriptCloseTag)
            processSubscriptClose((HtmlSubscriptCloseTag)e);
        else if (e instanceof HtmlSuperscriptCloseTag)
            processSuperscriptClose((HtmlSuperscriptCloseTag)e);
        else if (e instanceof HtmlTableCloseTag)
            processTableClose((HtmlTableCloseTag)e);
        else if (e instanceof HtmlTableRowCloseTag)
            processTableRowClose((HtmlTableRowCloseTag)e);
        else if (e instanceof HtmlTableCellCloseTag)
            processTableCellClose((HtmlTableCellCloseTag)e);
        else if (e instanceof HtmlUnderlineCloseTag)
            processUnderlineClose((HtmlUnderlineCloseTag)e);
        else if (e instanceof HtmlUnorderedListCloseTag)
            processUnorderedListClose((HtmlUnorderedListCloseTag)e);
        else if ((e instanceof HtmlCloseTag) && 
            HtmlTagList.formatTags.contains(((HtmlCloseTag)e).getTagName()))
            processInlineCloseTag((HtmlCloseTag) e);
        else if (e instanceof HtmlCloseTag)
            processGenericCloseTag((HtmlCloseTag)e);
        else if (e instanceof HtmlTextElement)
            processText((HtmlTextElement)e);
    }

    /**
     * Handles format tags that have no dedicated handler, and spans without a background colour. A
     * tag with CSS attributes gets a new character element through CatchAllOnAlterMethod, which
     * saves the prior format under the tag name. pushOpenChar also pushes only when CSS attributes
     * exist, so a bare tag leaves both the body and charStack untouched.
     */
    public void processGenericOpenTag(HtmlOpenTag open) {

        if (HtmlTagList.formatTags.contains(open.getTagName().toLowerCase())) {
            CssAttributeCollection tagAtt = open.getCssAttributes();
            if (tagAtt.getNumAttrs() > 0)
                applyAlteration(new CatchAllOnAlterMethod(open), open);
        }

        pushOpenChar(open);
    }

    /**
     * Undoes processGenericOpenTag and processSpanOpen. The pop mirrors their pushes: pushOpenChar
     * pushed only for tags with CSS attributes, and processSpanOpen pushed a plain entry for a
     * span carrying bgcolor. A close whose open tag is unknown pops nothing and adds no restoring
     * character.
     */
    public void processInlineCloseTag(HtmlCloseTag close) {
        HtmlOpenTag pushed = close.getOpenTag();
        if (!charStack.isEmpty() && pushed != null && (pushed.getCssAttributes().getNumAttrs() > 0
                || (pushed instanceof HtmlSpanOpenTag && pushed.hasAttribute("bgcolor"))))
            charStack.pop();

        if (HtmlTagList.formatTags.contains(close.getTagName().toLowerCase())) {
            HtmlOpenTag open = close.getOpenTag();
            if (open != null) {
                // A restoring character is added when the open tag had CSS attributes or any
                // bgcolor attribute. CatchAllOffAlterMethod then copies back the format saved
                // under the tag name.
                if (open.getCssAttributes().getNumAttrs() > 0 || open.hasAttribute("bgcolor"))
                    applyAlteration(new CatchAllOffAlterMethod(close), close);
            }
        }
    }

    public void processAnchorOpen(HtmlAnchorOpenTag open) {
        // Pending text is flushed before any format or link element, so text typed before the
        // anchor keeps the preceding format.
        ensureBuilt();
        flushPendingText();

        ensurePara();

        CssAttributeCollection tagAtt = open.getCssAttributes();
        // With CSS attributes the anchor gets its own format element. Without them, a character
        // element is added only when the paragraph has none yet, so the link still follows a
        // format element.
        if (tagAtt.getNumAttrs() > 0)
            applyAlteration(new CatchAllOnAlterMethod(open), open);
        else
            ensureCharFor(open, true);

        String href = null;
        HtmlTagAttribute hrefTagAtr = open.getAttribute("href");
        if (hrefTagAtr != null)
            href = ((HtmlHrefAttribute)hrefTagAtr).getValue();
        // A link element is added only for a non-empty href. The link's end is added later by
        // processAnchorClose.
        if ((href != null) && (href.length() > 0)) {
            ElementLink link = new ElementLink(href, 0);
            builder.addElement(link);
        }
    }

    public void processBodyOpen(HtmlBodyOpenTag open) {
        ensureBuilt();

        HtmlTagAttributeCollection bodyAtt = open.getAttributes();
        // The CSS background-color property takes precedence over the bgcolor attribute. The
        // chosen colour goes to the document header background, not to a paragraph, and the
        // background pattern is reset to 0 once a colour is set.
        BackgroundColorStyleProperty bgcpsp = (BackgroundColorStyleProperty)open.getCssAttributes().
                getAttribute("background-color");
        HasColor bgcv = bgcpsp;        
        if (bgcv == null)
            bgcv = (HtmlBgcolorAttribute) bodyAtt.getAttribute("bgcolor");
        if (bgcv != null) {
            ColorDecoder bgc = (ColorDecoder) bgcv.getColor();
            if (bgc != null) {
                document.getHeader().getBackground().getColorBackground().setValue(bgc);
                document.getHeader().getBackground().setBackPattern(0);
            }
        }

        // The returned char is null unless the body had CSS attributes, so the empty-body branch
        // below runs only for a styled body.
        HtmlChar bodyChar = pushOpenChar(open);

        if ((open.getNumChildren() < 1) && (bodyChar != null)) {
            // An empty body still gets a character carrying its styles.
            HtmlChar newChar = createCharFor(open);
            newChar.assign(bodyChar, Property.MODE_ASSIGN);
            addCharElement(newChar);
        }
    }

    public void processBoldOpen(HtmlBoldOpenTag open) {
        // The format change comes first and then the stack entry. pushPlainChar always pushes, so
        // processBoldClose pops whenever the stack is non-empty.
        applyBold(open);
        pushPlainChar(open);
    }

    public void processDivOpen(HtmlDivOpenTag open) {
        CssAttributeCollection tagAtt = open.getCssAttributes();
        if (tagAtt.getNumAttrs() > 0) {

            // A trailing character is dropped before the div's own character is added.
            if (builder.hasElements() && (builder.peekElement() instanceof ElementChar))
                builder.popElement();

            applyAlteration(new CatchAllOnAlterMethod(open), open);
        }

        HtmlTagAttributeCollection divAtt = open.getAttributes();
        // CSS background-color is preferred to the bgcolor attribute. A decoded colour becomes a
        // further character element whose back colour is set. BgcolorSetAlterMethod saves the
        // prior format under the div's tag name.
        BackgroundColorStyleProperty bgcpsp = (BackgroundColorStyleProperty) tagAtt.getAttribute("background-color");
        HasColor bgcv = bgcpsp;        
        if (bgcv == null)
            bgcv = (HtmlBgcolorAttribute) divAtt.getAttribute("bgcolor");
        if (bgcv != null) {
            ColorDecoder bgc = (ColorDecoder) bgcv.getColor();
            if (bgc != null) {
                RgbColor bgcolor = new RgbColor(bgc.getRed(), bgc.getGreen(), bgc.getBlue());
                applyAlteration(new BgcolorSetAlterMethod(open, bgcolor), open);
            }
        }

        // Pushes only for CSS attributes. processDivClose checks the same condition before it
        // pops.
        pushOpenChar(open);
    }

    public void processEmphasisOpen(HtmlEmphasisOpenTag open) {
        // em is handled exactly like i: the same shared method saves under "i" and sets italic, so
        // an em close restores from the "i" snapshot.
        applyAlteration(italicOnMethod, open);
        pushPlainChar(open);
    }

    public void processFontOpen(HtmlFontOpenTag open) {
        // FontOnAlterMethod copies the tag's color, size and face attributes into a new character
        // element. The plain stack entry is made afterwards, and processFontClose pops it.
        applyAlteration(new FontOnAlterMethod(open), open);
        pushPlainChar(open);
    }

    /**
     * A heading is a paragraph of its own in the heading style of its level.
     */
    public void processHeadingOpen(HtmlHeadingOpenTag open) {
        ensureBuilt();
        flushPendingText();

        // the paragraph takes its style before its character, which starts from the style's
        ElementPara para = new ElementPara(document.getHeader());
        // HEADING_NAMES is indexed by level and gives the same style id that addHeadingStyle
        // registered for levels 1 to 6. ensureBuilt above guarantees that those styles exist
        // before the paragraph names one.
        para.getProps().getStyle().setValue(HeadingStyleNames.HEADING_NAMES[open.getLevel()]);
        builder.addElement((Element) para);
        builder.addElement(new HtmlChar(para, open));

        // The stacked format of the enclosing tags is applied first and the heading's own CSS
        // second, so the heading's CSS wins over inherited colour, font or size.
        applyCurrentChar();
        applyCssAttributes(builder.findCurrentChar(), open.getCssAttributes());
        pushOpenChar(open);
    }

    public void processItalicOpen(HtmlItalicOpenTag open) {
        applyAlteration(italicOnMethod, open);
        pushPlainChar(open);
    }

    public void processListItemOpen(HtmlListItemOpenTag open) {
        ensureBuilt();
        flushPendingText();

        // start the new paragraph
        startParagraph(open, false);

        // Index 2 is the bullet list index that addBulletList registers. Only an item whose direct
        // parent is an ordered list takes that list's index, so items in a ul, or with no list
        // parent, are bulleted.
        int listIndex = 2;
        if (open.getParentTag() instanceof HtmlOrderedListOpenTag)
            listIndex = ((HtmlOrderedListOpenTag)open.getParentTag()).getListIndex();
        int listLevel = listDepth(open);

        ElementPara para = builder.findCurrentPara();
        para.getListIndex().setValue(listIndex);
        para.getListLevel().setValue(listLevel);
        // Each nesting level adds 720 to both indents. Depth 0 gives left 720 and first 360, and
        // depth 1 gives left 1440 and first 1080.
        para.getProps().getIndent().getLeft().setValue(720 + 720 * listLevel);
        para.getProps().getIndent().getFirst().setValue(360 + 720 * listLevel);

        // As for headings, the stacked format goes on before the item's own CSS. The new
        // paragraph's char was created in startParagraph with this tag.
        applyCurrentChar();
        applyCssAttributes(builder.findCurrentChar(), open.getCssAttributes());
    }

    public void processOrderedListOpen(HtmlOrderedListOpenTag open) {
        ensureBuilt();

        HtmlOpenTag parentTag = open.getParentTag();
        // Walks up through any tags in between to the nearest ordered-list ancestor. A nested
        // ordered list reuses that list's index, so its items share the outer numbering
        // definition.
        while ((parentTag != null) && (!(parentTag instanceof HtmlOrderedListOpenTag)))
            parentTag = parentTag.getParentTag();
        if (parentTag instanceof HtmlOrderedListOpenTag)
            open.setListIndex(((HtmlOrderedListOpenTag)parentTag).getListIndex());
        else {
            int index = 40;  // the numbered list added by addNumberedList
            // Only an outermost ordered list asks the header to duplicate index 40, the index that
            // addNumberedList registers.
            open.setListIndex(document.getHeader().dupListIndex(index));
        }
        // Pushes only for CSS attributes. processOrderedListClose pops under the same condition.
        pushOpenChar(open);
    }

    public void processParaOpen(HtmlParaOpenTag open) {
        ensureBuilt();
        flushPendingText();

        // addCr is false, so the builder is not asked to fix a lone char before the new paragraph
        // starts.
        startParagraph(open, false);

        HtmlTagAttribute alignTagAtr = open.getAttribute("align");
        // Only left, center, right and justify change the alignment, compared case-insensitively.
        // Any other value leaves the paragraph's alignment as it was created.
        if (alignTagAtr != null) {
            String alignment = ((HtmlAlignAttribute)alignTagAtr).getValue();
            if ((alignment != null) && (alignment.length() > 0)) {
                if (alignment.equalsIgnoreCase("left"))
                    builder.findCurrentPara().getProps().getAlignment().setValue('l');
                if (alignment.equalsIgnoreCase("center"))
                    builder.findCurrentPara().getProps().getAlignment().setValue('c');
                if (alignment.equalsIgnoreCase("right"))
                    builder.findCurrentPara().getProps().getAlignment().setValue('r');
                if (alignment.equalsIgnoreCase("justify"))
                    builder.findCurrentPara().getProps().getAlignment().setValue('j');
            }
        }

        BackgroundColorStyleProperty bgcpsp = (BackgroundColorStyleProperty) open.getCssAttributes().
                getAttribute("background-color");
        // CSS background-color is again preferred to the bgcolor attribute. Here the colour goes
        // on the paragraph's own background, with the back pattern reset to 0.
        HasColor bgcv = bgcpsp;        
        if (bgcv == null)
            bgcv = (HtmlBgcolorAttribute) open.getAttribute("bgcolor");
        if (bgcv != null) {
            ColorDecoder bgc = (ColorDecoder) bgcv.getColor();
            if (bgc != null) {
                builder.findCurrentPara().getProps().getBackground().getColorBackground().setValue(bgc);
                builder.findCurrentPara().getProps().getBackground().setBackPattern(0);
            }
        }

        HtmlTagAttribute classTagAtr = open.getAttribute("class");
        if (classTagAtr != null) {
            // The class value is trimmed and compared case-insensitively with each style name. The
            // first match sets the paragraph's style by id, and an unmatched class is ignored.
            String headerClass = ((HtmlClassAttribute)classTagAtr).getValue().trim();
            Collection styles = document.getHeader().styleCollection();
            if (styles != null) {
                Iterator iter = styles.iterator();
                while (iter.hasNext()) {
                    ParaStyle ps = (ParaStyle) iter.next();
                    if (headerClass.equalsIgnoreCase(ps.getName())) {
                        builder.findCurrentPara().getProps().setStyle(ps.getId());
                        break;
                    }
                }
            }
        }

        applyCurrentChar();
        applyCssAttributes(builder.findCurrentChar(), open.getCssAttributes());
        // Pushed after the paragraph's char is formatted. processParaClose pops it through
        // processInlineCloseTag, which checks the same CSS condition.
        pushOpenChar(open);
    }

    public void processSpanOpen(HtmlSpanOpenTag open) {

        // Only a span with a decodable background colour takes the colour path. If a colour
        // attribute exists but decodes to null, nothing is added or pushed.
        HtmlTagAttributeCollection spanAtt = open.getAttributes();
        BackgroundColorStyleProperty bgcpsp = (BackgroundColorStyleProperty) open.getCssAttributes().
                getAttribute("background-color");
        HasColor bgcv = bgcpsp;        
        if (bgcv == null)
            bgcv = (HtmlBgcolorAttribute) spanAtt.getAttribute("bgcolor");
        if (bgcv != null) {
            ColorDecoder bgc = (ColorDecoder) bgcv.getColor();
            if (bgc != null) {
                RgbColor bgcolor = new RgbColor(bgc.getRed(), bgc.getGreen(), bgc.getBlue());
                applyAlteration(new BgcolorSetAlterMethod(open, bgcolor), open);
                // A plain entry is pushed even without CSS attributes. processInlineCloseTag pops
                // for a span that has a bgcolor attribute, but a colour given only through CSS
                // takes the CSS-attribute test there.
                pushPlainChar(open);
            }
        }
        else
            processGenericOpenTag(open);
    }

    public void processStrikeOpen(HtmlStrikeOpenTag open) {
        applyAlteration(strikeOnMethod, open);
        pushPlainChar(open);
    }

    public void processStrongOpen(HtmlStrongOpenTag open) {
        applyBold(open);
        pushPlainChar(open);
    }

    public void processSubscriptOpen(HtmlSubscriptOpenTag open) {
        applyAlteration(subscriptOnMethod, open);
        pushPlainChar(open);
    }

    public void processSuperscriptOpen(HtmlSuperscriptOpenTag open) {
        applyAlteration(superscriptOnMethod, open);
        pushPlainChar(open);
    }

    public void processTableOpen(HtmlTableOpenTag open) {
        // Pending text is written before the table element, so it stays in the paragraph before
        // the table.
        flushPendingText();
        ensureBuilt();

        // createTable starts the table as auto width with auto fit on. The attributes below may
        // override this.
        ElementTable table = createTable();

        HtmlTagAttributeCollection tableAtt = open.getAttributes();
        HtmlTagAttribute borderTagAtr = tableAtt.getAttribute("border");
        if (borderTagAtr != null) {
            HtmlBorderAttribute ba = (HtmlBorderAttribute) borderTagAtr;
            int width = ba.getWidthTwips();
            // A non-zero border width gives all four outer edges type 1 at that width, plus the
            // inner horizontal and vertical lines, which are also black. A zero width keeps the
            // defaults.
            if (width != 0) {
                ElementTableProps props = table.getProps();
                props.getBorder().getLeft().setWidth(width);
                props.getBorder().getLeft().setType(1);
                props.getBorder().getRight().setWidth(width);
                props.getBorder().getRight().setType(1);
                props.getBorder().getTop().setWidth(width);
                props.getBorder().getTop().setType(1);
                props.getBorder().getBottom().setWidth(width);
                props.getBorder().getBottom().setType(1);
                props.getBorder().getHorizontal().setWidth(width);
                props.getBorder().getHorizontal().getColor().setValue(RgbColor.BLACK);
                props.getBorder().getHorizontal().setType(1);
                props.getBorder().getVertical().setWidth(width);
                props.getBorder().getVertical().getColor().setValue(RgbColor.BLACK);
                props.getBorder().getVertical().setType(1);
            }
        }

        HtmlTagAttribute widthTagAtr = tableAtt.getAttribute("width");
        if (widthTagAtr != null) {
            HtmlWidthAttribute wa = (HtmlWidthAttribute) widthTagAtr;
            String type = wa.getWidthType();
            // Absolute widths arrive in twips and get type 'd'. Percent widths are stored times
            // 50, so width="50%" becomes type 'p' with value 2500. Any other width type leaves the
            // type at 'a'.
            if ("width_twips".equals(type)) {
                int width = wa.getWidthTwips();
                table.getProps().getWidth().getType().setValue('d');
                table.getProps().getWidth().getWidth().setValue(width);
            }
            else if ("width_percent".equals(type)) {
                int percent = wa.getWidthPercent();
                table.getProps().getWidth().getType().setValue('p');
                table.getProps().getWidth().getWidth().setValue(percent*50);
            }   
        }

        WidthAttribute cssWidthAttr = (WidthAttribute)open.getCssAttributes().getAttribute("width");
        // The CSS width is read after the HTML width attribute, so it overwrites the attribute
        // when both are present.
        if (cssWidthAttr != null) {
            String type = cssWidthAttr.getWidthType();
            if ("width_twips".equals(type)) {
                int width = cssWidthAttr.getWidthTwips();
                table.getProps().getWidth().getType().setValue('d');
                table.getProps().getWidth().getWidth().setValue(width);
            }
            else if ("width_percent".equals(type)) {
                int percent = cssWidthAttr.getWidthPercent();
                table.getProps().getWidth().getType().setValue('p');
                table.getProps().getWidth().getWidth().setValue(percent*50);
            }   
        }
        // A table given a width keeps it: the layout fits only an auto fit table to its contents.
        table.getProps().getIsAutoFit().setValueNoDirty(table.getProps().getWidth().getType().getValue() == 'a');
    }

    public void processTableRowOpen(HtmlTableRowOpenTag open) {
        ensureBuilt();
        // ensureTable builds a table when none is current, so a row outside any table still gets
        // one.
        ensureTable();

        ElementTable table = builder.getCurrentTable();
        addEmptyRow(table);

        // Only the second and later rows can continue a merge, since the previous row is at index
        // numRows - 2.
        if (table.getNumRows() > 1) {
            // Leading cells of the previous row that continue a vertical merge
            // get matching cells at the start of the new row.
            ElementRow newRow = table.getLastRow();
            ElementRow currentRow = table.getRow(table.getNumRows() - 2);
            for (int m = 0; m < currentRow.getNumCells(); m++) {
                // Stop at the first cell that is not merged or ends its merge.
                if (!currentRow.getCell(m).isVertMerged() || currentRow.getCell(m).isLastVertMerged()) 
                    break;
                ElementCell currentRowCell = currentRow.getCell(m);
                // A child cell points to the cell that started the merge, so the new cell always
                // gets that first cell as its parent rather than an intermediate one.
                ElementCell cell = currentRowCell.getVertMergeParent();
                if (cell == null) 
                    cell = currentRowCell;

                ElementCell newCell = new ElementCell();
                newCell.setVertMergeParent(cell);
                // The continuation cell copies the parent's width type, its width unless auto, its
                // four borders and its horizontal span, so the merged block keeps one shape down
                // every row.
                char type = cell.getProps().getWidth().getType().getValue();
                newCell.getProps().getWidth().getType().setValue(type);
                if (type != 'a')
                    newCell.getProps().getWidth().getWidth().setValue(cell.getProps().getWidth().getWidth().getValue());
                newCell.getProps().getBorder().getLeft().assign(cell.getProps().getBorder().getLeft(), Property.MODE_ASSIGN);
                newCell.getProps().getBorder().getRight().assign(cell.getProps().getBorder().getRight(), Property.MODE_ASSIGN);
                newCell.getProps().getBorder().getTop().assign(cell.getProps().getBorder().getTop(), Property.MODE_ASSIGN);
                newCell.getProps().getBorder().getBottom().assign(cell.getProps().getBorder().getBottom(), Property.MODE_ASSIGN);
                newRow.addCell(newCell);

                if (cell.getNumHorzMerge() > 1)
                    newCell.setNumHorzMerge(cell.getNumHorzMerge());
                // Example: a cell with rowspan 3 sits in row 0. When row 1 opens, numRows is 2 and
                // index is 0; 2 - 0 is not 3, so the new cell only points to its parent. When row
                // 2 opens, 3 - 0 equals 3 and the new cell is marked as the last of the merge.
                int numRowsSpanned = cell.getNumVertMerged();
                int index = table.getRowContainingCell(cell);
                if (table.getNumRows() - index == numRowsSpanned)
                    newCell.setLastVertMerged(true);
            }
        }
    }

    public void processTableCellOpen(HtmlTableCellOpenTag open) {
        // ensureRow also builds a table and row when none is current, so a stray cell still lands
        // in a table.
        ensureRow();

        ElementRow row = builder.getCurrentRow();

        ElementCell cell = new ElementCell();
        // Cells start as auto width. The HTML width attribute and, later, the CSS width may change
        // this.
        cell.getProps().getWidth().getType().setValue('a');
        row.addCell(cell);

        // The enclosing table may have specified a border width that should be applied
        // to each of its cells.
        HtmlTableOpenTag table = findEnclosingTable(open);
        if (table != null) {
            // The border width comes from the nearest table tag above the cell. It sets the four
            // cell edges only, and a zero width leaves them unchanged.
            if (table.hasAttribute("border")) {
                HtmlBorderAttribute borderAttribute = (HtmlBorderAttribute) table.getAttribute("border");
                int width = borderAttribute.getWidthTwips();
                if (width != 0) {
                    ElementCellProps props = cell.getProps();
                    props.getBorder().getLeft().setWidth(width);
                    props.getBorder().getLeft().setType(1);
                    props.getBorder().getRight().setWidth(width);
                    props.getBorder().getRight().setType(1);
                    props.getBorder().getTop().setWidth(width);
                    props.getBorder().getTop().setType(1);
                    props.getBorder().getBottom().setWidth(width);
                    props.getBorder().getBottom().setType(1);
                }
            }
        }

        HtmlTagAttributeCollection tableCellAtt = open.getAttributes();
        HtmlTagAttribute colspanTagAtr;
        colspanTagAtr = tableCellAtt.getAttribute("colspan");
        if (colspanTagAtr != null) {
            // colspan and rowspan are stored as given. Row opening and propagateVerticalMerges
            // read them back as getNumHorzMerge and getNumVertMerged.
            cell.setNumHorzMerge(((HtmlColspanAttribute)colspanTagAtr).getSpanValue());
        }
        HtmlTagAttribute rowspanTagAtr = tableCellAtt.getAttribute("rowspan");
        if (rowspanTagAtr != null) {
            cell.setNumVertMerged(((HtmlRowspanAttribute)rowspanTagAtr).getSpanValue());
        }

        HtmlTagAttribute widthTagAtr = tableCellAtt.getAttribute("width");
        if (widthTagAtr != null) {
            HtmlWidthAttribute wa = (HtmlWidthAttribute) widthTagAtr;
            String type = wa.getWidthType();
            if ("width_twips".equals(type)) {
                int width = wa.getWidthTwips();
                cell.getProps().getWidth().getType().setValue('d');
                cell.getProps().getWidth().getWidth().setValue(width);
            }
            else if ("width_percent".equals(type)) {
                int percent = wa.getWidthPercent();
                cell.getProps().getWidth().getType().setValue('p');
                cell.getProps().getWidth().getWidth().setValue(percent*50);
            }
        }

        BackgroundColorStyleProperty bgcpsp = (BackgroundColorStyleProperty)open.getCssAttributes().
                getAttribute("background-color");
        // CSS background-color is preferred to the bgcolor attribute. The colour becomes the cell
        // background, with the pattern reset to 0.
        HasColor bgcv = bgcpsp;        
        if (bgcv == null)
            bgcv = (HtmlBgcolorAttribute)tableCellAtt.getAttribute("bgcolor");
        if (bgcv != null) {
            ColorDecoder bgc = (ColorDecoder) bgcv.getColor();
            if (bgc != null) {
                RgbColor bgcolor = new RgbColor(bgc.getRed(), bgc.getGreen(), bgc.getBlue());
                cell.getProps().getBackground().getColorBackground().setValue(bgcolor);
                cell.getProps().getBackground().setBackPattern(0);
            }
        }

        // Cells of the previous row that continue a vertical merge to the right
        // of this cell get matching cells in this row.
        propagateVerticalMerges(row, cell);

        // The cell's contents go into its body until the cell is closed.
        positionStack.push(builder);
        // The new builder writes into the cell body and starts from the outer builder's element
        // body index. processTableCellClose pops the saved builder, so content after a missing
        // cell close stays inside the cell.
        builder = new HtmlDocumentBuilder2(cell.getBody(), builder.getElementBodyIndex());

        // Pushed while the cell builder is current, so a char created here is based on the cell
        // body's current char or paragraph.
        pushOpenChar(open);

        WidthAttribute cssWidthAttr = (WidthAttribute)open.getCssAttributes().getAttribute("width");
        // The CSS width overwrites the HTML width attribute set above, as it does for tables.
        if (cssWidthAttr != null) {
            String type = cssWidthAttr.getWidthType();
            if ("width_twips".equals(type)) {
                int width = cssWidthAttr.getWidthTwips();
                cell.getProps().getWidth().getType().setValue('d');
                cell.getProps().getWidth().getWidth().setValue(width);
            }
            else if ("width_percent".equals(type)) {
                int percent = cssWidthAttr.getWidthPercent();
                cell.getProps().getWidth().getType().setValue('p');
                cell.getProps().getWidth().getWidth().setValue(percent*50);
            }
        }
    }

    private void propagateVerticalMerges(ElementRow row, ElementCell newCell) {
        // Runs only from the second row on. The previous row is the row just before the one being
        // filled.
        if (builder.getCurrentTable().getNumRows() > 1) {
            ElementTable table = builder.getCurrentTable();
            ElementRow currentRow = table.getRow(table.getNumRows() - 2);
            ElementCell precedingCell, currentRowCell;

            // The cell just added is the last one in the row. Its true column plus its span is the
            // first column to its right. For example, a cell at true column 1 with colspan 2 makes
            // m start at 3.
            int index = row.getTrueCol(row.getNumCells() - 1);
            int m = index + newCell.getNumHorzMerge();
            // Walks the previous row from that column. A continuation cell is added for each
            // column that starts a merge, or that continues a merge that has not ended; the walk
            // stops at the first column that does neither.
            while (m < currentRow.getTrueNumCells()) {
                currentRowCell = currentRow.getTrueCell(m);
                precedingCell = null;
                if (currentRowCell.isFirstVertMerged())
                    precedingCell = currentRowCell;
                else if (currentRowCell.isChildVertMerged() && !currentRowCell.isLastVertMerged())
                    precedingCell = currentRowCell.getVertMergeParent();

                if (precedingCell == null)
                    break;

                // add new cell matching precedingCell, aligned in right place
                ElementCell cell = new ElementCell();
                row.addCell(cell);
                cell.setVertMergeParent(precedingCell);
                int numRowsSpanned = precedingCell.getNumVertMerged();
                index = table.getRowContainingCell(precedingCell);
                // Same last-row test as in processTableRowOpen: the merge ends where the row count
                // since the parent's row equals the parent's rowspan.
                if (table.getNumRows() - index == numRowsSpanned)
                    cell.setLastVertMerged(true);
                char type = precedingCell.getProps().getWidth().getType().getValue();
                cell.getProps().getWidth().getType().setValue(type);
                if (type != 'a')
                    cell.getProps().getWidth().getWidth().setValue(precedingCell.getProps().getWidth().getWidth().getValue());
                cell.getProps().getBorder().getLeft().assign(precedingCell.getProps().getBorder().getLeft(), Property.MODE_ASSIGN);
                cell.getProps().getBorder().getRight().assign(precedingCell.getProps().getBorder().getRight(), Property.MODE_ASSIGN);
                cell.getProps().getBorder().getTop().assign(precedingCell.getProps().getBorder().getTop(), Property.MODE_ASSIGN);
                cell.getProps().getBorder().getBottom().assign(precedingCell.getProps().getBorder().getBottom(), Property.MODE_ASSIGN);

                if (precedingCell.getNumHorzMerge() > 1)
                    cell.setNumHorzMerge(precedingCell.getNumHorzMerge());
                // Steps by the parent's span, so a merged cell two columns wide is matched once
                // and the walk jumps past both of its columns.
                m += precedingCell.getNumHorzMerge();
            }
        }
    }

    private HtmlTableOpenTag findEnclosingTable(HtmlTableCellOpenTag open) {
        HtmlTableOpenTag table = null;
        HtmlOpenTag parentOpen = open.getParentTag();
        // Walks the parent tags to the nearest table tag. Returns null when the cell has no table
        // ancestor, and then no table border is applied.
        while ((parentOpen != null) && (table == null)) {
            if (parentOpen instanceof HtmlTableOpenTag)
                table = (HtmlTableOpenTag) parentOpen;
            else
                parentOpen = parentOpen.getParentTag();
        }
        return table;
    }

    public void processUnderlineOpen(HtmlUnderlineOpenTag open) {
        // Underline uses the shared on method and a plain stack entry, like bold and italic.
        applyAlteration(underlineOnMethod, open);
        pushPlainChar(open);
    }

    public void processUnorderedListOpen(HtmlUnorderedListOpenTag open) {
        // Nothing is added to the body. The push happens only with CSS attributes, matching
        // processUnorderedListClose.
        ensureBuilt();
        pushOpenChar(open);
    }

    public void processSelfContained(HtmlSelfContainedTag e) {
        // Only flushes pending text. The tag itself adds nothing to the document.
        flushPendingText();
    }

    public void processBreak(HtmlBreakTag e) {
        // Text is flushed first so the line break lands after it, not before it.
        flushPendingText();
        builder.addElement(new ElementEoln(1));
    }

    public void processImage(HtmlImageTag e) {
        flushPendingText();

        ensurePara();

        // The character element is made before loading, so it exists even when the image fails and
        // alt text is used instead.
        ensureCharFor(e, true);

        HtmlTagAttribute srcTagAtr = e.getAttribute("src");
        if (srcTagAtr != null) {
            String fileName = ((HtmlSrcAttribute)srcTagAtr).getValue();
            try {
                // ImageLoader reads the name as a url, a resource or file, or a data uri.
                byte[] data = ImageLoader.loadBytes(fileName);

                int defaultDpiX = 96;
                int defaultDpiY = 96;
                // The 96 dpi defaults are passed to the header reader. The code below also falls
                // back to them when a dpi of -1 comes back.
                ImageInfo bi = ImageHandler.readBitmapHeader(data, 0, defaultDpiX, defaultDpiY);

                ElementPict rt = new ElementPict();
                DocHeader h = document.getHeader();
                // The bytes are stored in the header's picture table, and the element keeps the
                // returned index plus the next picture number.
                rt.setImageIndex(h.addPicture(null, bi.getFormat(), data));
                rt.setNum(h.nextPictNum());
                rt.setLegit(true);
                rt.setPixelWidth(bi.getSizeX());
                rt.setPixelHeight(bi.getSizeY());

                // Assume 96 dpi if dpi is unspecified.
                int dpiX = bi.getDpiX() == -1 ? defaultDpiX : bi.getDpiX();
                int dpiY = bi.getDpiY() == -1 ? defaultDpiY : bi.getDpiY();
                // Size in twips is pixels * 1440 / dpi, truncated by integer division. For
                // example, 192 pixels at 96 dpi gives 2880.
                rt.getWidth().setValue(rt.getPixelWidth() * 1440 / dpiX);
                rt.getHeight().setValue(rt.getPixelHeight() * 1440 / dpiY);

                builder.addElement(rt);
            }
            catch (Exception ex) {
                // If we cannot read in the given image, then use the
                // alt tag.
                HtmlTagAttribute altTagAtr = e.getAttribute("alt");
                // Without usable alt text, a failed image leaves only the character element added
                // above. processText adds the alt text like any other text.
                if (altTagAtr != null) {
                    String alt = ((HtmlAltAttribute)altTagAtr).getValue();
                    if (alt != null)
                        processText(new HtmlTextElement(alt));
                }
            }
        }
    }

    public void processGenericCloseTag(HtmlCloseTag close) {
        // Closes with no dedicated handler, outside formatTags, only end the pending text run.
        flushPendingText();
    }

    public void processAnchorClose(HtmlAnchorCloseTag close) {
        flushPendingText();

        HtmlOpenTag open = close.getOpenTag();  // may be null
        CssAttributeCollection tagAtt = null;
        if (open != null) {
            tagAtt = open.getCssAttributes();
            // The anchor's CSS format is restored only when the open tag is known and had CSS
            // attributes.
            if (tagAtt.getNumAttrs() > 0)
                applyAlteration(new CatchAllOffAlterMethod(close), close);            
        }

        String href = null;
        HtmlTagAttribute hrefTagAtr = open == null ? null : open.getAttribute("href");
        if (hrefTagAtr != null)
            href = ((HtmlHrefAttribute)hrefTagAtr).getValue();
        // A link end is added for a non-empty href, or whenever elementFinder finds a link. So an
        // anchor close with no known open tag can still end a link.
        if (((href != null) && (href.length() > 0)) || (elementFinder.findLink() != null)) {
            ElementLinkEnd linkEnd = new ElementLinkEnd();
            builder.addElement(linkEnd);
        }
    }

    public void processBoldClose(HtmlBoldCloseTag close) {
        // Bold off restores the snapshot saved under "b" and then clears bold, so the cleared flag
        // wins over the restored copy.
        applyBoldOff(close);
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processDivClose(HtmlDivCloseTag close) {
        HtmlDivOpenTag open = (HtmlDivOpenTag) close.getOpenTag();
        // The pop happens only when the div had CSS attributes, matching pushOpenChar in
        // processDivOpen.
        if (!charStack.isEmpty() && open != null && open.getCssAttributes().getNumAttrs() > 0)
            charStack.pop();
        if (open != null) {
            CssAttributeCollection tagAtt = open.getCssAttributes();
            if (tagAtt.getNumAttrs() > 0)
                applyAlteration(new CatchAllOffAlterMethod(close), close);
        }
    }

    public void processEmphasisClose(HtmlEmphasisCloseTag close) {
        // Shares the italic off method, so an em close restores the "i" snapshot and clears
        // italic.
        applyAlteration(italicOffMethod, close);
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processFontClose(HtmlFontCloseTag close) {
        // Font off only restores the "font" snapshot. It sets no attribute of its own.
        applyAlteration(fontOffMethod, close);
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processHeadingClose(HtmlHeadingCloseTag close) {
        // Restores using the heading's close tag name. The stack pops only when the heading had
        // CSS attributes, matching pushOpenChar in processHeadingOpen.
        applyAlteration(new HeadingOffAlterMethod(close), close);
        if (!charStack.isEmpty() && close.getOpenTag() != null && close.getOpenTag().getCssAttributes().getNumAttrs() > 0)
            charStack.pop();
    }

    public void processItalicClose(HtmlItalicCloseTag close) {
        applyAlteration(italicOffMethod, close);
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processOrderedListClose(HtmlOrderedListCloseTag close) {
        ensureBuilt();

        // Pops only for a list whose open tag had CSS attributes, matching processOrderedListOpen.
        if (!charStack.isEmpty() && close.getOpenTag() != null && close.getOpenTag().getCssAttributes().getNumAttrs() > 0)
            charStack.pop();
    }

    public void processParaClose(HtmlParaCloseTag close) {
        ensureBuilt();

        // Reuses the inline close logic for the stack pop and the restoring char. applyAlteration
        // flushes text before adding that char, so the flush below has work only when no restoring
        // char was added.
        processInlineCloseTag(close);

        flushPendingText();
    }

    public void processSpanClose(HtmlSpanCloseTag close) {
        processInlineCloseTag(close);
    }

    public void processStrikeClose(HtmlStrikeCloseTag close) {
        applyAlteration(strikeOffMethod, close);
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processStrongClose(HtmlStrongCloseTag close) {
        applyBoldOff(close);
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processSubscriptClose(HtmlSubscriptCloseTag close) {
        applyAlteration(subscriptOffMethod, close);
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processSuperscriptClose(HtmlSuperscriptCloseTag close) {
        applyAlteration(superscriptOffMethod, close);
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processTableClose(HtmlTableCloseTag close) {
        flushPendingText();

        // Cells in the last row do not start a vertical merge.
        ElementTable table = builder.getCurrentTable();
        // Once the table ends, no row follows the last one. So a cell there marked as starting a
        // vertical merge has its rowspan reset to 0.
        if ((table != null) && (table.getNumRows() > 0)) {
            ElementRow lastRow = table.getLastRow();
            for (int m = 0; m < lastRow.getNumCells(); m++) {
                ElementCell cell = lastRow.getCell(m);
                if (cell.isFirstVertMerged())
                    cell.setNumVertMerged(0);
            }
        }
    }

    public void processTableRowClose(HtmlTableRowCloseTag close) {
        // Only ends the pending text run. The current row stays until another row opens.
        flushPendingText();
    }

    public void processTableCellClose(HtmlTableCellCloseTag close) {
        ensureBuilt();

        // Text is flushed into the cell body before the outer builder comes back, so it stays in
        // the cell.
        flushPendingText();

        builder = positionStack.pop();

        // Pops whenever the stack is non-empty, whether or not the cell open pushed an entry.
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processUnderlineClose(HtmlUnderlineCloseTag close) {
        applyAlteration(underlineOffMethod, close);
        if (!charStack.isEmpty())
            charStack.pop();
    }

    public void processUnorderedListClose(HtmlUnorderedListCloseTag close) {
        ensureBuilt();
        // Pops only when the list's open tag had CSS attributes, the same condition as
        // pushOpenChar in processUnorderedListOpen.
        if (!charStack.isEmpty() && close.getOpenTag() != null && close.getOpenTag().getCssAttributes().getNumAttrs() > 0)
            charStack.pop();
    }

    public void processText(HtmlTextElement text) {
        // Text marked to render on a new line first ends the previous run and puts a line break in
        // front of it.
        if (text.isRenderOnNewLine()) {
            flushPendingText();

            // A trailing character that does not directly follow a paragraph is
            // replaced by a line break; otherwise a line break is added.
            if (builder.hasElements() && (builder.peekElement() instanceof ElementChar)) {
                if (!(builder.elementAt(builder.elementCount() - 2) instanceof ElementPara))
                    builder.replaceLast(new ElementEoln(1));
            }
            else
                builder.addElement(new ElementEoln(1));
        }

        // A character element is ensured so that text always follows a format element, taking the
        // stacked format when a new one is made.
        ensureChar();

        // Whitespace is collapsed before entities are unescaped, so a character written as an
        // entity is not merged into the spaces around it. For example, "a \n\t b" becomes "a b".
        String processedText = collapseWhitespace(text.getText());
        processedText = LocaleText.unescapeHtml(processedText);
        builder.appendText(processedText);
    }

    public void prepareBody() {
        // Makes sure the header defaults exist and writes any pending text. It can be called even
        // when no tag has triggered building yet.
        ensureBuilt();

        flushPendingText();
    }

    @Override
    public String toString() {
        // Debug dump of the body as an indented tree that shows tables, rows and cells.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Doc\n");
        appendTree(buffer, document.bodyListIterator(), 0);
        return buffer.toString();
    }

    private HtmlChar pushOpenChar(HtmlOpenTag open) {
        // Pushes only for tags with CSS attributes, and returns null otherwise. Each close handler
        // pops under the same condition, keeping the stack aligned with the open tags.
        CssAttributeCollection tagAtt = open.getCssAttributes();
        if (tagAtt.getNumAttrs() > 0) {
            HtmlChar charvar = createOpenChar(open);
            // The new entry starts from the enclosing entry's format and then gets this tag's CSS,
            // so nested tags inherit and override.
            applyPendingChar(charvar);
            applyCssAttributes(charvar, open.getCssAttributes());
            charStack.push(charvar);
            return charvar;
        }
        return null;
    }

    private void pushPlainChar(HtmlOpenTag open) {
        // Always pushes, based on the builder's current char. Used by tags whose close handlers
        // pop unconditionally.
        HtmlChar toPush = new HtmlChar(builder.findCurrentChar(), open);
        charStack.push(toPush);
    }

    private HtmlChar createOpenChar(HtmlOpenTag open) {
        ElementChar character = builder.findCurrentChar();
        // With no current char, the entry is based on the current paragraph. When there is no
        // paragraph either, it is based on a new paragraph that is never added to the body.
        if (character == null) {
            ElementPara para = builder.findCurrentPara();
            if (para == null)
                para = new ElementPara(document.getHeader());
            return new HtmlChar(para, open);
        }
        return new HtmlChar(character, open);
    }

    private void applyCurrentChar() {
        // Copies the stacked format onto whatever char the builder reports as current.
        applyPendingChar(builder.findCurrentChar());
    }

    private void applyPendingChar(ElementChar target) {
        HtmlChar openChar = null;
        // An empty stack leaves the target unchanged. Otherwise every property of the top entry is
        // assigned onto the target.
        if (!charStack.isEmpty())
            openChar = charStack.peek();
        if (openChar != null)
            target.assign(openChar, Property.MODE_ASSIGN);
    }

    private void applyCssAttributes(ElementChar character, CssAttributeCollection attributes) {
        // Only colour, font family and font size are acted on. Other CSS properties are skipped
        // here, although they still count towards the attribute totals that decide pushes and
        // pops.
        for (int m = 0; m < attributes.getNumAttrs(); m++) {
            StyleAttribute attr = attributes.getAttribute(m);
            if (attr instanceof ColorStyleProperty)
                applyColorAttribute(character, (ColorStyleProperty) attr);
            if (attr instanceof FontFamilyCssAttribute)
                applyFontFamily(character, (FontFamilyCssAttribute) attr);
            if (attr instanceof FontSizeStyleAttribute)
                applyFontSize(character, (FontSizeStyleAttribute) attr);
        }
    }

    private void applyColorAttribute(ElementChar character, ColorStyleProperty prop) {
        // A null decoded colour leaves the char's fore colour unchanged.
        ColorDecoder fontColor = prop.getColor();
        if (fontColor != null)
            character.getForeColor().setValue(new RgbColor(fontColor.getRed(),
                    fontColor.getGreen(), fontColor.getBlue()));
    }

    private void applyFontFamily(ElementChar character, FontFamilyCssAttribute attribute) {
        applyFontFace(character, attribute.getFontFamily());
    }

    private void applyFontFace(ElementChar character, String family) {
        // Keeps only the first family in a list and strips quotes. For example, " 'My Font',
        // serif" becomes My Font. A null family becomes an empty name.
        family = family == null ? "" : family.trim();
        if (family.indexOf(',') != -1)
            family = family.substring(0, family.indexOf(',')).trim();
        family = TextUtil.replaceAllLiteral(family, "\"", "");
        family = TextUtil.replaceAllLiteral(family, "'", "");
        FontAttributes font = new FontAttributes();
        font.setName(family);
        // The font is registered in the header when new, and region 0 of the char then names it.
        document.getHeader().addImportFontIfNew(font);
        character.getFont().getFont(0).setValue(font.getName());
    }

    private void applyFontSize(ElementChar character, FontSizeStyleAttribute attribute) {
        // The size is truncated to an int and set for region 0 only.
        int size = (int)attribute.getFontSize();
        character.getFontSizeByRegion(0).setValue(size);
    }

    private String collapseWhitespace(String text) {
        // A null or empty string comes back unchanged.
        if ((text == null) || (text.length() < 1))
            return text;

        StringBuffer buffer = new StringBuffer();
        for (int m = 0; m < text.length(); m++) {
            char code = text.charAt(m);
            // Runs of whitespace collapse to a single space.
            if (Character.isWhitespace(code)) {
                // Leading whitespace also becomes one space, since an empty buffer accepts it.
                // Character.isWhitespace does not count the no-break space, so that character is
                // kept as it is.
                if ((buffer.length() == 0) || !Character.isWhitespace(buffer.charAt(buffer.length() - 1)))
                    buffer.append(' ');
            }
            else
                buffer.append(code);
        }
        return buffer.toString();
    }

    private void appendTree(StringBuffer buffer, ListIterator iter, int depth) {
        // Each depth level adds a nine-character prefix. Only tables are descended into: each row
        // and cell gets its own line, and a non-empty cell body recurses one level deeper.
        StringBuffer prefix = new StringBuffer();
        prefix.append(" ");
        for (int m = 0; m < depth; m++)
            prefix.append("|  |  |  ");
        String str = prefix.toString();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            buffer.append(str + "+-" + element.getClass().getName() + "\n");
            if (element instanceof ElementTable) {
                ElementTable table = (ElementTable) element;
                if (table.getNumRows() > 0) {
                    for (int m = 0; m < table.getNumRows(); m++) {
                        buffer.append(str + "|  +-ElementRow\n");
                        ElementRow row = table.getRow(m);
                        if (row.getNumCells() > 0) {
                            for (int n = 0; n < row.getNumCells(); n++) {
                                buffer.append(str + "|  |  +-ElementCell\n");
                                ElementCell cell = row.getCell(n);
                                if (cell.getBody().size() > 0)
                                    appendTree(buffer, cell.getBody().listIterator(), depth + 1);
                            }
                        }
                    }
                }
            }
        }
    }

    private void ensureTable() {
        ensureBuilt();
        // Also runs ensureBuilt, so the defaults exist before any table content.
        if (builder.getCurrentTable() == null)
            createTable();
    }

    private void ensureRow() {
        ensureTable();
        // A row is added to the current table only when the builder has no current row.
        if (builder.getCurrentRow() == null)
            addEmptyRow(builder.getCurrentTable());
    }

    private ElementTable createTable() {
        ElementTable table = new ElementTable();
        // Tables start auto-fit with auto width. processTableOpen may change both after reading
        // width attributes.
        table.getProps().getIsAutoFit().setValueNoDirty(true);
        table.getProps().getWidth().getType().setValue('a');
        builder.addElement(table);
        // Returns the table the builder reports as current after adding it, not the local object
        // directly.
        return builder.getCurrentTable();
    }

    private void addEmptyRow(ElementTable table) {
        ElementRow row = new ElementRow();
        // Every row starts with auto width.
        row.getProps().getWidth().getType().setValue('a');
        table.addRow(row);
    }

    private void ensureChar() {
        // No tag is recorded on a char made this way. The stacked format is applied when one is
        // created.
        ensureCharFor(null, true);
    }

    private void applyAlteration(CharAlterMethod method, HtmlTag tag) {
        // The target starts from the current char or paragraph, then takes the stacked format. The
        // method's apply then saves a snapshot before changing one attribute, so the snapshot
        // includes inherited formatting. Only then is the char added, and open tags apply their
        // own CSS last.
        HtmlChar target = createCharFor(tag);
        applyPendingChar(target);
        method.apply(target);
        addCharElement(target);
        if (tag instanceof HtmlOpenTag)
            applyCssAttributes(target, tag.getCssAttributes());
    }

    private void applyBold(HtmlOpenTag tag) {
        // Bold and strong share this path, both saving under "b".
        applyAlteration(boldOnMethod, tag);
    }

    private void applyBoldOff(HtmlCloseTag tag) {
        applyAlteration(boldOffMethod, tag);
    }

    private HtmlChar createCharFor(HtmlTag tag) {
        // Flushing first means the text typed so far keeps the old format. A paragraph is ensured
        // so the char has one to start from.
        ensureBuilt();

        flushPendingText();

        ensurePara();

        if (builder.findCurrentChar() != null)
            return new HtmlChar(builder.findCurrentChar(), tag);
        return new HtmlChar(builder.findCurrentPara(), tag);
    }

    private void addCharElement(ElementChar rt) {
        // Adds the char directly through the current builder, which may be a cell body.
        builder.addElement(rt);
    }

    private void startParagraph(HtmlOpenTag open, boolean addCr) {
        // Every caller here passes false, so fixLoneChar is not called from this class.
        if (addCr)
            builder.fixLoneChar();

        // The paragraph is followed at once by its own char tagged with the open tag, so text in
        // it has a format element to follow.
        ElementPara para = new ElementPara(document.getHeader());
        builder.addElement((Element) para);

        HtmlChar newChar = new HtmlChar(para, open);
        builder.addElement(newChar);
    }

    private void ensurePara() {
        // Adds a paragraph only when the builder has none, so repeated calls add at most one.
        if (builder.findCurrentPara() == null) {
            ElementPara para = new ElementPara(document.getHeader());
            builder.addElement((Element) para);
        }
    }

    private void ensureCharFor(HtmlTag tag, boolean applyPendingStyle) {
        ensurePara();
        // Returns early when a char already exists, so the stacked format is not applied again.
        if (builder.findCurrentChar() != null)
            return;

        HtmlChar newChar = new HtmlChar(builder.findCurrentPara(), tag);
        builder.addElement(newChar);
        if (applyPendingStyle)
            applyCurrentChar();
    }

    private int listDepth(HtmlListItemOpenTag e) {
        // Counts ul and ol ancestors minus one. An item inside a single list gets depth 0, and one
        // in a list nested in another gets 1. An item with no list ancestor also gets 0.
        int count = -1;
        HtmlOpenTag open = e.getParentTag();
        while (open != null) {
            if (open.getTagName().equals("ul") || open.getTagName().equals("ol"))
                count++;
            open = open.getParentTag();
        }
        if (count == -1)
            count = 0;
        return count;
    }

    private void initDocument(DocHeader blankHeader, ElementPara para, ElementChar pd) {
        // A null header gives a default Document, otherwise the given header is used. The template
        // format is set to HTML either way.
        if (blankHeader == null)
            document = new Document();
        else
            document = new Document(blankHeader);
        document.getHeader().setTemplateFormat(ProcessReport.TEMPLATE_TYPE_HTML);
        builder = new HtmlDocumentBuilder2(document.getBody(), 0);
        if (para != null) {
            // With a starting paragraph the defaults are added at once, before the duplicated
            // paragraph and char are added to the body.
            markBuilt();
            builder.addElement((Element) para.duplicate(3, 0));
            if (pd != null)
                builder.addElement(new HtmlChar(pd.duplicate(3, 0), null));
        }
    }

    private void markBuilt() {
        // The header is marked complete before the default styles and lists are added.
        document.getHeader().headerComplete(true);
        addDefaultStyles();
        built = true;
    }

    private void addDefaultStyles() {
        // Style types 1 to 4 are added only when the header has no default style of that type yet.
        // The bullet list, numbered list and heading styles are added on every call.
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
        addBulletList();
        addNumberedList();
        for (int level = 1; level <= 6; level++)
            addHeadingStyle(level);
    }

    private void addHeadingStyle(int level) {
        ParaStyle style = new ParaStyle(getDocument());
        // Heading styles get their name from ParagraphStyleNames and their id from
        // HeadingStyleNames, the id that processHeadingOpen sets on heading paragraphs.
        style.setName(ParagraphStyleNames.HEADING_STYLE_NAMES[level]);
        style.setId(HeadingStyleNames.HEADING_NAMES[level]);
        style.setStyleType(1);
        style.setDefaultStyle(false);
        style.setLegit();
        // Each level takes its character defaults from the matching heading open-tag class. A
        // level outside 1 to 6 would get none.
        switch (level) {
            case 1:
                HtmlH1OpenTag.applyDefaultStyleToChar(style.getChar());
                break;
            case 2:
                HtmlH2OpenTag.applyDefaultStyleToChar(style.getChar());
                break;
            case 3:
                HtmlH3OpenTag.applyDefaultStyleToChar(style.getChar());
                break;
            case 4:
                HtmlH4OpenTag.applyDefaultStyleToChar(style.getChar());
                break;
            case 5:
                HtmlH5OpenTag.applyDefaultStyleToChar(style.getChar());
                break;
            case 6:
                HtmlH6OpenTag.applyDefaultStyleToChar(style.getChar());
        }
        // Added through addImportStyle without the existing-style check that addDefaultStyle
        // makes.
        getDocument().getHeader().addImportStyle(style);
    }

    private void addDefaultStyle(String name, int type) {
        if (getDocument().getHeader().getDefStyle(type) == null) {
            ParaStyle style = new ParaStyle(getDocument());
            DebugTrace.trace();
            style.setName(name);
            style.setStyleType(type);
            style.setDefaultStyle(true);
            style.setLegit();

            final int FONT_SIZE_LATIN = 0;
            final int FONT_SIZE_FE = 2;

            int size = 24;
            // Regions 0 and 2 both get size 24. Region 1 is not set here.
            style.getChar().getFontSizeByRegion(FONT_SIZE_LATIN).setValue(size);
            style.getChar().getFontSizeByRegion(FONT_SIZE_FE).setValue(size);

            int font = 0;
            // The style's font is the header's first font entry. If the header has no
            // FontAttributes for that name, fontAttributesFor creates and imports one.
            String name2 = document.getHeader().getCharProps().getFont().getFont(font).getValue();
            DebugTrace.traceIf(name2 == null);
            FontAttributes fa = document.getHeader().getFont(name2);
            if (fa == null)
                fa = fontAttributesFor(name2);
            style.getChar().getFont().getFont(font).setValue(fa.getName());
            getDocument().getHeader().addStyle(style);
        }
    }

    private FontAttributes fontAttributesFor(String name) {
        // Charset starts at 0. Only the Symbol and MS Mincho branches change it.
        FontAttributes font = new FontAttributes();
        font.setName(name);
        font.setCharset(0);

        if (name.equals("Times New Roman")) {
            font.setFamily(6);
            font.setPitch(2);
        }
        else if (name.equals("Arial")) {
            font.setFamily(4);
            font.setPitch(2);
        }
        else if (name.equals("Courier New")) {
            font.setFamily(3);
            font.setPitch(1);
        }
        else if (name.equals("Symbol")) {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharset(2);
        }
        else if (name.equals("MS Mincho")) {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharset(128);
        }
        else {
            font.setFamily(4);
            font.setPitch(2);
        }
        // Returns whatever addImportFont gives back for the font built here.
        font = document.getHeader().addImportFont(font);
        return font;
    }

    private void addBulletList() {
        DocHeader header = document.getHeader();

        ParaListIndex listIndex = new ParaListIndex();
        // Index 2 with id 1 is the list index that processListItemOpen uses by default for
        // bulleted items.
        listIndex.setIndex(2);
        listIndex.setId(1);
        listIndex.setLegit();
        header.addListIndex(listIndex);

        ParaList list = new ParaList();
        list.setId(1);
        list.setListType(2);
        list.setLegit();
        header.addList(list);

        ParaSubList subList;
        // Nine levels, 0 to 8. Level 0 gets first 360 and left 720, and level 8 gets first 3240
        // and left 3600. List items still set their paragraph indents directly in
        // processListItemOpen.
        for (int level = 0; level < 9; level++) {
            subList = new ParaSubList(header, level);
            subList.setTemplateId(58320 + level);
            subList.getNumFmt().setValue(1);
            subList.setBullet("\u2022");
            int indent = 360 * (level + 1);
            int leftIndent = indent + 360;
            subList.getIndent().getFirst().setValue(indent);
            subList.getIndent().getLeft().setValue(leftIndent);
            list.addSublist(subList);
        }
    }

    private void addNumberedList() {
        DocHeader header = document.getHeader();

        ParaListIndex listIndex = new ParaListIndex();
        // Index 40 with id 30 is what processOrderedListOpen duplicates for each outermost ordered
        // list.
        listIndex.setIndex(40);
        listIndex.setId(30);
        listIndex.setLegit();
        header.addListIndex(listIndex);

        ParaList list = new ParaList();
        list.setId(30);
        list.setListType(2);
        list.setLegit();
        header.addList(list);

        ParaSubList subList;
        // Same nine levels and indents as the bullet list, with template ids from 68320 and a "1."
        // bullet text.
        for (int level = 0; level < 9; level++) {
            subList = new ParaSubList(header, level);
            subList.setTemplateId(68320 + level);
            subList.getNumFmt().setValue(2);
            subList.setBullet("1.");
            // Each level's numbers array holds a single 0.
            int[] staart = new int[1];
            staart[0] = 0;
            subList.setNumbers(staart);
            int indent = 360 * (level + 1);
            int leftIndent = indent + 360;
            subList.getIndent().getFirst().setValue(indent);
            subList.getIndent().getLeft().setValue(leftIndent);
            list.addSublist(subList);
        }
    }

    private void flushPendingText() {
        // Does nothing when no text is pending, so callers may flush freely before adding
        // elements.
        if (!builder.hasText())
            return;
        builder.flushText();
    }

    /**
     * Stack of the character formats opened by tags.
     */
    private class HtmlCharStack {

        /**
         * A raw Stack holding only HtmlChar entries. Stack.pop and peek throw EmptyStackException
         * when empty, which is why every caller checks isEmpty first.
         */
        private Stack stack;

        public HtmlCharStack() {
            stack = new Stack();
        }

        public void push(HtmlChar hc) {
            stack.push(hc);
        }

        public boolean isEmpty() {
            return stack.isEmpty();
        }

        public HtmlChar pop() {
            return (HtmlChar)stack.pop();
        }

        public HtmlChar peek() {
            return (HtmlChar)stack.peek();
        }
    }

    private interface CharAlterMethod {

        /**
         * Changes one char in place. applyAlteration calls it after the stacked format has been
         * copied onto the char.
         */
        void apply(ElementChar chr);
    }

    private abstract class CharOffAlterMethod implements CharAlterMethod {

        /**
         * When a format char is found, all of its properties are copied onto the closing char.
         * Subclasses then clear their own attribute, so the cleared value wins over the copy.
         */
        public void applyOff(ElementChar thisChar, String name) {
            ElementChar formatChar = null;
            ElementChar opposite;
            // Restores the format saved for this tag name, if one can be found.
            if (!builder.hasPreFormat(name)) {
                opposite = builder.popPreFormat(name);
                formatChar = opposite;
            }
            else if (builder.getElementBodyIndex() == 0)
                formatChar = elementFinder.findCharByCreatorTag(name);
            if (formatChar != null)
                thisChar.assign(formatChar, Property.MODE_ASSIGN);
        }
    }

    private abstract class CharOnAlterMethod implements CharAlterMethod {

        public void applyOn(ElementChar thisChar, String name) {
            // Saves a copy of the char, as it stands before the subclass changes it, under the tag
            // name. The matching off method can then restore that state.
            builder.pushPreFormat(name, new ElementChar(thisChar));
        }
    }

    private class BgcolorSetAlterMethod extends CharOnAlterMethod {

        private HtmlOpenTag tag;
        private RgbColor color;

        public BgcolorSetAlterMethod(HtmlOpenTag tag, RgbColor color) {
            super();
            this.tag = tag;
            this.color = color;
        }

        @Override
        public void apply(ElementChar chr) {
            // Saves under the tag's name, then sets only the back colour.
            applyOn(chr, tag.getTagName());
            chr.getBackColor().setValue(color);
        }
    }

    private class CatchAllOnAlterMethod extends CharOnAlterMethod {

        private HtmlOpenTag tag;

        public CatchAllOnAlterMethod(HtmlOpenTag tag) {
            super();
            this.tag = tag;
        }

        @Override
        public void apply(ElementChar chr) {
            // Only saves the snapshot. The tag's formatting comes from the CSS that
            // applyAlteration applies afterwards.
            applyOn(chr, tag.getTagName());
        }
    }

    private class CatchAllOffAlterMethod extends CharOffAlterMethod {

        private HtmlCloseTag tag;

        public CatchAllOffAlterMethod(HtmlCloseTag tag) {
            super();
            this.tag = tag;
        }

        @Override
        public void apply(ElementChar chr) {
            // Restores using the close tag's name, which pairs it with the snapshot saved by the
            // catch-all or background on method.
            applyOff(chr, tag.getTagName());
        }
    }

    private class BoldOnAlterMethod extends CharOnAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOn(chr, "b");
            // Only region 0 is set bold.
            chr.getBoldByRegion(0).setValue(true);
        }
    }

    private class BoldOffAlterMethod extends CharOffAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOff(chr, "b");
            chr.getBoldByRegion(0).setValue(false);
        }
    }

    private class FontOnAlterMethod extends CharOnAlterMethod {

        private HtmlFontOpenTag fontTag;

        public FontOnAlterMethod(HtmlFontOpenTag fontTag) {
            super();
            this.fontTag = fontTag;
        }

        @Override
        public void apply(ElementChar chr) {
            // Saves under "font" before applying the colour, size and face attributes, each of
            // which is optional.
            applyOn(chr, "font");

            HtmlTagAttributeCollection fontAtt = fontTag.getAttributes();

            HtmlTagAttribute hta;
            hta = fontAtt.getAttribute("color");
            if (hta != null) {
                ColorDecoder color = ((HtmlColorAttribute)hta).getColor();
                if (color != null)
                    chr.getForeColor().setValue(color);
            }

            hta = fontAtt.getAttribute("size");
            if (hta != null) {
                // The size attribute's value in half points is truncated and set for region 0
                // only.
                int size = (int)((HtmlSizeAttribute)hta).getSizeInHalfPts();
                chr.getFontSizeByRegion(0).setValue(size);
            }

            hta = fontAtt.getAttribute("face");
            if (hta != null) {
                String fontFace = ((HtmlFaceAttribute)hta).getValue();
                // The face goes through applyFontFace, so only the first listed family is kept and
                // it is registered in the header.
                applyFontFace(chr, fontFace);
            }
        }
    }

    private class HeadingOffAlterMethod extends CharOffAlterMethod {

        private HtmlHeadingCloseTag tag;

        public HeadingOffAlterMethod(HtmlHeadingCloseTag tag) {
            super();
            this.tag = tag;
        }

        @Override
        public void apply(ElementChar chr) {
            // Uses the close tag's name. processHeadingOpen adds its char without an alteration
            // method, so it saves no snapshot under that name.
            applyOff(chr, tag.getTagName());
        }
    }

    private class FontOffAlterMethod extends CharOffAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            // Only restores. It sets no font attribute itself.
            applyOff(chr, "font");
        }
    }

    private class ItalicOnAlterMethod extends CharOnAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOn(chr, "i");
            // Only region 0 is set italic. Emphasis shares this method.
            chr.getItalicByRegion(0).setValue(true);
        }
    }

    private class ItalicOffAlterMethod extends CharOffAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOff(chr, "i");
            // Clears italic for region 0 after restoring the "i" snapshot.
            chr.getItalicByRegion(0).setValue(false);
        }
    }

    private class StrikeOnAlterMethod extends CharOnAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOn(chr, "strike");
            // Sets strike-through to value 1, and the off method sets it back to 0.
            chr.getStrikeThrough().setValue(1);
        }
    }

    private class StrikeOffAlterMethod extends CharOffAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOff(chr, "strike");
            chr.getStrikeThrough().setValue(0);
        }
    }

    private class SubscriptOnAlterMethod extends CharOnAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOn(chr, "sub");
            // Subscript sets vertical alignment value 2, superscript sets 1, and both off methods
            // set 0. So closing either one clears both.
            chr.getVertAlign().setValue(2);
        }
    }

    private class SubscriptOffAlterMethod extends CharOffAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOff(chr, "sub");
            chr.getVertAlign().setValue(0);
        }
    }

    private class SuperscriptOnAlterMethod extends CharOnAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOn(chr, "sup");
            // Shares the vertical alignment property with subscript, so the later tag's value
            // replaces the earlier one.
            chr.getVertAlign().setValue(1);
        }
    }

    private class SuperscriptOffAlterMethod extends CharOffAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOff(chr, "sup");
            chr.getVertAlign().setValue(0);
        }
    }

    private class UnderlineOnAlterMethod extends CharOnAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOn(chr, "u");
            // Sets the underline type to 1, and the off method sets it back to 0.
            chr.getUnderline().getType().setValue(1);
        }
    }

    private class UnderlineOffAlterMethod extends CharOffAlterMethod {

        @Override
        public void apply(ElementChar chr) {
            applyOff(chr, "u");
            chr.getUnderline().getType().setValue(0);
        }
    }
}
