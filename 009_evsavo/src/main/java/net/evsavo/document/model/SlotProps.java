/*
 * Extends StringSlot with left and right IntProperty indents and StringProperty text and label.
 */
package net.evsavo.document.model;

import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;

public class SlotProps extends StringSlot {
    public IntProperty leftIndent;
    public IntProperty rightIndent;
    public StringProperty slotText;
    public StringProperty slotLabel;
}
