/*
 * Abstract element properties adding a layout width and height, which SizedProps extends.
 */
package net.evsavo.document.model;

public abstract class LayoutProps extends BaseElementProps {
    public Integer layoutWidth;
    public Integer layoutHeight;
}
