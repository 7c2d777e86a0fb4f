/*
 * Subclass of ModifiedColorProperty that stores its string in the inherited value field, or copies
 * another instance through the parent.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.chart.ModifiedColorProperty;

public class TextValue extends ModifiedColorProperty {

    public TextValue(String value)
    {
        this.value = value;
    }

    public TextValue(TextValue source)
    {
        super(source);
    }
}
