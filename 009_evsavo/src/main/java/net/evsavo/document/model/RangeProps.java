/*
 * Element properties with boxed start and end integers and a ListBody.
 */
package net.evsavo.document.model;

import net.evsavo.document.ListBody;

public class RangeProps extends BaseElementProps {
    public Integer start;
    public Integer end;
    public ListBody body;
}
