package app.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.BodyIterator;
import net.evsavo.document.BodyLevel;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;

/**
 * Manages footnotes. This handles the movement of footnotes to pages, and
 * managing footnote related breaks.
 */
class FootnoteManager {
  /**
   * The layout context.
   */
  private LayoutContext context;

  /**
   * The height, in POINTS, of all footnotes accumulated. The footnotes themselves are in 'add'.
   */
  private int footnoteHeight;

  /**
   * The "add" list contains FootInfo instances, so that the footnote information
   * does not need to be recalculated.
   */
  private ArrayList add;

  /**
   * Create a footnote manager.
   *
   * @param context The context for this manager (contains the document).
   */
  public FootnoteManager(LayoutContext context) {
    this.context = context;
    this.footnoteHeight = 0;
    this.add = new ArrayList();
  }

  /**
   * Apply the result of a break. The eb object is reused.
   *
   * @param body The dest body.
   * @param position The current page state.
   * @param eb     The break element.
   * @throws IOException
   * @throws OutputLimitationException
   */
  public void applyBreak(BodyIterator body, PagePosition position, ElementBreak eb) throws IOException, OutputLimitationException {

    // Only breaks 1 and 6 are handled; any other break just passes a checkpoint.
    if (!(eb.getBreak() == 1 || eb.getBreak() == 6)) {
      Checks.checkpoint();
      return;
    }
    if (eb.getBreak() == 6) {
      position.hadPageBreak = true;
    }

    switch (eb.getBreak()) {
      case 1:
        // While a break is pending, eb is left untouched.
        if (context.getPendingBreak() != -1) {
          Checks.checkpoint();
          return;
        }
        eb.setStatus((byte) 1);
        BodyLevel col = body.currentLevel();
        // When the level holds a char followed by a type 2 break and the iterator sits just past
        // them, eb's settings move onto that break and the current element is removed.
        if (col.previousIndex() == 2
            && col.getBody().first() instanceof ElementChar
            && (col.getBody().get(1) instanceof ElementBreak)) {
          Checks.checkpoint();
          ElementBreak edb = (ElementBreak) col.getBody().get(1);
          if (edb.getBreak() == 2) {
            Checks.checkpoint();
            edb.assign(eb);
            col.remove();
            return;
          }
        }
        break;
      case 6:
        // Saves the current column's position before the page break.
        position.savedPositions[position.columnIndex] = position.currentPosition;// save position.
        eb.setStatus((byte) 1);
        // A leading type 5 break takes on eb's settings.
        if (body.getElement(0) instanceof ElementBreak) {
          ElementBreak ebD = (ElementBreak) body.getElement(0);
          if (ebD.getBreak() == 5) {
            Checks.checkpoint();
            ebD.assign(eb);
          }
        }
        break;
    }
  }

  public void initSection(StoryLayout layout) {
    layout.position.atTop = true;
    layout.position.left = layout.position.x = layout.section.getMarginLeft().getValue();
    layout.position.right = layout.section.getPaperWidth().getValue() - layout.section.getMarginRight().getValue();
    layout.position.top = 0;
    layout.position.bottom = layout.pageSection.getPaperHeight().getValue();
  }

  /**
   * Check if the given footnote will fit on the current page and if so add it to the list.
   *
   * @param footnoteRef The reference to the footnote to add.
   * @return true if the footnote fits, false if it won't fit.
   */
  public boolean addFootnote(BodyIterator body, StoryLayout layout,
                             ElementFootnoteReference footnoteRef) {
    ArrayList footInfo = new ArrayList();
    int footnoteExtra = 0;

    // If we haven't added the separator yet, get it.
    if (add.size() == 0) {
      int separatorIx = layout.section.getFootnotes().getSeparatorId(context.getDocument());
      ElementFootnote separator =
          context.getDocument().getFootnote(separatorIx).duplicate(3, 3);
      RectangleInt rct = separator.getElementBody().measure(null, 0, false);
      footnoteExtra += rct.height;
      footInfo.add(new FootInfo(separator, rct.height));
    }

    ElementFootnote footnote = context.getDocument().getFootnote(footnoteRef.getId());

    // Layout the footnote.
    RectangleInt rct = footnote.getElementBody().measure(null, 0, false);
    footnoteExtra += rct.height;
    footInfo.add(new FootInfo(footnote, rct.height));

    // The fit check covers all waiting footnotes plus the new one; on failure nothing is recorded,
    // so the separator is measured again on the next attempt.
    if (!layout.position.fits(body.getY() + footnoteHeight + footnoteExtra)) {
      return false;
    }

    add.addAll(footInfo);
    footnoteHeight += footnoteExtra;
    layout.position.footnoteHeight = footnoteHeight;
    return true;
  }

  /**
   * Handle a PdfBreak. This applies the pdf break, if possible.
   *
   * @param body The destination body.
   * @param pdfBreak  The PdfBreak to apply.
   * @return True if the break was applied, false if it must be applied when the footnotes are flushed.
   */
  public boolean handlePdfBreak(BodyIterator body, StoryLayout layout, ElementPdf pdfBreak)
      throws IOException, OutputLimitationException, TagException {

    // A pdf break is only valid at the top of the body; anywhere else it raises TagException 15.
    if (!body.isAtTop()) {
      throw new TagException(15, pdfBreak.toString(), pdfBreak.getTag());
    }

    pdfBreak.setStatus((byte) 1);

    // A type 2 break is appended so the pdf page follows the footnotes on the current page.
    if (!layout.position.atTop) {
      // append so the pdf page is created after the footnotes.
      body.append(new ElementBreak(2));
      return true;
    }
    else {
      // pdf will be appended when the footnotes are applied (last).
      return false;
    }
  }

  /**
   * Reset the flushFootnotes variables.
   */
  public void reset() {
    add.clear();
    footnoteHeight = 0;
  }

  /**
   * Flush the footnotes which are waiting for the next page break.
   * @param body The body to flush to.
   * @param ix  The index in the body to continue from.
   * @param position The current page state.
   * @param appendFootnotes true to append the footnote block, false to insert it.
   */
  public void flushFootnotes(BodyIterator body, int ix, PagePosition position, boolean appendFootnotes) {

    if (add.size() == 0) {
      return;
    }

    // The first waiting footnote is always added. Later ones are added only if they are
    // referenced again before the scan stops; the rest stay in add.
    ArrayList toAdd = new ArrayList();
    toAdd.add(add.get(0));
    int previousHeight = footnoteHeight;
    // footnoteHeight restarts from a fresh measurement of the first waiting entry.
    footnoteHeight = ((FootInfo) add.get(0)).footnote.getElementBody().measure(null, 0, false).height;
    add.remove(0);

    // Scans the top-level body from ix to its end, stopping at any break other than 6 or 5.
    BodyIterator si = new BodyIterator(body.getLevel(0).getBody(), ix, Integer.MAX_VALUE);
    while (si.hasNext()) {
      Element elem = si.next();
      if (elem instanceof ElementBreak && (((ElementBreak) elem).getBreak() != 6 &&
          ((ElementBreak) elem).getBreak() != 5)) {
        break;
      }
      if (elem instanceof ElementFootnoteReference) {
        ElementFootnoteReference footnoteRef = (ElementFootnoteReference) elem;
        ElementFootnote footnote = context.getDocument().getFootnote(footnoteRef.getId());
        for (int j = 0; j < add.size(); j++) {
          // Only the first waiting entry with a matching reference id is taken, and it is removed
          // from add so a later reference cannot add it twice.
          if (((FootInfo) add.get(j)).footnote.getReferenceId() == footnote.getReferenceId()) {
            toAdd.add(add.get(j));
            RectangleInt rct = ((FootInfo) add.get(j)).footnote.getElementBody().measure(null, 0, false);
            footnoteHeight += rct.height;
            add.remove(j);
            break;
          }
        }
      }
    }

    // If nothing else matched, the first entry and footnoteHeight are put back and the method returns.
    if (toAdd.size() == 1) {
      add.add(0, toAdd.get(0));
      footnoteHeight = previousHeight;
      return;
    }
    add = toAdd;
    // E.g. bottom 720 and height 100 start shiftAmount at 620; each footnote is shifted by the
    // negative of the running value, which then grows by that footnote's height, so it becomes 650
    // after a 30-point separator.
    int shiftAmount = position.bottom - footnoteHeight;
    ElementFootnoteBlock overlay = new ElementFootnoteBlock();
    for (FootInfo footInfo : (ArrayList<FootInfo>) add) {
      footInfo.footnote.getElementBody().shift(-shiftAmount, false);
      overlay.getElementBody().add(footInfo.footnote);
      shiftAmount += footInfo.height;
    }

    // appendFootnotes selects add at the end of the level or insert.
    if (appendFootnotes) {
      body.getLevel(0).add(overlay);
    }
    else {
      body.getLevel(0).insert(overlay);
    }

    // Clears add and footnoteHeight once the block is placed.
    reset();
  }

  /**
   * Store the info about the footnote so we don't have to recalculate it later.
   */
  private static class FootInfo {
    ElementFootnote footnote;

    int height;    // in points.

    private FootInfo(ElementFootnote footnote, int height) {
      this.footnote = footnote;
      this.height = height;
    }
  }

}
