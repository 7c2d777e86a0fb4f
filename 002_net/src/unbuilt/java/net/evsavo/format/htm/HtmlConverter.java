/*
 * Converts a stream of parsed HTML nodes into a SubDocument made of paragraph, character, link,
 * picture and table elements, and can carry on the formatting of existing content passed to the
 * constructor. Callers feed each node to process, whose instanceof chain routes it to a handler.
 * Opening tags save character formatting and closing tags restore it, either on the builder's
 * per-tag stacks or on the four container stacks in stacksByTag. Text is buffered in the current
 * HtmlBodyBuilder and flushed before any structural element, and reset flushes whatever is left at
 * the end. Table cells swap in a builder for the cell body until their end tag, and header setup
 * (styles, fonts, bullet and numbered lists) runs lazily, once, through ensureLegit.
 */
package net.evsavo.format.htm;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Stack;

import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.FontInfo;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListIndexEntry;
import net.evsavo.document.ListLevel;
import net.evsavo.document.Style;
import net.evsavo.document.SubDocument;
import net.evsavo.document.ThemeColor;
import net.evsavo.env.Trace;
import net.evsavo.env.UrlCodec;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StreamReader;

/**
 * All handlers share the current builder, the container stacks and the builder's per-tag stacks,
 * so nodes must be processed in document order.
 */
class HtmlConverter
{
    /**
     * Shared on/off alterations without per-tag state; each on-method saves the character state
     * under its tag name and each off-method restores it, so one instance per kind serves every
     * tag. FontOnAlterMethod and the catch-all methods hold a tag and are created per call
     * instead.
     */
    private BoldOnAlterMethod boldOn;
    private BoldOffAlterMethod boldOff;
    private FontOffAlterMethod fontOff;
    private ItalicOnAlterMethod italicOn;
    private ItalicOffAlterMethod italicOff;
    private StrikeOnAlterMethod strikeOn;
    private StrikeOffAlterMethod strikeOff;
    private SubscriptOnAlterMethod subscriptOn;
    private SubscriptOffAlterMethod subscriptOff;
    private SuperscriptOnAlterMethod superscriptOn;
    private SuperscriptOffAlterMethod superscriptOff;
    private UnderlineOnAlterMethod underlineOn;
    private UnderlineOffAlterMethod underlineOff;

	/**
	 * Result document; its header collects the styles, fonts, pictures, lists and hyperlinks
	 * registered during conversion.
	 */
	private SubDocument body;
    /**
     * Builder that receives elements; between processTd and processEndTd it is replaced by a
     * builder over the cell body.
     */
    private HtmlBodyBuilder builder;

    /**
     * Builders suspended while a cell body is being filled; processTd pushes and processEndTd
     * pops, so the two must stay balanced.
     */
    private TagStack        builderStack;
    /**
     * Maps the container names body, td, ul and ol to the stack of styled characters they opened;
     * applyStackedChars looks stacks up again by creator tag name, so the keys must match those
     * names.
     */
    private Hashtable        stacksByTag;

    /**
     * Index over the content passed to the constructor, used to find earlier formatting when a
     * stack is empty and the builder is in mode 0.
     */
    private ElementLookup elementLookup;
    /**
     * Set once setupDocument has normalized the header and added default styles and lists.
     */
    private boolean         legit;

    /**
     * The last paragraph and character of the existing content seed the new document, so converted
     * HTML continues with their formatting; with a null list the document starts empty and setup
     * waits for the first ensureLegit.
     */
    public HtmlConverter(DocumentSettings header, LinkedList body)
            throws HtmlParseException
    {
        this.elementLookup = new ElementLookup(body);
        ElementPara para = null;
        ElementChar charz = null;

        if (body != null)
        {
            para = HtmlBodyBuilder.lastParaIn(body);
            charz = HtmlBodyBuilder.lastCharIn(body);
        }

        initBody(header, para, charz);

        boldOn = new BoldOnAlterMethod();
        boldOff = new BoldOffAlterMethod();
        fontOff = new FontOffAlterMethod();
        italicOn = new ItalicOnAlterMethod();
        italicOff = new ItalicOffAlterMethod();
        strikeOn = new StrikeOnAlterMethod();
        strikeOff = new StrikeOffAlterMethod();
        subscriptOn = new SubscriptOnAlterMethod();
        subscriptOff = new SubscriptOffAlterMethod();
        superscriptOn = new SuperscriptOnAlterMethod();
        superscriptOff = new SuperscriptOffAlterMethod();
        underlineOn = new UnderlineOnAlterMethod();
        underlineOff = new UnderlineOffAlterMethod();
        this.builderStack = new TagStack();

        // Only these four containers keep their own stacks here; other styled inline tags use the
        // builder's per-tag stacks through the alter methods.
        this.stacksByTag = new Hashtable();
        stacksByTag.put("body", new HtmlCharStack("body"));
        stacksByTag.put("td", new HtmlCharStack("td"));
        stacksByTag.put("ul", new HtmlCharStack("ul"));
        stacksByTag.put("ol", new HtmlCharStack("ol"));
    }

    public SubDocument getDocument()
    {
        return body;
    }

    public boolean isLegit()
    {
        return legit;
    }

    /**
     * Repeated calls do nothing: legit is set by setupDocument and never cleared, so handlers can
     * call this freely before touching styles or lists.
     */
    public void ensureLegit()
    {
        if (!isLegit())
        {
            setupDocument();
        }
    }

    /**
     * Routes a node to its handler by runtime type; the first matching branch wins, so specific
     * tag classes must stay ahead of the general ContainerTag, AttributedTag and LeafTag checks.
     * The two generic inline branches fire only when the name is in TagLists.inlineTags, and a
     * node matching no branch is ignored.
     */
    public void process(ElementHolder node)
            throws HtmlParseException
    {
        if (node instanceof ATextElement)
        {
            processAnchor((ATextElement) node);
        }
        else if (node instanceof BodyTextElement)
        {
            processBodyText((BodyTextElement) node);
        }
        else if (node instanceof BoldElement)
        {
            processBoldElement((BoldElement) node);
        }
        else if (node instanceof EmphasisElement)
        {
            processEmphasisElement((EmphasisElement) node);
        }
        else if (node instanceof FontTag2)
        {
            processFontTag2((FontTag2) node);
        }
        else if (node instanceof ItalicElement)
        {
            processItalicElement((ItalicElement) node);
        }
        else if (node instanceof ListItemContainer)
        {
            processListItemContainer((ListItemContainer) node);
        }
        else if (node instanceof OlTag)
        {
            processOlTag((OlTag) node);
        }
        else if (node instanceof ParagraphContainer)
        {
            processParagraphContainer((ParagraphContainer) node);
        }
        else if (node instanceof StrikeElement)
        {
            processStrikeElement((StrikeElement) node);
        }
        else if (node instanceof StrongContainer)
        {
            processStrongContainer((StrongContainer) node);
        }
        else if (node instanceof SubTag2)
        {
            processSubTag2((SubTag2) node);
        }
        else if (node instanceof SupContainer)
        {
            processSupContainer((SupContainer) node);
        }
        else if (node instanceof HtmlTableTag)
        {
            processTable((HtmlTableTag) node);
        }
        else if (node instanceof HtmlTrTag)
        {
            processTr((HtmlTrTag) node);
        }
        else if (node instanceof HtmlTdTag)
        {
            processTd((HtmlTdTag) node);
        }
        else if (node instanceof UnderlineElement)
        {
            processUnderlineElement((UnderlineElement) node);
        }
        else if (node instanceof UlTag)
        {
            processUlTag((UlTag) node);
        }
        else if ((node instanceof ContainerTag) &&
                 TagLists.inlineTags.contains(((ContainerTag) node).getName()))
        {
            processContainer((ContainerTag) node);
        }
        else if (node instanceof BrTag)
        {
            processBr((BrTag) node);
        }
        else if (node instanceof ImgElement)
        {
            processImg((ImgElement) node);
        }
        else if (node instanceof AttributedTag)
        {
            processAttributedTag((AttributedTag) node);
        }
        else if (node instanceof AElement)
        {
            processAElement((AElement) node);
        }
        else if (node instanceof BoldTag)
        {
            processBoldTag((BoldTag) node);
        }
        else if (node instanceof EmTag)
        {
            processEmTag((EmTag) node);
        }
        else if (node instanceof FontTag)
        {
            processFontTag((FontTag) node);
        }
        else if (node instanceof ItalicTag)
        {
            processItalicTag((ItalicTag) node);
        }
        else if (node instanceof OlElement)
        {
            processOlElement((OlElement) node);
        }
        else if (node instanceof ParagraphTag)
        {
            processParagraphTag((ParagraphTag) node);
        }
        else if (node instanceof StrikeTag)
        {
            processStrikeTag((StrikeTag) node);
        }
        else if (node instanceof StrongTag)
        {
            processStrongTag((StrongTag) node);
        }
        else if (node instanceof SubTag)
        {
            processSubTag((SubTag) node);
        }
        else if (node instanceof SupTag)
        {
            processSupTag((SupTag) node);
        }
        else if (node instanceof HtmlEndTableTag)
        {
            processEndTable((HtmlEndTableTag) node);
        }
        else if (node instanceof HtmlEndTdTag)
        {
            processEndTd((HtmlEndTdTag) node);
        }
        else if (node instanceof UnderlineTag)
        {
            processUnderlineTag((UnderlineTag) node);
        }
        else if (node instanceof UlElement)
        {
            processUlElement((UlElement) node);
        }
        else if ((node instanceof LeafTag) &&
                 TagLists.inlineTags.contains(((LeafTag) node).getName()))
        {
            processInlineLeaf((LeafTag) node);
        }
        else if (node instanceof LeafTag)
        {
            processLeafTag((LeafTag) node);
        }
        else if (node instanceof TextNode)
        {
            processTextNode((TextNode) node);
        }
    }

    /**
     * Opens formatting for a generic inline container only when it carries CSS; the catch-all
     * method saves the current character under the tag's name so the matching leaf in
     * processInlineLeaf can restore it. Unstyled containers emit nothing.
     */
    public void processContainer(ContainerTag tag)
            throws HtmlParseException
    {
        if (TagLists.inlineTags.contains(tag.getName().toLowerCase()))
        {
             if (tag.getStyle().size() > 0)
             {
                 applyCharMethod(new CatchAllOnAlterMethod(tag), tag);
             }
        }
    }

    /**
     * Closing side of processContainer: formatting is restored only if the start tag was styled,
     * which keeps saves and restores paired; a leaf with no start tag is skipped.
     */
    public void processInlineLeaf(LeafTag tag)
            throws HtmlParseException
    {
        if (TagLists.inlineTags.contains(tag.getName().toLowerCase()))
        {
            ContainerTag startTag = tag.getStartTag();

            if (startTag != null)
            {
                 if (startTag.getStyle().size() > 0)
                 {
                     applyCharMethod(new CatchAllOffAlterMethod(tag), tag);
                 }
            }
        }
    }

    /**
     * Writes an anchor's start. Pending text is flushed first so it stays ahead of the link, then
     * either the styled catch-all saves formatting or a plain character is ensured.
     * processAElement writes the matching link end under the same href test.
     */
    public void processAnchor(ATextElement anchor)
            throws HtmlParseException
    {
        ensureLegit();
        flushPendingText();
        ensurePara();

        if (anchor.getStyle().size() > 0)
        {
            applyCharMethod(new CatchAllOnAlterMethod(anchor), anchor);
        }
        else
        {
            ensureChar(anchor, true);
        }

        String href = null;
        Attribute2 hrefAttr = anchor.getAttribute("href");

        if (hrefAttr != null)
        {
            HrefAttribute r = (HrefAttribute) hrefAttr;
            href = r.getHref();
        }

        // An empty or missing href leaves the anchor as plain text with no link begin; a non-empty
        // one is also registered with the header.
        if (href != null && href.length() > 0)
        {
            ElementLink linkBegin = new ElementLink(href, 0);

            builder.addElement(linkBegin);
            body.getHeader().registerHyperlink(linkBegin);
        }
    }

    /**
     * The body tag's CSS is pushed onto the body stack, so later paragraphs and list items pick it
     * up through applyStackedChars.
     */
    public void processBodyText(BodyTextElement bodyTag)
            throws HtmlParseException
    {
        ensureLegit();

        HtmlChar bodyCharToken = openTag(bodyTag, (HtmlCharStack) stacksByTag.get("body"));

        // An empty body would otherwise never emit a character, so its styled character is written
        // once directly, built by nextChar on the current character or paragraph.
        if (bodyTag.childCount() < 1 && bodyCharToken != null)
        {
            HtmlChar charz = nextChar(bodyTag);
            charz.assign(bodyCharToken, 47);
            putChar(charz);
        }
    }

    public void processBoldElement(BoldElement tag)
            throws HtmlParseException
    {
        applyBold(tag);
    }

    /**
     * Emphasis is rendered as italic and closed by italicOff in processEmTag.
     */
    public void processEmphasisElement(EmphasisElement tag)
            throws HtmlParseException
    {
        applyCharMethod(italicOn, tag);
    }

    /**
     * A new FontOnAlterMethod is built per tag because it reads that tag's color, size and face
     * attributes.
     */
    public void processFontTag2(FontTag2 tag)
            throws HtmlParseException
    {
        applyCharMethod(new FontOnAlterMethod(tag), tag);
    }

    public void processItalicElement(ItalicElement tag)
            throws HtmlParseException
    {
        applyCharMethod(italicOn, tag);
    }

    /**
     * Each list item starts a new paragraph whose list index selects the bullet (2) or numbered
     * (4) list created in addBulletList and addNumberedList, and whose level counts the enclosing
     * ul and ol tags. Stacked container formatting is applied first and the item's own CSS after
     * it, so the item's CSS overrides the containers' values.
     */
    public void processListItemContainer(ListItemContainer item)
            throws HtmlParseException
    {
        ensureLegit();
        flushPendingText();
        startParagraph(item);

        int listIndex = listIndent(item);
        int listLevel = listNestingLevel(item);

        ElementPara newParaToken = builder.currentPara();
        newParaToken.getListIndex().setValue(listIndex);
        newParaToken.getListLevel().setValue(listLevel);

        applyStackedChars();
        applyStyleAttributes(builder.currentChar(), item.getStyle());
    }

    /**
     * Pushes the ol tag's styled character, if it has CSS, for the list items inside it;
     * processOlElement pops it.
     */
    public void processOlTag(OlTag tag)
            throws HtmlParseException
    {
        ensureLegit();

        openTag(tag, (HtmlCharStack) stacksByTag.get("ol"));
    }

    /**
     * Starts a new paragraph, then applies alignment, a style named by class, the stacked
     * container formatting and finally the paragraph's own CSS, in that order, so later steps
     * override earlier ones.
     */
    public void processParagraphContainer(ParagraphContainer paragraph)
            throws HtmlParseException
    {
        ensureLegit();
        flushPendingText();

        startParagraph(paragraph);

        Attribute2 alignAttr = paragraph.getAttribute("align");

        if (alignAttr != null)
        {
            HtmlAlignAttribute aa = (HtmlAlignAttribute) alignAttr;
            String alignment = aa.getAlign();

            if (alignment != null && alignment.length() > 0)
            {
                // Values are matched case-insensitively; any other value leaves the paragraph's
                // alignment unchanged.
                if (alignment.equalsIgnoreCase("left"))
                {
                    builder.currentPara().getProps().getAlignment().setValue('l');
                }

                if (alignment.equalsIgnoreCase("center"))
                {
                    builder.currentPara().getProps().getAlignment().setValue('c');
                }

                if (alignment.equalsIgnoreCase("right"))
                {
                    builder.currentPara().getProps().getAlignment().setValue('r');
                }

                if (alignment.equalsIgnoreCase("justify"))
                {
                    builder.currentPara().getProps().getAlignment().setValue('j');
                }
            }
        }

        // The class name is trimmed and compared case-insensitively with the header's style names;
        // the first match wins, and no match leaves the paragraph's style untouched.
        Attribute2 classAttr = paragraph.getAttribute("class");

        if (classAttr != null)
        {
            ClassAttribute styleAttr = (ClassAttribute) classAttr;
            String styleName = styleAttr.getClassName().trim();

            Collection c = body.getHeader().getStyles();
            if (c != null)
            {
                for (Iterator i = c.iterator(); i.hasNext();)
                {
                    Style s = (Style) i.next();
                    if (styleName.equalsIgnoreCase(s.getName()))
                    {
                        builder.currentPara().getProps().setStyle(s.getStyleId());
                        break;
                    }
                }
            }
        }

        applyStackedChars();
        applyStyleAttributes(builder.currentChar(), paragraph.getStyle());
    }

    public void processStrikeElement(StrikeElement tag)
            throws HtmlParseException
    {
        applyCharMethod(strikeOn, tag);
    }

    public void processStrongContainer(StrongContainer tag)
            throws HtmlParseException
    {
        applyBold(tag);
    }

    public void processSubTag2(SubTag2 tag)
            throws HtmlParseException
    {
        applyCharMethod(subscriptOn, tag);
    }

    public void processSupContainer(SupContainer tag)
            throws HtmlParseException
    {
        applyCharMethod(superscriptOn, tag);
    }

    /**
     * Every table tag creates a new table, even while another is open. Border and width come from
     * the tag's attributes, then a CSS width replaces the attribute width because it is applied
     * last.
     */
    public void processTable(HtmlTableTag tableTag)
            throws HtmlParseException
    {
        ensureLegit();
        ElementTable newTable = createTable();

        AttributeParser parser = tableTag.getAttributes();
        Attribute2 borderValue = parser.getAttribute("border");

        if (borderValue != null)
        {
            BorderAttribute borderAttr = (BorderAttribute) borderValue;
            int borderSize = borderAttr.getValue3();

            // A non-zero border gives the four outer edges and the inner horizontal and vertical
            // rules the same width and type; only the inner rules get an explicit black color. A
            // border of 0 leaves the table without borders.
            if (borderSize != 0)
            {
                ElementTableProps props = newTable.getProps();

                props.getLeftBorder().setRtfWidth(borderSize);
                props.getLeftBorder().setType(1);
                props.getLeftBorder().setLegit();

                props.getRightBorder().setRtfWidth(borderSize);
                props.getRightBorder().setType(1);
                props.getRightBorder().setLegit();

                props.getTopBorder().setRtfWidth(borderSize);
                props.getTopBorder().setType(1);
                props.getTopBorder().setLegit();

                props.getBottomBorder().setRtfWidth(borderSize);
                props.getBottomBorder().setType(1);
                props.getBottomBorder().setLegit();

                props.getHorzBorder().setRtfWidth(borderSize);
                props.getHorzBorder().setColor(ThemeColor.BLACK);
                props.getHorzBorder().setType(1);
                props.getHorzBorder().setLegit();

                props.getVertBorder().setRtfWidth(borderSize);
                props.getVertBorder().setColor(ThemeColor.BLACK);
                props.getVertBorder().setType(1);
                props.getVertBorder().setLegit();
            }
        }

        Attribute2 widthAttr = parser.getAttribute("width");

        if (widthAttr != null)
        {
            WidthAttribute rca = (WidthAttribute) widthAttr;

            // the width type is compared by reference, as the parser hands out the literal
            if (rca.getWidthType() == "width_twips")
            {
                int rtfWidth = rca.getWidthTwips2();
                newTable.getProps().setWidthUnits(3);
                newTable.getProps().setWidth(rtfWidth);
            }
            else
            {
                // Percentages are stored in fiftieths with units 2, so a percent value of 80
                // becomes a width of 4000; twips widths are stored as they are with units 3.
                int width = rca.getWidthPercent();
                newTable.getProps().setWidthUnits(2);
                newTable.getProps().setWidth(width * 50);
            }
        }

        CssWidth cssWidth = (CssWidth) tableTag.getStyle().getByName("width");

        if (cssWidth != null)
        {
            if (cssWidth.getWidthType() == "width_twips")
            {
                int rtfWidth = cssWidth.getWidthTwips3();
                newTable.getProps().setWidthUnits(3);
                newTable.getProps().setWidth(rtfWidth);
            }
            else
            {
                int width = cssWidth.getWidthPercent();
                newTable.getProps().setWidthUnits(2);
                newTable.getProps().setWidth(width * 50);
            }
        }
    }

    /**
     * Adds an empty row to the current table, creating the table if a row arrives outside one,
     * then fills the leading positions still covered by vertical merges from the row above.
     */
    public void processTr(HtmlTrTag trTag)
            throws HtmlParseException
    {
        ensureLegit();
        ensureTable();

        ElementTable table = builder.lastTable();
        addEmptyRow(table);

        // continue the vertical merges still open in the row above
        if (table.getNumRows() > 1)
        {
            ElementRow row = table.getLastRow();
            ElementRow previousRow = table.getRow(table.getNumRows() - 2);
            // Only the run of merged cells at the start of the previous row is continued here;
            // cells further right are continued by processTd after each real cell is added. The
            // loop stops at the first cell that is not merged or that ends its merge.
            int cellNum = 0;

            while (cellNum < previousRow.getNumCells() &&
                   previousRow.getCell(cellNum).isVertMerged() &&
                   !previousRow.getCell(cellNum).isLastVertMerged())
            {
                ElementCell previousRowCell = previousRow.getCell(cellNum);
                // The first cell of a merge has no parent and acts as its own parent; continuation
                // cells all point back to that first cell.
                ElementCell vertMergeParent = previousRowCell.getVertMergeParent();

                if (vertMergeParent == null)
                {
                    vertMergeParent = previousRowCell;
                }

                ElementCell newCell = new ElementCell();
                newCell.setVertMergeParent(vertMergeParent);

                // processTd gives cells without an explicit width units 1, so a width is copied
                // only from a parent that had one.
                int units = vertMergeParent.getProps().getWidthUnits();
                newCell.getProps().setWidthUnits(units);

                if (units != 1)
                {
                    newCell.getProps().setWidth(
                            vertMergeParent.getProps().getWidth());
                }

                newCell.getProps().getLeftBorder().assign(
                        vertMergeParent.getProps().getLeftBorder(),
                        47);

                newCell.getProps().getRightBorder().assign(
                        vertMergeParent.getProps().getRightBorder(),
                        47);

                newCell.getProps().getTopBorder().assign(
                        vertMergeParent.getProps().getTopBorder(),
                        47);

                newCell.getProps().getBottomBorder().assign(
                        vertMergeParent.getProps().getBottomBorder(),
                        47);

                row.addCell(newCell);

                // Marks the continuation that closes the merge. For a rowspan of 3 whose parent is
                // at row index 0, the row at index 1 gives 2 - 0 = 2, which is not the end, and
                // the row at index 2 gives 3 - 0 == 3, so that cell is the last and the next row
                // stops continuing it.
                int mergeSpan = vertMergeParent.getNumVertMerged();
                int startingRow = table.getRowContainingCell(vertMergeParent);


                if (table.getNumRows() - startingRow == mergeSpan)
                {
                    newCell.setLastVertMerged(true);
                }

                ++cellNum;
            }
        } // end if
    }

    /**
     * Adds a cell to the last row (creating the table and row if missing), applies borders, spans
     * and width, fills any merge continuations that follow it, then redirects the builder into the
     * cell body until processEndTd.
     */
    public void processTd(HtmlTdTag tdTag)
            throws HtmlParseException
    {
        ensureRow();

        ElementRow            row             = builder.lastRow();
        ElementCell         tableCell       = new ElementCell();
		// Units 1 marks a cell without an explicit width; the merge-continuation code relies on it
		// to skip copying the width.
		tableCell.getProps().setWidthUnits(1);

        row.addCell(tableCell);

        // Cell borders come from the nearest enclosing table tag's border attribute, with the same
        // width and type that processTable gives the table's outer edges.
        HtmlTableTag tableTag = findEnclosingTable(tdTag);

        if (tableTag != null && tableTag.hasAttribute("border"))
        {
            BorderAttribute attr = (BorderAttribute) tableTag.getAttribute("border");
            int borderWidth = attr.getValue3();

            if (borderWidth != 0)
            {
                ElementCellProps props = tableCell.getProps();

                props.getLeftBorder().setRtfWidth(borderWidth);
                props.getLeftBorder().setType(1);
                props.getLeftBorder().setLegit();

                props.getRightBorder().setRtfWidth(borderWidth);
                props.getRightBorder().setType(1);
                props.getRightBorder().setLegit();

                props.getTopBorder().setRtfWidth(borderWidth);
                props.getTopBorder().setType(1);
                props.getTopBorder().setLegit();

                props.getBottomBorder().setRtfWidth(borderWidth);
                props.getBottomBorder().setType(1);
                props.getBottomBorder().setLegit();
            }
        }

        AttributeParser parser = tdTag.getAttributes();
        Attribute2 colspanValue = parser.getAttribute("colspan");

        if (colspanValue != null)
        {
            HtmlColspanAttribute attr = (HtmlColspanAttribute) colspanValue;
            // Spans are stored on the cell; the rowspan count is what the continuation loops later
            // compare against to decide where the merge ends.
            tableCell.setNumHorzMerge(attr.getSpan());
        }

        Attribute2 rowspanValue = parser.getAttribute("rowspan");

        if (rowspanValue != null)
        {
            HtmlRowspanAttribute attr = (HtmlRowspanAttribute) rowspanValue;
            tableCell.setNumVertMerged(attr.getSpan());
        }

        Attribute2 widthValue = parser.getAttribute("width");

        if (widthValue != null)
        {
            WidthAttribute rca = (WidthAttribute) widthValue;

            if (rca.getWidthType() == "width_twips")
            {
                int rtfWidth = rca.getWidthTwips2();
                tableCell.getProps().setWidthUnits(3);
                tableCell.getProps().setWidth(rtfWidth);
            }
            else
            {
                int width = rca.getWidthPercent();
                tableCell.getProps().setWidthUnits(2);
                tableCell.getProps().setWidth(width * 50);
            }
        }

        ElementTable table = builder.lastTable();

        // continue the vertical merges still open in the row above
        if (table.getNumRows() > 1)
        {
            ElementRow previousRow = table.getRow(table.getNumRows() - 2);
            // Starts right after the cell just added, so continuation cells go to its right.
            // Example: the previous row is [A, B with rowspan 2, C]; the first td adds a cell at
            // 0, position 1 is filled with a continuation of B, C is not merged so the loop stops,
            // and the next td lands at position 2.
            int cellNum = row.getNumCells();

            while (cellNum < previousRow.getNumCells() &&
                   previousRow.getCell(cellNum).isVertMerged() &&
                   !previousRow.getCell(cellNum).isLastVertMerged())
            {
                ElementCell previousRowCell = previousRow.getCell(cellNum);
                ElementCell vertMergeParent = previousRowCell.getVertMergeParent();

                if (vertMergeParent == null)
                {
                    vertMergeParent = previousRowCell;
                }

                ElementCell newCell = new ElementCell();
                newCell.setVertMergeParent(vertMergeParent);

                int units = vertMergeParent.getProps().getWidthUnits();
                newCell.getProps().setWidthUnits(units);

                if (units != 1)
                {
                    newCell.getProps().setWidth(
                            vertMergeParent.getProps().getWidth());
                }

                newCell.getProps().getLeftBorder().assign(
                        vertMergeParent.getProps().getLeftBorder(),
                        47);

                newCell.getProps().getRightBorder().assign(
                        vertMergeParent.getProps().getRightBorder(),
                        47);

                newCell.getProps().getTopBorder().assign(
                        vertMergeParent.getProps().getTopBorder(),
                        47);

                newCell.getProps().getBottomBorder().assign(
                        vertMergeParent.getProps().getBottomBorder(),
                        47);

                row.addCell(newCell);

                int mergeSpan = vertMergeParent.getNumVertMerged();
                int startingRow = table.getRowContainingCell(vertMergeParent);

                if ((table.getNumRows() - startingRow) == mergeSpan)
                {
                    newCell.setLastVertMerged(true);
                }

                ++cellNum;
            }
        } // end if

        // The outer builder is saved and a builder over the cell body takes over in the same mode,
        // so the text and paragraphs that follow land inside the cell.
        builderStack.push(builder);

        builder = new HtmlBodyBuilder(tableCell.getBody(), builder.getMode());

        // Runs after the builder swap, so the td's styled character is based on the cell builder's
        // content; if the cell body has no character or paragraph yet, currentTagChar seeds it
        // from a new paragraph.
        openTag(tdTag, (HtmlCharStack) stacksByTag.get("td"));

        // As in processTable, a CSS width overrides the width attribute.
        CssWidth cssWidth = (CssWidth) tdTag.getStyle().getByName("width");

        if (cssWidth != null)
        {
            if (cssWidth.getWidthType() == "width_twips")
            {
                int rtfWidth = cssWidth.getWidthTwips3();
                tableCell.getProps().setWidthUnits(3);
                tableCell.getProps().setWidth(rtfWidth);
            }
            else
            {
                int width = cssWidth.getWidthPercent();
                tableCell.getProps().setWidthUnits(2);
                tableCell.getProps().setWidth(width * 50);
            }
        }
    }

    /**
     * Walks up the parent chain to the nearest table tag; it returns null for a cell with no table
     * ancestor, and then no border is applied.
     */
    private HtmlTableTag findEnclosingTable(HtmlTdTag tdTag)
    {
        ContainerTag parent = tdTag.getParent();
        HtmlTableTag tableTag = null;

        while (parent != null && tableTag == null)
        {
            if (parent instanceof HtmlTableTag)
            {
                tableTag = (HtmlTableTag) parent;
            }
            else
            {
                parent = parent.getParent();
            }
        }

        return tableTag;
    }

    public void processUnderlineElement(UnderlineElement tag)
            throws HtmlParseException
    {
        applyCharMethod(underlineOn, tag);
    }

    public void processUlTag(UlTag tag)
            throws HtmlParseException
    {
        ensureLegit();
        openTag(tag, (HtmlCharStack) stacksByTag.get("ul"));
    }

    /**
     * Attributed tags that no earlier branch matched only end the pending text run.
     */
    public void processAttributedTag(AttributedTag tag)
            throws HtmlParseException
    {
        flushPendingText();
    }

    /**
     * Pending text is flushed first so the line break lands after it.
     */
    public void processBr(BrTag tag)
            throws HtmlParseException
    {
        flushPendingText();
        builder.addElement(new ElementEoln(1));
    }

    /**
     * Embeds the image named by src in the document header and adds a picture element sized from
     * its pixel size and resolution; if loading or decoding throws, the alt text is inserted as
     * ordinary text instead. A paragraph and character are ensured even when src is absent, and
     * then nothing else is added.
     */
    public void processImg(ImgElement imgTag)
            throws HtmlParseException
    {
        flushPendingText();
        ensurePara();
        ensureChar(imgTag, true);

        Attribute2 srcValue = imgTag.getAttribute("src");

        if (srcValue != null)
        {
            ImgSrcAttribute imgAttr = (ImgSrcAttribute) srcValue;
            String  urlStr  = imgAttr.getSrc();

            try
            {
                byte[]  imgData = StreamReader.readFully(HtmlUrlStreams.openStream2(urlStr));
                // Resolution assumed for reading the header; it also replaces a reported -1 below.
                int defaultDpi = 96;

                ImageInfo info = ImageHandler.readBitmapHeader(imgData, 0, defaultDpi, defaultDpi);
                ElementPict newPict  = new ElementPict();

                DocumentSettings docSettings = body.getHeader();
                newPict.setImageIndex(docSettings.addPicture(null,
                                                             info.getFormat(),
                                                             imgData));
                newPict.setBitmapType(info.getFormat());
                newPict.setNum(docSettings.nextPicNum());
                newPict.setLegit();
                newPict.setPixelWidth(info.getSizeX());
                newPict.setPixelHeight(info.getSizeY());

                int dpiX = (info.getDpiX() == -1) ? defaultDpi : info.getDpiX();
                int dpiY = (info.getDpiY() == -1) ? defaultDpi : info.getDpiY();
                // Display size is in twips, 1440 per inch: 192 pixels at 96 dpi gives 192 * 1440 /
                // 96 = 2880.
                newPict.setDisplayWidth(newPict.getPixelWidth() * 1440 / dpiX);
                newPict.setDisplayHeight(newPict.getPixelHeight() * 1440 / dpiY);

                builder.addElement(newPict);
            }
            catch (Exception ex)
            {
                // the image could not be read, so fall back to its alt text
                Attribute2 altValue = imgTag.getAttribute("alt");

                if (altValue != null)
                {
                    AltAttribute altAttr = (AltAttribute) altValue;
                    String altText = altAttr.getAlt();

                    if (altText != null)
                    {
                        // Alt text goes through processTextNode, so its whitespace is collapsed
                        // like any other text.
                        processTextNode(new TextNode(altText));
                    }
                }
            }
        }
    }

    /**
     * Leaf tags with no dedicated handler only end the pending text run.
     */
    public void processLeafTag(LeafTag tag)
            throws HtmlParseException
    {
        flushPendingText();
    }

    /**
     * Closing side of processAnchor: it restores the formatting saved by a styled start tag and
     * adds a link end only when the start tag had a non-empty href, so begin and end elements stay
     * paired. Without a start tag neither happens.
     */
    public void processAElement(AElement endTag)
            throws HtmlParseException
    {
        flushPendingText();

        ContainerTag linkTag = endTag.getStartTag();

        if (linkTag != null)
        {
            if (linkTag.getStyle().size() > 0)
            {
                applyCharMethod(new CatchAllOffAlterMethod(endTag), endTag);
            }
        }

        String href = null;
        Attribute2 hrefAttr = (linkTag != null) ? linkTag.getAttribute("href") : null;

        if (hrefAttr != null)
        {
            HrefAttribute r = (HrefAttribute) hrefAttr;
            href = r.getHref();
        }

        if (href != null && href.length() > 0)
        {
            ElementLinkEnd linkEnd = new ElementLinkEnd();
            builder.addElement(linkEnd);
        }
    }

    public void processBoldTag(BoldTag tag)
            throws HtmlParseException
    {
        applyBoldOff(tag);
    }

    public void processEmTag(EmTag tag)
            throws HtmlParseException
    {
        applyCharMethod(italicOff, tag);
    }

    public void processFontTag(FontTag tag)
            throws HtmlParseException
    {
        applyCharMethod(fontOff, tag);
    }

    public void processItalicTag(ItalicTag tag)
            throws HtmlParseException
    {
        applyCharMethod(italicOff, tag);
    }

    /**
     * Ends an ol list by popping the top of the ol stack; an empty stack, as after an unstyled ol,
     * is left alone.
     */
    public void processOlElement(OlElement tag)
    {
        ensureLegit();

        HtmlCharStack  chStack = (HtmlCharStack ) stacksByTag.get("ol");

        if (!chStack.isEmpty())
         {
            chStack.pop();
        }
    }

    /**
     * Ends a paragraph: its styled formatting is closed through processInlineLeaf, which acts only
     * if the tag's name is in TagLists.inlineTags, then text is flushed. The next paragraph is
     * started by a later ParagraphContainer or ensurePara.
     */
    public void processParagraphTag(ParagraphTag endTag)
            throws HtmlParseException
    {
        ensureLegit();

        processInlineLeaf(endTag);
        flushPendingText();
    }

    public void processStrikeTag(StrikeTag tag)
            throws HtmlParseException
    {
        applyCharMethod(strikeOff, tag);
    }

    public void processStrongTag(StrongTag tag)
            throws HtmlParseException
    {
        applyBoldOff(tag);
    }

    public void processSubTag(SubTag tag)
            throws HtmlParseException
    {
        applyCharMethod(subscriptOff, tag);
    }

    public void processSupTag(SupTag tag)
            throws HtmlParseException
    {
        applyCharMethod(superscriptOff, tag);
    }

    /**
     * Clears the merge count of last-row cells that begin a vertical merge, since no later row
     * exists to continue it.
     */
    public void processEndTable(HtmlEndTableTag tag)
            throws HtmlParseException
    {
        flushPendingText();

        ElementTable table = builder.lastTable();

        if (table != null && table.getNumRows() > 0)
        {
            ElementRow row = table.getLastRow();
            int cellNum = 0;

            while (cellNum < row.getNumCells())
            {
                ElementCell cell = row.getCell(cellNum);

                if (cell.isFirstVertMerged())
                {
                    cell.setNumVertMerged(0);
                }

                ++cellNum;
            }
        }
    }

    /**
     * Restores the builder saved by processTd after flushing the cell's last text; the flush must
     * come first or that text would be written to the outer content.
     */
    public void processEndTd(HtmlEndTdTag tag)
            throws HtmlParseException
    {
        ensureLegit();
        flushPendingText();

        builder = builderStack.pop();

		HtmlCharStack  chStack = (HtmlCharStack ) stacksByTag.get("td");

        if (!chStack.isEmpty())
        {
            // The td stack is popped only when its top was pushed by a td tag, so a cell whose td
            // had no CSS, and pushed nothing, leaves an outer entry in place.
            HtmlTag creatorTag = chStack.peek().getCreatorTag();

            if (creatorTag != null && creatorTag.getName().equalsIgnoreCase("td"))
            {
                chStack.pop();
            }
        }
    }

    public void processUnderlineTag(UnderlineTag tag)
            throws HtmlParseException
    {
        applyCharMethod(underlineOff, tag);
    }

    public void processUlElement(UlElement tag)
            throws HtmlParseException
    {
        ensureLegit();

        HtmlCharStack chStack = (HtmlCharStack) stacksByTag.get("ul");

        // Same handling as processOlElement, for the ul stack.
        if (!chStack.isEmpty())
        {
            chStack.pop();
        }
    }

    /**
     * Text is buffered in the builder rather than added as an element, and is written when a later
     * handler calls flushPendingText. A character is ensured first so the text has formatting,
     * including the stacked container formatting.
     */
    public void processTextNode(TextNode textNode)
            throws HtmlParseException
    {
        ensureBlankChar();

        String text = collapseWhitespace(textNode.getText());

        builder.appendText(text);
    }

    /**
     * Flushes buffered text; call it after the last node, or the final run of text stays in the
     * builder.
     */
    public void reset()
            throws HtmlParseException
    {
        ensureLegit();
        flushPendingText();
    }

    /**
     * Debug dump of the element tree; only tables, their rows and cell bodies are expanded, and
     * other elements print just their class name.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Doc\n");

        appendTree(sb, body.listIterator(), 0);
        return sb.toString();
    }

    /**
     * Creates and pushes a styled character for a container tag without adding it to the document;
     * for tags without CSS it pushes nothing and returns null, which callers must check.
     */
    private HtmlChar openTag(ContainerTag tag, HtmlCharStack charStack)
    {
        if (tag.getStyle().size() > 0)
        {
            HtmlChar newCharToken = currentTagChar(tag);
            applyStyleAttributes(newCharToken, tag.getStyle());
            charStack.push(newCharToken);
            return newCharToken;
        }

        return null;
    }

    /**
     * Bases the new character on the builder's current character, else on its current paragraph;
     * when neither exists, a new paragraph for the header is made only to seed the character and
     * is not added to the builder.
     */
    private HtmlChar currentTagChar(ContainerTag tag)
    {
        ElementChar charToken = builder.currentChar();
        HtmlChar newCharToken;

        if (charToken == null)
        {
            ElementPara para = builder.currentPara();

            if (para == null)
            {
                para = new ElementPara(body.getHeader());
            }

            newCharToken = new HtmlChar(para, tag);
        }
        else
        {
            newCharToken = new HtmlChar(charToken, tag);
        }

        return newCharToken;
    }

    /**
     * Applies the top of every container stack to the builder's current character. Hashtable
     * enumeration has no defined order, so the tops are sorted with HtmlCharComparator, which
     * makes the order of application, and so which container is applied last, repeatable.
     */
    private void applyStackedChars()
    {
        ElementChar currentCharToken = builder.currentChar();
        ArrayList list = collectStackedChars();
        Object[] array = list.toArray();

        Arrays.sort(array, new HtmlCharComparator());

        for (int i = 0; i < array.length; i++)
        {
            String tagName = ((HtmlChar) array[i]).getCreatorTag().getName();
            // Stacks are found again by the creator tag's name, so each top's creator name must be
            // one of the stacksByTag keys.
            HtmlCharStack htmlCharStack = (HtmlCharStack) stacksByTag.get(tagName);
            applyStackChar(currentCharToken, htmlCharStack, tagName);
        }
    }

    /**
     * Collects one HtmlChar per container stack: the top when the stack has entries, otherwise, in
     * mode 0, a new HtmlChar built from the formatting elementLookup finds for that tag name, kept
     * only if it records a creator tag for the later lookup.
     */
    private ArrayList collectStackedChars()
    {
        ArrayList list = new ArrayList();

        for (Enumeration e = stacksByTag.elements(); e.hasMoreElements();)
        {
            HtmlCharStack charStack = (HtmlCharStack) e.nextElement();

            if (!charStack.isEmpty())
            {
                list.add(charStack.peek());
            }
            else if (builder.getMode() == 0)
            {
                // an empty stack falls back to the formatting found in the existing content
                HtmlChar charToken = elementLookup.findTag(charStack.getTagName());

                if (charToken != null)
                {
                    if (charToken.getCreatorTag() != null)
                    {
                        list.add(new HtmlChar(charToken, charToken.getCreatorTag()));
                    }
                }
            }
        }

        return list;
    }

    /**
     * Uses the same order of preference as collectStackedChars: the stack top first, then in mode
     * 0 the existing content's formatting for the tag name; otherwise the character is left as it
     * is.
     */
    private void applyStackChar(ElementChar charToken, HtmlCharStack charStack, String tagName)
    {
        if (!charStack.isEmpty())
        {
            HtmlChar containerChar = charStack.peek();
            charToken.assign(containerChar, 47);
        }
        else if (builder.getMode() == 0)
        {
            HtmlChar htmlChar = elementLookup.findTag(tagName);

            if (htmlChar != null)
            {
                charToken.assign(htmlChar, 47);
            }
        }
    }

    /**
     * Only CSS color and font size are applied and other properties are ignored; properties are
     * applied in list order, so a repeated one ends with its last value.
     */
    private void applyStyleAttributes(ElementChar charToken, AttributeList styleAttrs)
    {
        for (int i = 0; i < styleAttrs.size(); i++)
        {
            CssProperty style = styleAttrs.get(i);

            if (style instanceof ColorAttribute)
            {
                applyColorAttr(charToken, (ColorAttribute) style);
            }

            if (style instanceof FontSizeStyle)
            {
                applyFontSizeStyle(charToken, (FontSizeStyle) style);
            }
        }
    }

    private void applyColorAttr(ElementChar charToken, ColorAttribute colorAttr)
    {
        Color c = colorAttr.getColor();
        charToken.getForeColor().setValue(new ThemeColor(c.getRed(), c.getGreen(), c.getBlue()));
    }

    private void applyFontSizeStyle(ElementChar charToken, FontSizeStyle sizeStyle)
    {
        int halfPoints = sizeStyle.getFontSize();
        charToken.getFontSize(0).setValue(halfPoints);
    }

    /**
     * Replaces each run of whitespace with one space, keeping a single space at either end, so "
     * a\t\n b" becomes " a b". Null and empty strings are returned unchanged.
     */
    private String collapseWhitespace(String text)
    {
        if (text == null || text.length() < 1)
        {
            return text;
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if (Character.isWhitespace(c))
            {
                // The check looks at the last appended character, which is a single space after
                // any whitespace, so further whitespace in the same run adds nothing.
                if (sb.length() == 0 ||
                    !Character.isWhitespace(sb.charAt(sb.length() - 1)))
                {
                    sb.append(' ');
                }
            }
            else
            {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Each nesting level adds one prefix segment, and cell bodies recurse one level deeper; an
     * empty table, row or cell prints only its own line.
     */
    private void appendTree(StringBuffer buffer, ListIterator li, int depth)
    {
        StringBuffer prefix = new StringBuffer();
        prefix.append(" ");

        for (int i = 0; i < depth; i++)
        {
            prefix.append("|  |  |  ");
        }

        String linePrefix = prefix.toString();

        while (li.hasNext())
        {
            Element e = (Element) li.next();
            buffer.append(linePrefix + "+-" + e.getClass().getName() + "\n");

            if (e instanceof ElementTable)
            {
                ElementTable table = (ElementTable) e;

                if (table.getNumRows() > 0)
                {
                    for (int rowNum = 0; rowNum < table.getNumRows(); rowNum++)
                    {
                        buffer.append(linePrefix + "|  +-ElementRow" + "\n");
                        ElementRow row = table.getRow(rowNum);

                        if (row.getNumCells() > 0)
                        {
                            for (int cellNum = 0; cellNum < row.getNumCells(); cellNum++)
                            {
                                buffer.append(linePrefix + "|  |  +-ElementCell" + "\n");
                                ElementCell cell = row.getCell(cellNum);

                                if (cell.getBody().size() > 0)
                                {
                                    appendTree(buffer, cell.getBody().listIterator(), depth + 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets a row or cell that arrives outside a table still land in one, by creating a table when
     * the builder has none.
     */
    private void ensureTable() throws HtmlParseException
    {
        ensureLegit();

        ElementTable table = builder.lastTable();

		if (table == null)
		{
			createTable();
		}
    }

    /**
     * Same idea one level down: a cell with no open row gets an empty row first.
     */
    private void ensureRow() throws HtmlParseException
    {
        ensureTable();

        ElementRow row = builder.lastRow();

		if (row == null)
		{
			addEmptyRow(builder.lastTable());
		}
    }

    /**
     * New tables start auto-fit with width units 1, and processTable may then replace the width;
     * the value returned is the table the builder reports last, which is the one just added.
     */
    private ElementTable createTable() throws HtmlParseException
    {
        ElementTable newTable = new ElementTable();
        newTable.getProps().getIsAutoFit().setValueNoDirty(true);
        newTable.getProps().setWidthUnits(1);
        builder.addElement(newTable);
        return builder.lastTable();
    }

    /**
     * Rows start with width units 1, the same value used for new tables and cells.
     */
    private void addEmptyRow(ElementTable table)
    {
        ElementRow emptyRow = new ElementRow();
        emptyRow.getProps().setWidthUnits(1);
        table.addRow(emptyRow);
    }

    private void ensureBlankChar() throws HtmlParseException
    {
        ensureChar(null, true);
    }

    /**
     * Shared path for every inline on/off tag: a new character based on the current one is altered
     * and added, then the stacked container formatting is laid over it, and for opening tags the
     * tag's own CSS comes last so it wins. On-methods save state before changing it, so the saved
     * state lacks the tag's effect and the off-method can bring back the earlier look.
     */
    private void applyCharMethod(CharAlterMethod method, HtmlTag tag)
            throws HtmlParseException
    {
        HtmlChar token = nextChar(tag);
        // The on/off method runs before putChar, so the token is added with its change already
        // set.
        method.apply(token);
        putChar(token);
        applyStackedChars();

        if (tag instanceof ContainerTag)
        {
            // Only container (opening) tags carry CSS to apply here; closing leaves rely on the
            // restored state.
            applyStyleAttributes(token, tag.getStyle());
        }
    }

    private void applyBold(ContainerTag tag)
            throws HtmlParseException
    {
        applyCharMethod(boldOn, tag);
    }

    private void applyBoldOff(LeafTag tag)
            throws HtmlParseException
    {
        applyCharMethod(boldOff, tag);
    }

    /**
     * Flushes text and ensures a paragraph before reading the current character, so the new token
     * continues from the formatting in effect after any pending text.
     */
    private HtmlChar nextChar(HtmlTag tag)
            throws HtmlParseException
    {
        ensureLegit();
        flushPendingText();
        ensurePara();

        if (builder.currentChar() != null)
        {
            return new HtmlChar(builder.currentChar(), tag);
        }
        else
        {
            return new HtmlChar(builder.currentPara(), tag);
        }
    }

    private void putChar(ElementChar token)
            throws HtmlParseException
    {
        builder.addElement(token);
    }

    /**
     * Pads an empty previous paragraph through the builder before adding the new paragraph and its
     * first character, whose creator is the starting tag.
     */
    private void startParagraph(ContainerTag tag)
            throws HtmlParseException
    {
        builder.padEmptyPara();

        ElementPara para = new ElementPara(body.getHeader());
        builder.addElement(para);

        HtmlChar newChar = new HtmlChar(para, tag);
        builder.addElement(newChar);
    }

    private void ensurePara()
            throws HtmlParseException
    {
        if (builder.currentPara() == null)
        {
            ElementPara para = new ElementPara(body.getHeader());
            builder.addElement(para);
        }
    }

    /**
     * Does nothing when a character already exists; otherwise it adds one based on the current
     * paragraph and, if requested, lays the stacked container formatting over it.
     */
    private void ensureChar(HtmlTag tag, boolean applyCharStack)
            throws HtmlParseException
    {
        ensurePara();

        if (builder.currentChar() != null)
        {
            return;
        }

        HtmlChar token = new HtmlChar(builder.currentPara(), tag);
        builder.addElement(token);

        if (applyCharStack == true)
        {
            applyStackedChars();
        }
    }

    /**
     * Counts the ancestors named exactly ul or ol and subtracts one, so a top-level item is level
     * 0 and an item in an ol inside a ul is level 1; an item with no list ancestor is also level
     * 0.
     */
    private int listNestingLevel(ListItemContainer item)
    {
        int listNestingLevel = -1;
        ContainerTag parent = item.getParent();

        while (parent != null)
        {
            if (parent.getName().equals("ul") || parent.getName().equals("ol"))
            {
                ++listNestingLevel;
            }

            parent = parent.getParent();
        }

        if (listNestingLevel == -1)
        {
            listNestingLevel = 0;
        }

        return listNestingLevel;
    }

    /**
     * Returns the list index registered by addNumberedList (4) for ol parents and by addBulletList
     * (2) otherwise.
     */
    private int listIndent(ListItemContainer item)
            throws HtmlParseException
    {
        String tagName = listTagName(item);
        int listIndent = 2;

        if (tagName.equals("ol"))
        {
            listIndent = 4;
        }

        return listIndent;
    }

    /**
     * Only the direct parent is examined; any name other than ol or ul (in any case), or a missing
     * parent, falls back to ul, and a null name is treated as an internal error.
     */
    private String listTagName(ListItemContainer item)
            throws HtmlParseException
    {
        String listTagName = null;
        String defaultName = "ul";
        ContainerTag parent = item.getParent();

        if (parent != null)
        {
            listTagName = parent.getName();

            if (listTagName == null)
            {
                throw new HtmlParseException("An internal error resulted in an invalid HTML tag name.  The tag name was null");
            }

            listTagName = (listTagName.equalsIgnoreCase("ol") || listTagName.equalsIgnoreCase(defaultName)) ?
                          listTagName :
                          defaultName;
        }
        else
        {
            listTagName = defaultName;
        }

        return listTagName;
    }

    /**
     * With no header a fresh SubDocument is made; the template version is set before any content,
     * and a builder in mode 0 writes straight into the body list.
     */
    private void initBody(DocumentSettings header, ElementPara startingPara, ElementChar startingChar)
            throws HtmlParseException
    {
        if (header == null)
        {
            body = new SubDocument();
        }
        else
        {
            body = new SubDocument(header);
		}

        body.getHeader().setTemplateVersion(3);
        builder = new HtmlBodyBuilder(body.getBody(), 0);

        // Continuing existing content needs the header set up now, because the starting paragraph
        // goes in before any handler runs; an HtmlChar with no creator tag carries the last
        // character's formatting forward.
        if (startingPara != null)
        {
            setupDocument();
            builder.addElement(startingPara);

            if (startingChar != null)
            {
                builder.addElement(new HtmlChar(startingChar, null));
            }
        }
    }

    /**
     * Normalizes the header, adds the default styles and the two list definitions, then sets legit
     * so ensureLegit does not run this again.
     */
    private void setupDocument()
    {
        body.getHeader().normalize(true);
        setupStyles();
        legit = true;
    }

    private void setupStyles()
    {
        addNamedStyle("Normal", 1);
        addNamedStyle("DefaultParagraphFont", 2);
        addNamedStyle("TableNormal", 3);
        addNamedStyle("NoList", 4);

        addBulletList();
        addNumberedList();
    }

    /**
     * Adds a default style of the given type only if the header lacks one. Its size is 24 in both
     * font-size slots, and its font is the header's default font from slot 3, registered through
     * addFontFor when the header has no entry with that name.
     */
    private void addNamedStyle(String styleName, int defaultStyleType)
    {
        if (getDocument().getHeader().findDefaultStyle(defaultStyleType) == null)
        {
            Style defaultStyle = new Style(getDocument());
            Trace.trace();

	    	int defaultFontSize = 24;

            defaultStyle.setName(styleName);
            defaultStyle.setStyleType(defaultStyleType);
            defaultStyle.setDefaultStyle(true);

            defaultStyle.markLegit();
            defaultStyle.getCharProps().getFontSize(0).setValue(defaultFontSize);
            defaultStyle.getCharProps().getFontSize(1).setValue(defaultFontSize);

    		String defaultFontName = body.getHeader().getCharProps().getFont(3).getValue();
    		Trace.traceIf(defaultFontName == null);
    		FontInfo defaultFont = body.getHeader().findFontByName(defaultFontName);

    		if (defaultFont == null)
    		{
    			defaultFont = addFontFor(defaultFontName);
    		}

            defaultStyle.getCharProps().getFont(3).setValue(defaultFont.getDisplayName());
            getDocument().getHeader().putStyle(defaultStyle);
        }
    }

    /**
     * Builds a font entry whose family, pitch and charset are chosen by exact name, with unknown
     * names getting the same settings as Arial. The entry is fetched back through the index
     * addFont returns, so the caller uses the instance the header keeps.
     */
    private FontInfo addFontFor(String fontName)
    {
    	FontInfo font = new FontInfo();

		font.setName(fontName);
		font.setCharset(0);

 		if (fontName.equals("Times New Roman"))
		{
			font.setFamily(6);
			font.setPitch(2);
		}
		else if (fontName.equals("Arial"))
		{
			font.setFamily(4);
			font.setPitch(2);
		}
		else if (fontName.equals("Courier New"))
		{
			font.setFamily(3);
			font.setPitch(1);
		}
		else if (fontName.equals("Symbol"))
		{
			font.setFamily(7);
			font.setPitch(2);
			font.setCharset(2);
		}
		else if (fontName.equals("MS Mincho"))
		{
			font.setFamily(3);
			font.setPitch(1);
			font.setCharset(128);
		}
		else
		{
			font.setFamily(4);
			font.setPitch(2);
		}

        DocumentSettings header = body.getHeader();
        int fontIndex = header.addFont(font);
		font = header.getFont(fontIndex);

		return font;
    }

    /**
     * Registers list index 2 for list id 1 with nine levels, 0 to 8, each a bullet with the same
     * indents; processListItemContainer stores index 2 on items of ul lists.
     */
    private void addBulletList()
    {
        DocumentSettings header = body.getHeader();

        ListIndexEntry lidx = new ListIndexEntry();
        lidx.setListIndex(2);
        lidx.setId(1);
        lidx.setLegit();
        header.putListIndex(lidx);

        ListDefinition ld = new ListDefinition();
        ld.setId(1);
        ld.setListType(2);
        ld.setLegit();
        header.putList(ld);

        for (int i = 0; i < 9; i++)
        {
            ListLevel listLevel = new ListLevel(header, i);
            listLevel.setTemplateId(58320 + i);
            listLevel.setNumType(23);
            listLevel.setBullet("\u2022");
            listLevel.getFirstIndent().setValue(360);
            listLevel.getLeftIndent().setValue(720);
            listLevel.getTab().setValue(720);
            ld.addSublist(listLevel);
        }
    }

    /**
     * Registers list index 4 for list id 3 with nine numbered levels whose text is "1." and whose
     * indents match the bullet list. Its template ids run from a separate base, so the two lists'
     * ids never overlap.
     */
    private void addNumberedList()
    {
        DocumentSettings header = body.getHeader();

        ListIndexEntry lidx = new ListIndexEntry();
        lidx.setListIndex(4);
        lidx.setId(3);
        lidx.setLegit();
        header.putListIndex(lidx);

        ListDefinition ld = new ListDefinition();
        ld.setId(3);
        ld.setListType(2);
        ld.setLegit();
        header.putList(ld);

        for (int i = 0; i < 9; i++)
        {
            ListLevel listLevel = new ListLevel(header, i);
            listLevel.setTemplateId(68320 + i);
            listLevel.setNumType(0);
            listLevel.setBullet("1.");
            listLevel.setNumPos(new int[]
                                {0});
            listLevel.getFirstIndent().setValue(360);
            listLevel.getLeftIndent().setValue(720);
            listLevel.getTab().setValue(720);
            ld.addSublist(listLevel);
        }
    }

    /**
     * Called before elements are added, so buffered text is written ahead of them and document
     * order follows the HTML order.
     */
    private void flushPendingText() throws HtmlParseException
    {
        if (builder.hasPendingText())
        {
            builder.flushText();
        }
    }

    /**
     * Stack of styled characters opened by one container kind; tagName is also the key used when
     * falling back to elementLookup.
     */
    private class HtmlCharStack
    {

        private String tagName;

        private Stack items;

        public HtmlCharStack(String tagName)
        {
            items = new Stack();
            this.tagName = tagName;
        }

        public void push(HtmlChar charz)
        {
            items.push(charz);
        }

        public boolean isEmpty()
        {
            return items.isEmpty();
        }

        /**
         * java.util.Stack throws on pop or peek of an empty stack, so callers check isEmpty first.
         */
        public HtmlChar pop()
        {
            return (HtmlChar) items.pop();
        }

        public HtmlChar peek()
        {
            return (HtmlChar) items.peek();
        }

        public String getTagName()
        {
            return tagName;
        }
    }

    /**
     * Restores the state saved for "u", then clears underline explicitly, so the text is not
     * underlined even when no saved state was found.
     */
    private class UnderlineOffAlterMethod extends CharOffAlterMethod
    {

        private UnderlineOffAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOff(charToken, "u");
            charToken.getUnderline().setValue(0);
        }
    }

    /**
     * turnOn runs before underline is set, so the state saved under "u" is the one in effect
     * before the tag.
     */
    private class UnderlineOnAlterMethod extends CharOnAlterMethod
    {

        private UnderlineOnAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOn(charToken, "u");
            charToken.getUnderline().setValue(1);
        }
    }

    private class SuperscriptOffAlterMethod extends CharOffAlterMethod
    {

        private SuperscriptOffAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOff(charToken, "sup");
            charToken.getSuperscript().setValue(false);
        }
    }

    private class SuperscriptOnAlterMethod extends CharOnAlterMethod
    {

        private SuperscriptOnAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOn(charToken, "sup");
            charToken.getSuperscript().setValue(true);
        }
    }

    private class SubscriptOffAlterMethod extends CharOffAlterMethod
    {

        private SubscriptOffAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOff(charToken, "sub");
            charToken.getSubscript().setValue(false);
        }
    }

    private class SubscriptOnAlterMethod extends CharOnAlterMethod
    {

        private SubscriptOnAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOn(charToken, "sub");
            charToken.getSubscript().setValue(true);
        }
    }

    private class StrikeOffAlterMethod extends CharOffAlterMethod
    {

        private StrikeOffAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOff(charToken, "strike");
            charToken.getStrikeThrough().setValue(0);
        }
    }

    private class StrikeOnAlterMethod extends CharOnAlterMethod
    {

        private StrikeOnAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOn(charToken, "strike");
            charToken.getStrikeThrough().setValue(1);
        }
    }

    private class ItalicOffAlterMethod extends CharOffAlterMethod
    {

        private ItalicOffAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOff(charToken, "i");
            charToken.getItalic(0).setValue(false);
        }
    }

    private class ItalicOnAlterMethod extends CharOnAlterMethod
    {

        private ItalicOnAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOn(charToken, "i");
            charToken.getItalic(0).setValue(true);
        }
    }

    /**
     * Only restores the saved state; the color, size and face set by the opening font tag are
     * undone only if a saved state is found.
     */
    private class FontOffAlterMethod extends CharOffAlterMethod
    {

        private FontOffAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOff(charToken, "font");
        }
    }

    /**
     * Saves the state under "font", then applies the tag's color, size and face; each missing
     * attribute leaves that property as inherited.
     */
    private class FontOnAlterMethod extends CharOnAlterMethod
    {

        private FontTag2 fontTag;

        public FontOnAlterMethod(FontTag2 fontTag)
        {
            super();
            this.fontTag = fontTag;
        }

        public void apply(ElementChar charToken)
        {
            super.turnOn(charToken, "font");

            AttributeParser parser = fontTag.getAttributes();
            Attribute2 colorValue = parser.getAttribute("color");

            if (colorValue != null)
            {
                HtmlColorAttribute attr = (HtmlColorAttribute) colorValue;
                Color c = attr.getColor();
                charToken.getForeColor().setValue(new ThemeColor(c.getRed(), c.getGreen(), c.getBlue()));
            }

            Attribute2 sizeValue = parser.getAttribute("size");

            if (sizeValue != null)
            {
                SizeAttribute attr = (SizeAttribute) sizeValue;
                int halfPoints = attr.getSize();
                charToken.getFontSize(0).setValue(halfPoints);
            }

            // The face becomes a new FontInfo registered with the header, and the character refers
            // to it by display name.
            Attribute2 faceValue = parser.getAttribute("face");

            if (faceValue != null)
			{
				FaceAttribute attr = (FaceAttribute) faceValue;
				FontInfo font = new FontInfo();
				font.setName(attr.getFace());
                body.getHeader().registerFont(font);
                charToken.getFont(3).setValue(font.getDisplayName());
			}
        }
    }

    private class BoldOffAlterMethod extends CharOffAlterMethod
    {

        private BoldOffAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOff(charToken, "b");
            charToken.getBold(0).setValue(false);
        }
    }

    private class BoldOnAlterMethod extends CharOnAlterMethod
    {

        private BoldOnAlterMethod()
        {
            super();
        }

        public void apply(ElementChar charToken)
        {
            super.turnOn(charToken, "b");
            charToken.getBold(0).setValue(true);
        }
    }

    /**
     * The restore is keyed by the tag's name, so it pairs with a CatchAllOnAlterMethod on a start
     * tag of the same name; it changes no property itself.
     */
    private class CatchAllOffAlterMethod extends CharOffAlterMethod
    {

        private LeafTag tag;

        public CatchAllOffAlterMethod(LeafTag tag)
        {
            super();
            this.tag = tag;
        }

        public void apply(ElementChar charToken)
        {
            super.turnOff(charToken, tag.getName());
        }
    }

    private class CatchAllOnAlterMethod extends CharOnAlterMethod
    {

        private ContainerTag tag;

        public CatchAllOnAlterMethod(ContainerTag tag)
        {
            super();
            this.tag = tag;
        }

        public void apply(ElementChar charToken)
        {
            super.turnOn(charToken, tag.getName());
        }
    }

    /**
     * Finds the saved state for a tag name: the builder's per-tag stack first, then, in mode 0,
     * the previous character for that tag in the existing content. When neither is found, the
     * token keeps its current values.
     */
    private abstract class CharOffAlterMethod implements CharAlterMethod
    {

        private CharOffAlterMethod()
        {
            super();
        }

        public void turnOff(ElementChar charToken, String tagName)
        {
            ElementChar pairedToken = null;

            if (!builder.isCharStackEmpty(tagName))
            {
                pairedToken = builder.popCharFor(tagName);
            }
            else if (builder.getMode() == 0)
            {
                pairedToken = elementLookup.findPrevChar(tagName);
            }

            if (pairedToken != null)
            {
                charToken.assign(pairedToken, 47);
            }
        }
    }

    /**
     * Pushes a new ElementChar built from the token onto the builder's stack for the tag name;
     * subclasses call this before changing the token.
     */
    private abstract class CharOnAlterMethod implements CharAlterMethod
    {

        private CharOnAlterMethod()
        {
            super();
        }

        public void turnOn(ElementChar charToken, String tagName)
        {
            builder.pushCharFor(tagName, new ElementChar(charToken));
        }
    }

    /**
     * One alteration that applyCharMethod applies to a fresh character token before adding it.
     */
    private interface CharAlterMethod
    {

        void apply(ElementChar charToken);
    }
}
