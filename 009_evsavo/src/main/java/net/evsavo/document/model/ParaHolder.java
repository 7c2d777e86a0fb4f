/*
 * Element holder adding one ElementPara reference, null until assigned.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.ElementPara;

public class ParaHolder extends ElementHolderBase {
    public ElementPara paragraph;
}
