/*
 * Abstract base for many property classes: a kind byte, a sequence, and parent, child and next
 * elements.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.Element;

public abstract class BaseElementProps {
    public Byte kind;
    public Element parentElement;
    public Element childElement;
    public Integer sequence;
    public Element nextElement;
}
