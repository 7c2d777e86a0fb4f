package net.evsavo.util;

import java.util.ArrayDeque;
import java.util.Deque;

public class LinkedStack<T>
{
    /**
     * ArrayDeque rejects null elements, so push(null) throws and a null from peek always means
     * empty.
     */
    private final Deque<T> deque = new ArrayDeque<T>();

    public LinkedStack()
    {
    }

    public void push(T value)
    {
        deque.push(value);
    }

    /**
     * @return top item, removed from the stack; throws if empty
     */
    public T pop()
    {
        return deque.pop();
    }

    /**
     * @return top item; null if empty
     */
    public T peek()
    {
        return deque.peek();
    }

    public boolean isEmpty()
    {
        return deque.isEmpty();
    }

}
