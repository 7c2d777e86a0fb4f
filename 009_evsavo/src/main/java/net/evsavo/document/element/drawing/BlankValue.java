/*
 * Subclass of ModifiedColorProperty with an empty constructor and a copy constructor that
 * delegates to the parent.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.chart.ModifiedColorProperty;

public class BlankValue extends ModifiedColorProperty {

    public BlankValue()
    {
    }

    public BlankValue(BlankValue source)
    {
        super(source);
    }
}
