/*
 * Last-in, first-out holder of OutputBuffer objects that passes push, pop and peek straight to an
 * ObjectStack.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.util.ObjectStack;

class OutputBufferStack {
    private ObjectStack<OutputBuffer> stack=new ObjectStack<OutputBuffer>();

    public OutputBufferStack() {
    }

    public void push(OutputBuffer outputDocBody) {
        stack.push(outputDocBody);
    }

    public OutputBuffer pop() {
        return stack.pop();
    }

    public OutputBuffer peek() {
        return stack.peek();
    }
}
