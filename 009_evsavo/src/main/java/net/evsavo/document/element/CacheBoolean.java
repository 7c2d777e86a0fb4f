/*
 * Serializable holder for one Boolean, fixed at construction; a null value is stored and returned
 * unchanged.
 */
package net.evsavo.document.element;

import java.io.Serializable;

/**
 * Holds a boolean value.
 */
public class CacheBoolean implements Serializable {
    private Boolean value;

    public CacheBoolean(Boolean value) {
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }
}
