/*
 * Extends BaseElementProps directly, not ElementHolderBase, to carry one ElementMark.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.ElementMark;

public class MarkHolder extends BaseElementProps {
    public ElementMark mark;
}
