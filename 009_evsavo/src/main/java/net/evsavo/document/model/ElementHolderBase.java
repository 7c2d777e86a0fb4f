/*
 * Abstract, memberless layer over BaseElementProps that the typed element holders extend.
 */
package net.evsavo.document.model;

public abstract class ElementHolderBase extends BaseElementProps {
}
