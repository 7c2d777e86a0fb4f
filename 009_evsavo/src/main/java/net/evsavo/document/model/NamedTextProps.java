/*
 * Abstract text properties adding a title string; ListedTextProps extends it.
 */
package net.evsavo.document.model;

public abstract class NamedTextProps extends TextPropsBase {
    public String title;
}
