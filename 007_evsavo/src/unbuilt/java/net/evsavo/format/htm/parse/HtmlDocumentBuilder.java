/*
 * Turns a stream of parsed HTML elements into a word-processing Document. handleElement routes
 * each element by type to an open or close handler, which appends paragraphs, character-format
 * elements, text, links, pictures and tables to contentContext, the buffer being written. Inline
 * formatting works as a stack: open handlers push TagChars on pendingChars, each new char merges
 * the top entry, and close handlers pop. A table cell swaps contentContext for a buffer over its
 * own elements and saves the outer one on contextStack until the cell closes. Default styles,
 * fonts and lists are added once through ensureInitialized, and endParsing writes out the last
 * pending text.
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ListNumberFormat;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.LocaleSymbols;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.ObjectStack;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Builds a {@link Document} from parsed HTML elements.
 */

class HtmlDocumentBuilder {
    /**
     * Used only to warn when an image tag has an empty source or yields no image data.
     */
    private static Logger log = Logger.getLogger(HtmlDocumentBuilder.class);

    /**
     * Font size given to every default paragraph style that createParaStyle makes, as both its
     * regular and its complex-script size.
     */
    private final static int DEFAULT_FONT_HALF_PTS = 24;
    /**
     * List index registered by createNumberedList; handleListOpen passes it to duplicateList so
     * each outermost ordered list gets its own copy of that list.
     */
    private final static int ORDERED_LIST_INDEX = 40;
    /**
     * List id that index 40 points to; the bullet list made by createBulletList uses index 2 and
     * id 1 instead.
     */
    private final static int NUMBERED_LIST_ID = 30;
    /**
     * Stylers that need no tag are built once in the constructor and reused for every matching
     * tag; stylers that read their tag are built per call.
     */
    private BoldOpenStyle boldOpenStyle;
    private BoldCloseStyle boldCloseStyle;
    private FontCloseStyle fontCloseStyle;
    private ItalicOpenStyle italicOpenStyle;
    private ItalicCloseStyle italicCloseStyle;
    private StrikeOpenStyle strikeOpenStyle;
    private StrikeCloseStyle strikeCloseStyle;
    private SubOpenStyle subOpenStyle;
    private SubCloseStyle subCloseStyle;
    private SupOpenStyle supOpenStyle;
    private SupCloseStyle supCloseStyle;
    private UnderlineOpenStyle underlineOpenStyle;
    private UnderlineCloseStyle underlineCloseStyle;

    /**
     * Built from the master body; consulted when a close tag is handled at buffer level 0 and when
     * handleLinkEnd decides whether a link end is needed.
     */
    private TagLookup preFormatTags;
    private Document document;
    /**
     * The buffer receiving output: the document body, or the element list of the table cell being
     * filled.
     */
    private OutputBuffer contentContext;
    /**
     * Outer buffers saved while a cell is open; handleCellOpen pushes and handleTableBodyEnd pops,
     * so cell opens and closes must pair.
     */
    private OutputBufferStack contextStack;
    /**
     * Set by finishDocument; while it is false, ensureInitialized builds the default styles and
     * lists, so that work happens once.
     */
    private boolean finished;
    /**
     * Templates from the master body: each new paragraph is a duplicate of masterPara, and when
     * masterChar exists each new char starts from a duplicate of it rather than from the
     * paragraph.
     */
    private ElementPara masterPara;
    private ElementChar masterChar;
    /**
     * Inherited character formatting; applyInheritedStyle merges the top entry into each new char.
     * Open handlers push and close handlers pop, each pop guarded so a close with nothing to pop
     * leaves the empty stack alone.
     */
    private ObjectStack<TagChar> pendingChars;

    /**
     * Frees up memory from objects that are not needed once parsing is complete.
     */
    public void finish() {
        // Acts on the same Document that getDocument returns, and clears only the current buffer,
        // not any buffer still saved on contextStack.
        document.dispose();
        contentContext.clearBuffers();
    }

    /**
     * CharStyler - applies a specific character attribute change to a character (such as
     * setting to bold). The specific style applied is based on the tag object.
     */
    private interface CharStyler {
        /**
         * Implementations first save or restore a char through contentContext and then set their
         * own attribute, so the tag's own setting overrides whatever was saved or inherited.
         */
        public void applyTo(ElementChar theChar);
    }

    /**
     * OpenStyleBase - adds CharStyler functionality of pushing tags to support BasicOpenStyle.
     */
    private abstract class OpenStyleBase implements CharStyler {
        /**
         * Pushes a new ElementChar built from theChar under the tag name before the subclass
         * changes anything, so the saved entry holds the formatting in force before the tag; the
         * matching close looks it up by the same name.
         */
        public void pushTag(ElementChar theChar, String tagName) {
            contentContext.pushChar(tagName, new ElementChar(theChar));
        }
    }

    /**
     * CloseStyleBase - adds CharStyler functionality of popping tags to support BasicCloseStyle.
     */
    private abstract class CloseStyleBase implements CharStyler {
        /**
         * When contentContext reports no pending char for the name, a char is popped by that name;
         * otherwise, only at buffer level 0, preFormatTags supplies the char that created the tag.
         * A char found either way is merged into theChar; with none found theChar keeps its
         * inherited state and only the caller's own reset applies.
         */
        public void popTag(ElementChar theChar, String tagName) {
            ElementChar preFormatTagChar = null;
            if (!contentContext.hasPendingChar(tagName)) {
                preFormatTagChar = contentContext.popChar(tagName);
            }
            else if (contentContext.getLevel() == 0) {
                preFormatTagChar = preFormatTags.findCreatorChar(tagName);
            }
            if (preFormatTagChar != null) {
                theChar.merge(preFormatTagChar);
            }
        }
    }


    /**
     * Open styler for tags whose formatting comes only from CSS: it saves state under the tag's
     * name and leaves the CSS to applyStyle, which applies it after this runs.
     */
    private class TagOpenStyle extends OpenStyleBase {
        private ContainerTag tag;

        public TagOpenStyle(ContainerTag tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, tag.getTagName());
        }
    }

    /**
     * Paired with TagOpenStyle and the span stylers: after restoring the saved char it turns
     * italic and underline off when theChar has them set, undoing ItalicTagOpenStyle and
     * UnderlineTagOpenStyle.
     */
    private class TagCloseStyle extends CloseStyleBase {
        private HtmlElementTag tag;

        public TagCloseStyle(HtmlElementTag tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.popTag(theChar, tag.getTagName());

            if (theChar.getItalic() != null)
                theChar.setItalic(ToggleProp.OFF);
            if (theChar.getUnderline() != null)
                theChar.setUnderline(UnderlineProperty.NONE);
        }
    }

    /**
     * Serves both b and strong; either way the state is saved under the name b, the name
     * BoldCloseStyle restores from.
     */
    private class BoldOpenStyle extends OpenStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, "b");
            theChar.setBold(ToggleProp.ON);
        }
    }

    /**
     * Used for div and span background colours; a null background still saves state but leaves
     * theChar's background as it was.
     */
    private class BackgroundOpenStyle extends OpenStyleBase {
        private ContainerTag tag;
        private Background background;

        public BackgroundOpenStyle(ContainerTag tag, Background bgcolor) {
            this.tag = tag;
            this.background = bgcolor;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, tag.getTagName());
            if (background != null)
                theChar.setBackground(new Background(background));
        }
    }

    /**
     * Used for a span's text-decoration underline; it sets the same underline value, 12, as
     * UnderlineOpenStyle.
     */
    private class UnderlineTagOpenStyle extends OpenStyleBase {
        private ContainerTag tag;

        public UnderlineTagOpenStyle(ContainerTag tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, tag.getTagName());
            theChar.setUnderline(new UnderlineProperty(12));
        }
    }

    /**
     * Used for a span's text-decoration token italic.
     */
    private class ItalicTagOpenStyle extends OpenStyleBase {
        private ContainerTag tag;

        public ItalicTagOpenStyle(ContainerTag tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, tag.getTagName());
            theChar.setItalic(ToggleProp.ON);
        }
    }

    /**
     * Shared by closing b and strong tags through closeStyleTag: restores the char saved under b,
     * then forces bold off.
     */
    private class BoldCloseStyle extends CloseStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.popTag(theChar, "b");
            theChar.setBold(ToggleProp.OFF);
        }
    }

    /**
     * Applies the font tag's color, size and face attributes, each only when present, so a font
     * tag with none of them just saves state under the name font.
     */
    private class FontOpenStyle extends OpenStyleBase {
        private FontTag tag;

        public FontOpenStyle(FontTag tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, "font");

            TagAttributes attributes = tag.getAttributes();
            Attribute tagAttr;

            tagAttr = attributes.getAttributeByName("color");
            if (tagAttr != null) {
                FontColorAttribute colorAttr = (FontColorAttribute) tagAttr;
                Color color = colorAttr.getColor();

                if (color != null)
                    theChar.setColor(new ColorProperty(new RgbColor(color)));
            }

            tagAttr = attributes.getAttributeByName("size");
            if (tagAttr != null) {
                SizeAttribute sizeAttr = (SizeAttribute) tagAttr;
                // The size value is truncated to int and passed to setFontSize with no conversion
                // here.
                int szHalfPts = (int) sizeAttr.getSize();

                theChar.setFontSize(szHalfPts);
            }

            // Only the first family of a comma-separated face list is used, as applyFontFamily
            // shows.
            tagAttr = attributes.getAttributeByName("face");
            if (tagAttr != null) {
                FaceAttribute faceAttr = (FaceAttribute) tagAttr;
                String value = faceAttr.getValue();
                applyFontFamily(theChar, value);
            }
        }
    }

    /**
     * Sets nothing itself, so the font's colour, size and face are undone only by what popTag
     * merges back.
     */
    private class FontCloseStyle extends CloseStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.popTag(theChar, "font");
        }
    }

    /**
     * Builds the style name from the toggle id; for example id 2 gives "Heading 2".
     */
    private class HeadingOpenStyle extends OpenStyleBase {
        private ToggleOpenTag tag;

        public HeadingOpenStyle(ToggleOpenTag tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, tag.getTagName());
            int level = tag.getToggleId();
            theChar.setStyleName("Heading " + Integer.toString(level));
        }
    }

    /**
     * Restores the char saved under the heading tag's name and resets nothing else.
     */
    private class HeadingCloseStyle extends CloseStyleBase {
        private NamedElement tag;

        public HeadingCloseStyle(NamedElement tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.popTag(theChar, tag.getTagName());
        }
    }

    /**
     * Shared by the i, EmTag and ItalicOpenTag handlers, so all of them save state under the name
     * i.
     */
    private class ItalicOpenStyle extends OpenStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, "i");
            theChar.setItalic(ToggleProp.ON);
        }
    }

    private class ItalicCloseStyle extends CloseStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.popTag(theChar, "i");
            theChar.setItalic(ToggleProp.OFF);
        }
    }

    /**
     * Strike is stored as the number 1 on open and 0 on close rather than as a toggle.
     */
    private class StrikeOpenStyle extends OpenStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, "strike");
            theChar.setStrike(1);
        }
    }

    private class StrikeCloseStyle extends CloseStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.popTag(theChar, "strike");
            theChar.setStrike(0);
        }
    }

    /**
     * Sub sets vertical position 2 and sup sets 1; both close stylers set it back to 0.
     */
    private class SubOpenStyle extends OpenStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, "sub");
            theChar.setVertPosition(2);
        }
    }

    private class SubCloseStyle extends CloseStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.popTag(theChar, "sub");
            theChar.setVertPosition(0);
        }
    }

    private class SupOpenStyle extends OpenStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, "sup");
            theChar.setVertPosition(1);
        }
    }

    private class SupCloseStyle extends CloseStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.popTag(theChar, "sup");
            theChar.setVertPosition(0);
        }
    }

    /**
     * Underline value 12 on open and 0 on close; UnderlineTagOpenStyle uses the same 12.
     */
    private class UnderlineOpenStyle extends OpenStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.pushTag(theChar, "u");
            theChar.setUnderline(new UnderlineProperty(12));
        }
    }

    private class UnderlineCloseStyle extends CloseStyleBase {
        @Override
        public void applyTo(ElementChar theChar) {
            super.popTag(theChar, "u");
            theChar.setUnderline(new UnderlineProperty(0));
        }
    }

    /**
     * Constructs a new <code>HtmlDocumentBuilder</code> that will append
     * paragraphs and elements into an empty Document.
     * @param masterHeader header to copy styles from; may be null.
     * @param masterDoc body to take the default paragraph and
     * character formatting from; may be null.
     */
    public HtmlDocumentBuilder(DocHeader masterHeader, DocBody masterDoc) {
        this.preFormatTags = new TagLookup(masterDoc);
        this.masterPara = null;
        this.masterChar = null;

        if (masterDoc != null) {
            // The chosen paragraph and its last char become the templates that new content copies;
            // with no master body both stay null and paragraphs and chars are built from scratch.
            this.masterPara = OutputBuffer.getBodyParagraph(masterDoc);
            this.masterChar = OutputBuffer.getLastChar(masterPara);
        }

        // Creates the Document and points contentContext at its body at level 0, before any styler
        // could read contentContext.
        initDocument(masterHeader);

        this.boldOpenStyle = new BoldOpenStyle();
        this.boldCloseStyle = new BoldCloseStyle();
        this.fontCloseStyle = new FontCloseStyle();
        this.italicOpenStyle = new ItalicOpenStyle();
        this.italicCloseStyle = new ItalicCloseStyle();
        this.strikeOpenStyle = new StrikeOpenStyle();
        this.strikeCloseStyle = new StrikeCloseStyle();
        this.subOpenStyle = new SubOpenStyle();
        this.subCloseStyle = new SubCloseStyle();
        this.supOpenStyle = new SupOpenStyle();
        this.supCloseStyle = new SupCloseStyle();
        this.underlineOpenStyle = new UnderlineOpenStyle();
        this.underlineCloseStyle = new UnderlineCloseStyle();

        // Both stacks start empty; the first cell open pushes the body buffer onto contextStack.
        contextStack = new OutputBufferStack();
        pendingChars = new ObjectStack<TagChar>();
    }

    /**
     * Gets a reference to the Document that is being built.
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Gets whether the default styles and lists have been added to the Document.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Adds the default styles and lists to the Document if that has not been done yet.
     */
    public void ensureInitialized() {
        if (!isFinished()) {
            finishDocument();
        }
    }

    //Handle HTML Elements

    public void handleElement(HtmlElement elem) {
        // Tests run in order and the first match wins, so an element satisfying several tests goes
        // to the earliest handler and reordering the chain changes behaviour; an element matching
        // none is dropped silently. Open types come first, then catch-alls for inline
        // ContainerTags, line breaks, images and HtmlTagBase, then close types, with TextNode
        // tested last.
        if (elem instanceof AnchorElement)
            handleAnchorOpen((AnchorElement) elem);
        else if (elem instanceof BodyOpenTag)
            handleBodyOpen((BodyOpenTag) elem);
        else if (elem instanceof BoldOpenTag)
            handleBoldOpen((BoldOpenTag) elem);
        else if (elem instanceof DivTag)
            handleBackgroundOpen((DivTag) elem);
        else if (elem instanceof EmTag)
            handleItalicOpen((EmTag) elem);
        else if (elem instanceof FontTag)
            handleFontOpen((FontTag) elem);
        else if (elem instanceof ToggleOpenTag)
            handleHeadingOpen((ToggleOpenTag) elem);
        else if (elem instanceof ItalicOpenTag)
            handleEmphasisOpen((ItalicOpenTag) elem);
        else if (elem instanceof ListItemOpenTag)
            handleListItemOpen((ListItemOpenTag) elem);
        else if (elem instanceof OrderedListTag)
            handleListOpen((OrderedListTag) elem);
        else if (elem instanceof ParagraphTag)
            handleParagraphOpen((ParagraphTag) elem);
        else if (elem instanceof SpanTag) {
           handleSpanOpen((SpanTag) elem);
        }
        else if (elem instanceof StrikeTag)
            handleStrikeOpen((StrikeTag) elem);
        else if (elem instanceof StrongTag)
            handleStrongOpen((StrongTag) elem);
        else if (elem instanceof SubTag)
            handleSubOpen((SubTag) elem);
        else if (elem instanceof SupTag)
            handleSupOpen((SupTag) elem);
        else if (elem instanceof TableElement)
            handleTableOpen((TableElement) elem);
        else if (elem instanceof TableRowElement)
            handleRowEnd((TableRowElement) elem);
        else if (elem instanceof CellTag)
            handleCellOpen((CellTag) elem);
        else if (elem instanceof UnderlineTag)
            handleUnderlineOpen((UnderlineTag) elem);
        else if (elem instanceof UnorderedListTag)
            handleBreakTag((UnorderedListTag) elem);
        else if ((elem instanceof ContainerTag) && (HtmlTagNames.INLINE_TAGS.contains(((ContainerTag) elem).getTagName())))
            handleGenericOpen((ContainerTag) elem);
        else if (elem instanceof LineBreakTag)
            handleNewLine((LineBreakTag) elem);
        else if (elem instanceof ImageTag)
            handleImageOpen((ImageTag) elem);
        else if (elem instanceof HtmlTagBase)
            handleSpacer((HtmlTagBase) elem);
        else if (elem instanceof AnchorTag)
            handleLinkEnd((AnchorTag) elem);
        else if (elem instanceof BoldElement)
            handleBodyClose((BoldElement) elem);
        else if (elem instanceof DivEndTag)
            handleSpanTagClose((DivEndTag) elem);
        else if (elem instanceof EmEndTag)
            handleItalicClose((EmEndTag) elem);
        else if (elem instanceof FontEndTag)
            handleFontClose((FontEndTag) elem);
        else if (elem instanceof NamedElement)
            handleHeadingClose((NamedElement) elem);
        else if (elem instanceof ItalicElement)
            handleEmphasisClose((ItalicElement) elem);
        else if (elem instanceof OrderedListEndTag)
            handleSkip((OrderedListEndTag) elem);
        else if (elem instanceof ParagraphEndTag)
            handleParagraphClose((ParagraphEndTag) elem);
        else if (elem instanceof SpanNode)
            handleSpanClose((SpanNode) elem);
        else if (elem instanceof StrikeNode)
            handleStrikeClose((StrikeNode) elem);
        else if (elem instanceof StrongNode)
            handleStrongClose((StrongNode) elem);
        else if (elem instanceof SubNode)
            handleSubClose((SubNode) elem);
        else if (elem instanceof SupNode)
            handleSupClose((SupNode) elem);
        else if (elem instanceof TableNode)
            handleTableEnd((TableNode) elem);
        else if (elem instanceof TableRowTag)
            handleCaptionEnd((TableRowTag) elem);
        else if (elem instanceof CellNode)
            handleTableBodyEnd((CellNode) elem);
        else if (elem instanceof UnderlineNode)
            handleUnderlineClose((UnderlineNode) elem);
        else if (elem instanceof UnorderedListNode)
            handleListEnd((UnorderedListNode) elem);
        else if ((elem instanceof HtmlElementTag) && (HtmlTagNames.INLINE_TAGS.contains(((HtmlElementTag) elem).getTagName())))
            handleGenericClose((HtmlElementTag) elem);
        else if (elem instanceof HtmlElementTag)
            handleCloseNoop((HtmlElementTag) elem);
        else if (elem instanceof TextNode)
            handleText((TextNode) elem);
    }

    /**
     * Lower-cases the name for the inline check, whereas handleElement tested the name as given.
     * With CSS present it both appends a styled char through applyStyle and pushes an inherited
     * char through startCharStyle; without CSS it does neither, so nothing is pushed.
     */
    public void handleGenericOpen(ContainerTag tag) {
        if ((HtmlTagNames.INLINE_TAGS.contains(tag.getTagName().toLowerCase())) && (tag.getCssAttributes().getCount() > 0)) {
            applyStyle(new TagOpenStyle(tag), tag);
        }
        startCharStyle(tag);
    }

    /**
     * Pops pendingChars whenever it is non-empty, whether or not the opener pushed; a restoring
     * char is appended only when the open tag is known and had CSS or a bgcolor attribute.
     */
    public void handleGenericClose(HtmlElementTag tag) {
        if (!pendingChars.isEmpty())
            pendingChars.pop();

        if (HtmlTagNames.INLINE_TAGS.contains(tag.getTagName().toLowerCase())) {
            ContainerTag openTag = tag.getOpenTag();

            if ((openTag != null) && ((openTag.getCssAttributes().getCount() > 0) || (openTag.hasAttribute("bgcolor")))) {
                applyStyle(new TagCloseStyle(tag),  tag);
            }
        }
    }

    public void handleAnchorOpen(AnchorElement anchorOpenTag) {
        // The HrefAttribute holds the value of the 'href' tag if it exists.
        String link = null;
        Attribute tagAttr;

        // Initialization, a text flush and a paragraph come first, so the link start lands inside
        // a paragraph and after any earlier text.
        ensureInitialized();
        flushPending();
        ensurePara();

        // With CSS the anchor gets its own styled char; otherwise startChar adds a plain char only
        // if the buffer has no current char.
        if (anchorOpenTag.getCssAttributes().getCount() > 0) {
            applyStyle(new TagOpenStyle(anchorOpenTag), anchorOpenTag);
        }
        else
            startChar(anchorOpenTag, true);

        tagAttr = anchorOpenTag.findAttribute("href");
        if (tagAttr != null) {
            HrefAttribute hrefAttr = (HrefAttribute) tagAttr;
            link = hrefAttr.getValue();
        }

        // An absent or empty href adds no link start; handleLinkEnd reads the open tag's href
        // again when deciding on the end marker.
        if ((link != null) && (link.length() > 0)) {
            ElementLink linkStart = new ElementLink(link, 0);
            contentContext.addElement(linkStart);
        }
    }

    public void handleBodyOpen(BodyOpenTag bodyOpenTag) {
        ensureInitialized();
        TagAttributes attributes = bodyOpenTag.getAttributes();

        // CSS background-color is checked first, and the bgcolor attribute only when that is
        // absent; the colour goes onto the header's background, not onto any paragraph.
        HasColor bgcolor = (BackgroundColorAttribute) bodyOpenTag.getCssAttributes().getAttributeByName("background-color");
        if (bgcolor == null)
            bgcolor = (BgColorAttribute) attributes.getAttributeByName("bgcolor");

        if (bgcolor != null) {
            Color c = bgcolor.getColor();

            // The body color is set on the document header's background.
            if (c != null)
                document.getHeader().background = document.getHeader().background.derive(null, new ColorProperty(new RgbColor(c)), null, null, 0, null);
        }

        // The body's CSS becomes the default character style.
        TagChar bodyChar = startCharStyle(bodyOpenTag);
        // A body with no children gets a char carrying its CSS appended now, since no later
        // content would carry it; with children, the pushed bodyChar is inherited by their chars
        // instead.
        if ((bodyOpenTag.getChildCount() < 1) && (bodyChar != null)) {
            TagChar newChar = createCharFor(bodyOpenTag);
            newChar.merge(bodyChar);
            appendChar(newChar);
        }
    }

    /**
     * The styled char is appended before the pending entry is pushed, so applyStyle merges the
     * previous top of pendingChars, not this tag's entry; the same order holds in every open
     * handler that calls pushPendingChar.
     */
    public void handleBoldOpen(BoldOpenTag boldOpenTag) {
        applyStyle(boldOpenStyle, boldOpenTag);
        pushPendingChar(boldOpenTag);
    }

    public void handleBackgroundOpen(DivTag tag) {
        if (tag.getCssAttributes().getCount() > 0) {
            // A trailing char element is removed first, so the div's styled char takes its place
            // instead of leaving an earlier char with nothing after it.
            if ((contentContext.hasElements()) && (contentContext.lastElement() instanceof ElementChar))
                contentContext.removeLast();

            applyStyle(new TagOpenStyle(tag), tag);
        }

        TagAttributes attributes = tag.getAttributes();
        HasColor bgcolor = (BackgroundColorAttribute) tag.getCssAttributes().getAttributeByName("background-color");
        if (bgcolor == null)
            bgcolor = (BgColorAttribute) attributes.getAttributeByName("bgcolor");

        // A bgcolor adds a further styled char carrying a Background built with "clear" and the
        // colour; any CSS char appended above precedes it.
        if (bgcolor != null) {
            Color c = bgcolor.getColor();

            if (c != null) {
                Background background = new Background("clear", null, new ColorProperty(new RgbColor(c.getRed(), c.getGreen(), c.getBlue())));
                applyStyle(new BackgroundOpenStyle(tag, background), tag);
            }
        }
        // Pushes an inherited char only when the div has CSS.
        startCharStyle(tag);
    }

    public void handleItalicOpen(EmTag tag) {
        applyStyle(italicOpenStyle, tag);
        pushPendingChar(tag);
    }

    /**
     * A FontOpenStyle is made per tag because it reads that tag's own attributes.
     */
    public void handleFontOpen(FontTag tag) {
        applyStyle(new FontOpenStyle(tag), tag);
        pushPendingChar(tag);
    }

    public void handleHeadingOpen(ToggleOpenTag tag) {
        ensureInitialized();
        flushPending();
        startPara(tag, false);

        // The style id comes from WordStyleNames.HEADING_STYLE_NAMES by toggle id, the same table
        // createHeadingStyle fills in for levels 1 to 6, so those ids name the styles created
        // there.
        contentContext.getParagraph().getProperties().setStyle(WordStyleNames.HEADING_STYLE_NAMES[tag.getToggleId()]);
        // Inherited formatting and the heading's CSS go onto the char startPara just added;
        // startCharStyle then pushes a char for the heading's content when it has CSS.
        applyInheritedCss();
        applyCssAttributes(contentContext.getChar(), tag.getCssAttributes());
        startCharStyle(tag);
    }

    public void handleEmphasisOpen(ItalicOpenTag tag) {
        applyStyle(italicOpenStyle,  tag);
        pushPendingChar(tag);
    }

    public void handleListItemOpen(ListItemOpenTag tag) {
        ensureInitialized();
        flushPending();
        startPara(tag, false);

        // Get the properties of the last list opened so the correct bullet can be employed.
        int listIndex = ((tag.getParent() instanceof OrderedListTag) ? ((OrderedListTag)tag.getParent()).getListIndex() : 2);
        int listLevel = listLevelOf(tag);
        ElementPara listPara = contentContext.getParagraph();

        listPara.getProperties().setListIndex(new ListIndexProperty(listIndex));
        listPara.getProperties().setListLevel(listLevel);
        listPara.getProperties().setInList(true);
        // The indent follows the nesting level; for example level 1 passes 360 + 720 = 1080 as the
        // first indent value.
        listPara.getProperties().setIndent(computeIndent(listLevel, listPara.getProperties().getIndent()));
        applyInheritedCss();
        applyCssAttributes(contentContext.getChar(), tag.getCssAttributes());
    }

    public void handleListOpen(OrderedListTag tag) {
        ensureInitialized();

        // A nested ordered list reuses the enclosing list's index; otherwise a new copy of the numbered list is made.
        ContainerTag parentTagOn = tag.getParent();
        // The walk starts at the parent, so the tag itself is never matched; the nearest ordered
        // ancestor supplies the index.
        while ((parentTagOn != null) && !(parentTagOn instanceof OrderedListTag))
            parentTagOn = parentTagOn.getParent();

        if (parentTagOn instanceof OrderedListTag)
            tag.setListIndex(((OrderedListTag)parentTagOn).getListIndex());
        else
            tag.setListIndex(document.getHeader().duplicateList(ORDERED_LIST_INDEX));

        // Pushes a char only when the list has CSS; handleSkip pops only under the same condition,
        // which keeps pendingChars balanced.
        startCharStyle(tag);
    }

    public void handleParagraphOpen(ParagraphTag paraOpenTag) {
        ensureInitialized();
        flushPending();
        startPara(paraOpenTag, false);

        Attribute tagAttr;
        tagAttr = paraOpenTag.findAttribute("align");

        // Matching ignores case; any other value, or an empty one, leaves the new paragraph's
        // alignment as created.
        if (tagAttr != null) {
            AlignAttribute alignAttr = (AlignAttribute) tagAttr;
            String alignValStr = alignAttr.getValue();
            if ((alignValStr != null) && (alignValStr.length() > 0)) {
                if (alignValStr.equalsIgnoreCase("left"))
                    contentContext.getParagraph().getProperties().setHorzAlign(new HorzAlignProperty('l'));
                if (alignValStr.equalsIgnoreCase("center"))
                    contentContext.getParagraph().getProperties().setHorzAlign(new HorzAlignProperty('c'));
                if (alignValStr.equalsIgnoreCase("right"))
                    contentContext.getParagraph().getProperties().setHorzAlign(new HorzAlignProperty('r'));
                if (alignValStr.equalsIgnoreCase("justify"))
                    contentContext.getParagraph().getProperties().setHorzAlign(new HorzAlignProperty('j'));
            }
        }

        HasColor bgcolor = (BackgroundColorAttribute) paraOpenTag.getCssAttributes().getAttributeByName("background-color");
        if (bgcolor == null)
            bgcolor = (BgColorAttribute) paraOpenTag.findAttribute("bgcolor");

        if (bgcolor != null) {
            Color c = bgcolor.getColor();

            if (c != null) {
                // With no background yet a new one is made from the colour; otherwise the colour
                // is passed to derive on the existing background.
                if (contentContext.getParagraph().getProperties().getBackground() == null) {
                    contentContext.getParagraph().getProperties().setBackground(new Background(null, new ColorProperty(new RgbColor(c)), null, null, 0));
                }
                else
                    contentContext.getParagraph().getProperties().setBackground(contentContext.getParagraph().getProperties().getBackground().derive(null, new ColorProperty(new RgbColor(c)), null, null, 0, null));
            }
        }

        tagAttr = paraOpenTag.findAttribute("class");

        // The trimmed class is compared, ignoring case, with each header style's name; the first
        // match sets its style id, and no match leaves the paragraph style unchanged.
        if (tagAttr != null) {
            ClassAttribute classAttr = (ClassAttribute) tagAttr;
            String classValStr = classAttr.getValue().trim();

            Collection styles = document.getHeader().getStyles();
            if (styles != null) {
                for (Iterator stylesIt = styles.iterator(); stylesIt.hasNext();) {
                    ParaStyle style = (ParaStyle) stylesIt.next();

                    if (classValStr.equalsIgnoreCase(style.getName())) {
                        contentContext.getParagraph().getProperties().setStyle(style.getStyleId());
                        break;
                    }
                }
            }
        }

        // Inherited formatting and the paragraph's CSS go onto the char that startPara added;
        // startCharStyle then pushes a char for the paragraph's text when there is CSS.
        applyInheritedCss();
        applyCssAttributes(contentContext.getChar(), paraOpenTag.getCssAttributes());
        startCharStyle(paraOpenTag);
    }

    public void handleSpanOpen(SpanTag spanOpenTag) {
        Attribute attr;
        AttributeList cssAttrCollection;
        Boolean isFoundAttr = false;
        Boolean isStackInherited = false;
        TagAttributes attributes = spanOpenTag.getAttributes();

        // A span with no attributes is treated as a generic inline tag.
        if (attributes.getCount() == 0)
            handleGenericOpen(spanOpenTag);
        else {
            // Each attribute is handled on its own: bgcolor and the CSS text-decoration and
            // background-color entries append styled chars, while any other attribute name calls
            // handleGenericOpen right away. For example class and id with no style make three
            // handleGenericOpen calls, one per attribute and one at the end because isFoundAttr
            // stays false.
            for (int i = 0; i < attributes.getCount(); i++) {
                attr = attributes.getAttribute(i) ;

                if (attr.getName().equals("bgcolor")){
                    isFoundAttr = true;
                    HasColor bgattr = (BgColorAttribute) attr;
                    if (bgattr != null) {
                        Color color = bgattr.getColor();
                        if (color != null) {
                            Background bgcolor = new Background("clear", null, new ColorProperty(new RgbColor(color.getRed(), color.getGreen(), color.getBlue())));
                            applyStyle(new BackgroundOpenStyle(spanOpenTag,bgcolor), spanOpenTag);
                            isStackInherited = true;
                        }
                    }
                    else
                        handleGenericOpen(spanOpenTag);
                }
                else if (attr.getName().equals("style")) {
                    cssAttrCollection = spanOpenTag.getCssAttributes();

                    for (int cssIndex = 0; cssIndex < cssAttrCollection.getCount(); cssIndex++) {
                        if (cssAttrCollection.getAttribute(cssIndex).getName().equals("text-decoration")) {
                            isFoundAttr = true;
                            String style = ((TextDecorationAttribute) cssAttrCollection.getAttribute(cssIndex)).getText();

                            if (style != null) {
                                // Tokens are split on single spaces and compared ignoring case;
                                // "underline italic" appends an underline char and then an italic
                                // char.
                                String[] styles = style.split(" ");
                                for (int styleIndex = 0; styleIndex < styles.length; styleIndex++) {
                                    if (styles[styleIndex].toLowerCase().equals("underline")) {
                                        applyStyle(new UnderlineTagOpenStyle(spanOpenTag), spanOpenTag);
                                        isStackInherited = true;
                                    }
                                    else if (styles[styleIndex].toLowerCase().equals("italic")){
                                        applyStyle(new ItalicTagOpenStyle(spanOpenTag), spanOpenTag);
                                        isStackInherited = true;
                                    }
                                }
                            }
                            else
                                handleGenericOpen(spanOpenTag);
                        }
                        else if (cssAttrCollection.getAttribute(cssIndex).getName().equals("background-color")) {
                            isFoundAttr = true;
                            BackgroundColorAttribute bgColorStyleAttr = (BackgroundColorAttribute) cssAttrCollection.getAttribute(cssIndex);
                            if (bgColorStyleAttr != null){
                                Color colorStyle = bgColorStyleAttr.getColor();
                                if (colorStyle != null) {
                                    Background bgColorStyle = new Background("clear", null, new ColorProperty(new RgbColor(colorStyle.getRed(), colorStyle.getGreen(), colorStyle.getBlue())));
                                    applyStyle(new BackgroundOpenStyle(spanOpenTag, bgColorStyle), spanOpenTag);
                                    isStackInherited = true;
                                }
                            }
                            else
                                handleGenericOpen(spanOpenTag);
                        }
                    }
                }
                else {
                    handleGenericOpen(spanOpenTag);
                }
            }
            // One inherited entry is pushed however many styled chars were appended, matching the
            // single guarded pop that handleSpanClose makes through handleGenericClose.
            if (isStackInherited)
                pushPendingChar(spanOpenTag);
            if (!isFoundAttr)
                handleGenericOpen(spanOpenTag);
        }
    }

    public void handleStrikeOpen(StrikeTag tag) {
        applyStyle(strikeOpenStyle, tag);
        pushPendingChar(tag);
    }

    public void handleStrongOpen(StrongTag tag) {
        applyStyle(boldOpenStyle, tag);
        pushPendingChar(tag);
    }

    public void handleSubOpen(SubTag tag) {
        applyStyle(subOpenStyle, tag);
        pushPendingChar(tag);
    }

    public void handleSupOpen(SupTag tag) {
        applyStyle(supOpenStyle, tag);
        pushPendingChar(tag);
    }

    public void handleTableOpen(TableElement tag) {
        // Pending text is flushed before the table is added so it stays ahead of the table in the
        // buffer.
        flushPending();
        ensureInitialized();
        ElementTable tableOn = newTable();
        String alignAttrVal = null;

        // Alignment comes from three sources, each later one overriding: the master paragraph, the
        // nearest block ancestor with an align attribute, then the table's own align. Values other
        // than left, center and right leave the table's alignment as created.
        if (masterPara != null) {
            alignAttrVal = masterPara.getProperties().getHorzAlign().getValue();
        }

        ContainerTag alignParent = tag.findAncestor(HtmlTagNames.BLOCK_TAGS, "align");

        if (alignParent != null) {
            Attribute alignAttr = alignParent.findAttribute("align");

            assert (alignAttr != null) : "Got null attribute when I expected an align attribute";
            assert (alignAttr.getName().equals("align")) : "Expected align attribute";

            alignAttrVal = alignAttr.getValue().toLowerCase();
        }

        Attribute tagAttr;

        TagAttributes attributes = tag.getAttributes();

        tagAttr = attributes.getAttributeByName("border");
        if (tagAttr != null) {
            BorderAttribute borderAttr = (BorderAttribute) tagAttr;
            int borderWidthTwips = borderAttr.getWidth();
            // Both branches keep the given width and differ only in the second code passed to
            // derive, 1 for a non-zero width and 26 for zero.
            if (borderWidthTwips != 0) {
                ElementTableProps tablePropsOn = tableOn.getTableProps();
                tablePropsOn.setBorder(tablePropsOn.getBorder().derive(null, 1, borderWidthTwips, null));
            }
            else {
                ElementTableProps tablePropsOn = tableOn.getTableProps();
                tablePropsOn.setBorder(tablePropsOn.getBorder().derive(null, 26, borderWidthTwips, null));
            }
        }

        tagAttr = attributes.getAttributeByName("width");

        if (tagAttr != null) {
            WidthAttribute widthAttr = (WidthAttribute) tagAttr;
            String widthType = widthAttr.getUnit();

            // Twips widths are stored under 'd' as given; percentages under 'p' multiplied by 50,
            // so width 80% becomes 4000.
            if ("width_twips".equals(widthType)) {
                int widthTwips = widthAttr.getTwips();
                tableOn.getTableProps().setWidth('d', widthTwips);
            }
            else if ("width_percent".equals(widthType)) {
                int widthPercent = widthAttr.getPercent();
                tableOn.getTableProps().setWidth('p', widthPercent * 50);
            }
        }

        tagAttr = attributes.getAttributeByName("align");

        if (tagAttr != null) {
            alignAttrVal = tagAttr.getValue().toLowerCase();
        }

        if (alignAttrVal != null) {
            if (alignAttrVal.equals("right")) {
                tableOn.getTableProps().setHorzAlign(new HorzAlignProperty('r'));
            } else if (alignAttrVal.equals("center")) {
                tableOn.getTableProps().setHorzAlign(new HorzAlignProperty('c'));
            } else if (alignAttrVal.equals("left")) {
                tableOn.getTableProps().setHorzAlign(new HorzAlignProperty('l'));
            }
        }

        // The CSS width is read after the HTML width attribute, so when both are present the CSS
        // value is the one kept.
        WidthAttribute2 widthAttr = (WidthAttribute2) tag.getCssAttributes().getAttributeByName("width");

        if (widthAttr != null) {
            String widthType = widthAttr.getUnit();

            if ("width_twips".equals(widthType)) {
                int widthTwips = widthAttr.getTwips();
                tableOn.getTableProps().setWidth('d', widthTwips);
            }
            else if ("width_percent".equals(widthType)) {
                int widthPercent = widthAttr.getPercent();
                tableOn.getTableProps().setWidth('p', widthPercent * 50);
            }
        }
    }

    public void handleRowEnd(TableRowElement tag) {
        // Adds a new row; cells of the previous row that are vertically merged
        // continue into this row.
        ensureInitialized();
        ensureTable();
        ElementTable tableOn = contentContext.findLastTable();
        addRow(tableOn);

        // There is a next row we may have to handle.
        if (tableOn.getRowCount() > 1) {
            ElementRow rowOn = tableOn.getLastRow();
            int prevRowInd = tableOn.getRowCount() - 2;
            ElementRow prevRow = tableOn.getRow(prevRowInd);

            int colInd = 0;
            // Walks the previous row from its first cell while cells are merged and not yet at
            // their merge end; the first cell that is unmerged or ends a merge stops it, so only a
            // leading run of merged cells continues here, and addVerticalMergeCells handles later
            // columns as cells arrive.
            while (colInd < prevRow.getCellCount()) {
                if (prevRow.getCell(colInd).isVertMerged()) {
                    if (prevRow.getCell(colInd).isVertMergeEnd())
                        break;
                }
                else
                    break;

                ElementCell prevCell = prevRow.getCell(colInd);
                ElementCell vertMergeParentCell = prevCell.getVertMergeParent();

                // If no parent, then this
                // is the parent.
                if (vertMergeParentCell == null)
                    vertMergeParentCell = prevCell;

                // This cell is not the parent.  Next row's cell should merge up with
                // parent.
                ElementCell newVertMergeCell = new ElementCell();
                newVertMergeCell.setVertMergeParent(vertMergeParentCell);
                char widthUnitsCode = vertMergeParentCell.getCellProps().getWidth().getUnits();
                // The continuation copies the parent's width units, and its value too unless the
                // units are 'a', plus the parent's border and any colspan above 1.
                newVertMergeCell.getCellProps().setWidth(widthUnitsCode, null);

                if (widthUnitsCode != 'a')  {
                    newVertMergeCell.getCellProps().setWidth(null, vertMergeParentCell.getCellProps().getWidth().getValue());
                }

                newVertMergeCell.getCellProps().setBorder(vertMergeParentCell.getCellProps().getBorder());
                rowOn.addCell(newVertMergeCell);
                if (vertMergeParentCell.getColspan() > 1) {
                    newVertMergeCell.setColspan(vertMergeParentCell.getColspan());
                }

                // If the parent's rowspan is set such that we are no longer supposed to be
                // vertically merged (the parent's rowspan is only long enough to span
                // to the current row, then the newVertMergeCell is turned off as well.
                int vertMergeNum = vertMergeParentCell.getRowspan();
                int vertMergeParentRowInd = tableOn.getRowIndexOf(vertMergeParentCell);
                // Example: a parent in row 0 with rowspan 3 gets a continuation in row 1 (2 - 0 =
                // 2, not the end) and one marked as the end in row 2 (3 - 0 = 3); at the following
                // row the walk stops on that end cell.
                if (tableOn.getRowCount() - vertMergeParentRowInd == vertMergeNum) {
                    newVertMergeCell.setVertMergeEnd(true);
                }

                colInd++;
            }
        }
    }

    public void handleCellOpen(CellTag tag) {
        // ensureRow also creates a table and a row when the buffer has none, so a cell with no
        // table or row before it still lands in one.
        ensureRow();
        ElementRow rowOn = contentContext.getRow();

        ElementCell newCell = new ElementCell();
        ElementCellProps cellProps = newCell.getCellProps();
        // Width starts as 'a' with no value; a width attribute or CSS width below replaces it, and
        // handleTableEnd keeps auto-fit only while every last-row cell stays 'a'.
        cellProps.setWidth('a', null);

        rowOn.addCell(newCell);

        // Default border to parent's declared value.
        TableElement tableTag = findEnclosingTable(tag);

        // Only a non-zero table border is copied; with border 0 the cell keeps its default border,
        // whereas handleTableOpen sets the table's border in both cases.
        if ((tableTag != null) && (tableTag.hasAttribute("border"))) {
            BorderAttribute borderAttr = (BorderAttribute) tableTag.findAttribute("border");
            int borderWidthTwips = borderAttr.getWidth();
            if (borderWidthTwips != 0) {
                cellProps.setBorder(cellProps.getBorder().derive(null, 1, borderWidthTwips, null));
            }
        }

        TagAttributes attributes = tag.getAttributes();
        Attribute tagAttr;

        tagAttr = attributes.getAttributeByName("colspan");

        if (tagAttr != null) {
            ColspanAttribute colspanAttr = (ColspanAttribute) tagAttr;
            int colspan = colspanAttr.getValue();
            newCell.setColspan(colspan);
        }

        tagAttr = attributes.getAttributeByName("rowspan");

        if (tagAttr != null) {
            // A rowspan of 1 means there is no vertical merge, so it is stored as 0.
            RowspanAttribute rowspanAttr = (RowspanAttribute) tagAttr;
            int rowspan = rowspanAttr.getValue();
            if (rowspan == 1)
                rowspan = 0;
            newCell.setRowspan(rowspan);
        }

        tagAttr = attributes.getAttributeByName("width");
        if (tagAttr != null) {
            WidthAttribute widthAttr = (WidthAttribute) tagAttr;
            String widthType = widthAttr.getUnit();

            if ("width_twips".equals(widthType)) {
                int widthTwips = widthAttr.getTwips();
                cellProps.setWidth('d', widthTwips);
            }
            else if ("width_percent".equals(widthType)) {
                int widthPercent = widthAttr.getPercent();
                cellProps.setWidth('p', widthPercent * 50);
            }
        }

        // CSS background-color wins over the bgcolor attribute; the colour is passed to derive on
        // the cell's current background.
        HasColor colorAttr = (BackgroundColorAttribute) tag.getCssAttributes().getAttributeByName("background-color");
        if (colorAttr == null)
            colorAttr = (BgColorAttribute) attributes.getAttributeByName("bgcolor");

        if (colorAttr  != null) {
            Color ac = colorAttr.getColor();
            if (ac != null) {
                cellProps.setBackground(cellProps.getBackground().derive(null, new ColorProperty(ac.getRed(), ac.getGreen(), ac.getBlue()), null, null, 0, null));
            }
        }

        // Ensure that the row accurately indicates the effect of
        // any vertical merges in the previous row.
        addVerticalMergeCells(rowOn, newCell);

        // Open the context for the cell.  The actual cell begins on the next
        // fragment.
        contextStack.push(contentContext);
        // The cell's buffer keeps the outer level. addVerticalMergeCells had to run before this
        // switch because it finds the table through contentContext.
        contentContext = new OutputBuffer(newCell.getElements(), contentContext.getLevel());

        // htmlChar is pushed, not appended: it becomes the inherited style for the cell's content
        // and is popped again by handleTableBodyEnd.
        TagChar htmlChar = newCharFor(tag);

        // A th cell is centred and its inherited char made bold; the CSS applied afterwards can
        // still change that char.
        if (tag.getTagName().equals("th")) {
            cellProps.setHorzAlign(new HorzAlignProperty('c'));
            htmlChar.setBold(ToggleProp.ON);
        }

        applyInheritedStyle(htmlChar);
        applyCssAttributes(htmlChar, tag.getCssAttributes());
        pendingChars.push(htmlChar);

        // The CSS width is read last, so it overrides a width attribute on the same cell.
        WidthAttribute2 widthAttr = (WidthAttribute2) tag.getCssAttributes().getAttributeByName("width");

        if (widthAttr != null) {
            String widthType = widthAttr.getUnit();

            if ("width_twips".equals(widthType)) {
                int widthTwips = widthAttr.getTwips();
                cellProps.setWidth('d', widthTwips);
            }
            else if ("width_percent".equals(widthType)) {
                int widthPercent = widthAttr.getPercent();
                cellProps.setWidth('p', widthPercent * 50);
            }
        }
    }

    /**
     * Example: the previous row has cell A in true column 0 and cell B with rowspan 2 in column 1;
     * when a new colspan-1 cell opens at column 0, nextTrueCol is 1, B is a merge parent, so a
     * continuation pointing at B is added and the walk moves on by B's colspan. The walk stops at
     * the first column whose cell above is neither a parent nor an unfinished continuation, or at
     * the previous row's width.
     */
    private void addVerticalMergeCells(ElementRow rowOn, ElementCell newCell) {
        // Add any needed 'vertical merge' cells, as per the cell placed just
        // before this newCell in the row, to the given row.
        if (contentContext.findLastTable().getRowCount() > 1) {
            ElementTable tableOn = contentContext.findLastTable();
            // The new cell was just added, so the last cell's true column is the new cell's
            // starting column.
            int trueCol = rowOn.getTrueColumn(rowOn.getCellCount() - 1);

            int prevRowInd = tableOn.getRowCount() - 2;
            ElementRow prevRow = tableOn.getRow(prevRowInd);

            int nextTrueCol = trueCol + newCell.getColspan();
            ElementCell vertMergeParent;

            while (nextTrueCol < prevRow.getTrueColumnCount()) {
                ElementCell prevRowNextCell = prevRow.getCellAtTrueColumn(nextTrueCol);
                vertMergeParent = null;

                if (prevRowNextCell.isVertMergeParent())
                    // This is the parent cell we merge from.
                    vertMergeParent = prevRowNextCell;
                else if (prevRowNextCell.isVertMergeChild() && !prevRowNextCell.isVertMergeEnd())
                    // This previous vertically merged cell's parent should be
                    // the parent cell we merge with.
                    vertMergeParent = prevRowNextCell.getVertMergeParent();

                if (vertMergeParent == null)
                    // This next column in previous row is not part of a vertical merge,
                    // so we are done.
                    break;

                ElementCell nextCell = new ElementCell();
                rowOn.addCell(nextCell);

                nextCell.setVertMergeParent(vertMergeParent);

                // If the parent's rowspan is set such that we are no longer supposed to be
                // vertically merged (the parent's rowspan is only long enough to span
                // to the current row, then the newVertMergeCell is turned off as well.
                int vertMergeNum = vertMergeParent.getRowspan();
                int vertMergeParentRowInd = tableOn.getRowIndexOf(vertMergeParent);

                if (tableOn.getRowCount() - vertMergeParentRowInd == vertMergeNum) {
                    nextCell.setVertMergeEnd(true);
                }

                char widthUnitsCode = vertMergeParent.getCellProps().getWidth().getUnits();
                nextCell.getCellProps().setWidth(widthUnitsCode, null);

                if (widthUnitsCode != 'a')
                    nextCell.getCellProps().setWidth(null, vertMergeParent.getCellProps().getWidth().getValue());

                nextCell.getCellProps().setBorder(vertMergeParent.getCellProps().getBorder());

                if (vertMergeParent.getColspan() > 1) {
                    nextCell.setColspan(vertMergeParent.getColspan());
                }

                // The parent's colspan is part of the current colspan we skip to
                // the next column on the next iteration.
                nextTrueCol += vertMergeParent.getColspan();
            }
        }
    }

    /**
     * Returns the nearest TableElement ancestor, skipping other containers, or null when there is
     * none; the cell tag itself is never tested.
     */
    private TableElement findEnclosingTable(CellTag tag) {
        TableElement tableTag = null;
        ContainerTag parentTagOn = tag.getParent();

        while ((parentTagOn != null) && (tableTag == null)) {
            if (parentTagOn instanceof TableElement)
                tableTag = (TableElement) parentTagOn;
            else
                parentTagOn = parentTagOn.getParent();
        }

        return tableTag;
    }

    public void handleUnderlineOpen(UnderlineTag tag) {
        applyStyle(underlineOpenStyle, tag);
        pushPendingChar(tag);
    }

    /**
     * Only initializes and pushes a CSS char when the list has CSS; handleListEnd pops under the
     * same CSS condition.
     */
    public void handleBreakTag(UnorderedListTag tag) {
        ensureInitialized();
        startCharStyle(tag);
    }

    /**
     * Reached for HtmlTagBase elements no earlier test matched; it only ends the current text run.
     */
    public void handleSpacer(HtmlTagBase tag) {
        flushPending();
    }

    public void handleNewLine(LineBreakTag tag) {
        // Before a single-line break is encountered, always flush
        // pending text, so that any character styling is attached to
        // the pending text, instead of the eolnElement.
        flushPending();
        contentContext.addElement(new ElementEoln(1));
    }

    public void handleImageOpen(ImageTag tag) {
        flushPending();
        ensurePara();
        startChar(tag, true);

        // With no src attribute at all nothing more happens, not even alt text; an empty src,
        // missing data, or any exception while reading the header or building the picture falls
        // back to the alt text.
        Attribute tagAttr = tag.findAttribute("src");
        if (tagAttr != null) {
            SrcAttribute srcAttr = (SrcAttribute) tagAttr;
            String imgSrc = srcAttr.getValue();
            boolean useAlt = false;

            if ((imgSrc == null) || (imgSrc.length() == 0)) {
                log.warn("The image tag has no 'src' attribute.");
                useAlt = true;
            }
            byte[] imgData = null;
            if (!useAlt)
                imgData = ImageDataLoader.loadImageData(imgSrc);

            if ((!useAlt) && ((imgData == null) || (imgData.length == 0))) {
                log.warn("The image tag has no image data.");
                useAlt = true;
            }

            if (!useAlt) {
                try {
                    // A reported DPI of -1 is replaced by 96; at 96 DPI a 192-pixel-wide image
                    // comes out 192 * 1440 / 96 = 2880 twips when no width is given.
                    int defaultDPI = 96;
                    ImageInfo imgInfo = ImageHandler.readBitmapHeader(imgData, 0, defaultDPI, defaultDPI);

                    ElementPict pict = new ElementPict();
                    DocHeader destHdr = document.getHeader();
                    int imgInd = destHdr.addPicture(null, imgInfo.getFormat(), imgData,
                            false);

                    pict.setPictureIndex(imgInd);
                    pict.setId(destHdr.nextId());
                    pict.setInline(true);
                    pict.setPixelWidth(imgInfo.getSizeX());
                    pict.setPixelHeight(imgInfo.getSizeY());

                    int xDPI = imgInfo.getDpiX() == -1 ? defaultDPI : imgInfo.getDpiX();
                    int yDPI = imgInfo.getDpiY() == -1 ? defaultDPI : imgInfo.getDpiY();
                    sizeImage(pict, tag, xDPI, yDPI);
                    contentContext.addElement(pict);
                } catch (Exception ex) {
                    useAlt = true;
                }
            }
            if (useAlt) {
                tagAttr = tag.findAttribute("alt");
                if (tagAttr != null) {
                    AltAttribute altAttr = (AltAttribute) tagAttr;
                    String altText = altAttr.getValue();
                    if (altText != null) {
                        // Alt text goes through handleText, so it gets the same whitespace
                        // collapsing, symbol conversion and char handling as document text.
                        TextNode textElem = new TextNode(altText);
                        handleText(textElem);
                    }
                }
            }
        }
    }

    public void handleCloseNoop(HtmlElementTag tag) {
        // Only flushes pending text (from handleText), ensuring that the
        // next text starts a new element.
        flushPending();
    }

    public void handleLinkEnd(AnchorTag tag) {
        // If there was a pending 'href', then we need a linkEnd.

        flushPending();
        ContainerTag openTag = tag.getOpenTag();

        if ((openTag != null) && (openTag.getCssAttributes().getCount() > 0)) {
            applyStyle(new TagCloseStyle(tag), tag);
        }

        // The HrefAttribute holds the value of the 'href' tag if it exists.
        String link = null;
        Attribute tagAttr = ((openTag == null) ? null : openTag.findAttribute("href"));
        if (tagAttr != null) {
            HrefAttribute hrefAttr = (HrefAttribute) tagAttr;
            link = hrefAttr.getValue();
        }

        // A link end is added when the open tag had a non-empty href, and also whenever
        // preFormatTags has a last link, even if this anchor had none.
        if (((link != null) && (link.length() > 0)) || (preFormatTags.findLastLink() != null)) {
            ElementLinkEnd endLink = new ElementLinkEnd();
            contentContext.addElement(endLink);
        }
    }

    /**
     * Restores from the char saved under b and turns bold off, then pops the pending entry.
     */
    public void handleBodyClose(BoldElement tag) {
        closeStyleTag(tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    /**
     * Pops first, then appends a restoring char only when the matching open tag had CSS; the cast
     * expects the open tag to be a DivTag.
     */
    public void handleSpanTagClose(DivEndTag tag) {
        if (!pendingChars.isEmpty())
            pendingChars.pop();

        DivTag openTag = (DivTag)tag.getOpenTag();
        if ((openTag != null) && (openTag.getCssAttributes().getCount() > 0)) {
            applyStyle(new TagCloseStyle(tag), tag);
        }
    }

    public void handleItalicClose(EmEndTag tag) {
        applyStyle(italicCloseStyle, tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    public void handleFontClose(FontEndTag tag) {
        applyStyle(fontCloseStyle, tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    public void handleHeadingClose(NamedElement tag) {
        applyStyle(new HeadingCloseStyle(tag), tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    public void handleEmphasisClose(ItalicElement tag) {
        applyStyle(italicCloseStyle, tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    /**
     * Pops only when the opening list had CSS, the condition under which startCharStyle pushed in
     * handleListOpen.
     */
    public void handleSkip(OrderedListEndTag tag) {
        ensureInitialized();
        if (!pendingChars.isEmpty() && (tag.getOpenTag() != null) && (tag.getOpenTag().getCssAttributes().getCount() > 0))
            pendingChars.pop();
    }

    public void handleParagraphClose(ParagraphEndTag tag) {
        ensureInitialized();
        // The trailing flush ends the text run even when handleGenericClose appended nothing.
        handleGenericClose(tag);
        flushPending();
    }

    public void handleSpanClose(SpanNode spanCloseTag) {
        handleGenericClose(spanCloseTag);
    }

    public void handleStrikeClose(StrikeNode tag) {
        applyStyle(strikeCloseStyle, tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    public void handleStrongClose(StrongNode tag) {
        closeStyleTag(tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    public void handleSubClose(SubNode tag) {
        applyStyle(subCloseStyle, tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    public void handleSupClose(SupNode tag) {
        applyStyle(supCloseStyle, tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    public void handleTableEnd(TableNode tag) {
        flushPending();
        // findLastTable looks in the current buffer, which after the last cell closes is the one
        // holding the table; with no table or no rows nothing changes and finishTable is not
        // called.
        ElementTable tableOn = contentContext.findLastTable();
        // Auto-fit stays on only if every cell in the last row still has width units 'a'; cells in
        // other rows are not checked.
        boolean autoFit = true;

        // This is the last row.  Each cell with rowspan non-zero should be set to zero span.
        if (tableOn != null && tableOn.getRowCount() > 0) {
            ElementRow rowBot = tableOn.getLastRow();
            for (int colInd = 0; colInd < rowBot.getCellCount(); colInd++) {
                ElementCell cell = rowBot.getCell(colInd);
                if (cell.isVertMergeParent()) {
                    cell.setRowspan(0);
                }
                if (cell.getCellProps().getWidth().getUnits() != 'a') {
                    autoFit = false;
                }
            }
            tableOn.getTableProps().setAutoFit(autoFit);
            tableOn.finishTable();
        }
    }

    public void handleCaptionEnd(TableRowTag tag) {
        // Only ends the current text run.
        flushPending();
    }

    public void handleTableBodyEnd(CellNode tag) {
        ensureInitialized();
        flushPending();
        // An empty cell still gets a paragraph and a character element.
        if (!contentContext.hasElements())
            startPlainText();

        // Restores the buffer that handleCellOpen saved, so later content goes back to the table's
        // buffer.
        contentContext = contextStack.pop();

        // Removes the entry handleCellOpen pushed for the cell, provided the opens and closes
        // inside the cell were balanced.
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    public void handleUnderlineClose(UnderlineNode tag) {
        applyStyle(underlineCloseStyle, tag);
        if (!pendingChars.isEmpty())
            pendingChars.pop();
    }

    public void handleListEnd(UnorderedListNode tag) {
        ensureInitialized();
        if (!pendingChars.isEmpty() && (tag.getOpenTag() != null) && (tag.getOpenTag().getCssAttributes().getCount() > 0))
            pendingChars.pop();
    }

    public void handleText(TextNode textElement) {
        // A new paragraph in the text becomes a line break in the output, not a new paragraph
        // element; pending text is flushed first so it counts as the last element.
        if (textElement.startsNewParagraph()) {
            flushPending();
            if (contentContext.hasElements()) {
                Element lastElem = contentContext.lastElement();
                // A trailing character element is replaced by an eoln unless it
                // directly follows its paragraph; otherwise an eoln is added.
                if (lastElem instanceof ElementChar) {
                    // Example: [para, char] keeps the char, while [para, char, text, char] has its
                    // final char replaced by an eoln.
                    Element secondToLast = contentContext.getElement(contentContext.elementCount() - 2);

                    if (!(secondToLast instanceof ElementPara))
                        contentContext.replaceLast(new ElementEoln(1));
                } else {
                    contentContext.addElement(new ElementEoln(1));
                }
            }
        }
        // startPlainText adds a char only when the buffer has none; the text is then collapsed,
        // converted by LocaleSymbols and added to the pending text run, which a later flushPending
        // writes out.
        startPlainText();
        String text = collapseWhitespace(textElement.getText());
        text = LocaleSymbols.convert(text);
        contentContext.appendText(text);
    }

    /**
     * Call after the last element: it builds the defaults even for input that produced no content
     * and writes out the final pending text.
     */
    public void endParsing() {
        ensureInitialized();
        flushPending();
    }

    /**
     * Returns a detailed listing of the tree structure of the current state of the
     * output Document.
     * This is useful for debugging purposes.
     */
    @Override
    public String toString() {
        StringBuffer text = new StringBuffer();
        text.append("Doc\n");
        ListIterator it = document.elementIterator();
        dumpTree(text, it, 0);
        return text.toString();
    }

    /**
     * Only tags with CSS push an entry: the new char starts from the current char or template,
     * merges the current top of pendingChars, then takes the tag's own CSS, so nested tags
     * accumulate formatting. Returns null and pushes nothing without CSS, which the matching close
     * handlers must mirror.
     */
    private TagChar startCharStyle(ContainerTag tag) {
        if (tag.getCssAttributes().getCount() > 0) {
            TagChar newChar = newCharFor(tag);
            applyInheritedStyle(newChar);
            applyCssAttributes(newChar, tag.getCssAttributes());
            pendingChars.push(newChar);
            return newChar;
        }
        return null;
    }

    /**
     * Unlike startCharStyle it pushes whether or not the tag has CSS, so the close handlers for
     * these tags pop whenever the stack is non-empty.
     */
    private void pushPendingChar(ContainerTag tag) {
        pendingChars.push(new TagChar(contentContext.getChar(), tag));
    }

    /**
     * Picks a base for a new char without adding anything: the current char, else a duplicate of
     * masterChar with no creator tag, else the current paragraph, or a new detached ElementPara
     * when the buffer has none.
     */
    private TagChar newCharFor(ContainerTag tag) {
        ElementChar charOn = contentContext.getChar();

        if (charOn == null) {
            if (masterChar != null)
                return new TagChar(masterChar.duplicate(3, 0), null);
            else {
                ElementPara paraOn = contentContext.getParagraph();
                if (paraOn == null)
                    paraOn = new ElementPara();

                return new TagChar(paraOn, tag);
            }
        }
        else
            return new TagChar(charOn, tag);
    }

    private void applyInheritedCss() {
        ElementChar newChar = contentContext.getChar();

        applyInheritedStyle(newChar);
    }

    /**
     * Only the top entry is merged; deeper formatting still reaches the new char because each
     * entry from startCharStyle was itself built with the entry below merged in. An empty stack
     * merges nothing.
     */
    private void applyInheritedStyle(ElementChar newChar) {
        TagChar inheritedCssChar = null;

        if (!pendingChars.isEmpty())
            inheritedCssChar = pendingChars.peek();

        if (inheritedCssChar != null) {
            newChar.merge(inheritedCssChar);
        }
    }

    /**
     * Only colour, font family and font size are applied; other CSS properties are ignored here,
     * and a later entry of the same kind overrides an earlier one.
     */
    private void applyCssAttributes(ElementChar theChar, AttributeList cssAttrs) {
        CssProperty attr;

        for (int i1 = 0; i1 < cssAttrs.getCount(); i1++) {
            attr = cssAttrs.getAttribute(i1);

            if (attr instanceof ColorAttribute)
                applyCssColor(theChar, (ColorAttribute) attr);

            if (attr instanceof FontFamilyAttribute)
                applyCssFamily(theChar, (FontFamilyAttribute) attr);

            if (attr instanceof FontSizeAttribute)
                applyCssFontSize(theChar, (FontSizeAttribute) attr);
        }
    }

    private void applyCssColor(ElementChar theChar, ColorAttribute colorAttr) {
        Color color = colorAttr.getColor();

        if (color != null)
            theChar.setColor(new ColorProperty(color.getRed(), color.getGreen(), color.getBlue()));
    }

    private void applyCssFamily(ElementChar theChar, FontFamilyAttribute familyAttr) {
        String value = familyAttr.getFamily();
        applyFontFamily(theChar, value);
    }

    /**
     * Example: "'Times New Roman', serif" is trimmed, cut at the first comma and stripped of
     * quotes, leaving Times New Roman. The font is found or added in the header, and a missing
     * font property is created before the font id is set; a null value gives an empty name.
     */
    private void applyFontFamily(ElementChar theChar, String value) {
        String list = (value == null ? "" : value.trim());
        String fontName = list;
        if (list.indexOf(',') != -1)
            fontName = list.substring(0, list.indexOf(',')).trim();

        // strip out surrounding quotes.
        fontName = StringUtil.replaceAllLiteral(fontName, "\"", "");
        fontName = StringUtil.replaceAllLiteral(fontName, "'", "");

        FontAttributes font = new FontAttributes();
        font.setName(fontName);
        document.getHeader().findOrAddFont(font);

        if (theChar.getFont() == null)
            theChar.setFont(new FontProperty());
        theChar.setFont(theChar.getFont().withFont(0, font.getFontId()));
    }

    /**
     * Truncates to int, as FontOpenStyle does for the size attribute.
     */
    private void applyCssFontSize(ElementChar theChar, FontSizeAttribute cssFontSizeAttribute) {
        int sizeHalfPts = (int) cssFontSizeAttribute.getSize();
        theChar.setFontSize(sizeHalfPts);
    }

    private void applyStyleName(ElementChar theChar, String styleName) {
        theChar.setStyleName(styleName);
    }

    /**
     * Every run of whitespace becomes one space, leading and trailing runs included, so "\n
     * a\t\tb " gives " a b "; null and empty input are returned unchanged.
     */
    private String collapseWhitespace(String text) {
        if ((text == null) || (text.length() < 1))
            return text;

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                if ((buf.length() == 0) || !Character.isWhitespace(buf.charAt(buf.length() - 1)))
                    buf.append(' ');
            } else
                buf.append(c);
        }

        return buf.toString();
    }

    /**
     * Writes one line per element, and for tables one per row and per cell, recursing into cell
     * contents with a deeper indent; no other element is descended into.
     */
    private void dumpTree(StringBuffer text, ListIterator it, int level) {
        StringBuffer spaces = new StringBuffer();
        spaces.append(" ");
        for (int levelNum = 0; levelNum < level; levelNum++) {
            spaces.append("|  |  |  ");
        }
        String indent = spaces.toString();

        while (it.hasNext()) {
            Element elem = (Element) it.next();
            text.append(indent + "+-" + elem.getClass().getName() + "\n");
            if (elem instanceof ElementTable) {
                ElementTable table = (ElementTable) elem;

                if (table.getRowCount() > 0) {
                    for (int rowNum = 0; rowNum < table.getRowCount(); rowNum++) {
                        text.append(indent + "|  +-ElementRow\n");

                        ElementRow row = table.getRow(rowNum);

                        if (row.getCellCount() > 0)
                            for (int cellNum = 0; cellNum < row.getCellCount(); cellNum++) {
                                text.append(indent + "|  |  +-ElementCell\n");

                                ElementCell cell = row.getCell(cellNum);

                                if (cell.getElements().size() > 0) {
                                    dumpTree(text, cell.getElements().listIterator(), level + 1);
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Adds a table only when the current buffer has none.
     */
    private void ensureTable() {
        ensureInitialized();
        ElementTable tableOn = contentContext.findLastTable();
        if (tableOn == null)
            newTable();
    }

    /**
     * Adds a row to the last table only when the buffer reports no current row.
     */
    private void ensureRow() {
        ensureTable();
        ElementRow rowOn = contentContext.getRow();
        if (rowOn == null) {
            ElementTable tableOn = contentContext.findLastTable();
            addRow(tableOn);
        }
    }

    /**
     * A new table starts auto-fit with width units 'a' and no value; handleTableOpen's width
     * attributes and handleTableEnd may change both.
     */
    private ElementTable newTable() {
        ElementTable newTable = new ElementTable();
        newTable.getTableProps().setAutoFit(true);
        newTable.getTableProps().setWidth('a', null);
        contentContext.addElement(newTable);
        return contentContext.findLastTable();
    }

    private void addRow(ElementTable table) {
        ElementRow newRow = new ElementRow();
        newRow.getRowProps().setWidth('a', null);
        table.addRow(newRow);
    }

    /**
     * A char with no creator tag, merged with the inherited top of pendingChars; nothing is added
     * when the buffer already has a current char.
     */
    private void startPlainText() {
        startChar((HtmlTag2) null, true);
    }

    /**
     * Order: build a char from the current state, merge the inherited top of pendingChars, let the
     * styler save or restore and set its attribute, append the char and an empty text element,
     * then apply the tag's CSS. Inherited settings come first so the tag's own change overrides
     * them, and CSS comes last so it overrides both.
     */
    private void applyStyle(CharStyler alterMethod, HtmlTag2 creatorTag) {
        TagChar charOn = createCharFor(creatorTag);
        applyInheritedStyle(charOn);
        alterMethod.applyTo(charOn);
        appendChar(charOn);
        if (creatorTag instanceof ContainerTag)
            applyCssAttributes(charOn, creatorTag.getCssAttributes());
    }

    /**
     * Uses the bold close styler whatever tag it is given.
     */
    private void closeStyleTag(HtmlElementTag boldOffTag) {
        applyStyle(boldCloseStyle, boldOffTag);
    }

    /**
     * Unlike newCharFor it first initializes, flushes pending text and ensures a paragraph, so the
     * char is always based on a paragraph in the buffer; a masterChar duplicate carries no creator
     * tag.
     */
    private TagChar createCharFor(HtmlTag2 creatorTag) {
        ensureInitialized();
        flushPending();
        ensurePara();

        if (contentContext.getChar() != null)
            return new TagChar(contentContext.getChar(), creatorTag);

        if (masterChar != null)
            return new TagChar(masterChar.duplicate(3, 0), null);
        else
            return new TagChar(contentContext.getParagraph(), creatorTag);
    }

    /**
     * The empty text element follows the char, so the char is no longer the buffer's last element;
     * handleText and handleBackgroundOpen both test for a trailing char.
     */
    private void appendChar(ElementChar charOn) {
        contentContext.addElement(charOn);
        contentContext.addElement(new ElementText(""));
    }

    /**
     * With seal set a zero-width space goes in first. The paragraph is followed at once by its
     * opening char, built from the paragraph and tag or from a duplicate of masterChar.
     */
    private void startPara(ContainerTag tag, boolean seal) {
        if (seal)
            contentContext.addZeroWidthSpace();

        ElementPara newPara;
        ElementChar newChar;
        if (masterPara == null)
            newPara = new ElementPara();
        else
            newPara = masterPara.duplicate(3, 0);

        contentContext.addElement(newPara);
        if (masterChar == null) {
            newChar = new TagChar(newPara, tag);
        }
        else {
            newChar = new TagChar(masterChar.duplicate(3, 0), null);
        }

        contentContext.addElement(newChar);
    }

    /**
     * Adds a paragraph only when the buffer has none, so styled chars and text always follow a
     * paragraph.
     */
    private void ensurePara() {
        ElementPara paraOn = contentContext.getParagraph();
        if (paraOn == null) {
            if (masterPara == null)
                paraOn = new ElementPara();
            else
                paraOn = masterPara.duplicate(3, 0);
            contentContext.addElement(paraOn);
        }
    }

    /**
     * Returns without applying inherited formatting when a current char exists, so inheritance is
     * applied only to a freshly added char.
     */
    private void startChar(HtmlTag2 tag, boolean isApplyInheritedCss) {
        ensurePara();
        if (contentContext.getChar() != null)
            return;

        ElementChar charOn = new TagChar(contentContext.getParagraph(), tag);
        contentContext.addElement(charOn);

        if (isApplyInheritedCss) {
            applyInheritedCss();
        }
    }

    /**
     * Counts ul and ol ancestors by exact lower-case name and subtracts one: an item in one list
     * is level 0, in a list nested inside another level 1. With no list ancestor the count is -1
     * and becomes 0.
     */
    private int listLevelOf(ListItemOpenTag tag) {
        int listLevel = -1;

        ContainerTag parentTagOn = tag.getParent();
        while (parentTagOn != null) {
            if (parentTagOn.getTagName().equals("ul") || parentTagOn.getTagName().equals("ol"))
                listLevel++;

            parentTagOn = parentTagOn.getParent();
        }
        if (listLevel == -1)
            listLevel = 0;

        return listLevel;
    }

    /**
     * Index 2 unless the type is ol, which gives ORDERED_LIST_INDEX, matching the indexes the
     * bullet and numbered lists register.
     */
    private int listIndexOf(ListItemOpenTag liTag) {
        String listType = listTypeOf(liTag);

        // First, make it a bullet in case an odd list type is found.
        int listIndex = 2;

        // Now try to indicate the real list type.
        if (listType.equals("ol")) {
            listIndex = ORDERED_LIST_INDEX;
        }
        return listIndex;
    }

    /**
     * Only the direct parent is examined; a missing parent, or a name other than ol or ul in any
     * case, gives "ul", and a matching name is returned in its original case.
     */
    private String listTypeOf(ListItemOpenTag liTag) {
        ContainerTag parentTag = liTag.getParent();

        if (parentTag != null) {
            String parentTagName = parentTag.getTagName();

            // Unknown parent types default to "ul".
            if (!(parentTagName.equalsIgnoreCase("ol")) && !(parentTagName.equalsIgnoreCase("ul")))
                parentTagName = "ul";

            return parentTagName;
        }

        return "ul";
    }

    /**
     * Master styles are copied before the format is set to 3; the body buffer starts at level 0,
     * the level CloseStyleBase checks before consulting preFormatTags.
     */
    private void initDocument(DocHeader masterHdr) {
        this.document = new Document();
        if (masterHdr != null) {
            this.document.getHeader().copyFromWithStyles(masterHdr);
        }
        this.document.getHeader().setFormat(3);
        contentContext = new OutputBuffer(this.document.getBody(), 0);
    }

    /**
     * Header defaults are set up first, then styles and lists, and only then is finished set, so
     * ensureInitialized runs this once.
     */
    private void finishDocument() {
        document.getHeader().initDefaults(true);
        createStyles();
        finished = true;
    }

    private void createStyles() {
        // Default styles are only created when the header does not already have them.
        createParaStyle("Normal", 1);
        createParaStyle("DefaultParagraphFont", 2);
        createParaStyle("TableNormal", 3);
        createParaStyle("NoList", 4);

        // List formats:
        createBulletList();
        createNumberedList();

        // Heading styles 1-6.
        for (int i = 1; i <= 6; i++)
            createHeadingStyle(i);
    }

    /**
     * Every style is created from "Normal" and then renamed and marked default; its font comes
     * from the header's first font name, and createFont adds that font when the header has none of
     * that name. Diagnostics.trapIf is given the null check on the name.
     */
    private void createParaStyle(String name, int type) {
        if (getDocument().getHeader().getDefaultStyle(type) == null) {
            ParaStyle style = ParaStyle.create(getDocument(), "Normal", type);
            Diagnostics.checkpoint();
            style.setName(name);
            style.setDefault(true);
            int fs = DEFAULT_FONT_HALF_PTS;
            style.getCharProps().setFontSize(fs);
            style.getCharProps().setFontSizeComplex(fs);
            // This code assumes there is at least one font in the document.
            String fontName = document.getHeader().getChrProps().getFontName(0);
            Diagnostics.trapIf(fontName == null);
            FontAttributes font = document.getHeader().findFontByName(fontName);
            if (font == null)
                font = createFont(fontName);
            style.getCharProps().setFont(style.getCharProps().getFont().withFont(0, font.getFontId()));
            getDocument().getHeader().addStyle(style);
        }
    }

    /**
     * Picks family, pitch and charset codes for a few known names; any other name gets the same
     * codes as Arial. The result of addFontCopy is returned, and its font id is what callers use.
     */
    private FontAttributes createFont(String name) {
        FontAttributes font = new FontAttributes();
        font.setName(name);
        font.setCharset(0);

        if (name.equals("Times New Roman")) {
            font.setFamily(6);
            font.setPitch(2);
        } else if (name.equals("Arial")) {
            font.setFamily(4);
            font.setPitch(2);
        } else if (name.equals("Courier New")) {
            font.setFamily(3);
            font.setPitch(1);
        } else if (name.equals("Symbol")) {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharset(2);
        } else if (name.equals("MS Mincho")) {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharset(128);
        } else {
            font.setFamily(4);
            font.setPitch(2);
        }

        return document.getHeader().addFontCopy(font);
    }

    /**
     * Registers list index 2 pointing at list id 1, then nine levels, 0 to 8, each with a bullet
     * level text, number format 1 and an indent from computeIndent.
     */
    private void createBulletList() {
        DocHeader hdr = document.getHeader();
        ParaListIndex index = new ParaListIndex();
        index.setIndex(2);
        index.setListId(1);
        hdr.addListIndex(index);

        ParaList ul = new ParaList(hdr);
        ul.setListId(1);
        ul.setListType(2);
        hdr.addList(ul);
        for (int i = 0; i < 9; i++) {
            ParaSubList sublist = new ParaSubList(ul, i);
            sublist.setTemplateId(58320 + i);
            sublist.numberFormat = new ListNumberFormat(1);
            sublist.setLevelText("\u2022");
            IndentProperty indent = computeIndent(i, sublist.getIndent());
            sublist.setIndent(indent.getLeft(), indent.getRight(), indent.getFirstLine(), indent.getHanging());
            ul.addSubList(sublist);
        }
    }

    /**
     * Same shape as createBulletList under ORDERED_LIST_INDEX and NUMBERED_LIST_ID; each of the
     * nine levels shows "1." with the number at position 0, starts at 1 and uses number format 2.
     */
    private void createNumberedList() {
        DocHeader hdr = document.getHeader();
        ParaListIndex index = new ParaListIndex();
        index.setIndex(ORDERED_LIST_INDEX);
        index.setListId(NUMBERED_LIST_ID);
        hdr.addListIndex(index);

        ParaList ul = new ParaList(hdr);
        ul.setListId(NUMBERED_LIST_ID);
        ul.setListType(2);
        hdr.addList(ul);
        for (int i = 0; i < 9; i++) {
            ParaSubList sublist = new ParaSubList(ul, i);
            sublist.setTemplateId(68320 + i);
            sublist.numberFormat = new ListNumberFormat(2);
            sublist.setLevelText("1.");
            sublist.getStartAt().setValueNoDirty(1);
            int[] pos = new int[1];
            pos[0] = 0;
            sublist.setLevelNumberPositions(pos);
            IndentProperty indent = computeIndent(i, sublist.getIndent());
            sublist.setIndent(indent.getLeft(), indent.getRight(), indent.getFirstLine(), indent.getHanging());
            ul.addSubList(sublist);
        }
    }

    /**
     * Example: level 0 gives indent 360 and passes 720 and 360 to derive; level 2 gives 1080 and
     * passes 1440 and 360. The two middle arguments are null.
     */
    private IndentProperty computeIndent(int level, IndentProperty indentProperty) {
        // Each level is indented a further quarter inch, with a quarter inch after the bullet.
        int afterBullet = 360; // one fourth inch
        int indent = afterBullet * (level + 1);
        return indentProperty.derive(afterBullet + indent, null, null, afterBullet);
    }

    /**
     * Heading styles are added even when the header already has styles of those names, unlike
     * createParaStyle's defaults; each heading tag class sets the character properties for its
     * level, and a level outside 1 to 6 gets none.
     */
    private void createHeadingStyle(int headingLevel) {
        ParaStyle style = ParaStyle.create(getDocument(), "Normal", 1);
        style.setName(HeadingStyleNames.HEADING_NAMES[headingLevel]);
        style.setStyleId(WordStyleNames.HEADING_STYLE_NAMES[headingLevel]);
        style.setDefault(false);
        switch (headingLevel) {
            case 1:
                Heading1Tag.applyStyle(style.getCharProps());
                break;
            case 2:
                Heading2Tag.applyStyle(style.getCharProps());
                break;
            case 3:
                Heading3Tag.applyStyle(style.getCharProps());
                break;
            case 4:
                Heading4Tag.applyStyle(style.getCharProps());
                break;
            case 5:
                Heading5Tag.applyStyle(style.getCharProps());
                break;
            case 6:
                Heading6Tag.applyStyle(style.getCharProps());
                break;
        }
        getDocument().getHeader().addStyleAutoId(style);
    }

    /**
     * Writes only when text is pending, so callers can invoke it before any element that must
     * follow the text.
     */
    private void flushPending() {
        if (contentContext.hasText())
            contentContext.flushText();
    }

    /**
     * Width and height are sized separately from the tag's width and height attributes, and either
     * may be missing.
     */
    private static void sizeImage(ElementPict pict, ImageTag tag, int xDPI, int yDPI) {
        pict.setSize(new DrawingSize(imageSizeTwips((LengthAttribute) tag.findAttribute("width"), pict,
                pict.getPixelWidth(), xDPI), imageSizeTwips((LengthAttribute) tag.findAttribute("height"), pict,
                pict.getPixelHeight(), yDPI)));
    }

    /**
     * No attribute or unit keeps the image's own size, 100 pixels at 96 DPI giving 100 * 1440 / 96
     * = 1500 twips, and marks the picture as original size. A twips unit uses the attribute's
     * twips, or its pixel count converted at the image DPI when positive. Any other unit is a
     * percentage of the own size, so 50 gives 750 for that image.
     */
    private static int imageSizeTwips(LengthAttribute attr, ElementPict pict, int pictPx, int dpi) {
        int twips;
        if (attr == null || attr.getUnit() == null) {
            // there is no width or no units, set it to original size
            twips = (pictPx * 1440) / dpi;
            pict.setOriginalSize(true);
        } else if (attr.getUnit().equals("width_twips")) {
            // a size given in pixels is converted with the image's dpi
            twips = attr.getTwips();
            if (attr.getPixels() > 0)
                twips = (attr.getPixels() * 1440) / dpi;
        } else {
            twips = (((pictPx * 1440) / dpi) * attr.getPercent()) / 100;
        }
        return twips;
    }

}
