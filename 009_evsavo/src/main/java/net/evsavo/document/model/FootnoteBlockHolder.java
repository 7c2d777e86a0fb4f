/*
 * Element holder adding an ElementFootnoteBlock reference to the shared element fields.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.word.ElementFootnoteBlock;

public class FootnoteBlockHolder extends ElementHolderBase {
    public ElementFootnoteBlock footnoteBlock;
}
