/*
 * Wraps an ObjectStack of HtmlDocumentBuilder2 objects and exposes only push and pop, so builders
 * come back last in, first out.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.util.ObjectStack;

/**
 * Stack of the builders of the enclosing bodies: a table cell pushes the builder it interrupts and
 * pops it back when the cell ends.
 */
class PositionStack {
    private ObjectStack<HtmlDocumentBuilder2> stack = new ObjectStack<HtmlDocumentBuilder2>();

    public PositionStack() {
    }

    public void push(HtmlDocumentBuilder2 builder) {
        stack.push(builder);
    }

    public HtmlDocumentBuilder2 pop() {
        return stack.pop();
    }
}
