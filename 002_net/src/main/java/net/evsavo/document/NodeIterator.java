/*
 * Walks XML nodes depth first with a stack of iterators: next takes a node from the top iterator
 * and, for a PptxAttrProperty, pushes that node's iterator so its children follow. hasNext pops
 * exhausted iterators first.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Stack;

/**A depth-first iterator over nodes; when a returned node is a
 * PptxAttrProperty, its own children are iterated next.
 */
public class NodeIterator implements Iterator, Serializable {
    private static final long serialVersionUID = 1L;
    
    Stack stack = new Stack();

    public NodeIterator(final Iterator iter) {
        stack.push(iter);
    }
    
    public Object next() {
        if (hasNext()) {
            Iterator iter = (Iterator)stack.peek();
            XmlNode node = (XmlNode)iter.next();
            if (node instanceof PptxAttrProperty)
                stack.push(node.createIterator());
            return node;
        }
        // Returns null rather than throwing once every iterator is exhausted.
        return null;
    }

    public boolean hasNext() {
        if (stack.empty())
            return false;
        Iterator iter = (Iterator)stack.peek();
        if (!iter.hasNext()) {
            // The recursive call keeps popping until a non-empty iterator is on top or the stack
            // is empty.
            stack.pop();
            return hasNext();
        }
        return true;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
