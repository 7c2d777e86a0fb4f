/*
 * Abstract element properties with a slot index and a StringProperty value.
 */
package net.evsavo.document.model;

import net.evsavo.document.StringProperty;

public abstract class StringSlot extends BaseElementProps {
    public Integer slotIndex;
    public StringProperty slotValue;
}
