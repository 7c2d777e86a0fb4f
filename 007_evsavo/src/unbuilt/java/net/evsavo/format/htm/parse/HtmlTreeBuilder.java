/*
 * Builds a tag tree from the tokenizer's flat element list in one pass, keeping a current parent.
 * Open tags become children of it and then the new parent; end tags move back up one level and are
 * stored beside their open tag; empty tags and text are added in place. Alongside the tree it
 * tracks open divs and recent text, to mark text nodes that need a line break before them. It also
 * prunes tables without rows and rows without cells, fixes rowspans above a pruned row, and copies
 * row or table background colors onto cells.
 */
package net.evsavo.format.htm.parse;

import java.util.ArrayList;
import java.util.Stack;

import net.evsavo.env.Diagnostics;

class HtmlTreeBuilder {
    /**
     * Given depth -1 so its direct children sit at depth 0; set once in buildTree and returned by
     * getRoot.
     */
    private RootTag root;
    /**
     * Last stored text node; any whitespace-only text that follows it survives only as one extra
     * trailing space on this node.
     */
    private TextNode lastText;
    /**
     * Open DivTag instances, innermost on top; each is pushed when its div opens and popped by a
     * matching div end tag.
     */
    private Stack openDivs = new Stack();
    /**
     * Set by each stored text node and used up by the next div that opens, which records it as
     * startsOnNewLine.
     */
    private boolean pendingNewLine = false;
    /**
     * Set false when a div closes; the next text that can be added then gets a line break before
     * it and sets this back to true.
     */
    private boolean atLineStart = true;

    public HtmlTreeBuilder(HtmlTokenizer tokenizer) {
        // The whole tree is built here, so getRoot is ready as soon as the constructor returns.
        buildTree(tokenizer);
    }

    /**
     * Returns false only while the innermost open div began after earlier text and its leading
     * line break is not yet placed; outside any div it returns true.
     */
    public boolean canAddText() {
        if (openDivs.empty())
            return true; // not inside a div...
        DivTag div = (DivTag)openDivs.peek();
        if (div.isStartsOnNewLine() && !div.isLineBreakHandled())
            return false; // we need to insert a line break before we can insert any more text
        return true;
    }

    public ContainerTag getRoot() { return root; }

    private void buildTree(HtmlTokenizer tokenizer) {
        // Create the root tag.
        try {
            // create returns an array; element 0 is taken as the RootTag.
            root = (RootTag)HtmlTag2.create("root")[0];
        }
        catch (HtmlParseException ex) {
            // We shouldn't get here since we're creating standard tags.
            throw new RuntimeException("Internal error creating root element in HtmlParser.");
        }

        // Build tree of tags.
        ContainerTag curParentTag = root;
        root.setDepth(-1);
        ArrayList the_htElems = tokenizer.getElements();
        for (int elemInd = 0; elemInd < the_htElems.size(); elemInd++) {
            HtmlElement curHtmlElem = (HtmlElement)the_htElems.get(elemInd);
            if (curHtmlElem instanceof HtmlTag2) {
                // Under an IgnoredTag, open tags never become the current parent, so the parent
                // stays on the ignored tag until a matching end tag arrives.
                if ((curHtmlElem instanceof ContainerTag) && !(curParentTag instanceof IgnoredTag)) {
                    // Process an open tag.
                    curParentTag.addChild(curHtmlElem);
                    ((HtmlTag2)curHtmlElem).setDepth(curParentTag.getDepth() + 1);
                    curParentTag = (ContainerTag)curHtmlElem;
                    // A div opened after stored text starts on a new line. The flag is used up, so
                    // a div nested right inside it does not also get one.
                    if (curHtmlElem instanceof DivTag) { // save div tag record
                        ((DivTag) curHtmlElem).setStartsOnNewLine(pendingNewLine);
                        pendingNewLine = false;
                        openDivs.push(curHtmlElem);
                    }
                    else if (curHtmlElem instanceof ParagraphTag) {
                        // A paragraph inside a div that is waiting for its line break counts as
                        // that break, so text inside the paragraph is not marked again.
                        if (!canAddText()) { // we need to insert a line break before we can insert any more text
                            ((DivTag) openDivs.peek()).setLineBreakHandled(true);
                        }
                    }
                    else if (curHtmlElem instanceof CellTag)
                        applyCellBackground((CellTag)curHtmlElem);
                }
                else if (curHtmlElem instanceof HtmlElementTag) {
                    // Process an end tag.
                    HtmlElementTag closeTag = (HtmlElementTag)curHtmlElem;
                    // If we're at root, the HTML document doesn't contain a valid <html>
                    // tag, but <body> or something else. So just ignore closing tags if
                    // we're at root.
                    if (curParentTag != root) {
                        // If the open tag isn't a close-tag-pair for this tag, this is an
                        // invalid HTML statement, but it is common to omit *optional* end
                        // tags, such as <td> and <tr> tags.
                        boolean areTagPair = closeTag.getTagName().equalsIgnoreCase(curParentTag.getTagName());
                        // Names are compared without regard to case. A mismatched end tag still
                        // moves up one level unless the parent is an IgnoredTag: with a td open
                        // inside a tr, </tr> leaves the td but is stored inside the tr, which
                        // stays open.
                        if (areTagPair) {
                            // Move up a level in the tag tree.
                            closeTag.setOpenTag(curParentTag);

                            // If we have an empty table tag, remove it.
                            if ((closeTag instanceof TableNode) && !hasRows((TableElement)curParentTag)) {
                                // The table being closed is its parent's last child, since
                                // everything after its open tag went inside it. Its end tag is
                                // still added to the grandparent below.
                                curParentTag.getParent().removeChild(curParentTag.getParent().getChildCount() - 1);
                            }

                            // If we have an empty table row tag, adjust the row span.
                            if ((closeTag instanceof TableRowTag) && !hasCells((TableRowElement)curParentTag)) {
                                // Example: if the previous row holds a cell with rowspan 3 and the
                                // row now closing has no cells, the row is removed and that cell's
                                // rowspan becomes 2.
                                adjustRowSpans((TableRowElement)curParentTag);
                            }

                            if ((closeTag instanceof DivEndTag) && openDivs.empty()) {
                              Diagnostics.trap();
                            }

                            if ((closeTag instanceof DivEndTag) && !openDivs.empty()) { // remove record of div
                                // After a div closes the output is mid-line, so the next text
                                // outside a waiting div gets a line break.
                                openDivs.pop();
                                atLineStart = false;
                            }
                        }

                        // An ignored tag is only left by its matching end tag.
                        if (curParentTag instanceof IgnoredTag) {
                            if (areTagPair)
                                curParentTag = curParentTag.getParent();
                        }
                        else
                            curParentTag = curParentTag.getParent();
                    }
                    // Add this end tag to the new parent.
                    curParentTag.addChild(curHtmlElem);
                    ((HtmlTag2)curHtmlElem).setDepth(curParentTag.getDepth() + 1);
                }
                else if (curHtmlElem instanceof EmptyTag) {
                    // Empty tags never become a parent; the current parent is unchanged.
                    curParentTag.addChild(curHtmlElem);
                    ((HtmlTag2)curHtmlElem).setDepth(curParentTag.getDepth() + 1);
                }
            }
            else { // text element
                String text = ((TextNode)curHtmlElem).getText();
                // Whitespace-only text is never stored. Each such token adds one space to the last
                // stored text, and nothing happens if no text came before it.
                if (text == null || text.trim().equals("")) { // empty text? don't store...just add space to last
                    if (text.trim().equals("") && (lastText != null)) // if whitespace, make sure we insert a white space
                        lastText.setText(lastText.getText() + " ");
                    continue;
                }
                // if we're inside a div before we did another insertion and have added some div text (thus making pending new-line), insert a new line
                lastText = ((TextNode)curHtmlElem);
                curParentTag.addChild(curHtmlElem);
                // Any stored text makes the next div that opens start on a new line.
                pendingNewLine = true;
                // Example: in 'a<div>b</div>c', a gets no break; b gets one because its div opened
                // after a; c gets one because the div closed, which sets atLineStart back to true.
                if (!canAddText()) { // if not at start of div, insert a new line if we have pending
                    curHtmlElem.setNewLineBefore(true);
                    ((DivTag) openDivs.peek()).setLineBreakHandled(true);
                    // we need to insert a line break before we can insert any more text
                }
                else {     // if pending new-line and not added any text at top level, insert a new line
                    // Outside a waiting div, a break is added only once after a div closes;
                    // further text on that line gets none.
                    if (!atLineStart) {
                        curHtmlElem.setNewLineBefore(true);
                        atLineStart = true;
                    }
                }
            }
       }

        // remove any text nodes at root level (browser should probably move them to top or body, but doesn't really matter)
        if (hasHtmlRoot()) {
            // Text directly under the root is removed only when the root also holds an html or
            // body tag; without one, that text is the content and stays.
            for (int i = 0; i < root.getChildCount(); i++) {
                HtmlElement elem = root.getChild(i);
                if (elem instanceof TextNode)
                    root.removeChild(i);
            }
        }
    }

    /**
     * Copies the row's bgcolor attribute onto the cell, or the table's when the row has none. The
     * same Attribute object is appended without checking the cell's own attributes, and nothing is
     * copied when the cell's parent is not a row.
     */
    private void applyCellBackground(CellTag tableCellTag) {
        // Propagate color from row or table to cell.
        ContainerTag parentTag = tableCellTag.getParent();
        if (parentTag instanceof TableRowElement) {
            Attribute tagAttr = parentTag.getAttribute("bgcolor");
            if (tagAttr != null) {
                tableCellTag.getAttributes().add(tagAttr);
            }
            else {
                parentTag = parentTag.getParent();
                // The table's color is used only when the row's parent is a TableElement.
                if (parentTag instanceof TableElement) {
                    tagAttr = parentTag.getAttribute("bgcolor");
                    if (tagAttr != null) {
                        tableCellTag.getAttributes().add(tagAttr);
                    }
                }
            }
        }
    }

    /**
     * Returns whether the HTML contains a <html> or <body> tag.
     * @return true if the HTML contains a <html> or <body> tag, false otherwise.
     */
    private boolean hasHtmlRoot()
    {
        // Only direct children of the root are checked; an html tag nested deeper does not count.
        for (int i = 0; i < root.getChildCount(); i++) {
            HtmlElement elem = root.getChild(i);
            if ((elem instanceof HtmlTag) || (elem instanceof BodyOpenTag))
               return true;
        }
        return false;
    }

    /**
     * Returns whether the table contains any rows.
     * @param tableTag The table tag to test.
     * @return true if the table contains any valid rows, or false otherwise.
     */
    private boolean hasRows(TableElement tableTag) {
        boolean hasRow = false;
        for (int i = 0; i < tableTag.getChildCount(); i++) {
            HtmlElement tag = tableTag.getChild(i);
            // Text nodes and end tags inside the table do not count as rows.
            if (tag instanceof TableRowElement) {
                hasRow = true;
                break;
            }
        }
        return hasRow;
    }

    /**
     * Returns whether the row contains any cells.
     * @param rowTag The table row tag to test.
     * @return true if the row contains any valid cells, or false otherwise.
     */
    private boolean hasCells(TableRowElement rowTag) {
        boolean hasCell = false;
        for (int i = 0; i < rowTag.getChildCount(); i++) {
            if (rowTag.getChild(i) instanceof CellTag) {
                hasCell = true;
                break;
            }
        }
        return hasCell;
    }

    /**
     * Removes an empty row from its table and adjusts the row span of cells
     * in the previous row.
     * @param rowTag The empty table row to remove.
     */
    private void adjustRowSpans(TableRowElement rowTag) {
        // Remove the empty row, then move to the previous row and adjust
        // its rowspan attributes.
        ContainerTag tableTag = rowTag.getParent();
        // The empty row is the table's last child here, because the row's own end tag has not yet
        // been added.
        tableTag.removeChild(tableTag.getChildCount() - 1);

        if (tableTag.getChildCount() > 0) {
            // After the removal the last child may be the previous row itself or its end tag; for
            // an end tag, its open tag is followed to reach the row.
            HtmlElement lastChild = tableTag.getChild(tableTag.getChildCount() - 1);
            ContainerTag lastChildOpen = null;
            if (lastChild instanceof ContainerTag)
                lastChildOpen = (ContainerTag)lastChild;
            else if (lastChild instanceof HtmlElementTag)
                lastChildOpen = ((HtmlElementTag) lastChild).getOpenTag();
            if ((lastChildOpen == null) || !(lastChildOpen instanceof TableRowElement))
                return;
            // Adjust attributes.
            for (int rowChildInd = 0; rowChildInd < lastChildOpen.getChildCount(); rowChildInd++) {
                HtmlElement rowChild = lastChildOpen.getChild(rowChildInd);
                if (rowChild instanceof CellTag) {
                    CellTag rowCell = (CellTag)rowChild;
                    Attribute tagAttr = rowCell.getAttribute("rowspan");
                    if ((tagAttr != null) && (tagAttr instanceof RowspanAttribute)) {
                        RowspanAttribute rowspanAttr = (RowspanAttribute)tagAttr;
                        int spanval = rowspanAttr.getValue();
                        // Only spans of 2 or more are reduced, so a span never drops below 1.
                        if (spanval >= 2)
                            rowspanAttr.setValue(spanval - 1);
                    }
                }
            }
        }
    }

}
