package net.evsavo.format.htm.parse;

import java.util.Stack;

/**
 * Encapsulates multiple layers of context in a stack of HtmlParseContext's.
 *
 */
class HtmlContextStack
    {
    private Stack contexts;

    public HtmlContextStack()
        {
        contexts = new Stack();
        }

    public void push(HtmlParseContext context)
        {
        contexts.push(context);
        }

    public HtmlParseContext pop()
        {
        // Popping an empty stack throws EmptyStackException, so every pop needs an earlier push.
        return (HtmlParseContext) contexts.pop();
        }
    }
