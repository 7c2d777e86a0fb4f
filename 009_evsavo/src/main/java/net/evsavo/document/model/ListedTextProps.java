/*
 * Extends NamedTextProps, gaining its title, with one extra list text string.
 */
package net.evsavo.document.model;

public class ListedTextProps extends NamedTextProps {
    public String listText;
}
