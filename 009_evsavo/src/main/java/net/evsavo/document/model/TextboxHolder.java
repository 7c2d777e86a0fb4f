/*
 * Subclass of ElementHolderBase that adds one ElementTextbox reference.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.word.ElementTextbox;

public class TextboxHolder extends ElementHolderBase {
  public ElementTextbox textbox;
}
