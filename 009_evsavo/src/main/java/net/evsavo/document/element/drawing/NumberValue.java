/*
 * Subclass of ModifiedColorProperty with an empty constructor and a copy constructor that
 * delegates to the parent.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.chart.ModifiedColorProperty;

public class NumberValue extends ModifiedColorProperty {
    public NumberValue()
    {
    }

    public NumberValue(NumberValue source)
    {
        super(source);
    }
}
