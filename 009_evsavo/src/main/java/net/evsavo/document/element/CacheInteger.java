/*
 * Serializable holder for one Integer, fixed at construction; a null value is stored and returned
 * unchanged.
 */
package net.evsavo.document.element;

import java.io.Serializable;

/**
 * Holds an integer value.
 */
public class CacheInteger implements Serializable {
    private Integer value;

    public CacheInteger(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
