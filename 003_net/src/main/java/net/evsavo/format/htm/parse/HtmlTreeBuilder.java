package net.evsavo.format.htm.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import net.evsavo.env.DebugTrace;

/**
 * Turns the tokenizer's flat element list into a tree under a root tag, and marks text that must
 * start on a new line after a div boundary.
 */
class HtmlTreeBuilder {
    private HtmlRootTag root;
    private Stack divStack = new Stack();
    /**
     * Set when non-blank text is added. The next div open takes it as its newline-before flag and
     * clears it.
     */
    private boolean pendingText = false;
    /**
     * Cleared when a div closes. The next non-blank text then renders on a new line and sets it
     * back.
     */
    private boolean empty = true;
    /**
     * The tags that stay inside a line: whitespace after one of their end tags is a space.
     */
    private static final List INLINE_TAGS = Arrays.asList(new String[]{"a", "abbr", "acronym", "b", "big", "cite", "code",
            "dfn", "em", "font", "i", "kbd", "q", "s", "samp", "small", "span", "strike", "strong", "sub", "sup", "tt", "u"});

    public HtmlTreeBuilder(HtmlTokenizer tokenizer) {
        buildTree(tokenizer);
    }

    /**
     * False only while the innermost open div needs a newline before it that no paragraph or text
     * has supplied yet.
     */
    public boolean isNewLineSettled() {
        if (divStack.empty()) {
            return true;
        }

        HtmlDivOpenTag topDiv = (HtmlDivOpenTag) divStack.peek();
        if (topDiv.isNewLineBefore() && (!topDiv.isNewLineBeforeAccountedFor()))
            return false;

        return true;
    }

    public HtmlOpenTag getRoot() {
        return root;
    }

    private void buildTree(HtmlTokenizer content) {
        // Create a root tag for the tree.
        HtmlOpenTag parent;   // last open tag; new elements are added to it.
        try {
            HtmlTag[] tags = HtmlTag.CreateTag("root");
            root = (HtmlRootTag) tags[0];
            parent = root;
        } catch (HtmlParseException internalError) {
            // Creating the root tag is not expected to fail, so a failure is rethrown unchecked.
            throw new RuntimeException(
                    "Internal error creating root element in HtmlParser.");
        }

        // the root sits one level above its children.
        root.setNestingLevel(-1);

        // take our flat list of elements and organise it into a tree structure.
        ArrayList l = content.getElements();
        for (int index = 0; index < l.size(); index++) {
            HtmlElement node = (HtmlElement) l.get(index);
            if (node instanceof HtmlTag) {
                // An open tag met inside an excluded tag never becomes a new parent.
                if ((node instanceof HtmlOpenTag) && (!(parent instanceof HtmlExcludedOpenTag))) {
                    parent.addElement(node);
                    ((HtmlTag) node).setNestingLevel(parent
                            .getNestingLevel() + 1);
                    parent = (HtmlOpenTag) node;
                    if (node instanceof HtmlDivOpenTag) {
                        ((HtmlDivOpenTag) node).setNewLineBefore(pendingText);
                        pendingText = false;
                        divStack.push(node);
                    } else if (node instanceof HtmlParaOpenTag) {
                        // A paragraph opening inside such a div supplies the line break itself, so
                        // the div's newline is marked as handled.
                        if (!isNewLineSettled()) {
                            ((HtmlDivOpenTag) divStack.peek()).setNewLineBeforeAccountedFor(true);
                        }
                    } else if (node instanceof HtmlTableCellOpenTag) {
                        // a cell takes the bgcolor of its row, or else of its table.
                        HtmlOpenTag p2 = node.getParentTag();
                        // bgcolor comes from the row when the cell's direct parent is a row,
                        // otherwise from the table above that row. The row's value wins.
                        if (p2 instanceof HtmlTableRowOpenTag) {
                            HtmlTagAttribute attr = p2
                                    .getAttribute("bgcolor");
                            if (attr != null)
                                ((HtmlTableCellOpenTag) node)
                                        .getAttributes()
                                        .cheatAddAttribute(attr);
                            else {
                                HtmlOpenTag p3 = p2
                                        .getParentTag();
                                if (p3 instanceof HtmlTableOpenTag) {
                                    attr = p3
                                            .getAttribute("bgcolor");
                                    if (attr != null)
                                        ((HtmlTableCellOpenTag) node)
                                                .getAttributes()
                                                .cheatAddAttribute(attr);
                                }
                            }
                        }
                    }
                } else if (node instanceof HtmlCloseTag) {
                    HtmlCloseTag closeTag = (HtmlCloseTag) node;
                    // At root level a close tag moves nothing and is simply added to root.
                    if (parent != root) {
                        // a close tag that does not match still closes the current parent, unless that parent is an excluded tag.
                        boolean clean = closeTag.getTagName().equalsIgnoreCase(parent.getTagName());
                        if (clean) {
                            closeTag.setOpenTag(parent); // this close tag belongs to this open tag!
                            if (closeTag instanceof HtmlDivCloseTag) {
                                // A matching div close with no div on the stack is only traced.
                                if (divStack.empty()) {
                                    DebugTrace.trace();
                                }
                            }
                            if (closeTag instanceof HtmlDivCloseTag) {
                                if (!divStack.empty()) {
                                    divStack.pop();
                                    this.empty = false;
                                }
                            }
                        }

                        if (parent instanceof HtmlExcludedOpenTag) { // only closed by its own close tag.
                            if (clean)
                                parent = parent.getParentTag();
                        } else {    // for general case just pop up a level.
                            parent = parent.getParentTag();
                        }
                    }
                    // The close tag is added after moving up, so it sits at the same nesting level
                    // as the tag it closes.
                    parent.addElement(node);
                    ((HtmlTag) node).setNestingLevel(parent.getNestingLevel() + 1);
                } else if (node instanceof HtmlSelfContainedTag) {
                    // self-contained tags don't affect the tree structure.
                    parent.addElement(node);
                    ((HtmlTag) node).setNestingLevel(parent
                            .getNestingLevel() + 1);
                }
            } else {
                HtmlTextElement textEle = (HtmlTextElement) node;
                String newText = textEle.getText();
                // Null text is dropped, and so is whitespace-only text unless it follows text or the
                // end of an inline tag (<b>Bold</b> <i>Ital</i>), where it is a space.
                if (newText != null && newText.trim().equals("") && parent.getNumChildren() > 0) {
                    HtmlElement last = parent.getChild(parent.getNumChildren() - 1);
                    if (last instanceof HtmlTextElement
                            || (last instanceof HtmlCloseTag && INLINE_TAGS.contains(((HtmlCloseTag) last).getTagName().toLowerCase())))
                        parent.addElement(node);
                } else if (newText != null && !newText.trim().equals("")) {
                    parent.addElement(node);
                    pendingText = true;
                    // The first text inside a div that still needs a newline renders on a new line
                    // and settles that div.
                    if (!isNewLineSettled()) {
                        node.setIsRenderOnNewLine(true);
                        ((HtmlDivOpenTag) divStack.peek()).setNewLineBeforeAccountedFor(true);
                    } else if (!this.empty) {
                        node.setIsRenderOnNewLine(true);
                        this.empty = true;
                    }
                }
            }
        }
        // If we have a <doc> tag or <body> tags then text
        // outside them is not rendered.
        if (hasDocOrBodyChild()) {
            for (int i = 0; i < root.getNumChildren(); i++) {
                HtmlElement child = root.getChild(i);
                if (child instanceof HtmlTextElement)
                    root.removeElement(i);
            }
        }
    }

    /**
     * Only direct children of root are checked.
     */
    private boolean hasDocOrBodyChild() {
        for (int i = 0; i < root.getNumChildren(); i++) {
            HtmlElement child = root.getChild(i);
            if ((child instanceof HtmlDocRootOpenTag)
                    || (child instanceof HtmlBodyOpenTag))
                return true;
        }
        return false;
    }
}
