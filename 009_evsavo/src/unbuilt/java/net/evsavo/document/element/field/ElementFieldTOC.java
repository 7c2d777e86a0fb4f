/*
 * Builds and maintains a table-of-contents field. The keyword constructor turns the instruction
 * switches into a selection mode bitmask, a level range, a style-to-level map, a page separator,
 * and the hyperlink and page-number options. levelOf uses those settings to give each paragraph
 * style a TOC level, or -1 to leave it out. buildEntries then replaces the field body with one
 * paragraph per ParaPair in range, each holding list numbering, text, a leader tab and a PAGEREF
 * field linked to the source paragraph. applyTabAlignment must run after that, because it finds
 * those PAGEREF fields and matches them back to entries to update page numbers and shift widths
 * along the chain of TOC elements.
 */
package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.model.MappedTextProps;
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
import net.evsavo.env.Diagnostics;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.TextMetrics;

public class ElementFieldTOC extends ElementField {
  /**
   * Entries are selected by outline level (the \o switch).
   */
  public static final int FLAG_OUTLINE = 1;

  /**
   * Entries are selected by toc level (the \l switch).
   */
  public static final int FLAG_LEVELS = 2;

  /**
   * Entries are selected by style (the \t switch, i.e. "\t "Header 1,1" ...).
   */
  public static final int FLAG_STYLES = 4;

  /**
   * Bitmask of the FLAG_ constants; if parsing leaves it at 0, the constructor falls back to
   * FLAG_OUTLINE.
   */
  private int flags = 0;
  private int minLevel = 1;
  /**
   * Default range is 1 to 3; \o replaces it and each \t style level widens it.
   */
  private int maxLevel = 3;
  private boolean hyperlinks = false;
  /**
   * Keys are lower-cased here, and levelOf lower-cases its lookups too, so style matching ignores
   * case.
   */
  private Map<String, Integer> styleLevels = null; // style level map - keys are in lower-case format
  /**
   * When set, each entry gets text plus this separator before the page number, and no leader tab
   * is added.
   */
  private String pageSeparator = null;
  private boolean pageNumbers = true;

  /**
   * A single shared measurer computes page-number text widths in applyTabAlignment.
   */
  private static TextMetrics measurer = new TextMetrics(0);

  public ElementFieldTOC(ElementFieldTOC fld) {
    super(false, null, fld.instruction, null);
    this.flags = fld.flags;
    this.minLevel = fld.minLevel;
    this.maxLevel = fld.maxLevel;
    this.hyperlinks = fld.hyperlinks;
    // Builds a fresh HashMap so later changes to one field's style map do not show up in the
    // other.
    this.styleLevels = new HashMap<String, Integer>(fld.styleLevels);
    this.pageSeparator = fld.pageSeparator;
    this.pageNumbers = fld.pageNumbers;
  }

  public ElementFieldTOC(ElementFieldTOC fld, int newStart) {
    super(fld, newStart);

    this.flags = fld.flags;
    this.minLevel = fld.minLevel;
    this.maxLevel = fld.maxLevel;
    this.hyperlinks = fld.hyperlinks;
    // Same copy as the other copy constructor, but a null map stays null.
    this.styleLevels = (fld.styleLevels != null) ? new HashMap<String, Integer>(fld.styleLevels) : null;
    this.pageSeparator = fld.pageSeparator;
    this.pageNumbers = fld.pageNumbers;
  }

  /**
   * Standard copy "factory".
   */
  public ElementFieldTOC copyWithOffset(int offset, int newStart) {
    // Only copies placed at start 0 are accepted.
    AssertException._assert(newStart == 0);
    return new ElementFieldTOC(this, newStart);
  }

  public ElementFieldTOC(boolean fromXMLRule, String keyword, ListBody body) {
    super(fromXMLRule, null, keyword, body);
    // The map must exist before the loop, because \t fills it.
    styleLevels = new HashMap<String, Integer>();
    // Index 0 is never examined as a switch; the loop starts at 1.
    String[] arg = splitArguments(keyword);
    for (int i = 1; i < arg.length; i++) {
      if (arg[i].equals("\\n")) {
        // omit page numbers when listing paragraphs (and optionally scan for omitted levels - omitting levels is not supported)
        pageNumbers = false;
        // A digit-led token after \n, such as "1-2", is consumed so the next pass does not read it
        // as a switch.
        if (i < arg.length - 1 && arg[i + 1].length() > 0 && arg[i + 1].charAt(0) != '\\' && Character.isDigit(
            arg[i + 1].charAt(0))) {
          Diagnostics.trap();
          i++;
        }
      } else if (arg[i].equals("\\p")) {
        if (i < arg.length - 1) {
          // The token after \p becomes the separator placed between the entry text and its page
          // number.
          pageSeparator = arg[++i];
        }
      } else if (arg[i].equals("\\h")) {
        hyperlinks = true;
      } else if (arg[i].equals("\\l")) {
        // toc levels
        Diagnostics.trap();
        AssertException._assert(false);
        flags |= FLAG_LEVELS;
        if (i < arg.length - 1) {
          i++;
          parseLevelRange(arg[i]);
        }
      } else if (arg[i].equals("\\o")) {
        // outline levels
        flags |= FLAG_OUTLINE;
        // "\o 2-4" reads the range; a bare "\o" followed by another switch keeps the current
        // range.
        if (i < arg.length - 1 && arg[i + 1].charAt(0) != '\\') {
          i++;
          parseLevelRange(arg[i]);
        }
      } else if (arg[i].equals("\\t")) {
        // toc levels with styles
        flags |= FLAG_STYLES;
        i++;
        // The argument holds name,level pairs, e.g. "Heading 1,1,Appendix,5" maps "heading 1" to 1
        // and "appendix" to 5 and widens maxLevel to 5. A trailing name with no level is dropped.
        StringTokenizer tok = new StringTokenizer(arg[i], ",");
        while (tok.hasMoreTokens()) {
          String sname = tok.nextToken().trim();
          if (!tok.hasMoreTokens())
            break;
          int level = Integer.parseInt(tok.nextToken().trim());
          styleLevels.put(sname.toLowerCase(), level);
          if (level < minLevel)
            minLevel = level;
          if (level > maxLevel)
            maxLevel = level;
        }
      } else if (i < arg.length - 1 && arg[i + 1].charAt(0) != '\\') {
        // skip parameter with argument
        i++;
      }
    }
    if (flags == 0)
      flags = FLAG_OUTLINE;
  }

  private void parseLevelRange(String str) {
    // The range must be exactly three characters, e.g. "2-4", which splits at the dash into
    // minLevel 2 and maxLevel 4.
    AssertException._assert(str.length() == 3);
    int pos = str.indexOf('-');
    minLevel = Integer.parseInt(str.substring(0, pos));
    maxLevel = Integer.parseInt(str.substring(pos + 1));
  }

  public int getFlags() {
    return flags;
  }

  /**
   * Return true if this element has any paragraph content (i.e. text, tab, whatever).
   *
   * @return true if this element has any paragraph content (i.e. text, tab, whatever).
   */
  @Override
  public boolean hasContent() {
    return true;
  }

  /**
   * Replaces the field's content with the TOC output, using header to get numbering/styles, para as a template for
   * new output paragraphs and toc as the list of TOC entries.
   */
  public void buildEntries(DocHeader header, ElementPara para, List toc) throws WordMLException {
    ElementChar lastChar = null; // for page# field
    boolean firstPara = false;
    // Indexed by TOC level; for each level, the first "TOC n" paragraph in the old body wins.
    ArrayList<ElementParaProps> tocProps = new ArrayList<ElementParaProps>();

    // before we clobber it, find paras for "TOC X" styles - use as default to help format the TOC entries
    for (Iterator iter = body.iterator(); iter.hasNext(); ) {
      Element e = (Element) iter.next();
      if (!(e instanceof ElementPara))
        continue;
      ElementParaProps props = ((ElementPara) e).getProps();
      if (props.getStyleName() == null)
        continue;
      if (!props.getStyleName().toUpperCase().startsWith("TOC"))
        continue;
      int level;
      try {
        // The test upper-cases the name but the level is parsed from the original: "toc 2" gives
        // substring " 2", which trims to 2. "TOC Heading" throws and is skipped.
        level = Integer.parseInt(props.getStyleName().substring(3).trim());
      } catch (NumberFormatException ex) {
        // style name is not "TOC" followed by a number
        Diagnostics.trap();
        continue;
      }
      // Pads with nulls so index level exists before the set.
      while (tocProps.size() <= level)
        tocProps.add(null);
      if (tocProps.get(level) == null) {
        tocProps.set(level, props);
      }
    }

    // create new body with toc content
    body.clear();
    DocBody tempBody = new DocBody(this.body, header);
    Map<Integer, int[]> listCounters = new HashMap<Integer, int[]>();
    // Right-aligned dot-leader tab for page numbers: available width minus 10 plus the right
    // indent. A width of 9000 with a right indent of 360 gives 9350.
    int indent = (para.computeAvailableWidth(header.getMainSection(), 0, null, null, null, true)) - 10;
    indent += para.getProps().getIndent().getRight().intValue();
    TabAttributes pagebreak = new TabAttributes(indent, 'r', '.');
    for (ParaPair entry : (List<ParaPair>) toc) {
      // Entries whose level is outside minLevel..maxLevel produce nothing.
      if (entry.getLevel() < minLevel || maxLevel < entry.getLevel())
        continue;
      // use same bookmark that is embedded in the field
      String mark = (entry.getMark() != null) ? entry.getMark().getName() : ElementMark.createName();

      // update list counters
      String listText = null;
      TabAttributes listTab = null;
      // Counters are advanced before they are read, so the number shown includes this paragraph.
      updateListCounters(header, entry.getPara(), listCounters, true);
      if (entry.getPara().getProps().hasListIndex()) {
        // The counter array is looked up by list id, and the sublist for the paragraph's outline
        // level formats it; a tab at the sublist's left indent can follow the text.
        int[] counters = listCounters.get(header.getListForIndex(entry.getPara().getProps().getListIndexValue().getIndex())
            .getId());
        ParaSubList subList = header.getSubListAt(entry.getPara().getProps().getListIndexValue().getIndex(),
            entry.getPara().getProps().getOutlineLevelValue());
        listText = subList.formatText(counters, true, false);
        TabAttributes pb = new TabAttributes(subList.getIndent().getLeft().intValue());
        listTab = pb;
      }
      if (firstPara) {
        ParaStyle ps = header.getTocStyle(entry.getLevel());
        if (ps != null && (para.getProps().getStyleName() == null || !ps.getDisplayName().equals(
            para.getProps().getStyleName()))) {
          para.getProps().copyFrom(ps.getParaProps());
          para.getProps().setStyleName(ps.getDisplayName());
        }
      } else {
        ParaStyle ps = header.getTocStyle(entry.getLevel());
        // With no TOC style for the level, the new paragraph uses default style 1, or bare
        // defaults if that is missing too.
        if (ps == null) {
          ps = header.getDefaultStyle(1);
          if (ps != null)
            para = new ElementPara(ps.getParaProps());
          else
            para = new ElementPara();
        } else {
          para = new ElementPara(ps.getParaProps());
          para.getProps().setStyleName(ps.getDisplayName());
        }
        para.getProps().copyFrom(para.getProps());
        // grab defaults from the "TOC X" style
        if (tocProps.size() > entry.getLevel() && tocProps.get(entry.getLevel()) != null)
          para.getProps().copyTabs(tocProps.get(entry.getLevel()));
        tempBody.addElement(para);
        ElementChar lchar;
        if (ps == null)
          lchar = new ElementChar();
        else
          lchar = new ElementChar(ps.getCharProps());
        lchar.copyFrom(lchar);
        tempBody.addElement(lchar);
      }
      if (listText != null && listText.length() > 0) {
        // A hanging indent (first line left of the left indent) puts a tab after the list number;
        // otherwise a space follows it.
        boolean tabAfter = para.getProps().getIndent().getFirstLine() < para.getProps().getIndent().getLeft().intValue();
        if (!tabAfter)
          tempBody.addElement(new ElementText(listText + " ")); // no tab after text
        else {
          tempBody.addElement(new ElementText(listText));
          tempBody.addElement(new ElementTab(listTab));
        }
      }
      // The link opened here wraps the text and page number and is closed by the ElementLinkEnd
      // below.
      if (hyperlinks)
        tempBody.addElement(new ElementLink(mark, 1));
      ElementChar lchar = new ElementChar(header.getStyleByName(para.getProps().getStyleName()).getCharProps());
      if (tempBody.getLastElement() instanceof ElementChar) {
        tempBody.getLastTopElement();
      }
      tempBody.addElement(lchar);
      if (pageSeparator == null) {
        tempBody.addElement(new ElementText(entry.getText()));
        if (pageNumbers && pagebreak != null) {
          // The paragraph gets the page-number tab stop only when it has no tabs of its own.
          if (para.getProps().getTabsValue() == null || para.getProps().getTabsValue().getCount() == 0) {
            para.getProps().setTabAttributes
                (new TabAttributes(pagebreak.getPosition(), pagebreak.getAlignment(), pagebreak.getLeader()));
          }
          tempBody.addElement(new ElementTab(pagebreak));
        }
      } else {
        tempBody.addElement(new ElementText(entry.getText() + pageSeparator));
      }
      if (pageNumbers) {
        // Builds "PAGEREF mark" plus " \h" for hyperlinks, with the paragraph's field level as its
        // initial text. setPara then ties it to the source paragraph so applyTabAlignment can
        // match it by reference id.
        ElementFieldPageRef fp = (ElementFieldPageRef) fromElement(header, lastChar, true, "PAGEREF " + mark + (hyperlinks ? " \\h"
            : ""), new ElementText(Integer.toString(entry.getPara().getFieldLevel())))[0];
        fp.setPara(entry.getPara());
        tempBody.addElement(fp);
        tempBody.addElement(new ElementFieldEnd(fp));
      }
      if (hyperlinks)
        tempBody.addElement(new ElementLinkEnd());
      if (!firstPara)
        tempBody.addElement(new ElementParaEnd(para));
      firstPara = false;
    }
  }

  /**
   * Keep a count of where we are at so the numbers are correct.
   *
   * @param header     the document header holding the lists.
   * @param para       the paragraph that might have a list of index value in it.
   * @param currCounts a list that will accumulate the list counters.
   * @param reverse    if true, count this paragraph in the counters.
   */
  private static void updateListCounters(DocHeader header, ElementPara para, Map<Integer, int[]> currCounts,
      boolean reverse) {
    // Keeps one counter array per list id, with a slot for each outline level up to the
    // paragraph's level. With reverse set, the slot for this level ends up advanced by one.
    if (!para.getProps().hasListIndex())
      return;
    ParaListIndex aindex = header.getListIndex(para.getProps().getListIndexValue().getIndex());

    ParaList list = header.getList(aindex.getListNumber());
    Integer listId = list.getId();
    int[] counters = currCounts.get(listId);
    if (counters != null && counters.length > para.getProps().getOutlineLevelValue()) {
      // A shallower paragraph trims the deeper slots, e.g. [3,2] at level 0 becomes [3], then the
      // final increment makes [4].
      if (counters.length > para.getProps().getOutlineLevelValue() + 1) {
        // make counter smaller
        int[] counters2 = new int[para.getProps().getOutlineLevelValue() + 1];
        System.arraycopy(counters, 0, counters2, 0, counters2.length);
        counters = counters2;
        currCounts.put(listId, counters);
      } else {
        // At equal depth, an explicit value in the list index overrides the running count. The
        // minus one cancels the increment at the end, so the value itself is shown.
        if (aindex.hasValueAt(para.getProps().getOutlineLevelValue())) {
          counters[para.getProps().getOutlineLevelValue()] = aindex.valueAt(para.getProps().getOutlineLevelValue());
          if (reverse)
            counters[para.getProps().getOutlineLevelValue()]--;
          currCounts.put(listId, counters);
        }
      }
    } else {
      // A new or deeper array is seeded with explicit index values, else the sublist start value,
      // else 1; existing counts are then copied over the front. A new list starting at 1 gives
      // [1], the decrement makes [0] and the final increment makes [1].
      int[] counters2 = new int[para.getProps().getOutlineLevelValue() + 1];
      for (int i = 0; i < counters2.length; i++) {
        if (aindex.hasValueAt(i))
          counters2[i] = aindex.valueAt(i);
        else {
          if (i < aindex.maxSubListCount(list))
            counters2[i] = aindex.subListAt(i, list).getStartValue().getValue();
          else
            counters2[i] = 1;
        }
      }
      if (counters != null)
        System.arraycopy(counters, 0, counters2, 0, counters.length);
      counters = counters2;
      currCounts.put(listId, counters);
      if (reverse)
        counters[para.getProps().getOutlineLevelValue()]--;
    }
    if (reverse)
      counters[para.getProps().getOutlineLevelValue()]++;
  }

  /**
   * Every "page" gets its own ElementFieldTOC so page adjustments can be made here.
   */
  public void applyTabAlignment(DocHeader header, List<ParaPair> toc) {
    // Starts as the paragraph's horizontal alignment and is replaced by each tab's alignment as
    // tabs are passed.
    char alignment = 'l';
    // Growth of a left-aligned page number that the next tab should give back.
    int offsetLast = 0; // # points we "refunded" because the left-aligned TOC entry was too long
    ElementChar lastChar = null;
    ElementTab currTab = null;

    // walk the chain
    for (Element next = this; next instanceof ElementFieldTOC; next = ((ElementFieldTOC) next).getNextPageBreak()) {
      ElementFieldTOC curr = (ElementFieldTOC) next;
      DocIterator iter = new DocIterator(curr.body);
      while (iter.hasNext()) {
        Element e = iter.nextElement();
        if (e instanceof ElementPara) {
          alignment = ((ElementPara) e).getProps().getHorzAlign().getCode();
          lastChar = null;
          offsetLast = 0;
        } else if (e instanceof ElementTab) {
          ElementTab tab = (ElementTab) e;
          currTab = tab;
          alignment = tab.getAttributes().getAlignment();
          // Applies the refund left by a left-aligned page number that grew.
          if (offsetLast != 0) {
            Diagnostics.trap();
            tab.setWidth(tab.getWidth() - offsetLast);
            offsetLast = 0;
          }
        } else {
          offsetLast = 0;
          if (e instanceof ElementChar) {
            lastChar = (ElementChar) e;
          } else if (e instanceof ElementPosition) {
            currTab = null;
          } else if (e instanceof ElementFieldPageRef) {
            // process page# references
            ElementFieldPageRef pageref = (ElementFieldPageRef) e;
            // Matches on paragraph reference id, which works because buildEntries set the
            // PAGEREF's paragraph.
            for (ParaPair entry : toc) {
              if (entry.getPara().getReferenceId() != pageref.getPara().getReferenceId())
                continue;
              // resize page#
              int currWidth = 0;
              int newWidth = 0;
              // for positioning change, dynamically compute string width
              if (lastChar != null) {
                ElementText pageText = curr.findPageText(pageref);
                if (pageText != null) {
                  currWidth = pageText.getWidth();
                }
              }
              pageref.setValue(entry.getPara().getFieldLevel());
              if (lastChar != null) {
                ElementText pageText = curr.findPageText(pageref);
                if (pageText != null) {
                  FontAttributes fa = header.findFontByName(lastChar.getCharAttributes()
                      .getFontName());
                  try {
                    // Size is half-points over 2, scaled by 20: a half-point size of 24 measured
                    // at 10 gives 200. A measuring failure leaves 0.
                    newWidth = (int) (measurer.measureString(fa
                        .getResolvedName(), lastChar.getHalfPointSize() / 2f, fa
                        .getFamily(), 0, pageText.getText(), true) * 20);
                  } catch (Exception ex) {
                    // no biggie, just means our string size probably won't be right :(
                    Diagnostics.trap();
                    newWidth = 0;
                  }
                  if (newWidth != currWidth) { // reposition accordingly
                    pageText.setWidth(newWidth);
                    int xAfter;
                    // If the page number grows from 200 to 300, right alignment shifts the text
                    // 100 left and shrinks the current tab by 100. Centre shifts by 50, and left
                    // alignment moves nothing but records 100 for the next tab.
                    switch (alignment) {
                      case 'c':
                        Diagnostics.trap();
                        xAfter = offsetLast = (newWidth - currWidth) / 2;
                        break;
                      case 'd':
                      case 'j':
                        // not handled
                        Diagnostics.trap();
                        offsetLast = 0;
                        xAfter = 0;
                        break;
                      case 'r':
                        xAfter = newWidth - currWidth;
                        offsetLast = 0;
                        break;
                      default:
                        xAfter = 0;
                        offsetLast = newWidth - currWidth;
                        break;
                    }
                    pageText.setX(pageText.getX() - xAfter);
                    if (currTab != null)
                      currTab.setWidth(currTab.getWidth() - xAfter);
                  }
                }
              }
              // Only the first matching entry is applied.
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Returns the first text element inside the reference's body, or null if it has none.
   */
  private ElementText findPageText(ElementFieldPageRef pageref) {
    for (Iterator iter = pageref.body.iterator(); iter.hasNext(); ) {
      Element e = (Element) iter.next();
      if (e instanceof ElementText)
        return (ElementText) e;
    }
    return null;
  }

  /**
   * @param header    the document header holding the styles.
   * @param styleName the paragraph style name.
   * @return the outline level of this entry (-1 to skip entry).
   */
  public int levelOf(DocHeader header, String styleName) {
    ParaStyle style;
    // Style selection checks the internal name, then the display name; a style with no mapping
    // falls through to outline selection.
    if ((flags & FLAG_STYLES) != 0) {
      style = header.getStyleOrDefault(styleName, 1);
      Integer level = styleLevels.get(style.getName().toLowerCase());
      if (level == null)
        level = styleLevels.get(style.getDisplayName().toLowerCase());
      if (level != null)
        return level;
      // fall through to heading styles
    }

    if ((flags & FLAG_OUTLINE) != 0) {
      style = header.getStyleOrDefault(styleName, 1);
      int level = style.getHeadingLevel();
      // Follows next-style links until a heading level appears, a style links to itself, or the
      // link is empty. The level counts only when it lies inside the range.
      while (level == -1 && style.getNextStyleName() != null && style.getNextStyleName().length() > 0) {
        ParaStyle nextStyle = header.getStyleOrDefault(style.getNextStyleName(), 1);
        if (nextStyle == style)
          break;
        style = nextStyle;
        level = style.getHeadingLevel();
      }
      if (minLevel <= level && level <= maxLevel)
        return level;
    }
    if ((flags & FLAG_LEVELS) != 0) {
      AssertException._assert(false);
    }

    // -1 tells callers to leave the paragraph out of the TOC.
    return -1;
  }

  /**
   * @return the name to use in queries.
   */
  @Override
  public String queryableName() {
    return "fieldtoc";
  }

  @Override
  public String toString() {
    return "field-toc{" + super.toString() + "}";
  }

  /**
   * Each property left null in source keeps the field's default.
   */
  public ElementFieldTOC(MappedTextProps source) {
    super(source);

    if (source.mapIndex != null)
      flags = source.mapIndex;
    if (source.mapLength != null)
      minLevel = source.mapLength;
    if (source.mapCount != null)
      maxLevel = source.mapCount;
    if (source.mapFlag != null)
      hyperlinks = source.mapFlag;
    if (source.map != null)
      styleLevels = source.map;
    if (source.mapName != null)
      pageSeparator = source.mapName;
    if (source.mapEnabled != null)
      pageNumbers = source.mapEnabled;
  }

  /**
   * Create/return an exact duplicate.
   *
   * @param offset the starting offset.
   * @param newStart the new starting offset.
   * @return the duplicate.
   */
  @Override
  public Element duplicate(int offset, int newStart) {
    return copyWithOffset(offset, newStart);
  }

  /**
   * A table-of-contents entry.
   */
  public static class ParaPair {
    /**
     * Compared against minLevel..maxLevel in buildEntries to decide inclusion.
     */
    private int level; // level in the table-of-contents
    private ElementPara para;
    private ElementMark mark;
    private String text;

    public ParaPair(int level, ElementPara para, ElementMark mark, String text) {
      this.level = level;
      this.para = para;
      this.mark = mark;
      this.text = text;
    }

    public int getLevel() {
      return level;
    }

    public ElementPara getPara() {
      return para;
    }

    public ElementMark getMark() {
      return mark;
    }

    public String getText() {
      return text;
    }
  }


}
