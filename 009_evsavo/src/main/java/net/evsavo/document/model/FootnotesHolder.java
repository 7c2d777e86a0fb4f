/*
 * Element holder carrying one ElementFootnotesDoc reference, initially null.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.word.ElementFootnotesDoc;

public class FootnotesHolder extends ElementHolderBase {
    public ElementFootnotesDoc footnotes;
}
