package net.evsavo.document;

import net.evsavo.tags.BaseTag;

/**
 * An object that holds a tag and tracks whether it has been populated.
 *
 *
 */
public interface TagHolder
    {
    public BaseTag getTag();

    public void setTag(BaseTag baseTag);

    /**
     * The populated state is read and set through its own methods, apart from the tag.
     */
    public boolean isPopulated();

    public void setPopulated(boolean populated);
    }
