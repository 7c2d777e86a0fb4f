/*
 * Element properties with a key, two raw Lists, a start index, a count and a format.
 */
package net.evsavo.document.model;

import java.util.List;

public class ListProps extends BaseElementProps {
    public String key;
    public List items;
    public List children;
    public Integer startIndex;
    public Integer count;
    public String format;
}
