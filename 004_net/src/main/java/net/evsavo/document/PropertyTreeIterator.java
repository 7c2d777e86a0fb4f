/*
 * Walks a property tree depth first with a stack of iterators. next returns a node and, if that
 * node is a Property, pushes an iterator over its children so they come before its later siblings.
 * hasNext pops exhausted iterators from the top until one has items or the stack is empty.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Stack;

public class PropertyTreeIterator implements Iterator, Serializable
	{
	private static final long serialVersionUID = 1;
    Stack stack = new Stack();
    
    public PropertyTreeIterator(Iterator iterator)
        {
        stack.push(iterator);
        }
        
	public Object next()
        {
        if(hasNext())
            {
            Iterator iterator = (Iterator)stack.peek();
            ElementNode node = (ElementNode) iterator.next();
            if(node instanceof Property)
                {
                Property aNode = (Property)node;
                stack.push(aNode.createIterator());
                }
            return node;
            }
        // Returns null instead of throwing once the walk is over.
        return null;
        }
        
	public boolean hasNext()
		{
		if (stack.empty())
		    {
		    return false;
		    }
		else 
		    {
            Iterator iterator = (Iterator)stack.peek();
            if (!iterator.hasNext())
                {
                stack.pop();
                return hasNext();
                }
            else
                {
                return true;
                }
            }
        }
        
	public void remove()
		{
		throw new UnsupportedOperationException();
		
		}
        
	}
