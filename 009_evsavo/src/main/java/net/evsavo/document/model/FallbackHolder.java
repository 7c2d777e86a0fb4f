/*
 * Element holder adding one ElementFallback reference, null until assigned.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.word.ElementFallback;

public class FallbackHolder extends ElementHolderBase {
    public ElementFallback fallback;
}
