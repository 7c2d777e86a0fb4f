/*
 * Pairs a ListBody with a run index, a boxed bold flag and run text.
 */
package net.evsavo.document.model;

import net.evsavo.document.ListBody;

public class BodyRunProps extends BaseElementProps {
    public ListBody body;
    public Integer runIndex;
    public Boolean bold;
    public String runText;
}
