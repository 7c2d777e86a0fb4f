/*
 * Element holder carrying one ElementFootnote, separate from the block and document holders.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.word.ElementFootnote;

public class FootnoteHolder extends ElementHolderBase {
    public ElementFootnote footnote;
}
