/*
 * Swallows a tag and everything inside it: children are discarded when added, none can be read or
 * removed, and the tag never matches a name. HtmlTreeBuilder keeps it as the current parent until
 * the matching end tag, so processElement sees no content under it.
 */
package net.evsavo.format.htm.parse;

/**
 * A tag and all of its sub-elements, ignored.
 */
class IgnoredTag extends ContainerTag {

    /**
     * Constructs an IgnoredTag.
     * @param tagName The name of the tag.
     */
    public IgnoredTag(String tagName) { super(tagName, ""); }

    /**
     * Ignores child objects.
     *
     * @param newChildElement The element to be added as a child to this tag.
     */
    @Override
    public void addChild(HtmlElement newChildElement) { }

    @Override
    public void removeChild(int index) { }

    @Override
    public int getChildCount() { return 0; }

    @Override
    public HtmlElement getChild(int i) { return null; }

    /**
     * An IgnoredTag matches no name.
     * @param name The name that should match.
     * @return false.
     */
    @Override
    public boolean matchesName(String name) { return false; }

}
