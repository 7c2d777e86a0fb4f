package net.evsavo.document;

import net.evsavo.tags.BaseTag;

/**
 * An interface to the common attributes on tagged objects.
 */
public interface Tagged {

    /**
     * @return the tag for this object.
     */
    BaseTag getTag();

    /**
     * @return true if this has been populated.
     */
    boolean isPopulated();
}
