/*
 * Keeps content-type entries in insertion order, allowing duplicates and nulls, and hands them out
 * through a plain iterator over the backing list.
 */
package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentTypeList implements Iterable<ContentType> {
    private final List<ContentType> entries = new ArrayList<ContentType>();

    public void add(ContentType contentType) {
        entries.add(contentType);
    }

    @Override
    public Iterator<ContentType> iterator() {
        return entries.iterator();
    }
}
