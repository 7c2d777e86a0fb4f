package net.evsavo.document;

import net.evsavo.document.model.EmptyMarkerD;

/**
 * Reads one property from a node.
 */
public abstract class PropertyElement
{
    protected PropertyElement()
    {
    }

    /**
     * This returns the property in the node (an element or properties object of the document,
     * header or a style), or null if it is not there.
     */
    public abstract Object readFrom(Object node);

    /**
     * If true the property is not read from the list level.
     */
    public boolean isLocal()
    {
        // Overriding this to return true keeps resolveProperty from reading the list level; the
        // object's own value is still read.
        return false;
    }

    public PropertyElement(EmptyMarkerD nlp)
    {

    }
}
