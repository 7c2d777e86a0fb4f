/*
 * Adds a list id, level, count and restart flag, plus a second raw List beside the inherited
 * items.
 */
package net.evsavo.document.model;

import java.util.List;

public class DocListProps extends ArrayListHolder {
    public Integer listId;
    public Integer listLevel;
    public Integer listCount;
    public Boolean restart;
    public List entries;
}
