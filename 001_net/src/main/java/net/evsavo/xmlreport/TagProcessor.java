package net.evsavo.xmlreport;

import java.util.Map;

/**
 * Interface that tag processors must implement.
 */
public interface TagProcessor
{
    /**
     * Process a tag.
     *
     * @param code       the code of the tag.
     * @param dataSocket the data passed to the tag.
     * @return the resulting data.
     */
    public Map processTag(int code, Map dataSocket);

}
