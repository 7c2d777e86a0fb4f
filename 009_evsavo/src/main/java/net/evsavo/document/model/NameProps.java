/*
 * Element properties whose only added field is a tag name string.
 */
package net.evsavo.document.model;

public class NameProps extends BaseElementProps {
    public String tagName;
}
