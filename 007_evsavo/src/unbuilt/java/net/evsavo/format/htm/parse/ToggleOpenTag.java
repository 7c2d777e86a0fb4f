/*
 * Abstract container for tags that toggle a character property. Each subclass supplies its own
 * toggle id, and applyToggle sets a run's toggle to ToggleProp.TOGGLE.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ToggleProp;

abstract class ToggleOpenTag extends ContainerTag {
    public ToggleOpenTag(String tagName, String tagAttrs) {
        super(tagName, tagAttrs);
    }

    public static void applyToggle(ElementChar theChar) {
        theChar.setToggle(ToggleProp.TOGGLE);
    }

    public abstract int getToggleId();
}
