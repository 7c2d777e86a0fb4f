/*
 * Element properties with a URL string, an integer link type and an anchor.
 */
package net.evsavo.document.model;

public class LinkProps extends BaseElementProps {
    public String url;
    public Integer linkType;
    public String anchor;
}
