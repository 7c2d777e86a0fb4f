package net.evsavo.format.htm.markup;

import net.evsavo.util.ObjectStack;

/**
 * stack for OutputBodyWriters
 */
class BodyStack
{

    /**
     * the stack
     */
    private ObjectStack bodies;


    /**
     * constuctor
     */
    public BodyStack()
    {
        // Holds one OutputBodyWriter per nesting level.
        bodies = new ObjectStack();
    }


    /**
     * push a body onto the stack
     *
     * @param outputDocBody
     */
    public void push(OutputBodyWriter outputDocBody)
    {
        bodies.push(outputDocBody);
    }


    /**
     * gets top of the stack - removing
     *
     * @return
     */
    public OutputBodyWriter pop()
    {
        return ((OutputBodyWriter) bodies.pop());
    }


    /**
     * gets top of the stack - without removing
     *
     * @return
     */
    public OutputBodyWriter peek()
    {
        // Returns the writer for the current level, leaving it on the stack.
        return ((OutputBodyWriter) bodies.peek());
    }
}
