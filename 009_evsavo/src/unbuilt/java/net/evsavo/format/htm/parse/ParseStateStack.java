package net.evsavo.format.htm.parse;

import net.evsavo.util.LinkedStack;

/**
 * Stack of HtmlParseState objects.
 * Allows push(), pop(), and peek() operations.
 *
 * Methods in the class are not synchronized, so use inside of a multi-threaded
 * environment is not recommended.
 */
class ParseStateStack {
    /**
     * The last state pushed is on top; pop removes it and peek only reads it.
     */
    private LinkedStack stack;

    /**
     * Constructs an empty parseStateStack.
     */
    public ParseStateStack() {
        stack = new LinkedStack();
    }

    /**
     * Pushes a parsestate onto the stack.
     */
    public void push(HtmlParseState state) {
        stack.push(state);
    }

    /**
     * Pops the top state from the stack, removing it and returning it to caller.
     *
     * @return  The current build state on the stack
     */
    public HtmlParseState pop() {
        return (HtmlParseState) stack.pop();
    }

    /**
     * Peeks the top object on the stack without removing it.
     *
     * @return  Returns the currently active ParseState
     */
    public HtmlParseState peek() {
        return (HtmlParseState) stack.peek();
    }
}
