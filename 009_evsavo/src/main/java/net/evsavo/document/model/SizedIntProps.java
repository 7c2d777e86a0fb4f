/*
 * Extends SizedProps with one boxed size hint, null until assigned.
 */
package net.evsavo.document.model;

public class SizedIntProps extends SizedProps {
    public Integer sizeHint;
}
