package net.evsavo.document;

import net.evsavo.tags.BaseTag;

/**
 * An Element that can be tagged.
 */
public interface IElementWithTag {
    BaseTag getTag();

    void setTag(BaseTag t);

    /**
     * The tagged flag is set separately from the tag itself.
     */
    boolean isTagged();

    void setTagged(boolean tagged);
}
