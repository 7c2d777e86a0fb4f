/*
 * A stack of HtmlBodyBuilder objects; pop on an empty stack throws java.util.EmptyStackException.
 */
package net.evsavo.format.htm;

import java.util.Stack;

class TagStack {
    public TagStack() {
    }

    public void push(HtmlBodyBuilder tag) {
        stack.push(tag);
    }

    public HtmlBodyBuilder pop() {
        return (HtmlBodyBuilder) stack.pop();
    }

    private Stack stack = new Stack();
}
