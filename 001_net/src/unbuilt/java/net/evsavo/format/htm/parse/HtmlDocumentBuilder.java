/*
 * Turns a stream of parsed HTML elements into a Document. handleElement routes each element by its
 * runtime type to a handler, and the handler adds paragraphs, character runs, links, pictures,
 * line breaks, text and tables at the current BodyCursor. Character formatting uses two stacks
 * that must stay balanced: the alter methods record the run in effect under a tag name when a tag
 * opens and restore it when the same name closes, while the pending stack holds HtmlChar contexts
 * that each new run inherits from its top. Entering a table cell pushes the current cursor on
 * cursorStack and switches to a cursor over the cell body, and the cell close tag switches back.
 * The header is completed at construction when a template paragraph is given, and otherwise by the
 * first handler that calls flushPending; completing it also creates the default paragraph, list
 * and heading styles.
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Stack;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementTable2;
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
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.TextFilter;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.StringUtil;
import net.evsavo.util.ImageInfo;

/**
 * One builder serves one document: every handler call changes state held in instance fields, and
 * getDocument returns the Document those handlers keep filling.
 */
class HtmlDocumentBuilder
{
 /**
  * Shared, stateless alteration objects for tags with fixed names; font, catch-all,
  * background-colour and heading-close alterations are created per call because they need their
  * tag.
  */
 private HtmlDocumentBuilder.BoldOnAlterMethod boldOn;
 private HtmlDocumentBuilder.BoldOffAlterMethod boldOff;
 private HtmlDocumentBuilder.FontOffAlterMethod fontOff;
 private HtmlDocumentBuilder.ItalicOnAlterMethod italicOn;
 private HtmlDocumentBuilder.ItalicOffAlterMethod italicOff;
 private HtmlDocumentBuilder.StrikeOnAlterMethod strikeOn;
 private HtmlDocumentBuilder.StrikeOffAlterMethod strikeOff;
 private HtmlDocumentBuilder.SubscriptOnAlterMethod subscriptOn;
 private HtmlDocumentBuilder.SubscriptOffAlterMethod subscriptOff;
 private HtmlDocumentBuilder.SuperscriptOnAlterMethod superscriptOn;
 private HtmlDocumentBuilder.SuperscriptOffAlterMethod superscriptOff;
 private HtmlDocumentBuilder.UnderlineOnAlterMethod underlineOn;
 /**
  * Fallback character state for off-alterations that find nothing recorded at depth 0, and the
  * link checked when an anchor closes.
  */
 private DefaultCharStyle defaultCharStyle;
 private HtmlDocumentBuilder.UnderlineOffAlterMethod underlineOff;
 private Document document;
 /**
  * Current insertion point; replaced by a cell cursor while inside a table cell and restored from
  * cursorStack by the cell close handler.
  */
 private BodyCursor bodyCursor;
 private CursorStack cursorStack;
 /**
  * Set by completeHeader so the header and default styles are built only once.
  */
 private boolean headerDone;
 /**
  * Template paragraph taken from the constructor's table, or null; when set, getRowContainingCell
  * and getSizeX add duplicates of it instead of fresh ElementPara objects.
  */
 private ElementPara dupListIndex;
 /**
  * Stack of HtmlChar contexts whose top getListIndex copies into new runs; open handlers push and
  * the matching close handlers pop, so a push with no matching pop leaves later runs inheriting a
  * stale context.
  */
 private HtmlDocumentBuilder.HtmlCharStack pending;

 public HtmlDocumentBuilder(DocHeader header, ElementTable2 z_)
 {
  this.defaultCharStyle = new DefaultCharStyle(z_);
  this.dupListIndex = null;
  ElementChar ec = null;
  // dupListIndex must be set before getStyle runs, because getStyle reads it to decide whether to
  // complete the header and seed the body with the template paragraph and run.
  if (z_ != null)
  {
   this.dupListIndex = BodyCursor.getTemplatePara(z_);
   ec = BodyCursor.getTemplateChar(this.dupListIndex);
  }

  // Creates the Document and the root cursor at depth 0; ec may be null, and then only the
  // template paragraph is added.
  getStyle(header, ec);
  this.boldOn = new HtmlDocumentBuilder.BoldOnAlterMethod();
  this.boldOff = new HtmlDocumentBuilder.BoldOffAlterMethod();
  this.fontOff = new HtmlDocumentBuilder.FontOffAlterMethod();
  this.italicOn = new HtmlDocumentBuilder.ItalicOnAlterMethod();
  this.italicOff = new HtmlDocumentBuilder.ItalicOffAlterMethod();
  this.strikeOn = new HtmlDocumentBuilder.StrikeOnAlterMethod();
  this.strikeOff = new HtmlDocumentBuilder.StrikeOffAlterMethod();
  this.subscriptOn = new HtmlDocumentBuilder.SubscriptOnAlterMethod();
  this.subscriptOff = new HtmlDocumentBuilder.SubscriptOffAlterMethod();
  this.superscriptOn = new HtmlDocumentBuilder.SuperscriptOnAlterMethod();
  this.superscriptOff = new HtmlDocumentBuilder.SuperscriptOffAlterMethod();
  this.underlineOn = new HtmlDocumentBuilder.UnderlineOnAlterMethod();
  this.underlineOff = new HtmlDocumentBuilder.UnderlineOffAlterMethod();
  this.cursorStack = new CursorStack();
  this.pending = new HtmlCharStack();
 }

 public Document getDocument()
 {
  return this.document;
 }

 public boolean isHeaderDone()
 {
  return this.headerDone;
 }

 /**
  * Only completes the header, and only on the first call; later calls do nothing because
  * completeHeader sets headerDone.
  */
 public void flushPending()
 {
  if (!isHeaderDone())
   completeHeader();
 }

 /**
  * Dispatches on runtime type and stops at the first matching branch, so the specific tag classes
  * are tested before the broader HtmlOpenTag and HtmlCloseTag checks. Open tags whose name is in
  * CatchAllTags.NAMES go to addImportFont, close tags with such names go to addImportFontIfNew,
  * any other close tag only flushes the cursor, and an element that matches no branch is ignored.
  */
 public void handleElement(HtmlElement e_)
 {
  if ((e_ instanceof HtmlAnchorOpenTag))
   addImportStyle((HtmlAnchorOpenTag)e_);
  else if ((e_ instanceof HtmlBodyOpenTag))
   addList((HtmlBodyOpenTag)e_);
  else if ((e_ instanceof HtmlBoldOpenTag))
   addListIndex((HtmlBoldOpenTag)e_);
  else if ((e_ instanceof HtmlDivOpenTag))
   addPicture((HtmlDivOpenTag)e_);
  else if ((e_ instanceof HtmlEmphasisOpenTag))
   addRow((HtmlEmphasisOpenTag)e_);
  else if ((e_ instanceof HtmlFontOpenTag))
   addStyle((HtmlFontOpenTag)e_);
  else if ((e_ instanceof HtmlHeadingOpenTag))
   addSublist((HtmlHeadingOpenTag)e_);
  else if ((e_ instanceof HtmlItalicOpenTag))
   alter((HtmlItalicOpenTag)e_);
  else if ((e_ instanceof HtmlListItemOpenTag))
   append((HtmlListItemOpenTag)e_);
  else if ((e_ instanceof HtmlOrderedListOpenTag))
   applyDefaultStyleToChar((HtmlOrderedListOpenTag)e_);
  else if ((e_ instanceof HtmlParaOpenTag))
   assign((HtmlParaOpenTag)e_);
  else if ((e_ instanceof HtmlSpanOpenTag))
   bodyListIterator((HtmlSpanOpenTag)e_);
  else if ((e_ instanceof HtmlStrikeOpenTag))
   charAt((HtmlStrikeOpenTag)e_);
  else if ((e_ instanceof HtmlStrongOpenTag))
   contains((HtmlStrongOpenTag)e_);
  else if ((e_ instanceof HtmlSubscriptOpenTag))
   dupListIndex((HtmlSubscriptOpenTag)e_);
  else if ((e_ instanceof HtmlSuperscriptOpenTag))
   duplicate((HtmlSuperscriptOpenTag)e_);
  else if ((e_ instanceof HtmlTableOpenTag))
   equals((HtmlTableOpenTag)e_);
  else if ((e_ instanceof HtmlTableRowOpenTag))
   equalsIgnoreCase((HtmlTableRowOpenTag)e_);
  else if ((e_ instanceof HtmlTableCellOpenTag))
   getAlignment((HtmlTableCellOpenTag)e_);
  else if ((e_ instanceof HtmlUnderlineOpenTag))
   getBackground((HtmlUnderlineOpenTag)e_);
  else if ((e_ instanceof HtmlUnorderedListOpenTag))
   getBlue((HtmlUnorderedListOpenTag)e_);
  else if (((e_ instanceof HtmlOpenTag)) && (CatchAllTags.NAMES.contains(((HtmlOpenTag)e_).getTagName())))
   addImportFont((HtmlOpenTag)e_);
  else if ((e_ instanceof HtmlBreakTag))
   getBorder((HtmlBreakTag)e_);
  else if ((e_ instanceof HtmlImageTag))
   getBottom((HtmlImageTag)e_);
  else if ((e_ instanceof HtmlSelfContainedTag))
   getBody((HtmlSelfContainedTag)e_);
  else if ((e_ instanceof HtmlAnchorCloseTag))
   getChar((HtmlAnchorCloseTag)e_);
  else if ((e_ instanceof HtmlBoldCloseTag))
   getCharProps((HtmlBoldCloseTag)e_);
  else if ((e_ instanceof HtmlDivCloseTag))
   getClass((HtmlDivCloseTag)e_);
  else if ((e_ instanceof HtmlEmphasisCloseTag))
   getColor((HtmlEmphasisCloseTag)e_);
  else if ((e_ instanceof HtmlFontCloseTag))
   getColorBackground((HtmlFontCloseTag)e_);
  else if ((e_ instanceof HtmlHeadingCloseTag))
   getCssAttributes((HtmlHeadingCloseTag)e_);
  else if ((e_ instanceof HtmlItalicCloseTag))
   getDefStyle((HtmlItalicCloseTag)e_);
  else if ((e_ instanceof HtmlOrderedListCloseTag))
   getDpiX((HtmlOrderedListCloseTag)e_);
  else if ((e_ instanceof HtmlParaCloseTag))
   getDpiY((HtmlParaCloseTag)e_);
  else if ((e_ instanceof HtmlSpanCloseTag))
   getFirst((HtmlSpanCloseTag)e_);
  else if ((e_ instanceof HtmlStrikeCloseTag))
   getFont((HtmlStrikeCloseTag)e_);
  else if ((e_ instanceof HtmlStrongCloseTag))
   getFontSizeByRegion((HtmlStrongCloseTag)e_);
  else if ((e_ instanceof HtmlSubscriptCloseTag))
   getForeColor((HtmlSubscriptCloseTag)e_);
  else if ((e_ instanceof HtmlSuperscriptCloseTag))
   getFormat((HtmlSuperscriptCloseTag)e_);
  else if ((e_ instanceof HtmlTableCloseTag))
   getGreen((HtmlTableCloseTag)e_);
  else if ((e_ instanceof HtmlTableRowCloseTag))
   getHeader((HtmlTableRowCloseTag)e_);
  else if ((e_ instanceof HtmlTableCellCloseTag))
   getHeight((HtmlTableCellCloseTag)e_);
  else if ((e_ instanceof HtmlUnderlineCloseTag))
   getHorizontal((HtmlUnderlineCloseTag)e_);
  else if ((e_ instanceof HtmlUnorderedListCloseTag))
   getId((HtmlUnorderedListCloseTag)e_);
  else if (((e_ instanceof HtmlCloseTag)) && (CatchAllTags.NAMES.contains(((HtmlCloseTag)e_).getTagName())))
   addImportFontIfNew((HtmlCloseTag)e_);
  else if ((e_ instanceof HtmlCloseTag))
   getCell((HtmlCloseTag)e_);
  else if ((e_ instanceof HtmlTextElement))
   getIndent((HtmlTextElement)e_);
 }

 /**
  * Handles a catch-all open tag. A CatchAllOn run is inserted only when the tag has CSS, and
  * getIsAutoFit pushes a CSS context under the same condition, so the close side must pop exactly
  * when the tag had CSS. bodyListIterator also calls this for spans with no background colour.
  */
 public void addImportFont(HtmlOpenTag open_)
 {
  // The name is lowercased here, while the dispatch in handleElement tests the name as given.
  if ((CatchAllTags.NAMES.contains(open_.getTagName().toLowerCase())) && 
   (open_.getCssAttributes().getNumAttrs() > 0))
  {
   getPixelWidth(new HtmlDocumentBuilder.CatchAllOnAlterMethod(open_), open_);
  }
  getIsAutoFit(open_);
 }

 /**
  * Close-side counterpart of addImportFont and of the background-colour path for spans in
  * bodyListIterator; getDpiY and getFirst also call it.
  */
 public void addImportFontIfNew(HtmlCloseTag close_)
 {
  HtmlOpenTag pushed = close_.getOpenTag();
  // Pops pending in the two cases where an open handler pushed: a tag with CSS (through
  // getIsAutoFit) or a span with a bgcolor attribute (through getLastRow). The test uses the open
  // tag, not membership of the name in the catch-all set.
  if ((!this.pending.isEmpty()) && (pushed != null) && ((pushed.getCssAttributes().getNumAttrs() > 0) || ((pushed instanceof HtmlSpanOpenTag) && (pushed.hasAttribute("bgcolor")))))
   this.pending.pop();

  // Restores the recorded run only when the open tag had CSS or bgcolor, which mirrors the
  // conditions under which an on-alteration was inserted.
  if (CatchAllTags.NAMES.contains(close_.getTagName().toLowerCase()))
  {
   HtmlOpenTag open_ = close_.getOpenTag();
   if ((open_ != null) && (((open_.getCssAttributes().getNumAttrs() > 0) || (open_.hasAttribute("bgcolor")))))
    getPixelWidth(new HtmlDocumentBuilder.CatchAllOffAlterMethod(close_), close_);
  }
 }
 /**
  * Anchor open: completes the header, flushes, and makes sure a paragraph exists before choosing
  * how to start the run.
  */
 public void addImportStyle(HtmlAnchorOpenTag open_) {
  flushPending();
  getValue();
  getSizeX();
  // With CSS, a new run records the current state under the anchor's name. Without CSS, getSizeY
  // only ensures that a run exists and gives a newly added run the pending context. No pending
  // entry is pushed here, and getChar pops none.
  if (open_.getCssAttributes().getNumAttrs() > 0)
   getPixelWidth(new HtmlDocumentBuilder.CatchAllOnAlterMethod(open_), open_);
  else
   getSizeY(open_, true);
  String link = null;
  HtmlTagAttribute hr = open_.getAttribute("href");
  if (hr != null)
   link = ((HtmlHrefAttribute)hr).getValue();
  // An empty or missing href adds no ElementLink; getChar still adds an ElementLinkEnd when the
  // default char style has a link.
  if ((link != null) && (link.length() > 0))
  {
   ElementLink open = new ElementLink(link, 0);
   this.bodyCursor.add(open);
  }
 }

 public void addList(HtmlBodyOpenTag open_) {
  flushPending();


  HtmlTagAttributeCollection attrs = open_.getAttributes();

  // The CSS background-color wins over the bgcolor attribute; both are held through TableState so
  // one getColor call serves either.
  TableState attr = (CssColorAttribute)open_.getCssAttributes().getAttribute("background-color");
  if (attr == null)
   attr = (HtmlBgcolorAttribute)attrs.getAttribute("bgcolor");




  // A colour that does not parse (null) leaves the document background alone; otherwise back
  // pattern 0 is set along with the colour.
  if (attr != null) {
   Color c = attr.getColor();
   if (c != null) {
    this.document.getHeader().getBackground().getColorBackground().setValue(c);
    this.document.getHeader().getBackground().setBackPattern(0);
   }
  }


  // For a body with no children but with CSS, a run copied from the pushed context is still
  // inserted, followed by empty text, because no child will add one.
  HtmlChar ctx = getIsAutoFit(open_);
  if ((open_.getNumChildren() < 1) && (ctx != null))
  {
   HtmlChar t = getRight(open_);
   t.assign(ctx, 47);
   getRow(t);
  }
 }
 /**
  * Bold open: inserts a bold run, then pushes a plain context from the current run so that the
  * bold close handler has an entry to pop.
  */
 public void addListIndex(HtmlBoldOpenTag open_) {
  getProps(open_);
  getLastRow(open_);
 }
 /**
  * Div open: the CSS run, the background-colour run and the pending push each depend on their own
  * condition.
  */
 public void addPicture(HtmlDivOpenTag div_) {
  if (div_.getCssAttributes().getNumAttrs() > 0)
  {
   // A run at the very end of the body is removed first, so the div's CSS run takes its place
   // instead of following it.
   if ((this.bodyCursor.hasLast()) && ((this.bodyCursor.getLast() instanceof ElementChar)))
    this.bodyCursor.removeLast();
   getPixelWidth(new HtmlDocumentBuilder.CatchAllOnAlterMethod(div_), div_);
  }
  HtmlTagAttributeCollection attrs = div_.getAttributes();

  TableState attr = (CssColorAttribute)div_.getCssAttributes().getAttribute("background-color");
  if (attr == null)
   attr = (HtmlBgcolorAttribute)attrs.getAttribute("bgcolor");




  // A background colour becomes the run's back colour through BgcolorSetAlterMethod, which also
  // records state under the div's name.
  if (attr != null) {
   Color c = attr.getColor();
   if (c != null) {
    RgbColor rgb = new RgbColor(c.getRed(), c.getGreen(), c.getBlue());
    getPixelWidth(new HtmlDocumentBuilder.BgcolorSetAlterMethod(div_, rgb), div_);
   }
  }
  // Pushes a CSS context only when the div has CSS, and getClass pops under the same condition.
  getIsAutoFit(div_);
 }
 /**
  * em is handled like i: italic on, plus a plain pending entry that getColor pops.
  */
 public void addRow(HtmlEmphasisOpenTag open_) {
  getPixelWidth(this.italicOn, open_);
  getLastRow(open_);
 }
 /**
  * font open: FontOnAlterMethod applies the color, size and face attributes; getColorBackground
  * pops the entry pushed here.
  */
 public void addStyle(HtmlFontOpenTag font_) {
  getPixelWidth(new HtmlDocumentBuilder.FontOnAlterMethod(font_), font_);
  getLastRow(font_);
 }
 /**
  * Heading open: always starts a new paragraph and gives it the heading style for its level.
  */
 public void addSublist(HtmlHeadingOpenTag open_) {
  flushPending();
  getValue();

  // Every heading starts a new paragraph; false keeps the cursor from popping first.
  getRowContainingCell(open_, false);
  // The level indexes HeadingStyleIds.VALUES, the table addHeadingStyle uses for levels 1 to 6, so
  // the paragraph points at a style created with the header.
  this.bodyCursor.getPara().getProps().getStyle().setValue(HeadingStyleIds.VALUES[open_.getLevel()]);
  // The paragraph's run first inherits the pending top and then the heading's own CSS, and a CSS
  // context is pushed for the heading's children.
  getLevel();
  getListLevel(this.bodyCursor.getChar(), open_.getCssAttributes());
  getIsAutoFit(open_);
 }
 /**
  * Italic open: italic on, plus a plain pending entry that getDefStyle pops.
  */
 public void alter(HtmlItalicOpenTag open_) {
  getPixelWidth(this.italicOn, open_);
  getLastRow(open_);
 }
 /**
  * List item: every item starts a new paragraph with list index, level and indents derived from
  * its nesting.
  */
 public void append(HtmlListItemOpenTag item_) {
  flushPending();
  getValue();

  getRowContainingCell(item_, false);
  // Default 2 is the list index addBulletList registers, so items outside an ordered list use the
  // bullet list.
  int index = 2;
  HtmlOpenTag parent = item_.getParentTag();
  if ((parent instanceof HtmlOrderedListOpenTag)) {
   // Items whose direct parent is ol take the index that applyDefaultStyleToChar stored on that
   // list tag.
   index = ((HtmlOrderedListOpenTag)item_.getParentTag()).getListIndex();
  }
  // Nesting depth among ul and ol ancestors, counted from 0.
  int span = getSpanValue(item_);
  ElementPara p = this.bodyCursor.getPara();
  p.getListIndex().setValue(index);
  p.getListLevel().setValue(span);
  // Indents grow by 720 per level: depth 0 gives left 720 and first 360, and depth 2 gives left
  // 2160 and first 1800.
  p.getProps().getIndent().getLeft().setValue(720 + span * 720);
  p.getProps().getIndent().getFirst().setValue(360 + span * 720);
  // The item's run inherits the pending top and the item's CSS, but no CSS context is pushed for
  // the item itself.
  getLevel();
  getListLevel(this.bodyCursor.getChar(), item_.getCssAttributes());
 }
 public void applyDefaultStyleToChar(HtmlOrderedListOpenTag list_) {
  flushPending();


  HtmlOpenTag open = list_.getParentTag();
  // The search starts at the parent, so only an enclosing ordered list is found, and any ul in
  // between is passed over.
  while ((open != null) && (!(open instanceof HtmlOrderedListOpenTag))) {
   open = open.getParentTag();
  }
  if ((open instanceof HtmlOrderedListOpenTag))
  {
   // Nested ordered lists share the outer list's index.
   list_.setListIndex(((HtmlOrderedListOpenTag)open).getListIndex());
  }
  else
  {
   // The outermost ordered list gets its index from the header's dupListIndex with 40, the index
   // addNumberedList registers.
   list_.setListIndex(this.document.getHeader().dupListIndex(40));
  }

  // Pushes a CSS context; getDpiX pops it under the same condition.
  getIsAutoFit(list_);
 }
 public void assign(HtmlParaOpenTag open_) {
  flushPending();
  getValue();

  getRowContainingCell(open_, false);





  // Only the four keywords, compared ignoring case, change the alignment; any other value leaves
  // the paragraph's default.
  HtmlTagAttribute attr = open_.getAttribute("align");
  if (attr != null)
  {
   String v = ((HtmlAlignAttribute)attr).getValue();
   if ((v != null) && (v.length() > 0)) {
    if (v.equalsIgnoreCase("left")) {
     this.bodyCursor.getPara().getProps().getAlignment().setValue('l');
    }
    if (v.equalsIgnoreCase("center")) {
     this.bodyCursor.getPara().getProps().getAlignment().setValue('c');
    }
    if (v.equalsIgnoreCase("right")) {
     this.bodyCursor.getPara().getProps().getAlignment().setValue('r');
    }
    if (v.equalsIgnoreCase("justify")) {
     this.bodyCursor.getPara().getProps().getAlignment().setValue('j');
    }
   }
  }



  // Same order as for body: CSS background-color first, then the bgcolor attribute, applied to the
  // paragraph with back pattern 0.
  TableState p = (CssColorAttribute)open_.getCssAttributes().getAttribute("background-color");
  if (p == null)
   p = (HtmlBgcolorAttribute)open_.getAttribute("bgcolor");




  if (p != null) {
   Color c = p.getColor();
   if (c != null) {
    this.bodyCursor.getPara().getProps().getBackground().getColorBackground().setValue(c);
    this.bodyCursor.getPara().getProps().getBackground().setBackPattern(0);
   }
  }

  // The class value is trimmed and compared ignoring case against the header's paragraph style
  // names. The first match sets the style, and no match, or a null collection, leaves it
  // unchanged.
  HtmlTagAttribute attr2 = open_.getAttribute("class");
  if (attr2 != null)
  {
   String v = ((HtmlClassAttribute)attr2).getValue();
   v = v.trim();


   Collection styles = this.document.getHeader().styleCollection();
   if (styles != null) {
    Iterator iter = styles.iterator();
    while (iter.hasNext())
    {
     ParaStyle s = (ParaStyle)iter.next();
     if (v.equalsIgnoreCase(s.getName()))
     {
      this.bodyCursor.getPara().getProps().setStyle(s.getId());
      break;
     }
    }
   }
  }
  // The run inherits the pending top, then the p's CSS, then a CSS context is pushed; getDpiY pops
  // it through addImportFontIfNew.
  getLevel();
  getListLevel(this.bodyCursor.getChar(), open_.getCssAttributes());
  getIsAutoFit(open_);
 }
 public void bodyListIterator(HtmlSpanOpenTag span_) {
  HtmlTagAttributeCollection attrs = span_.getAttributes();

  TableState attr = (CssColorAttribute)span_.getCssAttributes().getAttribute("background-color");
  if (attr == null)
   attr = (HtmlBgcolorAttribute)attrs.getAttribute("bgcolor");




  // A span with a background colour gets a BgcolorSet run, whose CSS getPixelWidth also applies,
  // and a plain pending entry. A span without one goes through the catch-all path, which pushes
  // only when the span has CSS. getFirst pops under matching conditions.
  if (attr != null) {
   Color c = attr.getColor();
   if (c != null) {
    RgbColor rgb = new RgbColor(c.getRed(), c.getGreen(), c.getBlue());
    getPixelWidth(new HtmlDocumentBuilder.BgcolorSetAlterMethod(span_, rgb), span_);
    getLastRow(span_);
   }
  }
  else
  {
   addImportFont(span_);
  }
 }
 /**
  * Strike open: strike on, plus a plain pending entry that getFont pops.
  */
 public void charAt(HtmlStrikeOpenTag strike_) {
  getPixelWidth(this.strikeOn, strike_);
  getLastRow(strike_);
 }
 /**
  * strong is handled like b; getFontSizeByRegion pops the entry.
  */
 public void contains(HtmlStrongOpenTag strong_) {
  getProps(strong_);
  getLastRow(strong_);
 }
 /**
  * Subscript open: vertical alignment 2, plus a plain pending entry that getForeColor pops.
  */
 public void dupListIndex(HtmlSubscriptOpenTag sub_) {
  getPixelWidth(this.subscriptOn, sub_);
  getLastRow(sub_);
 }
 /**
  * Superscript open: vertical alignment 1, plus a plain pending entry that getFormat pops.
  */
 public void duplicate(HtmlSuperscriptOpenTag sup_) {
  getPixelWidth(this.superscriptOn, sup_);
  getLastRow(sup_);
 }
 public void equals(HtmlTableOpenTag table_) {
  getValue();

  flushPending();

  // A table tag always starts a new table, even inside a cell. tr and td create one only when the
  // cursor has none.
  ElementTable table = getOpenTag();
  HtmlTagAttributeCollection attrs = table_.getAttributes();
  HtmlTagAttribute attr = attrs.getAttribute("border");
  // A border of zero twips leaves the defaults. Any other width sets that width and type 1 on all
  // six edges, and the inner horizontal and vertical lines are coloured black.
  if (attr != null) {
   int brdrWidth = ((HtmlBorderAttribute)attr).getWidthTwips();
   if (brdrWidth != 0) {
    ElementTableProps props = table.getProps();
    props.getBorder().getLeft().setWidth(brdrWidth);
    props.getBorder().getLeft().setType(1);
    props.getBorder().getRight().setWidth(brdrWidth);
    props.getBorder().getRight().setType(1);
    props.getBorder().getTop().setWidth(brdrWidth);
    props.getBorder().getTop().setType(1);
    props.getBorder().getBottom().setWidth(brdrWidth);
    props.getBorder().getBottom().setType(1);
    props.getBorder().getHorizontal().setWidth(brdrWidth);
    props.getBorder().getHorizontal().getColor().setValue(RgbColor.BLACK);




    props.getBorder().getHorizontal().setType(1);
    props.getBorder().getVertical().setWidth(brdrWidth);
    props.getBorder().getVertical().getColor().setValue(RgbColor.BLACK);




    props.getBorder().getVertical().setType(1);
   }
  }
  // Percent widths are stored times 50, so width="80%" becomes 4000 with type 'p'. Twip widths are
  // stored as they are, with type 'd'. Other width types keep the automatic width from getOpenTag.
  attr = attrs.getAttribute("width");
  if (attr != null) {
   HtmlWidthAttribute width = (HtmlWidthAttribute)attr;
   String type = width.getWidthType();
   if ("width_twips".equals(type)) {
    int w = width.getWidthTwips();
    table.getProps().getWidth().getType().setValue('d');
    table.getProps().getWidth().getWidth().setValue(w);
   } else if ("width_percent".equals(type)) {
    int w = width.getWidthPercent();
    table.getProps().getWidth().getType().setValue('p');
    table.getProps().getWidth().getWidth().setValue(w * 50);
   }
  }



  // The CSS width is applied afterwards, so it overrides the width attribute.
  CssWidthAttribute wAttr = (CssWidthAttribute)table_.getCssAttributes().getAttribute("width");
  if (wAttr != null) {
   String type = wAttr.getWidthType();
   if ("width_twips".equals(type)) {
    int w = wAttr.getWidthTwips();
    table.getProps().getWidth().getType().setValue('d');
    table.getProps().getWidth().getWidth().setValue(w);
   } else if ("width_percent".equals(type)) {
    int w = wAttr.getWidthPercent();
    table.getProps().getWidth().getType().setValue('p');
    table.getProps().getWidth().getWidth().setValue(w * 50);
   }
  }
 }
 public void equalsIgnoreCase(HtmlTableRowOpenTag trow_) {
  flushPending();

  // Creates a table when a row appears with no table at the cursor, then appends the new row.
  getNumRows();
  ElementTable table = this.bodyCursor.getTable();

  getParentTag(table);
  // Only from the second row on can cells of the previous row continue downward.
  if (table.getNumRows() > 1)
  {
   ElementRow row = table.getLastRow();

   ElementRow lastRow = table.getRow(table.getNumRows() - 2);
   // Walks the previous row's leading cells while they are vertically merged and stops at a cell
   // that ends its merge, so only merges reaching from column 0 are continued here; getAttribute
   // continues the ones after each new cell.
   int i = 0; for (; (i < lastRow.getNumCells()) && (lastRow.getCell(i).isVertMerged()); i++)
   {
    if (lastRow.getCell(i).isLastVertMerged())
     break;
    ElementCell cell = lastRow.getCell(i);
    // A cell with no merge parent is itself the top of the merge.
    ElementCell parent = cell.getVertMergeParent();
    if (parent == null) {
     parent = cell;
    }
    ElementCell newCell = new ElementCell();
    newCell.setVertMergeParent(parent);
    // The width value is copied only for non-automatic types; the four borders are copied with
    // assign and 47.
    char type = parent.getProps().getWidth().getType().getValue();
    newCell.getProps().getWidth().getType().setValue(type);
    if (type != 'a') {
     newCell.getProps().getWidth().getWidth().setValue(parent.getProps().getWidth().getWidth().getValue());
    }
    newCell.getProps().getBorder().getLeft().assign(parent.getProps().getBorder().getLeft(), 47);
    newCell.getProps().getBorder().getRight().assign(parent.getProps().getBorder().getRight(), 47);
    newCell.getProps().getBorder().getTop().assign(parent.getProps().getBorder().getTop(), 47);
    newCell.getProps().getBorder().getBottom().assign(parent.getProps().getBorder().getBottom(), 47);


    row.addCell(newCell);
    if (parent.getNumHorzMerge() > 1) {
     newCell.setNumHorzMerge(parent.getNumHorzMerge());
    }
    // The continuation is marked last when the row count minus the parent's row number equals its
    // rowspan. For example, a parent in row 0 with rowspan 3 gets a plain child when the table
    // reaches 2 rows and a last child at 3.
    int numVert = parent.getNumVertMerged();
    int rowNum = table.getRowContainingCell(parent);
    if (table.getNumRows() - rowNum == numVert)
     newCell.setLastVertMerged(true);
   }
  }
 }





 /**
  * Table cell open: builds the cell, adds continuation cells after it, then sends later content
  * into the cell body.
  */
 public void getAlignment(HtmlTableCellOpenTag cell_)
 {
  // Ensures both a table and a row exist, so a td with no table or row still lands in a cell.
  getNumVertMerged();
  ElementRow row = this.bodyCursor.getRow();

  ElementCell cell = new ElementCell();
  // Cells start with automatic width; the width attributes below may replace it.
  cell.getProps().getWidth().getType().setValue('a');
  row.addCell(cell);
  // The border comes from the nearest enclosing table tag, and only the four outer cell edges are
  // set.
  HtmlTableOpenTag open = getAttributes(cell_);
  if ((open != null) && (open.hasAttribute("border"))) {
   int brdrWidth = ((HtmlBorderAttribute)open.getAttribute("border")).getWidthTwips();
   if (brdrWidth != 0) {
    ElementCellProps props = cell.getProps();
    props.getBorder().getLeft().setWidth(brdrWidth);
    props.getBorder().getLeft().setType(1);
    props.getBorder().getRight().setWidth(brdrWidth);
    props.getBorder().getRight().setType(1);
    props.getBorder().getTop().setWidth(brdrWidth);
    props.getBorder().getTop().setType(1);
    props.getBorder().getBottom().setWidth(brdrWidth);
    props.getBorder().getBottom().setType(1);
   }
  }
  HtmlTagAttributeCollection attrs = cell_.getAttributes();
  HtmlTagAttribute attr = attrs.getAttribute("colspan");
  // colspan and rowspan become horizontal and vertical merge counts, which getAttribute and the
  // next tr read to add continuation cells.
  if (attr != null) {
   cell.setNumHorzMerge(((HtmlColspanAttribute)attr).getSpanValue());
  }
  attr = attrs.getAttribute("rowspan");
  if (attr != null) {
   cell.setNumVertMerged(((HtmlRowspanAttribute)attr).getSpanValue());
  }
  attr = attrs.getAttribute("width");
  if (attr != null) {
   HtmlWidthAttribute width = (HtmlWidthAttribute)attr;
   String type = width.getWidthType();
   if ("width_twips".equals(type)) {
    int w = width.getWidthTwips();
    cell.getProps().getWidth().getType().setValue('d');
    cell.getProps().getWidth().getWidth().setValue(w);
   } else if ("width_percent".equals(type)) {
    int w = width.getWidthPercent();
    cell.getProps().getWidth().getType().setValue('p');
    cell.getProps().getWidth().getWidth().setValue(w * 50);
   }
  }



  // CSS background-color first, then bgcolor; the cell gets the colour with back pattern 0.
  TableState p = (CssColorAttribute)cell_.getCssAttributes().getAttribute("background-color");
  if (p == null)
   p = (HtmlBgcolorAttribute)attrs.getAttribute("bgcolor");


  if (p != null) {
   Color c = p.getColor();
   if (c != null) {
    RgbColor rgb = new RgbColor(c.getRed(), c.getGreen(), c.getBlue());
    cell.getProps().getBackground().getColorBackground().setValue(rgb);
    cell.getProps().getBackground().setBackPattern(0);
   }
  }
  // Continuation cells for merges from the previous row are added right after this cell and before
  // content is sent into it.
  getAttribute(row, cell);


  // content goes into the cell body until the cell closes
  this.cursorStack.push(this.bodyCursor);
  // The cell cursor keeps the outer cursor's depth. getHeight pops cursorStack, so every td open
  // needs its close or later content stays in the cell.
  this.bodyCursor = new BodyCursor(cell.getBody(), this.bodyCursor.getDepth());


  // The CSS context is built against the cell cursor, whose run or paragraph may not exist yet;
  // getLeft then falls back to a paragraph that is not in any body.
  getIsAutoFit(cell_);



  // The CSS width overrides the width attribute, as it does for tables.
  CssWidthAttribute wAttr = (CssWidthAttribute)cell_.getCssAttributes().getAttribute("width");
  if (wAttr != null) {
   String type = wAttr.getWidthType();
   if ("width_twips".equals(type)) {
    int w = wAttr.getWidthTwips();
    cell.getProps().getWidth().getType().setValue('d');
    cell.getProps().getWidth().getWidth().setValue(w);
   } else if ("width_percent".equals(type)) {
    int w = wAttr.getWidthPercent();
    cell.getProps().getWidth().getType().setValue('p');
    cell.getProps().getWidth().getWidth().setValue(w * 50);
   }
  }
 }

 // adds the continuation cells of vertical merges from the previous row
 private void getAttribute(ElementRow row, ElementCell cell)
 {
  // The first row has nothing above it to continue.
  if (this.bodyCursor.getTable().getNumRows() > 1) {
   ElementTable table = this.bodyCursor.getTable();
   // rowNum holds the true column of the cell just added. The scan starts after its horizontal
   // span, so a cell at column 1 with colspan 2 starts the scan at column 3.
   int rowNum = row.getTrueCol(row.getNumCells() - 1);
   ElementRow lastRow = table.getRow(table.getNumRows() - 2);
   for (int i = rowNum + cell.getNumHorzMerge(); i < lastRow.getTrueNumCells(); ) {
    ElementCell prevCell = lastRow.getTrueCell(i);
    ElementCell parent = null;
    // Only the top cell of a merge, or a middle cell that is not its last, continues into this
    // row; the first other cell ends the scan.
    if (prevCell.isFirstVertMerged())
    {
     parent = prevCell;
    }
    else if ((prevCell.isChildVertMerged()) && (!prevCell.isLastVertMerged()))
    {
     parent = prevCell.getVertMergeParent();
    }
    if (parent == null) {
     break;
    }
    ElementCell newCell = new ElementCell();
    row.addCell(newCell);
    newCell.setVertMergeParent(parent);
    int numVert = parent.getNumVertMerged();
    int currRowNum = table.getRowContainingCell(parent);
    // Marked last by the same rule as in equalsIgnoreCase: rows counted from the parent's row
    // equal its rowspan.
    if (table.getNumRows() - currRowNum == numVert) {
     newCell.setLastVertMerged(true);
    }
    char type = parent.getProps().getWidth().getType().getValue();
    newCell.getProps().getWidth().getType().setValue(type);
    if (type != 'a') {
     newCell.getProps().getWidth().getWidth().setValue(parent.getProps().getWidth().getWidth().getValue());
    }
    newCell.getProps().getBorder().getLeft().assign(parent.getProps().getBorder().getLeft(), 47);
    newCell.getProps().getBorder().getRight().assign(parent.getProps().getBorder().getRight(), 47);
    newCell.getProps().getBorder().getTop().assign(parent.getProps().getBorder().getTop(), 47);
    newCell.getProps().getBorder().getBottom().assign(parent.getProps().getBorder().getBottom(), 47);


    if (parent.getNumHorzMerge() > 1) {
     newCell.setNumHorzMerge(parent.getNumHorzMerge());
    }
    // Advances by the parent's span, so one continuation covers every column a wide merged cell
    // spans.
    i += parent.getNumHorzMerge();
   }
  }
 }

 /**
  * Nearest ancestor table tag of the cell, or null when the cell is not nested in one.
  */
 private HtmlTableOpenTag getAttributes(HtmlTableCellOpenTag td) {
  HtmlTableOpenTag table = null;
  HtmlOpenTag parent = td.getParentTag();
  while ((parent != null) && (table == null)) {
   if ((parent instanceof HtmlTableOpenTag)) {
    table = (HtmlTableOpenTag)parent;
   }
   parent = parent.getParentTag();
  }
  return table;
 }

 /**
  * Underline open: underline type 1, plus a plain pending entry that getHorizontal pops.
  */
 public void getBackground(HtmlUnderlineOpenTag uline_) {
  getPixelWidth(this.underlineOn, uline_);
  getLastRow(uline_);
 }
 /**
  * ul only completes the header and pushes a CSS context; its items take the default list index in
  * append.
  */
 public void getBlue(HtmlUnorderedListOpenTag list_) {
  flushPending();
  getIsAutoFit(list_);
 }
 /**
  * Self-contained tags without their own handler only flush the cursor.
  */
 public void getBody(HtmlSelfContainedTag tag_) {
  getValue();
 }
 /**
  * A line break flushes the cursor and then adds one ElementEoln.
  */
 public void getBorder(HtmlBreakTag br_) {
  getValue();


  this.bodyCursor.add(new ElementEoln(1));
 }
 public void getBottom(HtmlImageTag img_) {
  getValue();

  // Ensures a paragraph and a run exist before the picture is added.
  getSizeX();
  getSizeY(img_, true);
  HtmlTagAttribute attr = img_.getAttribute("src");
  // Without a src nothing is added, not even alt text.
  if (attr != null)
  {
   String url = ((HtmlSrcAttribute)attr).getValue();
   try {
    byte[] b = net.evsavo.util.UrlReader.readBytes(UrlResolver.resolve(url));
    // 96 is the fallback resolution for both axes: it is passed to the header reader and used
    // again when the reader reports -1.
    int dpi = 96;
    ImageInfo info = ImageHandler.readBitmapHeader(b, 0, dpi, dpi);

    ElementPict imgElm = new ElementPict();

    DocHeader dh = this.document.getHeader();
    // The image bytes are registered in the header; the element keeps only their index and a
    // picture number.
    imgElm.setImageIndex(dh.addPicture(null, info.getFormat(), b));
    imgElm.setNum(dh.nextPictNum());
    imgElm.setLegit(true);
    imgElm.setPixelWidth(info.getSizeX());
    imgElm.setPixelHeight(info.getSizeY());
    int dpiX = info.getDpiX() == -1 ? dpi : info.getDpiX();
    int dpiY = info.getDpiY() == -1 ? dpi : info.getDpiY();


    // Size is pixels times 1440 divided by dpi: 192 pixels at the default 96 give 2880, while a
    // reported 144 dpi gives 1920.
    imgElm.getWidth().setValue(imgElm.getPixelWidth() * 1440 / dpiX);
    imgElm.getHeight().setValue(imgElm.getPixelHeight() * 1440 / dpiY);

    this.bodyCursor.add(imgElm);
   } catch (Exception ex) {
    HtmlTagAttribute altAttr = img_.getAttribute("alt");
    if (altAttr != null) {
     String altText = ((HtmlAltAttribute)altAttr).getValue();
     if (altText != null)
      getIndent(new HtmlTextElement(altText));
    }
   }
  }
 }
 /**
  * Close tags with no handler of their own only flush the cursor.
  */
 public void getCell(HtmlCloseTag close_) {
  getValue();
 }
 public void getChar(HtmlAnchorCloseTag anchor_) {
  getValue();
  HtmlOpenTag open = anchor_.getOpenTag();
  // Restores the state recorded by the anchor open only when it had CSS, which matches the
  // condition for its CatchAllOn run.
  if ((open != null) && (open.getCssAttributes().getNumAttrs() > 0))
  {
   getPixelWidth(new HtmlDocumentBuilder.CatchAllOffAlterMethod(anchor_), anchor_);
  }
  String link = null;
  HtmlTagAttribute hr = open == null ? null : open.getAttribute("href");
  if (hr != null)
   link = ((HtmlHrefAttribute)hr).getValue();
  if (((link != null) && (link.length() > 0)) || (this.defaultCharStyle.getLink() != null))
  {
   ElementLinkEnd end = new ElementLinkEnd();
   this.bodyCursor.add(end);
  }
 }

 /**
  * Inserts a run restored to the state before the bold tag, with bold forced off, then pops the
  * entry addListIndex pushed.
  */
 public void getCharProps(HtmlBoldCloseTag strong_)
 {
  getRed(strong_);
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 public void getClass(HtmlDivCloseTag div_) {
  HtmlDivOpenTag open = (HtmlDivOpenTag)div_.getOpenTag();
  // Pops only when the div had CSS, matching the push in addPicture.
  if ((!this.pending.isEmpty()) && (open != null) && (open.getCssAttributes().getNumAttrs() > 0))
   this.pending.pop();
  if ((open != null) && (open.getCssAttributes().getNumAttrs() > 0))
  {
   getPixelWidth(new HtmlDocumentBuilder.CatchAllOffAlterMethod(div_), div_);
  }
 }
 /**
  * em close: italic off, then pops the entry addRow pushed.
  */
 public void getColor(HtmlEmphasisCloseTag em_) {
  getPixelWidth(this.italicOff, em_);
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 /**
  * font close only restores the recorded state, then pops the entry addStyle pushed.
  */
 public void getColorBackground(HtmlFontCloseTag font_) {
  getPixelWidth(this.fontOff, font_);
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 /**
  * Restores state recorded under the heading's tag name, or at depth 0 the default char style
  * entry for that name; pending is popped only when the heading had CSS.
  */
 public void getCssAttributes(HtmlHeadingCloseTag close_) {
  getPixelWidth(new HtmlDocumentBuilder.HeadingOffAlterMethod(close_), close_);
  HtmlOpenTag open = close_.getOpenTag();
  if ((!this.pending.isEmpty()) && (open != null) && (open.getCssAttributes().getNumAttrs() > 0))
   this.pending.pop();
 }
 public void getDefStyle(HtmlItalicCloseTag italic_) {
  getPixelWidth(this.italicOff, italic_);
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 /**
  * Pops the CSS context pushed by applyDefaultStyleToChar under the same condition.
  */
 public void getDpiX(HtmlOrderedListCloseTag list_) {
  flushPending();
  if ((!this.pending.isEmpty()) && (list_.getOpenTag() != null) && (list_.getOpenTag().getCssAttributes().getNumAttrs() > 0))
   this.pending.pop();
 }
 /**
  * Completes the header, pops the p's CSS context and restores any catch-all state through
  * addImportFontIfNew, then flushes.
  */
 public void getDpiY(HtmlParaCloseTag para_) {
  flushPending();
  addImportFontIfNew(para_);
  getValue();
 }
 /**
  * span close relies entirely on addImportFontIfNew to undo what bodyListIterator or addImportFont
  * did.
  */
 public void getFirst(HtmlSpanCloseTag span_) {
  addImportFontIfNew(span_);
 }
 public void getFont(HtmlStrikeCloseTag strike_) {
  getPixelWidth(this.strikeOff, strike_);
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 public void getFontSizeByRegion(HtmlStrongCloseTag strong_) {
  getRed(strong_);
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 public void getForeColor(HtmlSubscriptCloseTag sub_) {
  getPixelWidth(this.subscriptOff, sub_);
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 public void getFormat(HtmlSuperscriptCloseTag sup_) {
  getPixelWidth(this.superscriptOff, sup_);
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 /**
  * Cells on the final row that start a vertical merge have their rowspan reset to 0, because no
  * later row exists to continue them.
  */
 public void getGreen(HtmlTableCloseTag table_) {
  getValue();
  ElementTable table = this.bodyCursor.getTable();
  if ((table != null) && (table.getNumRows() > 0))
  {
   ElementRow row = table.getLastRow();
   int i = 0; for (; i < row.getNumCells(); i++) {
    ElementCell cell = row.getCell(i);
    if (cell.isFirstVertMerged())
     cell.setNumVertMerged(0);
   }
  }
 }
 public void getHeader(HtmlTableRowCloseTag row_) {
  getValue();
 }
 /**
  * Flushes the cell content before switching back to the outer cursor saved by getAlignment.
  */
 public void getHeight(HtmlTableCellCloseTag cell_) {
  flushPending();
  getValue();
  this.bodyCursor = this.cursorStack.pop();
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 public void getHorizontal(HtmlUnderlineCloseTag uline_) {
  getPixelWidth(this.underlineOff, uline_);
  if (!this.pending.isEmpty())
   this.pending.pop();
 }
 /**
  * Pops the CSS context pushed by getBlue under the same condition.
  */
 public void getId(HtmlUnorderedListCloseTag list_) {
  flushPending();
  if ((!this.pending.isEmpty()) && (list_.getOpenTag() != null) && (list_.getOpenTag().getCssAttributes().getNumAttrs() > 0))
   this.pending.pop();
 }
 public void getIndent(HtmlTextElement text_) {
  // For text that must start a new line: when the body ends in a run that does not directly follow
  // a paragraph, the break goes before that run so the run still styles the text; otherwise the
  // break is appended.
  if (text_.isRenderOnNewLine())
  {
   getValue();
   if ((this.bodyCursor.hasLast()) && ((this.bodyCursor.getLast() instanceof ElementChar)))
   {
    if (!(this.bodyCursor.get(this.bodyCursor.size() - 2) instanceof ElementPara))
     this.bodyCursor.insertBeforeLast(new ElementEoln(1));
   }
   else {
    this.bodyCursor.add(new ElementEoln(1));
   }
  }
  // Ensures a paragraph and a run exist, giving a newly added run the pending context.
  getPixelHeight();
  // Whitespace is collapsed before TextFilter.filter is applied.
  String content = TextFilter.filter(normalizeWhitespace(text_.getText()));
  this.bodyCursor.addText(content);
 }
 /**
  * Completes the header if it is still open and also flushes the cursor, which flushPending alone
  * does not do.
  */
 public void flushText()
 {
  flushPending();
  getValue();
 }

 /**
  * Debug dump of element class names in body order; only tables are expanded, into their rows,
  * cells and cell bodies.
  */
 @Override
 public String toString()
 {
  StringBuffer s = new StringBuffer();
  s.append("Doc\n");
  appendTree(s, this.document.bodyListIterator(), 0);
  return s.toString();
 }

 /**
  * Returns the pushed context, or null when the tag has no CSS and nothing is pushed. A context
  * starts from the current run or paragraph, takes the pending top through assign, then the tag's
  * CSS, so nested CSS tags build on the outer context.
  */
 private HtmlChar getIsAutoFit(HtmlOpenTag open_) {
  if (open_.getCssAttributes().getNumAttrs() > 0) {
   HtmlChar ctx = getLeft(open_);
   getListIndex(ctx);
   getListLevel(ctx, open_.getCssAttributes());
   this.pending.push(ctx);
   return ctx;
  }
  return null;
 }
 /**
  * Pushes a plain context from the current run, which keeps pending balanced for close handlers
  * that pop whenever the stack is not empty.
  */
 private void getLastRow(HtmlOpenTag open_) {
  this.pending.push(new HtmlChar(this.bodyCursor.getChar(), open_));
 }
 /**
  * Base for a CSS context: the current run, else the current paragraph, else a new paragraph that
  * is not added to the body.
  */
 private HtmlChar getLeft(HtmlOpenTag open_) {
  ElementChar ec = this.bodyCursor.getChar();
  if (ec == null) {
   ElementPara para = this.bodyCursor.getPara();
   if (para == null)
    para = new ElementPara(this.document.getHeader());
   return new HtmlChar(para, open_);
  }
  return new HtmlChar(ec, open_);
 }
 private void getLevel() {
  getListIndex(this.bodyCursor.getChar());
 }
 /**
  * Copies the pending top into e with assign and 47; an empty stack leaves e unchanged.
  */
 private void getListIndex(ElementChar e) {
  HtmlChar t = null;
  if (!this.pending.isEmpty())
   t = this.pending.peek();
  if (t != null)
   e.assign(t, 47);
 }
 /**
  * Only color, font-family and font-size are applied, and any other CSS property is ignored;
  * properties are applied in collection order, so a later one of the same kind overrides an
  * earlier one.
  */
 private void getListLevel(ElementChar e, CssAttributeCollection attrs)
 {
  for (int i = 0; i < attrs.getNumAttrs(); i++) {
   DataSourceRegistry a = attrs.getAttribute(i);
   if ((a instanceof CssColorProperty))
    applyForeColor(e, (CssColorProperty)a);
   if ((a instanceof CssFontFamilyProperty))
    applyFontFamily(e, (CssFontFamilyProperty)a);
   if ((a instanceof CssFontSizeProperty))
    applyFontSize(e, (CssFontSizeProperty)a);
  }
 }
 /**
  * A colour that does not parse is skipped.
  */
 private void applyForeColor(ElementChar e, CssColorProperty cssColor) {
  Color color = cssColor.getColor();
  if (color != null)
   e.getForeColor().setValue(new RgbColor(color.getRed(), color.getGreen(), color.getBlue()));
 }
 private void applyFontFamily(ElementChar e, CssFontFamilyProperty cssFont) {
  applyFontFace(e, cssFont.getFontFamily());
 }
 /**
  * Only the first name of a comma-separated list is used, trimmed and stripped of both kinds of
  * quote, so " 'My Face', serif" becomes My Face; null gives an empty name. The font is registered
  * with the header and set by name in region 0 of the run.
  */
 private void applyFontFace(ElementChar e, String faceNames) {
  faceNames = faceNames == null ? "" : faceNames.trim();
  String name = faceNames;
  if (faceNames.indexOf(44) != -1) {
   name = faceNames.substring(0, faceNames.indexOf(44)).trim();
  }


  name = StringUtil.replace(name, "\"", "");
  name = StringUtil.replace(name, "'", "");
  FontAttributes font = new FontAttributes();
  font.setName(name);
  document.getHeader().addImportFontIfNew(font);
  e.getFont().getFont(0).setValue(font.getName());
 }
 /**
  * The half-point size is truncated to int and set in region 0 only.
  */
 private void applyFontSize(ElementChar e, CssFontSizeProperty cssSize) {
  int sizeHPts = (int)cssSize.getSizeInHalfPts();
  e.getFontSizeByRegion(0).setValue(sizeHPts);
 }
 /**
  * Each run of whitespace becomes one space, including at the ends: "  a\n\t b " gives " a b ".
  * Null and empty strings are returned unchanged.
  */
 private String normalizeWhitespace(String s) {
  if ((s == null) || (s.length() < 1))
   return s;

  StringBuffer normalized = new StringBuffer();

  for (int i = 0; i < s.length(); i++) {
   char c = s.charAt(i);
   if (Character.isWhitespace(c)) {
    if ((normalized.length() == 0) || (!Character.isWhitespace(normalized.charAt(normalized.length() - 1)))) {
     normalized.append(' ');
    }
   }
   else normalized.append(c);

  }

  return normalized.toString();
 }

 /**
  * The indent is one space plus "|  |  |  " per level. Cells with body elements recurse one level
  * deeper; empty cells print only their cell line.
  */
 private void appendTree(StringBuffer buffer, ListIterator iter, int level) {
  StringBuffer depth = new StringBuffer();
  depth.append(" ");
  for (int i = 0; i < level; i++) {
   depth.append("|  |  |  ");
  }
  String idt = depth.toString();
  while (iter.hasNext()) {
   Element element = (Element)iter.next();
   buffer.append(idt + "+-" + element.getClass().getName() + "\n");
   if ((element instanceof ElementTable))
   {
    ElementTable table = (ElementTable)element;
    if (table.getNumRows() > 0)
    {
     for (int i = 0; i < table.getNumRows(); i++) {
      buffer.append(idt + "|  +-ElementRow" + "\n");
      ElementRow row = table.getRow(i);
      if (row.getNumCells() > 0)
       for (int j = 0; j < row.getNumCells(); j++) {
        buffer.append(idt + "|  |  +-ElementCell" + "\n");
        ElementCell cell = row.getCell(j);
        if (cell.getBody().size() <= 0)
        {
         continue;
        }
        appendTree(buffer, cell.getBody().listIterator(), level + 1);
       }
     }
    }
   }
  }
 }

 /**
  * Completes the header and creates a table only when the cursor has none.
  */
 private void getNumRows() {
  flushPending();
  if (this.bodyCursor.getTable() == null)
   getOpenTag();
 }
 /**
  * Also appends a row when the cursor reports no current row.
  */
 private void getNumVertMerged() {
  getNumRows();
  if (this.bodyCursor.getRow() == null)
   getParentTag(this.bodyCursor.getTable());
 }
 /**
  * New tables are auto-fit with automatic width; the value returned is what the cursor reports as
  * its table after the add.
  */
 private ElementTable getOpenTag() {
  ElementTable p = new ElementTable();
  p.getProps().getIsAutoFit().setValueNoDirty(true);
  p.getProps().getWidth().getType().setValue('a');
  this.bodyCursor.add(p);
  return this.bodyCursor.getTable();
 }

 /**
  * Rows start with automatic width and are appended at the end of the table.
  */
 private void getParentTag(ElementTable table) {
  ElementRow r = new ElementRow();
  r.getProps().getWidth().getType().setValue('a');
  table.addRow(r);
 }
 private void getPixelHeight() {
  getSizeY(null, true);
 }
 /**
  * Used for every formatting change. It builds a run from the current state, lets it inherit the
  * pending top, applies the alteration (which records or restores state), and inserts it followed
  * by empty text. For open tags the tag's CSS is applied last, so it overrides the alteration.
  */
 private void getPixelWidth(HtmlDocumentBuilder.CharAlterMethod alterMethod, HtmlTag tag) {
  HtmlChar t = getRight(tag);
  getListIndex(t);
  alterMethod.alter(t);
  getRow(t);
  if ((tag instanceof HtmlOpenTag))
  {
   getListLevel(t, tag.getCssAttributes());
  }
 }
 private void getProps(HtmlOpenTag open_) {
  getPixelWidth(this.boldOn, open_);
 }
 /**
  * Bold off for both the b and strong close handlers.
  */
 private void getRed(HtmlCloseTag boldCloseTag) {
  getPixelWidth(this.boldOff, boldCloseTag);
 }
 /**
  * Completes the header, flushes and ensures a paragraph, then bases the new run on the current
  * run, or on the paragraph when there is none.
  */
 private HtmlChar getRight(HtmlTag tag) {
  flushPending();
  getValue();
  getSizeX();
  HtmlChar t;
  if (this.bodyCursor.getChar() != null)
  {
   t = new HtmlChar(this.bodyCursor.getChar(), tag);
  }
  else {
   t = new HtmlChar(this.bodyCursor.getPara(), tag);
  }
  return t;
 }
 /**
  * Every inserted run is followed by an empty ElementText.
  */
 private void getRow(ElementChar t) {
  this.bodyCursor.add(t);
  this.bodyCursor.add(new ElementText(""));
 }
 /**
  * Every caller passes false, so the cursor is never popped here. A new paragraph is added, from
  * the template when there is one, followed at once by a run bound to the opening tag.
  */
 private void getRowContainingCell(HtmlOpenTag open_, boolean pop)
 {
  if (pop)
   this.bodyCursor.pop();
  ElementPara p;
  if (this.dupListIndex == null)
   p = new ElementPara(this.document.getHeader());
  else {
   // duplicate(3, 0) is the same call getStyle uses to seed the body.
   p = (ElementPara)this.dupListIndex.duplicate(3, 0);
  }
  // the cast selects the Element overload
  this.bodyCursor.add((Element)p);
  HtmlChar hc = new HtmlChar(p, open_);
  this.bodyCursor.add(hc);
 }
 /**
  * Adds a paragraph only when the cursor has none.
  */
 private void getSizeX() {
  if (this.bodyCursor.getPara() == null) {
   ElementPara p;
   if (this.dupListIndex == null)
    p = new ElementPara(this.document.getHeader());
   else {
    p = (ElementPara)this.dupListIndex.duplicate(3, 0);
   }
   this.bodyCursor.add((Element)p);
  }
 }
 /**
  * Returns early when a run already exists, so the pending context is applied only to a newly
  * added run; every caller passes true.
  */
 private void getSizeY(HtmlTag tag, boolean isSelfClosing) {
  getSizeX();
  if (this.bodyCursor.getChar() != null)
  {
   return;
  }
  HtmlChar t = new HtmlChar(this.bodyCursor.getPara(), tag);
  this.bodyCursor.add(t);
  if (isSelfClosing) {
   getLevel();
  }
 }

 /**
  * Counts ul and ol ancestors, with names compared case-sensitively, minus one: an item in a ul
  * inside an ol gives 1, and an item with no list ancestor gives 0 instead of -1.
  */
 private int getSpanValue(HtmlListItemOpenTag item_)
 {
  int spanValue = -1;
  HtmlOpenTag parent = item_.getParentTag();
  while (parent != null)
  {
   if ((parent.getTagName().equals("ul")) || (parent.getTagName().equals("ol")))
   {
    spanValue++;
   }
   parent = parent.getParentTag();
  }
  if (spanValue == -1) {
   spanValue = 0;
  }
  return spanValue;
 }

 /**
  * Uses the given header, or a new Document when it is null, and sets template format 3. With a
  * template paragraph the header is completed at once, and the body is seeded with duplicates of
  * the template paragraph and, when present, its run.
  */
 private void getStyle(DocHeader header, ElementChar dupCharIndex) {
  if (header == null)
   this.document = new Document();
  else {
   this.document = new Document(header);
  }
  this.document.getHeader().setTemplateFormat(3);
  this.bodyCursor = new BodyCursor(this.document.getBody(), 0);

  if (this.dupListIndex != null)
  {
   completeHeader();
   this.bodyCursor.add((Element)this.dupListIndex.duplicate(3, 0));
   if (dupCharIndex != null)
    this.bodyCursor.add(new HtmlChar(dupCharIndex.duplicate(3, 0), null));
  }
 }
 private void completeHeader() {
  this.document.getHeader().headerComplete(true);
  createDefaultStyles();
  this.headerDone = true;
 }
 /**
  * Creates default styles for types 1 to 4, a bullet list, a numbered list and heading styles for
  * levels 1 to 6.
  */
 private void createDefaultStyles() {
  addDefaultStyle("Normal", 1);
  addDefaultStyle("DefaultParagraphFont", 2);
  addDefaultStyle("TableNormal", 3);
  addDefaultStyle("NoList", 4);
  addBulletList();
  addNumberedList();
  for (int i = 1; i <= 6; i++)
   addHeadingStyle(i);
 }
 /**
  * A default style the header already has for this type is kept, and nothing is added.
  */
 private void addDefaultStyle(String name, int type) {
  if (getDocument().getHeader().getDefStyle(type) != null)
   return;
  ParaStyle s = new ParaStyle(getDocument());
  Checks.trap();
  s.setName(name);
  s.setStyleType(type);
  s.setDefaultStyle(true);
  s.setLegit();



  // Size 24 uses the half-point unit that applyFontSize writes into the same field, and it is set
  // for regions 0 and 2.
  int big = 24;
  s.getChar().getFontSizeByRegion(0).setValue(big);
  s.getChar().getFontSizeByRegion(2).setValue(big);
  // The font comes from the header's default run; a name the header does not know is imported
  // through importFontFor.
  String fontname = this.document.getHeader().getCharProps().getFont().getFont(0).getValue();
  Checks.trap(fontname == null);
  FontAttributes font = this.document.getHeader().getFont(fontname);
  if (font == null)
   font = importFontFor(fontname);
  s.getChar().getFont().getFont(0).setValue(font.getName());
  getDocument().getHeader().addStyle(s);
 }
 /**
  * A few known names get fixed family, pitch and charset values; any other name gets family 4,
  * pitch 2 and charset 0. The caller uses the header's addImportFont return value.
  */
 private FontAttributes importFontFor(String name) {
  FontAttributes f = new FontAttributes();
  f.setName(name);
  f.setCharset(0);
  if (name.equals("Times New Roman")) {
   f.setFamily(6);
   f.setPitch(2);
  } else if (name.equals("Arial")) {
   f.setFamily(4);
   f.setPitch(2);
  } else if (name.equals("Courier New")) {
   f.setFamily(3);
   f.setPitch(1);
  } else if (name.equals("Symbol")) {
   f.setFamily(7);
   f.setPitch(2);
   f.setCharset(2);
  } else if (name.equals("MS Mincho")) {
   f.setFamily(3);
   f.setPitch(1);
   f.setCharset(128);
  } else {
   f.setFamily(4);
   f.setPitch(2);
  }
  return document.getHeader().addImportFont(f);
 }

 /**
  * Registers list index 2, the default that append gives bullet items, with list id 1 and nine
  * levels. Level i has a first indent of 360*(i+1) and a left indent 360 more, so level 2 gets
  * first 1080 and left 1440.
  */
 private void addBulletList() {
  DocHeader dh = this.document.getHeader();
  ParaListIndex lvl = new ParaListIndex();
  lvl.setIndex(2);
  lvl.setId(1);
  lvl.setLegit();
  dh.addListIndex(lvl);
  ParaList list = new ParaList();
  list.setId(1);
  list.setListType(2);
  list.setLegit();
  dh.addList(list);
  for (int i = 0; i < 9; i++) {
   ParaSubList sub = new ParaSubList(dh, i);
   sub.setTemplateId(58320 + i);
   sub.getNumFmt().setValue(1);
   sub.setBullet("•");
   int firstIndent = 360 * (i + 1);
   int leftIndent = firstIndent + 360;
   sub.getIndent().getFirst().setValue(firstIndent);
   sub.getIndent().getLeft().setValue(leftIndent);
   list.addSublist(sub);
  }
 }

 /**
  * Same layout as the bullet list but with index 40 and id 30, number format 2, the "1." pattern,
  * numbers {0} and template ids counting from 68320.
  */
 private void addNumberedList() {
  DocHeader dh = this.document.getHeader();


  ParaListIndex lvl = new ParaListIndex();
  lvl.setIndex(40);
  lvl.setId(30);
  lvl.setLegit();
  dh.addListIndex(lvl);
  ParaList list = new ParaList();
  list.setId(30);
  list.setListType(2);
  list.setLegit();
  dh.addList(list);
  for (int i = 0; i < 9; i++) {
   ParaSubList sub = new ParaSubList(dh, i);
   sub.setTemplateId(68320 + i);
   sub.getNumFmt().setValue(2);
   sub.setBullet("1.");
   sub.setNumbers(new int[] { 0 });
   int firstIndent = 360 * (i + 1);
   int leftIndent = firstIndent + 360;
   sub.getIndent().getFirst().setValue(firstIndent);
   sub.getIndent().getLeft().setValue(leftIndent);
   list.addSublist(sub);
  }
 }

 /**
  * Name and id come from the heading tables at index level, and only levels 1 to 6 get character
  * defaults from the matching H tag class. These styles are added through the header's
  * addImportStyle, while the default styles use addStyle.
  */
 private void addHeadingStyle(int level) {
  ParaStyle style = new ParaStyle(getDocument());
  style.setName(HeadingStyleNames.VALUES[level]);
  style.setId(HeadingStyleIds.VALUES[level]);
  style.setStyleType(1);
  style.setDefaultStyle(false);
  style.setLegit();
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
  getDocument().getHeader().addImportStyle(style);
 }
 /**
  * Flushes the cursor only when it reports pending content.
  */
 private void getValue() { if (this.bodyCursor.isPending())
   this.bodyCursor.flush();
 }

 /**
  * Each off-alteration restores first and then forces its own property off, so the property is
  * cleared even when nothing was recorded.
  */
 private class UnderlineOffAlterMethod extends CharOffAlterMethod
 {
  private UnderlineOffAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "u");
   ec.getUnderline().getType().setValue(0);
  }
 }

 /**
  * Underline type 1 is set after the prior state has been recorded.
  */
 private class UnderlineOnAlterMethod extends CharOnAlterMethod
 {
  private UnderlineOnAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "u");
   ec.getUnderline().getType().setValue(1);
  }
 }

 /**
  * Superscript and subscript off both set vertical alignment 0, so closing either one also clears
  * the other.
  */
 private class SuperscriptOffAlterMethod extends CharOffAlterMethod
 {
  private SuperscriptOffAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "sup");
   ec.getVertAlign().setValue(0);
  }
 }

 /**
  * Superscript is vertical alignment 1.
  */
 private class SuperscriptOnAlterMethod extends CharOnAlterMethod
 {
  private SuperscriptOnAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "sup");
   ec.getVertAlign().setValue(1);
  }
 }

 private class SubscriptOffAlterMethod extends CharOffAlterMethod
 {
  private SubscriptOffAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "sub");
   ec.getVertAlign().setValue(0);
  }
 }

 /**
  * Subscript is vertical alignment 2.
  */
 private class SubscriptOnAlterMethod extends CharOnAlterMethod
 {
  private SubscriptOnAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "sub");
   ec.getVertAlign().setValue(2);
  }
 }

 /**
  * Strike-through off is value 0, set after the restore.
  */
 private class StrikeOffAlterMethod extends CharOffAlterMethod
 {
  private StrikeOffAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "strike");
   ec.getStrikeThrough().setValue(0);
  }
 }

 private class StrikeOnAlterMethod extends CharOnAlterMethod
 {
  private StrikeOnAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "strike");
   ec.getStrikeThrough().setValue(1);
  }
 }

 /**
  * Italic is set in region 0 only, as is bold.
  */
 private class ItalicOffAlterMethod extends HtmlDocumentBuilder.CharOffAlterMethod
 {
  private ItalicOffAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "i");
   ec.getItalicByRegion(0).setValue(false);
  }
 }

 private class ItalicOnAlterMethod extends HtmlDocumentBuilder.CharOnAlterMethod
 {
  private ItalicOnAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec_) {
   super.apply(ec_, "i");
   ec_.getItalicByRegion(0).setValue(true);
  }
 }

 /**
  * Keyed by the close tag's name, so it finds only state recorded under that same heading name.
  */
 private class HeadingOffAlterMethod extends HtmlDocumentBuilder.CharOffAlterMethod
 {
  private HtmlHeadingCloseTag tag;

  public HeadingOffAlterMethod(HtmlHeadingCloseTag tag_)
  {
   super();
   this.tag = tag_;
  }

  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, this.tag.getTagName());
  }
 }

 private class HeadingOnAlterMethod extends HtmlDocumentBuilder.CharOnAlterMethod
 {
  private HtmlHeadingOpenTag tag;

  @Override
  public void alter(ElementChar ec)
  {
   super.apply(ec, this.tag.getTagName());
   int headingLevel = this.tag.getLevel();
   ec.getStyle().setValue("Heading " + Integer.toString(headingLevel));
  }
 }

 /**
  * font close only restores the recorded state and sets nothing of its own.
  */
 private class FontOffAlterMethod extends HtmlDocumentBuilder.CharOffAlterMethod
 {
  private FontOffAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "font");
  }
 }

 /**
  * Applies the color, size (in half points, truncated) and face attributes after recording state;
  * applyFontFace handles a face list.
  */
 private class FontOnAlterMethod extends HtmlDocumentBuilder.CharOnAlterMethod
 {
  private HtmlFontOpenTag tag;

  public FontOnAlterMethod(HtmlFontOpenTag tag_)
  {
   super();
   this.tag = tag_;
  }

  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "font");
   HtmlTagAttributeCollection attributes = this.tag.getAttributes();
   HtmlTagAttribute attr = attributes.getAttribute("color");
   // A colour that does not parse is skipped.
   if (attr != null) {
    Color color = ((HtmlColorAttribute)attr).getColor();
    if (color != null) {
     ec.getForeColor().setValue(color);
    }
   }
   attr = attributes.getAttribute("size");
   if (attr != null) {
    int sizeHPts = (int)((HtmlSizeAttribute)attr).getSizeInHalfPts();
    ec.getFontSizeByRegion(0).setValue(sizeHPts);
   }
   attr = attributes.getAttribute("face");
   if (attr != null) {
    String faceNames = ((HtmlFaceAttribute)attr).getValue();
    HtmlDocumentBuilder.this.applyFontFace(ec, faceNames);
   }
  }
 }

 private class BoldOffAlterMethod extends HtmlDocumentBuilder.CharOffAlterMethod
 {
  private BoldOffAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "b");
   ec.getBoldByRegion(0).setValue(false);
  }
 }

 /**
  * Records state under the opening tag's own name, so a close tag with that name restores it.
  */
 private class BgcolorSetAlterMethod extends HtmlDocumentBuilder.CharOnAlterMethod
 {
  private HtmlOpenTag tag;
  private RgbColor color;

  public BgcolorSetAlterMethod(HtmlOpenTag tag_, RgbColor rgb)
  {
   super();
   this.tag = tag_;
   this.color = rgb;
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, this.tag.getTagName());
   ec.getBackColor().setValue(this.color);
  }
 }

 private class BoldOnAlterMethod extends HtmlDocumentBuilder.CharOnAlterMethod
 {
  private BoldOnAlterMethod()
  {
   super();
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, "b");
   ec.getBoldByRegion(0).setValue(true);
  }
 }

 /**
  * Restores the state recorded under the close tag's name and changes nothing else.
  */
 private class CatchAllOffAlterMethod extends HtmlDocumentBuilder.CharOffAlterMethod
 {
  private HtmlCloseTag tag;
  public CatchAllOffAlterMethod(HtmlCloseTag tag_) {
   super();

   this.tag = tag_;
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, this.tag.getTagName());
  }
 }

 /**
  * Records the state under the open tag's name and changes nothing else; CSS is applied afterwards
  * by getPixelWidth.
  */
 private class CatchAllOnAlterMethod extends HtmlDocumentBuilder.CharOnAlterMethod
 {
  private HtmlOpenTag tag;
  public CatchAllOnAlterMethod(HtmlOpenTag tag_) {
   super();
   this.tag = tag_;
  }
  @Override
  public void alter(ElementChar ec) {
   super.apply(ec, this.tag.getTagName());
  }
 }

 private abstract class CharOffAlterMethod implements HtmlDocumentBuilder.CharAlterMethod
 {
  // restores the character state that was in effect before the tag opened
  public void apply(ElementChar ec, String tagName) {
   ElementChar close = null;
   // A record under the tag name is popped; otherwise, at depth 0, the default char style's entry
   // for that name is used, and if neither applies ec keeps what it inherited.
   if (!HtmlDocumentBuilder.this.bodyCursor.hasNoTag(tagName)) {
    close = HtmlDocumentBuilder.this.bodyCursor.popTag(tagName);
   }
   else if (HtmlDocumentBuilder.this.bodyCursor.getDepth() == 0)
   {
    close = HtmlDocumentBuilder.this.defaultCharStyle.getChar(tagName);
   }if (close != null)
    ec.assign(close, 47);
  }
 }

 private abstract class CharOnAlterMethod implements HtmlDocumentBuilder.CharAlterMethod
 {
  // remembers the character state in effect when the tag opens
  public void apply(ElementChar ec, String tagName) {
   // Keyed by tag name, so only an off-alteration with the same name finds it.
   HtmlDocumentBuilder.this.bodyCursor.pushTag(tagName, new ElementChar(ec));
  }
 }

 /**
  * The single step getPixelWidth runs between inheriting the pending top and inserting the run.
  */
 private abstract interface CharAlterMethod
 {
  public abstract void alter(ElementChar ec);
 }

 /**
  * Typed view over a raw Stack; pop and peek throw EmptyStackException when the stack is empty, so
  * callers check isEmpty first.
  */
 private class HtmlCharStack
 {
  private Stack stack = new Stack();

  public HtmlCharStack()
  {
  }

  public void push(HtmlChar ctx) {
   this.stack.push(ctx);
  }
  public boolean isEmpty() {
   return this.stack.isEmpty();
  }

  public HtmlChar pop() {
   return (HtmlChar)this.stack.pop();
  }
  public HtmlChar peek() {
   return (HtmlChar)this.stack.peek();
  }
 }
}
