package net.evsavo.tags;

import java.util.Map;

/**
 * The {@literal <wr:bookmark>} tag starts a bookmark.
 */
public class BookmarkTag extends BaseTag {
    /** Constructor.
     * @param attributes All three sets of attributes.
     * @param restricted If true then running under a restricted system.
     * @param notAsText True means we are supporting compliance attributes rather than text markup.
     */
    public BookmarkTag(Map attributes, boolean restricted, boolean notAsText) throws TagException {
        // Bookmarks are always built at level 0, whatever nesting they sit in. 26 is the same type
        // number that toText and getXmlType use.
        super(attributes, 26, 0);
        // The tag is accepted only on a restricted system or with compliance attributes. Plain
        // text markup on an unrestricted system fails with error 12, which is raised after the
        // base constructor has already run.
        if (!restricted && !notAsText)
            throw new TagException(12, this);
    }

    /**
     * Constructor.
     *
     * @param tag the previous tag version of this tag.
     */
    BookmarkTag(BookmarkTag tag) {
        super(tag);
    }

    /**
     * Make a duplicate copy of this tag and all underlying tags contained in it. This is used when a template is
     * processed multiple times and we want a fresh tree of tag elements at no link level with the first tree.
     *
     * @param scope  the scope to handle resolving relative tags in descendents (0=outside of whole, 1=inside of whole).
     * @param number tag instance number for ForEach and Select.
     * @return the duplicated tag.
     */
    @Override
    public BookmarkTag duplicate(int scope, int number) {
        // Scope and number are ignored. The copy comes entirely from the copy constructor.
        return new BookmarkTag(this);
    }

    /** Get the tag node name for this tag (to call the corresponding worker method).
     * @return The corresponding tag name in the each appropriate node. */
    public String tagNodeName() {    return "Bookmark";  }

    /** This creates the tag text that represents this tag. This is then placed in the word document.
     * @return The tag text that represents this tag.
     */
    public String toText() throws TagException {
        // The true flag is shared with case, else and import. The closing tags and drillDown,
        // forEach, if and link pass false.
        return toTagText("<wr:bookmark", 26, true);
    }

    /**
     * This creates the short display text for this tag. This is visible in the Java app when editing tags.
     *
     * @return The display text for this tag.
     * @param maxLen the maximum length the display text can be.
     */
    public String toDisplay(int maxLen) {
        return toDisplay(maxLen, "[bookmark]");
    }

    /** Get the XML type for this tag.
     * @return The integer type that represents this tag type. Note types are not sequential. */
    public int getXmlType() {
        return 26;
    }

    /**
    * This gets a readable version of the tag element in case debugging is needed.
    */
    public String toString() {
        // Fixed text. No attribute values are shown.
        return "<wr:bookmark ... />";
    }

}
