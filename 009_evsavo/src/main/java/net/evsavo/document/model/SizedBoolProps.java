/*
 * Sized layout properties plus a BoolProperty flag and an Integer size value.
 */
package net.evsavo.document.model;

import net.evsavo.document.BoolProperty;

public class SizedBoolProps extends SizedProps {
    public BoolProperty flag;
    public Integer sizeValue;
}
