/*
 * Element holder whose added field points to an ElementField.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.field.ElementField;

public class FieldHolder extends ElementHolderBase {
    public ElementField field;
}
