/*
 * Subclass of ElementHolderBase that adds one public ElementAlternateContent reference, which is
 * null until assigned.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.word.ElementAlternateContent;

public class AlternateContentHolder extends ElementHolderBase {
  public ElementAlternateContent alternateContent;
}
