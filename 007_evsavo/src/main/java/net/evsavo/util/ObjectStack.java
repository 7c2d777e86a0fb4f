/*
 * Last-in first-out stack over an ArrayDeque; pop throws when empty, peek returns null, and null
 * elements are rejected.
 */
package net.evsavo.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A simple generic stack backed by a deque.
 */
public class ObjectStack<T> {
    private final Deque<T> deque = new ArrayDeque<>();

    public void push(T o) {
        deque.push(o);
    }

    public T pop() {
        return deque.pop();
    }

    public T peek() {
        return deque.peek();
    }

    public boolean isEmpty() {
        return deque.isEmpty();
    }
}
