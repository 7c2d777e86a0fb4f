/*
 * Element holder that adds a single ElementChoice reference, initially null.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.word.ElementChoice;

public class ChoiceHolder extends ElementHolderBase {
    public ElementChoice choice;
}
