package net.evsavo.document;

/**
 * A marker interface for elements.
 */
public interface ElementMarker
{

}
