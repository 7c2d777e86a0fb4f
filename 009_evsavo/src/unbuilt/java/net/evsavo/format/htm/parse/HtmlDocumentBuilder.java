/*
 * Builds a word-processing Document from a stream of parsed HTML nodes. handleNode sends each
 * start element, end tag, break, image or text node to a handler, and the handlers append
 * paragraphs, character runs, text, links, pictures and tables to currentState. Character
 * formatting uses two cooperating stacks. pendingRuns holds a template run for each open tag, so
 * paragraphs and runs opened inside the tag inherit its formatting. The SavingFormat and
 * RestoringFormat inner classes push a snapshot of the run onto the parse state's per-tag style
 * stack at a start tag and merge it back at the end tag. Table cells swap in a fresh
 * HtmlParseState over the cell's element list and keep the outer state on stateStack until the
 * cell ends.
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
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.LocaleText;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.LinkedStack;
import net.evsavo.util.StringUtils2;

import org.apache.log4j.Logger;

/**
 * Building a document from a sequence of Nodes.
 */
class HtmlDocumentBuilder
{
    /**
     * Used only by handleImage, to warn when an image has no src or no data.
     */
    private static Logger log = Logger.getLogger( HtmlDocumentBuilder.class );

    /**
     * The default font size of the base styles.
     */
    private static final int DEFAULT_FONT_SIZE = 24;

    /**
     * The list index used for numbered (ol) lists.
     */
    private static final int ORDERED_LIST_INDEX = 40;

    /**
     * The list id used for numbered (ol) lists.
     */
    private static final int ORDERED_LIST_ID = 30;

    /**
     * Shared format objects, one per tag kind, with no fields of their own. The formatting saved
     * for each tag lives in currentState's style stack, not in these objects.
     */
    private BoldFormat boldStyle;
    private BoldEndFormat boldEndStyle;
    private FontEndFormat fontEndStyle;
    private ItalicFormat italicStyle;
    private ItalicEndFormat italicEndStyle;
    private StrikeFormat strikeStyle;
    private StrikeEndFormat strikeEndStyle;
    private SubscriptFormat subscriptStyle;
    private SubscriptEndFormat subscriptEndStyle;
    private SuperscriptFormat superscriptStyle;
    private SuperscriptEndFormat superscriptEndStyle;
    private UnderlineFormat underlineStyle;
    private UnderlineEndFormat underlineEndStyle;

    /**
     * Built from the body passed to the constructor. handleAnchorEnd asks it whether a link is
     * still open. At level 0, RestoringFormat asks it for a saved style when the tag's own stack
     * is empty.
     */
    private LinkFinder linkFinder;

    /**
     * Converted Document we're building.
     */
    private Document document;

    /**
     * Every handler adds its elements here. It normally wraps the document's top-level element
     * list. Between handleCell and handleCellEnd it wraps the current cell's element list instead.
     */
    private HtmlParseState currentState;

    /**
     * Parse states of the enclosing table cells.
     */
    private ParseStateStack stateStack;

    /**
     * Set only by initialize, so the default styles and list definitions are added at most once
     * per builder.
     */
    private boolean initialized;

    /**
     * Paragraph of the body used as template for new paragraphs.
     */
    private ElementPara bodyPara;

    /**
     * Last run of the body used as template for new runs.
     */
    private ElementChar bodyChar;

    /**
     * Runs of the currently open tags.
     */
    private LinkedStack<StyledChar> pendingRuns;

    /**
     * Release the document and the parse state.
     */
    public void dispose()
    {
        // Resets only the state that is current now. If this runs inside a table cell, the outer
        // states stay on stateStack.
        this.document.dispose();
        this.currentState.reset();
    }

    /**
     * Standard constructor.
     *
     * @param header current header.
     * @param body   current body.
     */
    public HtmlDocumentBuilder( final DocHeader header, final DocBody body )
    {
        // body may be null here; LinkFinder receives it as given.
        this.linkFinder = new LinkFinder( body );
        this.bodyPara = null;
        this.bodyChar = null;
        // Without a body, bodyPara and bodyChar stay null. New paragraphs and runs are then
        // created from scratch instead of being duplicated from the body's last paragraph and run.
        if ( body != null )
        {
            this.bodyPara = HtmlParseState.getBodyParagraph( body );
            this.bodyChar = HtmlParseState.getLastChar( this.bodyPara );
        }
        // This must run before anything else touches document or currentState, because it creates
        // both. The default styles are not added here; ensureInitialized adds them when the first
        // handler needs them.
        initDocument( header );

        this.boldStyle = new BoldFormat();
        this.boldEndStyle = new BoldEndFormat();
        this.fontEndStyle = new FontEndFormat();
        this.italicStyle = new ItalicFormat();
        this.italicEndStyle = new ItalicEndFormat();
        this.strikeStyle = new StrikeFormat();
        this.strikeEndStyle = new StrikeEndFormat();
        this.subscriptStyle = new SubscriptFormat();
        this.subscriptEndStyle = new SubscriptEndFormat();
        this.superscriptStyle = new SuperscriptFormat();
        this.superscriptEndStyle = new SuperscriptEndFormat();
        this.underlineStyle = new UnderlineFormat();
        this.underlineEndStyle = new UnderlineEndFormat();
        // Both stacks start empty. Each cell start pushes once onto stateStack, and the matching
        // cell end pops once.
        this.stateStack = new ParseStateStack();
        this.pendingRuns = new LinkedStack<>();
    }

    /**
     * Converted Word Processing Document.
     *
     * @return the Document we're building.
     */
    public Document getDocument()
    {
        // Returns the same instance that the handlers keep filling. Call flush after the last node
        // so the final open run is closed.
        return this.document;
    }

    /**
     * Have the default styles been set up?
     *
     * @return true iff the document has been initialized.
     */
    public boolean isInitialized()
    {
        return this.initialized;
    }

    /**
     * Set up the default styles if this hasn't been done yet.
     */
    public void ensureInitialized()
    {
        // Called by most block handlers and by runFor. initialize sets initialized, so later calls
        // do nothing.
        if ( !isInitialized() )
        {
            initialize();
        }
    }

    /**
     * The first matching instanceof test wins, so dedicated element and tag classes are tested
     * before the generic ContainerElement and ElementTag fallbacks. A ContainerElement reaches
     * handleElement only when its tag name is in INLINE_TAG_NAMES. Any ElementTag left over goes
     * to endTagOnly, which only closes the open run. A node that matches none of the tests adds
     * nothing.
     */
    public void handleNode( final Node2 node )
    {
        if ( node instanceof AnchorTagWithValue ) handleAnchorStart( (AnchorTagWithValue) node );
        else if ( node instanceof BodyElement ) handleBody( (BodyElement) node );
        else if ( node instanceof BoldElement ) handleBold( (BoldElement) node );
        else if ( node instanceof DivElement ) handleDiv( (DivElement) node );
        else if ( node instanceof EmElement ) handleEm( (EmElement) node );
        else if ( node instanceof FontElement ) handleFont( (FontElement) node );
        else if ( node instanceof HeadingElement ) handleHeading( (HeadingElement) node );
        else if ( node instanceof ItalicElement ) handleItalic( (ItalicElement) node );
        else if ( node instanceof ListItemElement ) handleListItem( (ListItemElement) node );
        else if ( node instanceof OlElement ) handleOrderedList( (OlElement) node );
        else if ( node instanceof ParagraphElement ) handleParagraph( (ParagraphElement) node );
        else if ( node instanceof SpanElement ) handleSpan( (SpanElement) node );
        else if ( node instanceof StrikeElement ) handleStrike( (StrikeElement) node );
        else if ( node instanceof StrongElement ) handleStrong( (StrongElement) node );
        else if ( node instanceof SubElement ) handleSub( (SubElement) node );
        else if ( node instanceof SupElement ) handleSup( (SupElement) node );
        else if ( node instanceof TableElement ) handleTable( (TableElement) node );
        else if ( node instanceof TrElement ) handleRow( (TrElement) node );
        else if ( node instanceof TdElement ) handleCell( (TdElement) node );
        else if ( node instanceof UnderlineElement ) handleUnderline( (UnderlineElement) node );
        else if ( node instanceof ListElement ) handleList( (ListElement) node );
        else if ( node instanceof ContainerElement && HtmlTagNames.INLINE_TAG_NAMES.contains( ( (ContainerElement) node ).getTagName() ) )
            handleElement( (ContainerElement) node );
        else if ( node instanceof BreakTag ) handleBreak( (BreakTag) node );
        else if ( node instanceof ImgTag ) handleImage( (ImgTag) node );
        else if ( node instanceof EmptyTag ) handleEmptyTag( (EmptyTag) node );
        else if ( node instanceof AnchorTag ) handleAnchorEnd( (AnchorTag) node );
        else if ( node instanceof BoldTag ) handleBoldEnd( (BoldTag) node );
        else if ( node instanceof DivTag ) handleDivEnd( (DivTag) node );
        else if ( node instanceof EmTag ) handleEmEnd( (EmTag) node );
        else if ( node instanceof FontTag ) handleFontEnd( (FontTag) node );
        else if ( node instanceof SimpleTag ) handleSimpleTagEnd( (SimpleTag) node );
        else if ( node instanceof ItalicTag ) handleItalicEnd( (ItalicTag) node );
        else if ( node instanceof OlTag ) handleOrderedListEnd( (OlTag) node );
        else if ( node instanceof ParagraphTag ) handleParagraphEnd( (ParagraphTag) node );
        else if ( node instanceof SpanTag ) handleSpanEnd( (SpanTag) node );
        else if ( node instanceof StrikeTag ) handleStrikeEnd( (StrikeTag) node );
        else if ( node instanceof StrongTag ) handleStrongEnd( (StrongTag) node );
        else if ( node instanceof SubTag ) handleSubEnd( (SubTag) node );
        else if ( node instanceof SupTag ) handleSupEnd( (SupTag) node );
        else if ( node instanceof TableTag ) handleTableEnd( (TableTag) node );
        else if ( node instanceof TrTag ) handleRowEnd( (TrTag) node );
        else if ( node instanceof TdTag ) handleCellEnd( (TdTag) node );
        else if ( node instanceof UnderlineTag ) handleUnderlineEnd( (UnderlineTag) node );
        else if ( node instanceof ListTag ) handleListEnd( (ListTag) node );
        else if ( node instanceof ElementTag && HtmlTagNames.INLINE_TAG_NAMES.contains( ( (ElementTag) node ).getTagName() ) )
            handleEndTag( (ElementTag) node );
        else if ( node instanceof ElementTag ) endTagOnly( (ElementTag) node );
        else if ( node instanceof TextNode ) handleText( (TextNode) node );
    }

    /**
     * Handles the start of an inline tag.
     *
     * @param element the starting tag.
     */
    public void handleElement( final ContainerElement element )
    {
        // A styled inline tag first gets a new run that saves the current formatting under its tag
        // name, so the matching end tag can restore it. createRun then pushes a pending template
        // that carries the tag's CSS. An unstyled tag gets neither step, because createRun returns
        // null when there are no styles.
        if ( HtmlTagNames.INLINE_TAG_NAMES.contains( element.getTagName().toLowerCase() )
                && element.getStyles().size() > 0 )
            applyFormat( new StartTagFormat( element ), element );
        createRun( element );
    }

    /**
     * Handles the end of an inline tag.
     *
     * @param element the ending tag.
     */
    public void handleEndTag( final ElementTag element )
    {
        // Drops the innermost pending template, so text after the tag stops inheriting it. Nothing
        // is popped when the stack is already empty.
        if ( !this.pendingRuns.isEmpty() )
            this.pendingRuns.pop();

        if ( HtmlTagNames.INLINE_TAG_NAMES.contains( element.getTagName().toLowerCase() ) )
        {
            ContainerElement start = element.getElement();
            // A restoring run is added only when the start tag could have saved formatting. That
            // means it had styles, or it had a bgcolor attribute, which handleSpan turns into a
            // saving BackgroundFormat. An end tag with no linked start element gets no restoring
            // run.
            if ( start != null && ( start.getStyles().size() > 0 || start.hasAttribute( "bgcolor" ) ) )
            {
                applyFormat( new EndTagFormat( element ), element );
            }
        }
    }

    /**
     * Handles the start of an anchor, adding a link if it has an href.
     *
     * @param tag the anchor tag.
     */
    public void handleAnchorStart( final AnchorTagWithValue tag )
    {
        // Closes the open run and makes sure a paragraph exists, so the link element follows
        // earlier content inside a paragraph.
        ensureInitialized();
        endOpenRun();
        ensurePara();

        // A styled anchor gets a saving run under its tag name. Otherwise openRun adds a run from
        // the last paragraph, but only when getLastElement reports no current run.
        if ( tag.getStyles().size() > 0 )
            applyFormat( new StartTagFormat( tag ), tag );
        else
            openRun( tag, true );

        String dest = null;
        HtmlAttribute hrefAttr = tag.getAttribute( "href" );
        if ( hrefAttr != null )
            dest = ( (HrefAttribute) hrefAttr ).getValue();
        // A missing or empty href adds no ElementLink. handleAnchorEnd then adds an ElementLinkEnd
        // only if linkFinder still reports an open link.
        if ( ( dest != null ) && ( dest.length() > 0 ) )
        {
            final ElementLink link = new ElementLink( dest, 0 );
            currentState.addElement( link );
        }
    }

    /**
     * Handles the body of the document.
     *
     * @param body the BODY tag info.
     */
    public void handleBody( final BodyElement body )
    {
        // A CSS background-color style takes precedence over the bgcolor attribute. The colour is
        // merged into the document header's background, not into any paragraph.
        ensureInitialized();
        AttributeParser attr = body.getAttributes();

        HasColor bgColor = (BackgroundColorStyle) body.getStyles().findByName( "background-color" );
        if ( bgColor == null )
            bgColor = (BgColorAttribute) attr.getAttribute( "bgcolor" );
        if ( bgColor != null )
        {
            Color col = bgColor.getColor();
            if ( col != null )
            {
                this.document.getHeader().background = this.document.getHeader().background.mergeWith( null,
                        new ColorProperty( new RgbColor( col ) ), null, null, Integer.valueOf( 0 ), null );
            }
        }

        // When the body has styles, this pushes a pending template. Every later paragraph and run
        // then picks up the body's CSS through applyTopRun.
        StyledChar temp = createRun( body );
        // an empty body still gets a run carrying its formatting
        if ( ( body.getChildCount() < 1 ) && ( temp != null ) )
        {
            // runFor closes any open run and ensures a paragraph. The body's template is merged
            // in, and startRun appends the run followed by an empty text element.
            StyledChar run = runFor( body );
            run.mergeFrom( temp );
            startRun( run );
        }
    }

    /**
     * Handles the start of a bold run.
     *
     * @param element the tag that started the text.
     */
    public void handleBold( final BoldElement element )
    {
        // applyFormat adds a run with bold on, after saving the previous formatting under "b".
        // pushRun records a template from the current last run, for paragraphs opened inside the
        // tag. handleBoldEnd undoes both.
        applyFormat( boldStyle, element );
        pushRun( element );
    }

    /**
     * Handles the start of a div.
     *
     * @param container the tag that started the text.
     */
    public void handleDiv( final DivElement container )
    {
        // Only a styled div starts a saving run. If the last element is a bare ElementChar, it is
        // removed first, so the new run takes the place of a run that has no text yet.
        if ( container.getStyles().size() > 0 )
        {
            if ( currentState.hasElements() && ( currentState.peek() instanceof ElementChar ) )
                currentState.removeLast();
            applyFormat( new StartTagFormat( container ), container );
        }

        final AttributeParser attr = container.getAttributes();

        // The style is checked before the attribute, so background-color wins over bgcolor. A
        // parsed colour becomes a separate BackgroundFormat run. That run saves the current
        // formatting under the div's tag name before setting a clear background with the colour.
        HasColor bgColor = (BackgroundColorStyle) container.getStyles().findByName( "background-color" );
        if ( bgColor == null )
            bgColor = (BgColorAttribute) attr.getAttribute( "bgcolor" );

        if ( bgColor != null )
        {
            Color col = bgColor.getColor();
            if ( col != null )
            {
                Background bk = new Background( "clear", null,
                        new ColorProperty( new RgbColor( col.getRed(), col.getGreen(), col.getBlue() ) ) );
                applyFormat( new BackgroundFormat( container, bk ), container );
            }
        }

        // Pushes a pending template only for a styled div. handleDivEnd pops one template whenever
        // the stack is non-empty.
        createRun( container );
    }

    /**
     * Handles the start of an em run.
     *
     * @param element the tag that started the text.
     */
    public void handleEm( final EmElement element )
    {
        // em is handled exactly like i. It uses the shared ItalicFormat, which saves under "i",
        // and handleEmEnd restores "i".
        applyFormat( italicStyle, element );
        pushRun( element );
    }

    /**
     * Handles the start of a font run.
     *
     * @param element the tag that started the text.
     */
    public void handleFont( final FontElement element )
    {
        // A new FontFormat is built for each tag because it reads that tag's own color, size and
        // face attributes.
        applyFormat( new FontFormat( element ), element );
        pushRun( element );
    }

    /**
     * Handles the start of a heading.
     *
     * @param heading the tag that started the text.
     */
    public void handleHeading( final HeadingElement heading )
    {
        // openBlock appends a fresh paragraph and run without closing the current block. The
        // paragraph style is then taken from HEADING_NAMES at the heading's level, so the level
        // must be a valid index into that array.
        ensureInitialized();
        endOpenRun();
        openBlock( heading, false );
        currentState.findLastParagraph().getProps().setStyle( HeadingStyleNames.HEADING_NAMES[ heading.getLevel() ] );
        // The inherited template is merged into the heading's run before the heading's CSS is
        // applied, so the heading's own colour, font and size are set last. createRun then pushes
        // a template for content nested inside the heading.
        applyPendingRun();
        applyStyles( currentState.getLastElement(), heading.getStyles() );
        createRun( heading );
    }

    /**
     * Handles the start of an italic run.
     *
     * @param element the tag that started the text.
     */
    public void handleItalic( final ItalicElement element )
    {
        applyFormat( italicStyle, element );
        pushRun( element );
    }

    /**
     * Handles a list item.
     *
     * @param item the &lt;li&gt; tag.
     */
    public void handleListItem( final ListItemElement item )
    {
        // Each li starts its own paragraph and run. The previous open run is closed first, so text
        // from the previous item does not continue into this one.
        ensureInitialized();
        endOpenRun();
        openBlock( item, false );

        // Items in an ordered list use the numbered list index; all other items use index 2.
        // Every item is marked as numbered.
        final int listIndex = getListIndex( item );
        // depth counts the ul and ol elements above the item. listIndent turns it into an indent.
        // For example, an li in a ul nested inside an ol has depth 1, giving a left indent of 360
        // + 360 × 2 = 1080 with a hanging indent of 360.
        final int depth = getListDepth( item );
        final ElementPara para = currentState.findLastParagraph();
        para.getProps().setListIndex( new ListIndexProperty( listIndex ) );
        para.getProps().setListLevel( Integer.valueOf( depth ) );
        para.getProps().setNumbered( Boolean.valueOf( true ) );
        para.getProps().setIndent( listIndent( depth, para.getProps().getIndent() ) );

        // The item's run inherits the innermost pending template, and then the li's own CSS is
        // applied. No template is pushed for the item itself.
        applyPendingRun();
        applyStyles( currentState.getLastElement(), item.getStyles() );
    }

    /**
     * Handles the start of an ordered list.
     *
     * @param list the &lt;ol&gt; tag we are starting.
     */
    public void handleOrderedList( final OlElement list )
    {
        ensureInitialized();
        // Retrieve the start number from the enclosing ordered list
        ContainerElement ancestor = list.getParent();
        // Walks up from the list's parent to the nearest enclosing ol. A nested ol copies that
        // list's start. A top-level ol takes the start stored in the header for
        // ORDERED_LIST_INDEX.
        while ( ( ancestor != null ) && !( ancestor instanceof OlElement ) )
        {
            ancestor = ancestor.getParent();
        }
        if ( ancestor instanceof OlElement )
        {
            list.setStart( ( (OlElement) ancestor ).getStart() );
        }
        else
        {
            list.setStart( this.document.getHeader().getListStart( ORDERED_LIST_INDEX ) );
        }

        // Pushes a template only for a styled ol. handleOrderedListEnd pops only under the same
        // condition, so pushes and pops stay paired.
        createRun( list );
    }

    /**
     * Handles the start of a paragraph.
     *
     * @param element the '&lt;p&gt;' tag that started the text.
     */
    public void handleParagraph( final ParagraphElement element )
    {
        ensureInitialized();
        endOpenRun();
        openBlock( element, false );

        // Matches left, center, right and justify case-insensitively and sets 'l', 'c', 'r' or 'j'
        // on the paragraph just opened by openBlock. Any other value leaves the alignment as it
        // was.
        HtmlAttribute align = element.getAttribute( "align" );
        if ( align != null )
        {
            final String aligned = ( (AlignAttribute) align ).getValue();
            if ( aligned != null && aligned.length() > 0 )
            {
                if ( aligned.equalsIgnoreCase( "left" ) )
                    currentState.findLastParagraph().getProps().setAlign( new HorzAlignProperty( 'l' ) );
                if ( aligned.equalsIgnoreCase( "center" ) )
                    currentState.findLastParagraph().getProps().setAlign( new HorzAlignProperty( 'c' ) );
                if ( aligned.equalsIgnoreCase( "right" ) )
                    currentState.findLastParagraph().getProps().setAlign( new HorzAlignProperty( 'r' ) );
                if ( aligned.equalsIgnoreCase( "justify" ) )
                    currentState.findLastParagraph().getProps().setAlign( new HorzAlignProperty( 'j' ) );
            }
        }

        // The CSS style wins over the bgcolor attribute. A paragraph with no background gets a new
        // Background holding the colour. Otherwise the colour is merged into the existing
        // background.
        HasColor bgColor = (BackgroundColorStyle) element.getStyles().findByName( "background-color" );
        if ( bgColor == null )
            bgColor = (BgColorAttribute) element.getAttribute( "bgcolor" );
        if ( bgColor != null )
        {
            Color col = bgColor.getColor();
            if ( col != null )
            {
                if ( currentState.findLastParagraph().getProps().getBackground() == null )
                    currentState.findLastParagraph().getProps().setBackground( new Background( null,
                            new ColorProperty( new RgbColor( col ) ), null, null, Integer.valueOf( 0 ) ) );
                else
                    currentState.findLastParagraph().getProps().setBackground( currentState.findLastParagraph().getProps().getBackground().mergeWith( null,
                            new ColorProperty( new RgbColor( col ) ), null, null, Integer.valueOf( 0 ), null ) );
            }
        }

        // A class attribute selects the paragraph style of the same name
        HtmlAttribute clas = element.getAttribute( "class" );
        if ( clas != null )
        {
            // The class value is trimmed and compared case-insensitively with each header style's
            // name. The first match wins, and no match leaves the style unchanged.
            String obj = ( (ClassAttribute) clas ).getValue().trim();
            Collection list = this.document.getHeader().getStyles();
            if ( list != null )
            {
                final Iterator iter = list.iterator();
                while ( iter.hasNext() )
                {
                    final ParaStyle ps = (ParaStyle) iter.next();
                    if ( obj.equalsIgnoreCase( ps.getName() ) )
                    {
                        currentState.findLastParagraph().getProps().setStyle( ps.getStyleId() );
                        break;
                    }
                }
            }
        }

        // The run is set up in a fixed order: inherited template first, then the paragraph's CSS,
        // then a pushed template for content inside the p.
        applyPendingRun();
        applyStyles( currentState.getLastElement(), element.getStyles() );
        createRun( element );
    }

    /**
     * Handles the start of a span.
     *
     * @param span the tag that started the text.
     */
    public void handleSpan( final SpanElement span )
    {
        // A span with a background colour takes a different path from plain inline handling. Its
        // CSS is still applied, because applyFormat applies styles for ContainerElement nodes.
        final AttributeParser attr = span.getAttributes();

        HasColor backgroundColor = (BackgroundColorStyle) span.getStyles().findByName( "background-color" );
        if ( backgroundColor == null )
            backgroundColor = (BgColorAttribute) attr.getAttribute( "bgcolor" );

        // When a background is present but getColor returns null, this branch adds nothing, and
        // handleElement is not reached.
        if ( backgroundColor != null )
        {
            Color col = backgroundColor.getColor();
            if ( col != null )
            {
                Background bk = new Background( "clear", null,
                        new ColorProperty( new RgbColor( col.getRed(), col.getGreen(), col.getBlue() ) ) );
                applyFormat( new BackgroundFormat( span, bk ), span );
                // Unlike handleElement, this always pushes a template, even for a span without CSS
                // styles. handleSpanEnd pops it through handleEndTag.
                pushRun( span );
            }
        }
        else
        {
            // Without any background, the span goes through the generic inline path: a saving run
            // and a pending template only if it has styles.
            handleElement( span );
        }
    }

    /**
     * Saves under "strike" and sets strike to 1. handleStrikeEnd restores the saved run and sets
     * strike back to 0.
     */
    public void handleStrike( final StrikeElement element )
    {
        applyFormat( strikeStyle, element );
        pushRun( element );
    }

    /**
     * strong shares BoldFormat and the "b" key with b. Because the style stack is last-in
     * first-out, nested b and strong still restore in the right order.
     */
    public void handleStrong( final StrongElement element )
    {
        applyFormat( boldStyle, element );
        pushRun( element );
    }

    /**
     * Saves under "sub" and sets vertical alignment 2. handleSubEnd restores the saved run and
     * resets it to 0.
     */
    public void handleSub( final SubElement element )
    {
        applyFormat( subscriptStyle, element );
        pushRun( element );
    }

    /**
     * Saves under "sup" and sets vertical alignment 1. handleSupEnd restores the saved run and
     * resets it to 0.
     */
    public void handleSup( final SupElement element )
    {
        applyFormat( superscriptStyle, element );
        pushRun( element );
    }

    /**
     * Handles the start of a table.
     *
     * @param element the &lt;table&gt; tag.
     */
    public void handleTable( final TableElement element )
    {
        // newTable appends the table to currentState. Inside a cell, currentState is the cell's
        // own state, so the new table nests inside that cell.
        endOpenRun();
        ensureInitialized();

        final ElementTable table = newTable();

        // Alignment is decided in a fixed order: the body paragraph's alignment first, then the
        // nearest alignable ancestor that has an align attribute, then the table's own align
        // attribute. The table's own attribute is read last, so it wins.
        String align = null;
        if ( this.bodyPara != null )
        {
            align = this.bodyPara.getProps().getAlign().getName();
        }
        final ContainerElement ae = element.findAncestor( HtmlTagNames.ALIGNABLE_TAG_NAMES, "align" );
        if ( ae != null )
        {
            HtmlAttribute attr = ae.getAttribute( "align" );
            assert attr != null : "Got null attribute when I expected an align attribute";
            assert attr.getName().equals( "align" ) : "Expected align attribute";
            align = attr.getValue().toLowerCase();
        }

        final AttributeParser attr = element.getAttributes();
        final HtmlAttribute borderVal = attr.getAttribute( "border" );
        // A nonzero border merges 1 and the width into the table's borders, so border="2" merges 1
        // and 2. border="0" merges 26 and 0 instead. Cells copy only nonzero widths; see
        // handleCell.
        if ( borderVal != null )
        {
            final int border = ( (BorderAttribute) borderVal ).getBorderWidth();
            if ( border != 0 )
            {
                final ElementTableProps tp = table.getProps();
                tp.setBorders( tp.getBorders().mergeWith( null, Integer.valueOf( 1 ), Integer.valueOf( border ), null ) );
            }
            else
            {
                final ElementTableProps tp = table.getProps();
                tp.setBorders( tp.getBorders().mergeWith( null, Integer.valueOf( 26 ), Integer.valueOf( border ), null ) );
            }
        }

        {
            // A twips width is stored as type 'd' with the twips value. A percent width is stored
            // as type 'p' with the percent times 50, so width="80%" stores 4000. Any other unit
            // keeps the 'a' type set by newTable.
            final HtmlAttribute valueAttr = attr.getAttribute( "width" );
            if ( valueAttr != null )
            {
                final WidthAttribute name = (WidthAttribute) valueAttr;
                String widthUnit = name.getUnit();
                if ( "width_twips".equals( widthUnit ) )
                {
                    final int widthTwips = name.getTwips();
                    table.getProps().dimensions.setType( Character.valueOf( 'd' ) );
                    table.getProps().dimensions.setValue( Integer.valueOf( widthTwips ) );
                }
                else if ( "width_percent".equals( widthUnit ) )
                {
                    final int pct = name.getPercent();
                    table.getProps().dimensions.setType( Character.valueOf( 'p' ) );
                    table.getProps().dimensions.setValue( Integer.valueOf( pct * 50 ) );
                }
            }
        }

        {
            final HtmlAttribute valueAttr = attr.getAttribute( "align" );
            if ( valueAttr != null )
                align = valueAttr.getValue().toLowerCase();
        }

        // Only right, center and left are applied. Any other value keeps the table's default
        // alignment.
        if ( align != null )
        {
            if ( align.equals( "right" ) )
                table.getProps().setAlign( new HorzAlignProperty( 'r' ) );
            else if ( align.equals( "center" ) )
                table.getProps().setAlign( new HorzAlignProperty( 'c' ) );
            else if ( align.equals( "left" ) )
                table.getProps().setAlign( new HorzAlignProperty( 'l' ) );
        }

        {
            // The CSS width is read after the width attribute, so when both are present the
            // style's value is the one kept.
            final WidthStyle valueAttr = (WidthStyle) element.getStyles().findByName( "width" );
            if ( valueAttr != null )
            {
                String widthUnit = valueAttr.getUnit();
                if ( "width_twips".equals( widthUnit ) )
                {
                    final int widthTwips = valueAttr.getTwips();
                    table.getProps().dimensions.setType( Character.valueOf( 'd' ) );
                    table.getProps().dimensions.setValue( Integer.valueOf( widthTwips ) );
                }
                else if ( "width_percent".equals( widthUnit ) )
                {
                    final int pct = valueAttr.getPercent();
                    table.getProps().dimensions.setType( Character.valueOf( 'p' ) );
                    table.getProps().dimensions.setValue( Integer.valueOf( pct * 50 ) );
                }
            }
        }
    }

    /**
     * Handles the start of a table row.
     *
     * @param tag the &lt;tr&gt; tag.
     */
    public void handleRow( final TrElement tag )
    {
        // ensureTable creates a table if a tr arrives with none open, so stray rows still land in
        // a table.
        ensureInitialized();

        ensureTable();

        // Start a new row in the current table
        final ElementTable table = this.currentState.getTopTable();
        addRow( table );

        // Continue the vertically merged cells of the row above
        if ( table.getRowCount() > 1 )
        {
            final ElementRow row = table.getLastRow();
            final ElementRow temp = table.getRow( table.getRowCount() - 2 );
            // Only the leading cells of the previous row are continued, and the loop stops at the
            // first cell that is not in an open merge. Merged columns further right are filled by
            // addCellsFromAbove when handleCell runs.
            for ( int j = 0; j < temp.getCellCount() && temp.getCell( j ).isMerged() && !temp.getCell( j ).isMergeEnd(); j++ )
            {
                ElementCell cell = temp.getCell( j );
                // A continuation cell above points to its merge start. A start cell has no such
                // link, so it serves as its own source.
                ElementCell from = cell.getMergeStart();
                if ( from == null )
                {
                    from = cell;
                }

                ElementCell addedCell = new ElementCell();
                addedCell.copyFrom( from );

                // Copies the width type of the merge start. The width value is copied only when
                // the type is not 'a' (auto). Borders and colspan are also taken from the start,
                // so the column lines up.
                final char charValue = from.getProps().getEffectiveDimensions().getType();
                addedCell.getProps().dimensions.setType( Character.valueOf( charValue ) );
                if ( charValue != 'a' )
                {
                    addedCell.getProps().dimensions.setValue( from.getProps().getEffectiveDimensions().getValue() );
                }
                addedCell.getProps().setBorders( from.getProps().getBorders() );

                row.addCell( addedCell );

                if ( from.getColSpan() > 1 )
                {
                    addedCell.setColSpan( from.getColSpan() );
                }

                // The merge ends when the number of rows from the start's row up to the current
                // row equals the rowspan. For example, a start in row 0 with rowspan 3 gives 2 − 0
                // = 2 in row 1, so no end yet. In row 2 it gives 3 − 0 = 3, so this cell is marked
                // as the merge end.
                int vmerg = from.getRowSpan();
                int rn = table.getRowIndex( from );
                if ( table.getRowCount() - rn == vmerg )
                {
                    addedCell.setMergeEnd( true );
                }
            }
        }
    }

    /**
     * Handles the start of a table cell.
     *
     * @param tag the &lt;td&gt; or &lt;th&gt; tag.
     */
    public void handleCell( final TdElement tag )
    {
        // ensureRow creates a table and a row when needed, so a stray td still gets a row.
        ensureRow();

        final ElementRow row = this.currentState.getCurrentRow();

        final ElementCell cell = new ElementCell();
        final ElementCellProps props = cell.getProps();

        // Every cell starts with auto width ('a'). Later width settings in this method overwrite
        // it.
        props.dimensions.setType( Character.valueOf( 'a' ) );

        row.addCell( cell );

        final TableElement init = findTableAncestor( tag );
        // The border comes from the nearest enclosing table element. Only a nonzero width is
        // merged into the cell's borders.
        if ( ( init != null ) && ( init.hasAttribute( "border" ) ) )
        {
            final int border = ( (BorderAttribute) init.getAttribute( "border" ) ).getBorderWidth();
            if ( border != 0 )
            {
                props.setBorders( props.getBorders().mergeWith( null, Integer.valueOf( 1 ), Integer.valueOf( border ), null ) );
            }
        }

        final AttributeParser attr = tag.getAttributes();
        final HtmlAttribute valueAttr = attr.getAttribute( "colspan" );
        if ( valueAttr != null )
        {
            cell.setColSpan( ( (ColspanAttribute) valueAttr ).getSpan() );
        }
        // rowspan="1" is stored as 0. Larger values mark the cell as spanning that many rows.
        HtmlAttribute rowsInt = attr.getAttribute( "rowspan" );
        if ( rowsInt != null )
        {
            int rows = ( (RowspanAttribute) rowsInt ).getSpan();
            if ( rows == 1 )
                rows = 0;
            cell.setRowSpan( rows );
        }

        // Uses the same width encoding as tables: 'd' with twips, or 'p' with percent × 50.
        final HtmlAttribute width = attr.getAttribute( "width" );
        if ( width != null )
        {
            final WidthAttribute name = (WidthAttribute) width;
            String widthUnit = name.getUnit();
            if ( "width_twips".equals( widthUnit ) )
            {
                final int widthTwips = name.getTwips();
                props.dimensions.setType( Character.valueOf( 'd' ) );
                props.dimensions.setValue( Integer.valueOf( widthTwips ) );
            }
            else if ( "width_percent".equals( widthUnit ) )
            {
                final int pct = name.getPercent();
                props.dimensions.setType( Character.valueOf( 'p' ) );
                props.dimensions.setValue( Integer.valueOf( pct * 50 ) );
            }
        }

        HasColor bgcolor = (BackgroundColorStyle) tag.getStyles().findByName( "background-color" );
        if ( bgcolor == null )
            bgcolor = (BgColorAttribute) attr.getAttribute( "bgcolor" );
        if ( bgcolor != null )
        {
            Color col = bgcolor.getColor();
            if ( col != null )
            {
                props.setBackground( props.getBackground().mergeWith( null,
                        new ColorProperty( col.getRed(), col.getGreen(), col.getBlue() ),
                        null,
                        null,
                        Integer.valueOf( 0 ),
                        null ) );
            }
        }

        // Runs after the cell is in the row, because addCellsFromAbove reads the new cell's column
        // position.
        addCellsFromAbove( row, cell );

        // The cell contents are parsed with their own state until the cell ends
        stateStack.push( this.currentState );

        // The new state wraps the cell's element list and keeps the outer state's level. The outer
        // state stays on stateStack until handleCellEnd restores it.
        this.currentState = new HtmlParseState( cell.getElements(), this.currentState.getLevel() );

        // The cell's template run inherits the innermost pending template, and then the td's CSS
        // is applied. A th is centred and made bold. The template is pushed onto pendingRuns and
        // popped by handleCellEnd.
        final StyledChar tmp = createTextRun( tag );
        if ( tag.getTagName().equals( "th" ) )
        {
            props.setAlign( new HorzAlignProperty( 'c' ) );
            tmp.setBold( ToggleProp.ON );
        }

        applyTopRun( tmp );
        applyStyles( tmp, tag.getStyles() );
        pendingRuns.push( tmp );

        // The CSS width is read after the width attribute, so it takes precedence.
        final WidthStyle widthStyle = (WidthStyle) tag.getStyles().findByName( "width" );
        if ( widthStyle != null )
        {
            String widthUnit = widthStyle.getUnit();
            if ( "width_twips".equals( widthUnit ) )
            {
                final int widthTwips = widthStyle.getTwips();
                props.dimensions.setType( Character.valueOf( 'd' ) );
                props.dimensions.setValue( Integer.valueOf( widthTwips ) );
            }
            else if ( "width_percent".equals( widthUnit ) )
            {
                final int pct = widthStyle.getPercent();
                props.dimensions.setType( Character.valueOf( 'p' ) );
                props.dimensions.setValue( Integer.valueOf( pct * 50 ) );
            }
        }
    }

    /**
     * Add enough cells to allow for vertically merged cells from previous rows - use the props from the cell being merged.
     *
     * @param row  the row we are adding cells to.
     * @param cell the last cell added to the row.
     */
    private void addCellsFromAbove( final ElementRow row, final ElementCell cell )
    {
        // Starting just right of the new cell's span, this walks the previous row's columns. It
        // adds a continuation cell for each column that is a merge start or a non-ending
        // continuation, and returns at the first column that is neither. Example: the previous row
        // has a plain cell at column 0 and a merge start B with rowspan 2 at column 1, and a td
        // lands at column 0 of row 1. Then j = 1 finds B, a copy is added, and 2 − 0 = 2 marks
        // that copy as the merge end.
        if ( this.currentState.getTopTable().getRowCount() > 1 )
        {
            final ElementTable table = this.currentState.getTopTable();
            int run = row.getColumn( row.getCellCount() - 1 );
            final ElementRow temp = table.getRow( table.getRowCount() - 2 );
            ElementCell from;
            // The step reads from, which the loop body has just set. When from is null the method
            // returns before the step runs.
            for ( int j = run + cell.getColSpan(); j < temp.getColumnCount(); j += from.getColSpan() )
            {
                ElementCell above = temp.getCellAtColumn( j );
                from = null;
                if ( above.isMergeStart() )
                    from = above;
                else if ( above.isMergeContinuation() && !above.isMergeEnd() )
                    from = above.getMergeStart();
                if ( from == null )
                    return;

                ElementCell addedCell = new ElementCell();
                row.addCell( addedCell );
                addedCell.copyFrom( from );
                int vmerg = from.getRowSpan();
                int rn = table.getRowIndex( from );
                if ( table.getRowCount() - rn == vmerg )
                {
                    addedCell.setMergeEnd( true );
                }

                final char charValue = from.getProps().getEffectiveDimensions().getType();
                addedCell.getProps().dimensions.setType( Character.valueOf( charValue ) );
                if ( charValue != 'a' )
                {
                    addedCell.getProps().dimensions.setValue( from.getProps().getEffectiveDimensions().getValue() );
                }
                addedCell.getProps().setBorders( from.getProps().getBorders() );

                if ( from.getColSpan() > 1 )
                    addedCell.setColSpan( from.getColSpan() );
            }
        }
    }

    /**
     * Find the table that contains the given cell.
     *
     * @param node the cell tag.
     * @return the table the node is in, or null if the node is not contained within a table.
     */
    private TableElement findTableAncestor( final TdElement node )
    {
        // The continue skips the move upward. The loop then exits because ret is no longer null.
        TableElement ret = null;
        ContainerElement temp = node.getParent();
        while ( temp != null && ret == null )
        {
            if ( temp instanceof TableElement )
            {
                ret = (TableElement) temp;
                continue;
            }
            temp = temp.getParent();
        }
        return ret;
    }

    /**
     * Saves under "u" and sets underline 12. handleUnderlineEnd restores the saved run and sets
     * underline 0.
     */
    public void handleUnderline( final UnderlineElement element )
    {
        applyFormat( underlineStyle, element );
        pushRun( element );
    }

    /**
     * Pushes a template only for a styled list. handleListEnd pops under the same condition.
     */
    public void handleList( final ListElement element )
    {
        ensureInitialized();
        createRun( element );
    }

    /**
     * An empty tag only ends the current run, so following text starts a new run.
     */
    public void handleEmptyTag( final EmptyTag tag )
    {
        endOpenRun();
    }

    /**
     * Handles a &lt;br&gt; tag.
     *
     * @param tag the break tag.
     */
    public void handleBreak( final BreakTag tag )
    {
        // Closes the run first, so the line break sits between runs instead of inside one.
        endOpenRun();
        currentState.addElement( new ElementEoln( 1 ) );
    }

    /**
     * Handles an &lt;img&gt; tag. If the image can't be read, its alt text is used.
     *
     * @param image the image tag.
     */
    public void handleImage( final ImgTag image )
    {
        // Unlike the other block handlers, openBlock is called with closePrevious true. The
        // current block is closed before the image's paragraph and run are added.
        endOpenRun();
        ensurePara();
        openBlock( image, true );
        // A tag without a src attribute adds neither a picture nor alt text.
        HtmlAttribute srcAttr = image.getAttribute( "src" );
        if ( srcAttr != null )
        {
            String src = ( (SrcAttribute) srcAttr ).getValue();
            int failed = 0;
            // A missing or empty src, a load with no data, or data that cannot be read falls back
            // to the alt text.
            if ( src == null || src.length() == 0 )
            {
                log.warn( "The image tag has no 'src' attribute." );
                failed = 1;
            }
            byte[] data = null;
            if ( failed == 0 )
            {
                data = ImageLoader.load( src );
            }
            if ( failed == 0 && ( data == null || data.length == 0 ) )
            {
                log.warn( "The image tag has no image data." );
                failed = 1;
            }
            if ( failed == 0 )
            {
                try
                {
                    // 96 dpi is passed to the header reader as the default. It is also used for
                    // any axis where the header reports -1.
                    int dpi = 96;
                    ImageInfo info = ImageHandler.readBitmapHeader( data, 0, dpi, dpi );
                    ElementPict pict = new ElementPict();
                    DocHeader header = this.document.getHeader();
                    pict.setImage( header.addImage( null, info.getFormat(), data ) );
                    pict.setShapeId( header.nextShapeId() );
                    pict.setInline( true );
                    pict.setPixelWidth( info.getSizeX() );
                    pict.setPixelHeight( info.getSizeY() );
                    // With no width or height attributes, the size comes from the pixels. For
                    // example, 192 × 96 pixels at 96 dpi gives 2880 × 1440 twips, and the picture
                    // is flagged as natural size.
                    setPictSize( pict, image, info.getDpiX() == -1 ? dpi : info.getDpiX(), info.getDpiY() == -1 ? dpi : info.getDpiY() );
                    currentState.addElement( pict );
                }
                catch ( Exception e )
                {
                    failed = 1;
                }
            }
            if ( failed != 0 )
            {
                HtmlAttribute altAttr = image.getAttribute( "alt" );
                if ( altAttr != null )
                {
                    String alt = ( (AltAttribute) altAttr ).getValue();
                    if ( alt != null )
                    {
                        // The alt text goes through handleText, so it gets whitespace collapsing
                        // and its own run like any other text.
                        handleText( new TextNode( alt ) );
                    }
                }
            }
        }
    }

    /**
     * Catches end tags that have no dedicated handler and are not inline. They only close the open
     * run.
     */
    public void endTagOnly( final ElementTag tag )
    {
        endOpenRun();
    }

    /**
     * Handles the end of an anchor, closing the link if one is open.
     *
     * @param element the closing anchor tag.
     */
    public void handleAnchorEnd( final AnchorTag element )
    {
        // getElement may return null. In that case no restoring run is added and no href is read.
        endOpenRun();
        ContainerElement e = element.getElement();

        if ( ( e != null ) && ( e.getStyles().size() > 0 ) )
            applyFormat( new EndTagFormat( element ), element );

        String dest = null;
        HtmlAttribute hrefObj = ( e == null ? null : e.getAttribute( "href" ) );
        if ( hrefObj != null )
            dest = ( (HrefAttribute) hrefObj ).getValue();
        // A link end is added either when the start tag had a non-empty href or when linkFinder
        // reports a link still open. The second case lets an end tag close a link that this
        // builder did not open.
        if ( ( ( dest != null ) && ( dest.length() > 0 ) ) || ( linkFinder.findOpenLink() != null ) )
        {
            final ElementLinkEnd end = new ElementLinkEnd();
            currentState.addElement( end );
        }
    }

    /**
     * Restores the formatting saved under "b" and sets bold off, then drops the template pushed in
     * handleBold.
     */
    public void handleBoldEnd( final BoldTag tag )
    {
        endBold( tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    /**
     * Pops the template before restoring, which is the reverse of the bold and italic handlers.
     * The restore runs only when the div had styles, matching the saving run in handleDiv.
     */
    public void handleDivEnd( final DivTag tag )
    {
        if ( !this.pendingRuns.isEmpty() )
            this.pendingRuns.pop();
        DivElement div = (DivElement) tag.getElement();
        if ( div != null && div.getStyles().size() > 0 )
            applyFormat( new EndTagFormat( tag ), tag );
    }

    /**
     * Uses italicEndStyle, so em restores from the shared "i" stack.
     */
    public void handleEmEnd( final EmTag tag )
    {
        applyFormat( italicEndStyle, tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    /**
     * Restores the colour, size and face saved under "font" by FontFormat.
     */
    public void handleFontEnd( final FontTag tag )
    {
        applyFormat( fontEndStyle, tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    /**
     * Restores by the tag's own name. Unlike the other end formats, it forces no attribute back
     * off afterwards.
     */
    public void handleSimpleTagEnd( final SimpleTag tag )
    {
        applyFormat( new SimpleTagEndFormat( tag ), tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    public void handleItalicEnd( final ItalicTag tag )
    {
        applyFormat( italicEndStyle, tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    /**
     * Pops only when the matching ol had styles, which is exactly when handleOrderedList pushed a
     * template.
     */
    public void handleOrderedListEnd( final OlTag tag )
    {
        ensureInitialized();
        if ( !pendingRuns.isEmpty() && ( tag.getElement() != null ) && ( tag.getElement().getStyles().size() > 0 ) )
            pendingRuns.pop();
    }

    /**
     * handleEndTag pops a template and adds a restoring run only if "p" is among INLINE_TAG_NAMES.
     * endOpenRun then closes the paragraph's run.
     */
    public void handleParagraphEnd( final ParagraphTag tag )
    {
        ensureInitialized();
        handleEndTag( tag );
        endOpenRun();
    }

    /**
     * A span end goes through the generic inline path. It pops the template pushed by handleSpan
     * or createRun and restores if the start had styles or bgcolor.
     */
    public void handleSpanEnd( final SpanTag tag )
    {
        handleEndTag( tag );
    }

    public void handleStrikeEnd( final StrikeTag tag )
    {
        applyFormat( strikeEndStyle, tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    public void handleStrongEnd( final StrongTag tag )
    {
        endBold( tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    public void handleSubEnd( final SubTag tag )
    {
        applyFormat( subscriptEndStyle, tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    public void handleSupEnd( final SupTag tag )
    {
        applyFormat( superscriptEndStyle, tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    /**
     * Completes a table at the &lt;/table&gt; tag.
     *
     * @param tag the tag that completed the table.
     */
    public void handleTableEnd( final TableTag tag )
    {
        // Only the last row is examined. Merge starts there have no rows below, so their rowspan
        // is reset to 0. The table is marked auto width only if every cell in that row has type
        // 'a'. A table with no rows is left untouched.
        endOpenRun();
        ElementTable table = currentState.getTopTable();
        boolean allAuto = true;
        if ( table != null && table.getRowCount() > 0 )
        {
            ElementRow row = table.getLastRow();
            for ( int i = 0; i < row.getCellCount(); i++ )
            {
                ElementCell cell = row.getCell( i );
                if ( cell.isMergeStart() )
                {
                    cell.setRowSpan( 0 );
                }
                if ( cell.getProps().getEffectiveDimensions().getType().charValue() != 'a' )
                {
                    allAuto = false;
                }
            }
            table.getProps().setAutoWidth( allAuto );
            table.finishLayout();
        }
    }

    /**
     * Ending a row only closes the open run. The row itself is left in place.
     */
    public void handleRowEnd( final TrTag tag )
    {
        endOpenRun();
    }

    /**
     * Completes a table cell and returns to the enclosing parse state.
     *
     * @param tag the closing cell tag.
     */
    public void handleCellEnd( final TdTag tag )
    {
        // An empty cell gets one run, so it holds at least one element. Then the outer state is
        // restored. Each call must pair with an earlier handleCell, which pushed the state popped
        // here.
        ensureInitialized();
        endOpenRun();
        if ( !currentState.hasElements() )
        {
            ensureRun();
        }
        currentState = stateStack.pop();
        // Drops the cell's template that handleCell pushed.
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    public void handleUnderlineEnd( final UnderlineTag tag )
    {
        applyFormat( underlineEndStyle, tag );
        if ( !pendingRuns.isEmpty() )
            pendingRuns.pop();
    }

    public void handleListEnd( final ListTag tag )
    {
        ensureInitialized();
        if ( !pendingRuns.isEmpty() && ( tag.getElement() != null ) && ( tag.getElement().getStyles().size() > 0 ) )
            pendingRuns.pop();
    }

    /**
     * Adds a run of text.
     *
     * @param text the text node.
     */
    public void handleText( final TextNode text )
    {
        // When the text starts a new line, the open run is closed first. If the last element is a
        // run that does not directly follow a paragraph, a line break is inserted before that run,
        // so the run begins the new line. If the last element is anything else, the break is
        // appended. An empty state gets no break.
        if ( text.startsNewLine() )
        {
            endOpenRun();
            if ( currentState.hasElements() )
            {
                if ( currentState.peek() instanceof ElementChar )
                {
                    if ( !( currentState.getElement( currentState.getElementCount() - 2 ) instanceof ElementPara ) )
                    {
                        currentState.insertBeforeLast( new ElementEoln( 1 ) );
                    }
                }
                else
                {
                    currentState.addElement( new ElementEoln( 1 ) );
                }
            }
        }
        // Makes sure a run exists before adding text. Whitespace is collapsed before the locale
        // conversion, so "a \n\t b" becomes "a b".
        ensureRun();
        String value = LocaleText.convert( collapseWhitespace( text.getText() ) );
        currentState.addText( value );
    }

    /**
     * Call after the last node. It also adds the default styles if no handler has done so yet.
     */
    public void flush()
    {
        ensureInitialized();
        endOpenRun();
    }

    @Override
    public String toString()
    {
        // Gives a readable tree of the document's elements. Rows and cells of each table are
        // listed beneath it.
        StringBuffer buffer = new StringBuffer();
        buffer.append( "Doc\n" );
        dumpElements( buffer, this.document.listIterator(), 0 );
        return buffer.toString();
    }

    /**
     * Creates and pushes a run for the element if it has styles.
     *
     * @return the run, or null if the element has no styles.
     */
    private StyledChar createRun( final ContainerElement element )
    {
        // The run inherits the innermost pending template and then gets the element's CSS, so each
        // new template carries the formatting of every enclosing tag.
        if ( element.getStyles().size() > 0 )
        {
            StyledChar run = createTextRun( element );
            applyTopRun( run );
            applyStyles( run, element.getStyles() );
            pendingRuns.push( run );
            return run;
        }
        return null;
    }

    /**
     * The template is taken from the current last run. Formatting already applied by the preceding
     * applyFormat is therefore part of it.
     */
    private void pushRun( final ContainerElement element )
    {
        pendingRuns.push( new StyledChar( currentState.getLastElement(), element ) );
    }

    /**
     * Tries the sources in order: the current last run, then a duplicate of the body's last run
     * (without the element), then the last paragraph, then a fresh paragraph when none exists.
     */
    private StyledChar createTextRun( final ContainerElement element )
    {
        ElementChar current = currentState.getLastElement();
        if ( current == null )
        {
            if ( bodyChar != null )
            {
                return new StyledChar( bodyChar.duplicate( 3, 0 ), null );
            }
            ElementPara para = currentState.findLastParagraph();
            if ( para == null )
            {
                para = new ElementPara();
            }
            return new StyledChar( para, element );
        }
        return new StyledChar( current, element );
    }

    private void applyPendingRun()
    {
        applyTopRun( currentState.getLastElement() );
    }

    /**
     * Merges the innermost pending run into the given char.
     */
    private void applyTopRun( final ElementChar ec )
    {
        // Only the top template is merged. createRun and handleCell merge the previous top into a
        // run before pushing it, so the top already carries the outer tags' formatting.
        StyledChar run = null;
        if ( !pendingRuns.isEmpty() )
        {
            run = pendingRuns.peek();
        }
        if ( run != null )
        {
            ec.mergeFrom( run );
        }
    }

    private void applyStyles( final ElementChar ec, final StyleList styles )
    {
        // Only colour, font-family and font-size styles change the run here. Other style types
        // have no effect in this method.
        for ( int i = 0; i < styles.size(); i++ )
        {
            HtmlStyle style = styles.getStyle( i );
            if ( style instanceof ColorStyle )
            {
                applyColor( ec, (ColorStyle) style );
            }
            if ( style instanceof FontFamilyStyle )
            {
                applyFontFamily( ec, (FontFamilyStyle) style );
            }
            if ( style instanceof FontSizeStyle )
            {
                applyFontSize( ec, (FontSizeStyle) style );
            }
        }
    }

    private void applyColor( final ElementChar ec, final ColorStyle style )
    {
        // An unparseable colour (null) leaves the run's colour unchanged.
        Color color = style.getColor();
        if ( color != null )
        {
            ec.setColor( new ColorProperty( color.getRed(), color.getGreen(), color.getBlue() ) );
        }
    }

    private void applyFontFamily( final ElementChar ec, final FontFamilyStyle style )
    {
        setFontFace( ec, style.getFamily() );
    }

    /**
     * Sets the font to the first family of a comma separated list, without quotes.
     */
    private void setFontFace( final ElementChar ec, final String face )
    {
        // Keeps only the first family and strips single and double quotes. For example,
        // "'Helvetica Neue', Arial" becomes Helvetica Neue. A null face yields an empty name.
        String trimmed = face == null ? "" : face.trim();
        String first = trimmed;
        if ( trimmed.indexOf( ',' ) != -1 )
        {
            first = trimmed.substring( 0, trimmed.indexOf( ',' ) ).trim();
        }
        String name = StringUtils2.replace( StringUtils2.replace( first, "\"", "" ), "'", "" );
        FontAttributes attributes = new FontAttributes();
        attributes.setName( name );
        // The font is registered in the header. Its index is then read back from the same
        // attributes object to set the run's font.
        this.document.getHeader().addFont( attributes );
        // Creates an empty font property when the run has none, because withFont is called on the
        // existing property.
        if ( ec.getFont() == null )
        {
            ec.setFont( new FontProperty() );
        }
        ec.setFont( ec.getFont().withFont( 0, attributes.getIndex() ) );
    }

    private void applyFontSize( final ElementChar ec, final FontSizeStyle style )
    {
        // The cast truncates the style's size, so 11.5 becomes 11.
        ec.setFontSize( Integer.valueOf( (int) style.getSize() ) );
    }

    private void setCharStyle( final ElementChar ec, final String style )
    {
        ec.setCharStyle( style );
    }

    /**
     * Replaces each run of whitespace with a single space.
     */
    private String collapseWhitespace( final String text )
    {
        // Each whitespace run becomes one space, and leading and trailing whitespace are kept as
        // single spaces. For example, "  a\t\n b " becomes " a b ". A null or empty string is
        // returned as it was.
        if ( text != null && text.length() >= 1 )
        {
            StringBuffer buffer = new StringBuffer();
            for ( int i = 0; i < text.length(); i++ )
            {
                char ch = text.charAt( i );
                if ( Character.isWhitespace( ch ) )
                {
                    if ( buffer.length() == 0 || !Character.isWhitespace( buffer.charAt( buffer.length() - 1 ) ) )
                    {
                        buffer.append( ' ' );
                    }
                }
                else
                {
                    buffer.append( ch );
                }
            }
            return buffer.toString();
        }
        return text;
    }

    /**
     * Each depth level adds one indent block. Only tables are descended into: their rows and cells
     * are listed, and a cell's elements are dumped one level deeper.
     */
    private void dumpElements( final StringBuffer buffer, final ListIterator iterator, final int depth )
    {
        StringBuffer indentBuffer = new StringBuffer();
        indentBuffer.append( " " );
        for ( int i = 0; i < depth; i++ )
        {
            indentBuffer.append( "|  |  |  " );
        }
        String indent = indentBuffer.toString();
        while ( iterator.hasNext() )
        {
            Element element = (Element) iterator.next();
            buffer.append( indent + "+-" + element.getClass().getName() + "\n" );
            if ( element instanceof ElementTable )
            {
                ElementTable table = (ElementTable) element;
                if ( table.getRowCount() > 0 )
                {
                    for ( int i = 0; i < table.getRowCount(); i++ )
                    {
                        buffer.append( new StringBuilder().append( indent ).append( "|  +-ElementRow" ).append( "\n" ).toString() );
                        ElementRow row = table.getRow( i );
                        if ( row.getCellCount() > 0 )
                        {
                            for ( int j = 0; j < row.getCellCount(); j++ )
                            {
                                buffer.append( new StringBuilder().append( indent ).append( "|  |  +-ElementCell" ).append( "\n" )
                                        .toString() );
                                ElementCell cell = row.getCell( j );
                                if ( cell.getElements().size() > 0 )
                                {
                                    dumpElements( buffer, cell.getElements().listIterator(), depth + 1 );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a table only when the state reports none, so rows outside a table element still have
     * a home.
     */
    private void ensureTable()
    {
        ensureInitialized();
        if ( currentState.getTopTable() == null )
        {
            newTable();
        }
    }

    /**
     * Adds a row to the top table when the state has no current row, for example a td with no
     * enclosing tr.
     */
    private void ensureRow()
    {
        ensureTable();
        if ( currentState.getCurrentRow() == null )
        {
            addRow( currentState.getTopTable() );
        }
    }

    /**
     * The table starts with auto width and auto dimensions. The return value is whatever the state
     * reports as its top table after the append.
     */
    private ElementTable newTable()
    {
        ElementTable table = new ElementTable();
        table.getProps().setAutoWidth( true );
        table.getProps().dimensions.setType( Character.valueOf( 'a' ) );
        currentState.addElement( table );
        return currentState.getTopTable();
    }

    /**
     * New rows get auto height ('a').
     */
    private void addRow( final ElementTable table )
    {
        ElementRow row = new ElementRow();
        row.getProps().dimensions.setType( Character.valueOf( 'a' ) );
        table.addRow( row );
    }

    /**
     * openRun does nothing when a run is already current. When it does add one, the pending
     * template is merged in.
     */
    private void ensureRun()
    {
        openRun( null, true );
    }

    /**
     * Applies a start or end format of a tag to a new run.
     */
    private void applyFormat( final CharFormat format, final StyledNode node )
    {
        // The steps run in a fixed order. runFor closes the open run and snapshots the current
        // formatting into a new run. applyTopRun merges the inherited template. format.apply saves
        // a copy under the tag name and then changes one attribute. startRun appends the run. For
        // example, with <b>x</b>, the copy saved under "b" has bold unset; at the end tag,
        // BoldEndFormat merges that copy back and sets bold off.
        StyledChar run = runFor( node );
        applyTopRun( run );
        format.apply( run );
        startRun( run );
        // The CSS is reapplied only for start elements. End tags restore the saved formatting and
        // add no styles.
        if ( node instanceof ContainerElement )
        {
            applyStyles( run, node.getStyles() );
        }
    }

    /**
     * Shared by b and strong, so both restore from the "b" stack.
     */
    private void endBold( final ElementTag tag )
    {
        applyFormat( boldEndStyle, tag );
    }

    /**
     * Prefers the current last run as the source of formatting. Without one, it uses a duplicate
     * of the body's last run, and only then the last paragraph.
     */
    private StyledChar runFor( final StyledNode node )
    {
        ensureInitialized();
        endOpenRun();
        ensurePara();
        if ( currentState.getLastElement() != null )
        {
            return new StyledChar( currentState.getLastElement(), node );
        }
        if ( bodyChar != null )
        {
            return new StyledChar( bodyChar.duplicate( 3, 0 ), null );
        }
        return new StyledChar( currentState.findLastParagraph(), node );
    }

    /**
     * Every run is followed by an empty text element, so a run added this way is never bare.
     */
    private void startRun( final ElementChar ec )
    {
        currentState.addElement( ec );
        currentState.addElement( new ElementText( "" ) );
    }

    /**
     * Only handleImage closes the previous block. The other callers start a paragraph alongside
     * the current one.
     */
    private void openBlock( final ContainerElement element, final boolean closePrevious )
    {
        if ( closePrevious )
        {
            currentState.closeBlock();
        }
        ElementPara para;
        if ( bodyPara == null )
        {
            para = new ElementPara();
        }
        else
        {
            para = bodyPara.duplicate( 3, 0 );
        }
        // The paragraph comes from the body template when there is one. Its first run comes from
        // the body's last run, or else from the new paragraph and the element.
        currentState.addElement( (Element) para );
        StyledChar run;
        if ( bodyChar == null )
        {
            run = new StyledChar( para, element );
        }
        else
        {
            run = new StyledChar( bodyChar.duplicate( 3, 0 ), null );
        }
        currentState.addElement( run );
    }

    /**
     * Adds a paragraph only when the state has none, so repeated calls are harmless.
     */
    private void ensurePara()
    {
        if ( currentState.findLastParagraph() == null )
        {
            ElementPara para;
            if ( bodyPara == null )
            {
                para = new ElementPara();
            }
            else
            {
                para = bodyPara.duplicate( 3, 0 );
            }
            currentState.addElement( (Element) para );
        }
    }

    /**
     * Returns early when a run is already current, leaving it untouched. applyPending controls
     * whether the new run inherits the innermost template.
     */
    private void openRun( final StyledNode node, final boolean applyPending )
    {
        ensurePara();
        if ( currentState.getLastElement() != null )
        {
            return;
        }
        StyledChar run = new StyledChar( currentState.findLastParagraph(), node );
        currentState.addElement( run );
        if ( applyPending )
        {
            applyPendingRun();
        }
    }

    /**
     * Counts the enclosing ul/ol lists, starting at 0.
     */
    private int getListDepth( final ListItemElement item )
    {
        // Counts ul and ol ancestors, with tag names compared case-sensitively. For example, li in
        // a ul gives 0, and li in ul › li › ol gives 1. An li outside any list would give -1,
        // which is raised to 0.
        int depth = -1;
        for ( ContainerElement parent = item.getParent(); parent != null; parent = parent.getParent() )
        {
            if ( parent.getTagName().equals( "ul" ) || parent.getTagName().equals( "ol" ) )
            {
                depth++;
            }
        }
        if ( depth == -1 )
        {
            depth = 0;
        }
        return depth;
    }

    /**
     * An item whose direct parent is an ol uses ORDERED_LIST_INDEX. Every other item uses index 2,
     * which is the bullet list registered by addBulletList.
     */
    private int getListIndex( final ListItemElement item )
    {
        String tagName = getListTagName( item );
        int index = 2;
        if ( tagName.equals( "ol" ) )
        {
            index = ORDERED_LIST_INDEX;
        }
        return index;
    }

    /**
     * Only the direct parent is checked. Any parent other than ol or ul counts as ul, and a
     * missing parent also gives "ul".
     */
    private String getListTagName( final ListItemElement item )
    {
        ContainerElement parent = item.getParent();
        if ( parent != null )
        {
            String tagName = parent.getTagName();
            if ( !tagName.equalsIgnoreCase( "ol" ) && !tagName.equalsIgnoreCase( "ul" ) )
            {
                tagName = "ul";
            }
            return tagName;
        }
        return "ul";
    }

    /**
     * The caller's header is copied into the new document's header rather than used directly. The
     * first parse state wraps the document's top-level elements at level 0.
     */
    private void initDocument( final DocHeader header )
    {
        this.document = new Document();
        if ( header != null )
        {
            this.document.getHeader().copyFrom( header );
        }
        this.document.getHeader().setSourceFormat( 3 );
        this.currentState = new HtmlParseState( this.document.getElements(), 0 );
    }

    /**
     * The header is flagged as having defaults applied before the styles are added.
     */
    private void initialize()
    {
        this.document.getHeader().setDefaultsApplied( true );
        addDefaultStyles();
        this.initialized = true;
    }

    /**
     * The four base styles are added only when their id is free in the header. The bullet list,
     * numbered list and six heading styles are added on every initialization.
     */
    private void addDefaultStyles()
    {
        addBaseStyle( "Normal", 1 );
        addBaseStyle( "DefaultParagraphFont", 2 );
        addBaseStyle( "TableNormal", 3 );
        addBaseStyle( "NoList", 4 );
        addBulletList();
        addNumberedList();
        for ( int level = 1; level <= 6; level++ )
        {
            addHeadingStyle( level );
        }
    }

    /**
     * The style's font comes from the first entry of the header's font table. If the header has no
     * attributes for that name, createFont registers them. Both the font size and the
     * complex-script size are set to DEFAULT_FONT_SIZE.
     */
    private void addBaseStyle( final String name, final int id )
    {
        if ( getDocument().getHeader().getStyle( id ) == null )
        {
            ParaStyle style = ParaStyle.create( getDocument(), "Normal", id );
            Diagnostics.checkpoint();
            style.setName( name );
            style.setDefault( true );
            int size = DEFAULT_FONT_SIZE;
            style.getCharProps().setFontSize( Integer.valueOf( size ) );
            style.getCharProps().setComplexFontSize( Integer.valueOf( size ) );
            String fontName = this.document.getHeader().getFontTable().getName( 0 );
            Diagnostics.check( fontName == null );
            FontAttributes attributes = this.document.getHeader().getFont( fontName );
            if ( attributes == null )
            {
                attributes = createFont( fontName );
            }
            style.getCharProps().setFont( style.getCharProps().getFont().withFont( 0, attributes.getIndex() ) );
            getDocument().getHeader().addStyle( style );
        }
    }

    /**
     * A few well-known font names get fixed family, pitch and charset values. Any other name gets
     * the same family and pitch as Arial, with charset 0. The attributes are registered in the
     * header, and the registered result is returned.
     */
    private FontAttributes createFont( final String name )
    {
        FontAttributes attributes = new FontAttributes();
        attributes.setName( name );
        attributes.setCharset( 0 );
        if ( name.equals( "Times New Roman" ) )
        {
            attributes.setFamily( 6 );
            attributes.setPitch( 2 );
        }
        else if ( name.equals( "Arial" ) )
        {
            attributes.setFamily( 4 );
            attributes.setPitch( 2 );
        }
        else if ( name.equals( "Courier New" ) )
        {
            attributes.setFamily( 3 );
            attributes.setPitch( 1 );
        }
        else if ( name.equals( "Symbol" ) )
        {
            attributes.setFamily( 7 );
            attributes.setPitch( 2 );
            attributes.setCharset( 2 );
        }
        else if ( name.equals( "MS Mincho" ) )
        {
            attributes.setFamily( 3 );
            attributes.setPitch( 1 );
            attributes.setCharset( 128 );
        }
        else
        {
            attributes.setFamily( 4 );
            attributes.setPitch( 2 );
        }
        return this.document.getHeader().registerFont( attributes );
    }

    /**
     * Maps list index 2 to list id 1 and defines nine levels, 0 to 8, each shown with a bullet
     * character. Sublevel ids are 58320 plus the level. Indents come from listIndent, so level 8
     * has a left indent of 360 + 360 × 9 = 3600.
     */
    private void addBulletList()
    {
        DocHeader header = this.document.getHeader();
        ParaListIndex index = new ParaListIndex();
        index.setIndex( 2 );
        index.setListId( 1 );
        header.addListIndex( index );
        ParaList list = new ParaList( header );
        list.setId( 1 );
        list.setListType( 2 );
        header.addList( list );
        for ( int level = 0; level < 9; level++ )
        {
            ParaSubList subList = new ParaSubList( list, level );
            subList.setId( 58320 + level );
            subList.numberFormat = new NumberingFormat( 1 );
            subList.setText( "\u2022" );
            IndentProperty property = listIndent( level, subList.getIndent() );
            subList.setIndent( property.getLeft(), property.getRight(), property.getFirstLine(), property.getHanging() );
            list.addLevel( subList );
        }
    }

    /**
     * Maps ORDERED_LIST_INDEX to ORDERED_LIST_ID. Each of the nine levels shows "1.", starts at 1
     * and uses level numbers {0}. Sublevel ids are 68320 plus the level, and indents match the
     * bullet list level for level.
     */
    private void addNumberedList()
    {
        DocHeader header = this.document.getHeader();
        ParaListIndex index = new ParaListIndex();
        index.setIndex( ORDERED_LIST_INDEX );
        index.setListId( ORDERED_LIST_ID );
        header.addListIndex( index );
        ParaList list = new ParaList( header );
        list.setId( ORDERED_LIST_ID );
        list.setListType( 2 );
        header.addList( list );
        for ( int level = 0; level < 9; level++ )
        {
            ParaSubList subList = new ParaSubList( list, level );
            subList.setId( 68320 + level );
            subList.numberFormat = new NumberingFormat( 2 );
            subList.setText( "1." );
            subList.getStart().setValueNoDirty( 1 );
            subList.setLevelNumbers( new int[]{ 0 } );
            IndentProperty property = listIndent( level, subList.getIndent() );
            subList.setIndent( property.getLeft(), property.getRight(), property.getFirstLine(), property.getHanging() );
            list.addLevel( subList );
        }
    }

    /**
     * Indent of a list level: a hanging indent of 360 twips, stepped by 360 twips per level.
     */
    private IndentProperty listIndent( final int level, final IndentProperty indent )
    {
        // The left indent is 360 + 360 × (level + 1) and the hanging indent is 360, with the other
        // fields left to the existing indent. Level 0 gives 720, and level 2 gives 1440.
        int step = 360;
        return indent.mergeWith( Integer.valueOf( step + step * ( level + 1 ) ), null, null, Integer.valueOf( step ) );
    }

    /**
     * Levels 1 to 6 take their display name and style id from arrays indexed by level. The switch
     * then applies that level's character formatting. Any other level adds a style with no heading
     * formatting.
     */
    private void addHeadingStyle( final int level )
    {
        ParaStyle style = ParaStyle.create( getDocument(), "Normal", 1 );
        style.setName( HeadingDisplayNames.NAMES[ level ] );
        style.setStyleId( HeadingStyleNames.HEADING_NAMES[ level ] );
        style.setDefault( false );
        switch ( level )
        {
            case 1:
                Heading1Style.apply( style.getCharProps() );
                break;
            case 2:
                Heading2Style.apply( style.getCharProps() );
                break;
            case 3:
                Heading3Style.apply( style.getCharProps() );
                break;
            case 4:
                Heading4Style.apply( style.getCharProps() );
                break;
            case 5:
                Heading5Style.apply( style.getCharProps() );
                break;
            case 6:
                Heading6Style.apply( style.getCharProps() );
                break;
            default:
                break;
        }
        // putStyle is used here, while the base styles use addStyle guarded by an id check.
        getDocument().getHeader().putStyle( style );
    }

    /**
     * Safe to call repeatedly; it closes a run only when the state reports one open.
     */
    private void endOpenRun()
    {
        if ( currentState.hasOpenRun() )
        {
            currentState.closeRun();
        }
    }

    /**
     * Width and height are computed independently, each with its own attribute, pixel count and
     * dpi.
     */
    private static void setPictSize( final ElementPict pict, final ImgTag image, final int dpiX, final int dpiY )
    {
        pict.setSize( new Dimensions( Integer.valueOf( computeSize( (LengthAttribute) image.getAttribute( "width" ), pict, pict.getPixelWidth(), dpiX ) ),
                Integer.valueOf( computeSize( (LengthAttribute) image.getAttribute( "height" ), pict, pict.getPixelHeight(), dpiY ) ) ) );
    }

    /**
     * Size in twips from the width/height attribute, or from the pixel size if there is none.
     */
    private static int computeSize( final LengthAttribute length, final ElementPict pict, final int pixels, final int dpi )
    {
        // There are three cases. A twips unit uses the twips value, unless the attribute carries a
        // pixel count, which is converted at the given dpi. Any other unit scales the natural size
        // by its percent. For example, 200 px at 96 dpi is 3000 twips, and at 50% that becomes
        // 1500. No attribute gives the natural size and flags it. The integer division runs left
        // to right, so the natural size is truncated before the percent is applied.
        int twips;
        if ( length != null && length.getUnit() != null )
        {
            if ( length.getUnit().equals( "width_twips" ) )
            {
                twips = length.getTwips();
                if ( length.getPixels() > 0 )
                {
                    twips = length.getPixels() * 1440 / dpi;
                }
            }
            else
            {
                twips = pixels * 1440 / dpi * length.getPercent() / 100;
            }
        }
        else
        {
            twips = pixels * 1440 / dpi;
            pict.setNaturalSize( true );
        }
        return twips;
    }

    /**
     * Merges back the run saved under "u" and then forces underline to 0, so the underline is off
     * even if nothing had been saved.
     */
    private class UnderlineEndFormat extends RestoringFormat
    {
        private UnderlineEndFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.restore( ec, "u" );
            ec.setUnderline( new UnderlineProperty( 0 ) );
        }
    }

    /**
     * Saves the current run under "u" before setting underline 12, so the end tag can restore it.
     */
    private class UnderlineFormat extends SavingFormat
    {
        private UnderlineFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, "u" );
            ec.setUnderline( new UnderlineProperty( 12 ) );
        }
    }

    /**
     * Restores from "sup" and then resets vertical alignment to 0 in every case.
     */
    private class SuperscriptEndFormat extends RestoringFormat
    {
        private SuperscriptEndFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.restore( ec, "sup" );
            ec.setVertAlign( Integer.valueOf( 0 ) );
        }
    }

    private class SuperscriptFormat extends SavingFormat
    {
        private SuperscriptFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, "sup" );
            ec.setVertAlign( Integer.valueOf( 1 ) );
        }
    }

    private class SubscriptEndFormat extends RestoringFormat
    {
        private SubscriptEndFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.restore( ec, "sub" );
            ec.setVertAlign( Integer.valueOf( 0 ) );
        }
    }

    /**
     * Saves under "sub" first, because apply changes the run in place right afterwards.
     */
    private class SubscriptFormat extends SavingFormat
    {
        private SubscriptFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, "sub" );
            ec.setVertAlign( Integer.valueOf( 2 ) );
        }
    }

    private class StrikeEndFormat extends RestoringFormat
    {
        private StrikeEndFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.restore( ec, "strike" );
            ec.setStrike( Integer.valueOf( 0 ) );
        }
    }

    private class StrikeFormat extends SavingFormat
    {
        private StrikeFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, "strike" );
            ec.setStrike( Integer.valueOf( 1 ) );
        }
    }

    private class ItalicEndFormat extends RestoringFormat
    {
        private ItalicEndFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.restore( ec, "i" );
            ec.setItalic( ToggleProp.OFF );
        }
    }

    private class ItalicFormat extends SavingFormat
    {
        private ItalicFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, "i" );
            ec.setItalic( ToggleProp.ON );
        }
    }

    /**
     * The tag name picks the style stack, so this pairs with whichever saving format used that
     * same name.
     */
    private class SimpleTagEndFormat extends RestoringFormat
    {
        private SimpleTag tag;

        public SimpleTagEndFormat( final SimpleTag tag )
        {
            super();
            this.tag = tag;
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.restore( ec, tag.getTagName() );
        }
    }

    /**
     * Saves under the heading's tag name and sets the character style to "Heading " plus the
     * level, for example "Heading 2" for level 2.
     */
    private class HeadingFormat extends SavingFormat
    {
        private HeadingElement heading;

        public HeadingFormat( final HeadingElement heading )
        {
            super();
            this.heading = heading;
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, heading.getTagName() );
            int level = heading.getLevel();
            ec.setCharStyle( "Heading " + Integer.toString( level ) );
        }
    }

    private class FontEndFormat extends RestoringFormat
    {
        private FontEndFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.restore( ec, "font" );
        }
    }

    /**
     * Saves under "font" before changing anything. Then, in turn, it sets colour, size and face
     * from whichever attributes are present. An unparseable colour is skipped.
     */
    private class FontFormat extends SavingFormat
    {
        private FontElement font;

        public FontFormat( final FontElement font )
        {
            super();
            this.font = font;
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, "font" );
            AttributeParser attributes = font.getAttributes();
            HtmlAttribute colorAttr = attributes.getAttribute( "color" );
            if ( colorAttr != null )
            {
                Color color = ( (ColorAttribute) colorAttr ).getColor();
                if ( color != null )
                {
                    ec.setColor( new ColorProperty( new RgbColor( color ) ) );
                }
            }
            HtmlAttribute sizeAttr = attributes.getAttribute( "size" );
            if ( sizeAttr != null )
            {
                ec.setFontSize( Integer.valueOf( (int) ( (SizeAttribute) sizeAttr ).getSize() ) );
            }
            HtmlAttribute faceAttr = attributes.getAttribute( "face" );
            if ( faceAttr != null )
            {
                String face = ( (FaceAttribute) faceAttr ).getValue();
                HtmlDocumentBuilder.this.setFontFace( ec, face );
            }
        }
    }

    private class BoldEndFormat extends RestoringFormat
    {
        private BoldEndFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.restore( ec, "b" );
            ec.setBold( ToggleProp.OFF );
        }
    }

    /**
     * Saves under the element's tag name. A null background saves formatting without setting any
     * background.
     */
    private class BackgroundFormat extends SavingFormat
    {
        private ContainerElement tag;
        private Background background;

        public BackgroundFormat( final ContainerElement tag, final Background background )
        {
            super();
            this.tag = tag;
            this.background = background;
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, tag.getTagName() );
            if ( background != null )
            {
                ec.setBackground( new Background( background ) );
            }
        }
    }

    private class BoldFormat extends SavingFormat
    {
        private BoldFormat()
        {
            super();
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, "b" );
            ec.setBold( ToggleProp.ON );
        }
    }

    /**
     * Restores by the end tag's name, so it pairs with the StartTagFormat or BackgroundFormat that
     * saved under the same name.
     */
    private class EndTagFormat extends RestoringFormat
    {
        private ElementTag tag;

        public EndTagFormat( final ElementTag tag )
        {
            super();
            this.tag = tag;
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.restore( ec, tag.getTagName() );
        }
    }

    /**
     * Only saves the current formatting. The tag's CSS is added afterwards by applyFormat.
     */
    private class StartTagFormat extends SavingFormat
    {
        private ContainerElement tag;

        public StartTagFormat( final ContainerElement tag )
        {
            super();
            this.tag = tag;
        }

        @Override
        public void apply( final ElementChar ec )
        {
            super.save( ec, tag.getTagName() );
        }
    }

    /**
     * Restores the formatting saved when the tag started.
     */
    private abstract class RestoringFormat implements CharFormat
    {
        /**
         * First pops the formatting saved under the tag name in the current state. If that stack
         * is empty and the state is at level 0, it asks linkFinder instead. When neither finds
         * anything, the run is left as built.
         */
        public void restore( final ElementChar ec, final String tagName )
        {
            ElementChar saved = null;
            if ( !HtmlDocumentBuilder.this.currentState.isStyleStackEmpty( tagName ) )
            {
                saved = HtmlDocumentBuilder.this.currentState.popStyle( tagName );
            }
            else if ( HtmlDocumentBuilder.this.currentState.getLevel() == 0 )
            {
                saved = HtmlDocumentBuilder.this.linkFinder.findStyle( tagName );
            }
            if ( saved != null )
            {
                ec.mergeFrom( saved );
            }
        }
    }

    /**
     * Saves the current formatting when a tag starts.
     */
    private abstract class SavingFormat implements CharFormat
    {
        /**
         * The pushed ElementChar is built from ec before apply changes ec, so it holds the
         * formatting from before the tag.
         */
        public void save( final ElementChar ec, final String tagName )
        {
            HtmlDocumentBuilder.this.currentState.pushStyle( tagName, new ElementChar( ec ) );
        }
    }

    /**
     * applyFormat calls apply on a new run, after the inherited template is merged in and before
     * the run is added to the state.
     */
    private interface CharFormat
    {
        void apply( ElementChar ec );
    }
}
