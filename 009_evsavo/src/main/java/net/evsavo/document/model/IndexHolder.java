/*
 * Wraps a single boxed Integer index; unboxing it while it is null throws.
 */
package net.evsavo.document.model;

public class IndexHolder {
    public Integer index;
}
