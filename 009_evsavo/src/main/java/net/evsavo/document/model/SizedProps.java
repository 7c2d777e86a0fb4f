/*
 * Abstract layer adding a minimum and maximum size to LayoutProps' width and height.
 */
package net.evsavo.document.model;

public abstract class SizedProps extends LayoutProps {
    public Integer minSize;
    public Integer maxSize;
}
