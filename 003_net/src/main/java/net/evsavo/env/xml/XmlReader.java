package net.evsavo.env.xml;

import java.io.IOException;

/**
 * The pull side of the XML source a reader is parsing: lets a tag handler consume the rest of the
 * current element instead of receiving its events one by one.
 */
public interface XmlReader {
    /**
     * Skips the rest of the current element, including all of its children.
     */
    public void skipElement() throws IOException;

    /**
     * Reads the text content of the current element up to its end tag.
     *
     * @return the element's text.
     */
    public String readElementText() throws IOException;
}
