/*
 * Element properties extended by a single ListBody reference, null until set.
 */
package net.evsavo.document.model;

import net.evsavo.document.ListBody;

public class BodyHolderProps extends BaseElementProps {
    public ListBody body;
}
