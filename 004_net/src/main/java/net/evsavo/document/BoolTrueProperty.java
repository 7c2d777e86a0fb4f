package net.evsavo.document;

import java.io.Serializable;

/**
 * Special class used proxy off a BoolProperty. The get is always true. The set sets the parent.
 *
 */
public class BoolTrueProperty extends BoolProperty implements Serializable {
    /**
     * Property that receives sets.
     */
    private BoolProperty parent;

    /**
     * Create a new property.
     *
     * @param parentI The parent to get and set.
     */
    public BoolTrueProperty(BoolProperty parentI) {
        // Only setValue(boolean) and isSet are forwarded; assign, reset, setValueNoDirty and
        // setValue(BoolProperty) still act on this object's own fields.
        parent = parentI;
    }

    /**
     * Return true.
     *
     * @return Always true.
     */
    public boolean getValue() {
        // Reads ignore the parent's value.
        return true;
    }

    /**
     * @param myValue The value to set.
     */
    public void setValue(boolean myValue) {
        // The write lands on the parent; this object's own value and set do not change.
        parent.setValue(myValue);
    }

    /**
     * @return True if a value is set.
     */
    public boolean isSet() {
        return parent.isSet();
    }
}
