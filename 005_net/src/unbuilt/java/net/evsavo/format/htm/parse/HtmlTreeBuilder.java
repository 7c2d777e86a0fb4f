package net.evsavo.format.htm.parse;

import java.util.ArrayList;
import java.util.Stack;

import net.evsavo.env.Checks;

/**
 * Builds a tree of HTML elements from the tokenizer output.
 */
class HtmlTreeBuilder {
    private HtmlRootTag root;
    /**
     * Open div tags, innermost on top: pushed when a div opens, popped when a matching div close
     * arrives.
     */
    private Stack openDivs = new Stack();
    /**
     * True once non-blank text has been added since the last div opened; the next div then needs a
     * new line before it.
     */
    private boolean textSeen = false;
    /**
     * False right after a div closes, until the next non-blank text has been marked to start on a
     * new line.
     */
    private boolean divCloseHandled = true;

    public HtmlTreeBuilder(HtmlTokenizer tokenizer) {
        buildTree(tokenizer);
    }

    //
    // Return true if it's legal to render on the same line as the previous renderable item.
    // This is supposed to simulate inline logic.
    //
    public boolean canRenderInline() {
        if (openDivs.empty())
            return true;

        HtmlDivOpenTag openDiv = (HtmlDivOpenTag)openDivs.peek();
        // Only the innermost open div is consulted.
        if (openDiv.isNewLineBefore() && !openDiv.isNewLineBeforeAccountedFor()) // new line is NOT ok until accounted for
           return false;

        return true;
    }

    public HtmlOpenTag getRoot() {
        return root;
    }

    private void buildTree(HtmlTokenizer tokenizer) {
		try
		{
	        // The root comes from the same tag factory as every other tag; failing to create it is
	        // an internal error, not bad input.
	        root = (HtmlRootTag)HtmlTag.CreateTag("root")[0];
		}
		catch (HtmlParseException ex) {
	        throw new RuntimeException("Internal error creating root element in HtmlParser.");
		}

        HtmlOpenTag currentOpenTag = root;
        // -1 so that top-level elements get nesting level 0.
        root.setNestingLevel(-1);

        ArrayList list = tokenizer.getElements();

        for (int i = 0; i < list.size(); i++) {
            HtmlElement element = (HtmlElement) list.get(i);

            if (element instanceof HtmlTag) {
                // Inside an excluded tag, open tags never become the current tag, so nothing nests
                // below them.
                if (element instanceof HtmlOpenTag && !(currentOpenTag instanceof HtmlExcludedOpenTag)) {
                    currentOpenTag.addElement(element);
                    ((HtmlTag) element).setNestingLevel(currentOpenTag.getNestingLevel() + 1);

                    currentOpenTag = (HtmlOpenTag) element;
                    if (element instanceof HtmlDivOpenTag) {
                        ((HtmlDivOpenTag)element).setNewLineBefore(textSeen);
                        textSeen = false;
                        openDivs.push(element);
                    }
                    else
                    if (element instanceof HtmlParaOpenTag) {
                        // A paragraph inside a div that still owes its leading new line supplies
                        // that break itself.
                        if (!canRenderInline())
                            ((HtmlDivOpenTag)openDivs.peek()).setNewLineBeforeAccountedFor(true);
                    }
                    else
                    if (element instanceof HtmlTableCellOpenTag) {  // put background color in cell itself (based on enclosing row)
                        HtmlOpenTag parent = element.getParentTag();
                        if (parent instanceof HtmlTableRowOpenTag) {
                             // The row's bgcolor wins over the table's. The copy is appended, and
                             // a name lookup returns the first match, so a bgcolor on the cell
                             // itself still wins.
                             HtmlTagAttribute bAttr = parent.getAttribute("bgcolor");
                             if (bAttr != null)
                                 ((HtmlTableCellOpenTag) element).getAttributes().cheatAddAttribute(bAttr); // found it!
                             else {   // try to get it from the table
                                 HtmlOpenTag parent2 = parent.getParentTag();
                                 if (parent2 instanceof HtmlTableOpenTag) {
                                     HtmlTagAttribute bAttr2 = parent2.getAttribute("bgcolor");
                                     if (bAttr2 != null)
                                         ((HtmlTableCellOpenTag) element).getAttributes().cheatAddAttribute(bAttr2);  // found it!
                                 }
                             }
                        }
                    }
                } else if (element instanceof HtmlCloseTag) {
                    HtmlCloseTag closeTag = (HtmlCloseTag) element;

                    // A close tag at root level pops nothing; it is simply added to the root.
                    if (currentOpenTag != root) {
                        // see if it matches
                        boolean match = closeTag.getTagName().equalsIgnoreCase(currentOpenTag.getTagName());
                        // Names match ignoring case.
                        if (match) {
                            closeTag.setOpenTag(currentOpenTag);

                            if (closeTag instanceof HtmlDivCloseTag && openDivs.empty())
								Checks.check();
                            // openDivs is popped only for a matching div close; divCloseHandled
                            // then makes the next text start on a new line.
                            if (closeTag instanceof HtmlDivCloseTag && !openDivs.empty()) {
                                openDivs.pop();
                                divCloseHandled = false;
                            }
                        }

                        if (currentOpenTag instanceof HtmlExcludedOpenTag) {
                            if (match) // if we have an exact match, we close and get out
                                currentOpenTag = currentOpenTag.getParentTag();
                            // if no exact match we stay inside the excluded tag
                        } else  // pop it anyway to account for sloppy html!
                            currentOpenTag = currentOpenTag.getParentTag();
                    }

                    // The close tag goes into whatever tag is current after the pop, normally as a
                    // sibling of the open tag it closes.
                    currentOpenTag.addElement(element);
                    ((HtmlTag) element).setNestingLevel(currentOpenTag.getNestingLevel() + 1);
                } else if (element instanceof HtmlSelfContainedTag) {
                    currentOpenTag.addElement(element);
                    ((HtmlTag) element).setNestingLevel(currentOpenTag.getNestingLevel() + 1);
                }
            } else {
                HtmlTextElement textElement = (HtmlTextElement) element;
                String s = textElement.getText();
                // Blank text is dropped and does not count as text seen.
                if (s != null && !s.trim().equals("")) {
                    currentOpenTag.addElement(element);
                    textSeen = true; // a following div starts on a new line

                    // The first text inside a div that owes a new line takes the break; later text
                    // in that div stays inline.
                    if (!canRenderInline()) {
                        element.setIsRenderOnNewLine(true); // mark so non-text will know there is preceding text to render left of
                        ((HtmlDivOpenTag)openDivs.peek()).setNewLineBeforeAccountedFor(true);
                    }
                    else
                    if (!divCloseHandled) {
                        element.setIsRenderOnNewLine(true); // mark so non-text will know there is preceding text to render left of
                        divCloseHandled = true;
                    }
                }
            }
        }

        if (hasDocRootOrBody()) {   // drop loose text that sits outside &lt;html&gt; and &lt;body&gt;.
            for (int i = 0; i < root.getNumChildren(); i++) {
                if (root.getChild(i) instanceof HtmlTextElement)
                    root.removeElement(i);
            }
        }
    }

    // true if the root holds an &lt;html&gt; or &lt;body&gt; tag
    private boolean hasDocRootOrBody()
    {
        for (int i = 0; i < root.getNumChildren(); i++) {
            HtmlElement e = root.getChild(i);
            if (e instanceof HtmlDocRootOpenTag || e instanceof HtmlBodyOpenTag)
                return true;
        }

        return false;
    }
}
