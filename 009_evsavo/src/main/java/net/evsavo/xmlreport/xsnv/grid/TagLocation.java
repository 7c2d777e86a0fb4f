/*
 * Pairs a tag with the start and end index of its span.
 */
package net.evsavo.xmlreport.xsnv.grid;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

public class TagLocation {
    public int startIndex;
    public int endIndex;
    public BaseTag tag;

    public TagLocation(int startIndex, int endIndex, BaseTag tag) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.tag = tag;
    }

    /**
     * Shallow copy: the indices are duplicated but the tag object is shared.
     */
    public TagLocation(TagLocation oldtl) {
        this.startIndex = oldtl.startIndex;
        this.endIndex = oldtl.endIndex;
        this.tag = oldtl.tag;
    }

    /**
     * Fails with ClassCastException when the tag is not a ForEachTag.
     */
    public ForEachTag forEachTag() {
        return (ForEachTag) this.tag;
    }
}
