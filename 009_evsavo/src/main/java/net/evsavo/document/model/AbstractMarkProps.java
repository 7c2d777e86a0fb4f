/*
 * Carries a boxed mark index and enabled flag, both null until assigned.
 */
package net.evsavo.document.model;

public class AbstractMarkProps extends AbstractEmptyB {
    public Integer markIndex;
    public Boolean markEnabled;
}
