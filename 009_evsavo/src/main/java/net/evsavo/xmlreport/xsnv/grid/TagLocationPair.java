/*
 * Carries a start and an end tag location together as one value.
 */
package net.evsavo.xmlreport.xsnv.grid;

public class TagLocationPair {
    public TagLocation start;
    public TagLocation end;

    public TagLocationPair(TagLocation start, TagLocation end) {
        this.start = start;
        this.end = end;
    }
}
