package net.evsavo.xmlreport;

import java.io.IOException;

/**
 * This interface allows a 3rd party to implement logic that will resolve imbeded objects, fetch multi line text,
 * do word wrapping and anything else that requires extended logic to be performed.
 */
public interface ValueResolver
{
    /**
     * Get the size of the comment/image/shape.
     * @param data value of blt:basic.
     * @param sizeX desired x size.
     * @param sizeY desired y size.
     */
    TextMetrics resolveObject(String data, String field, float sizeX, int sizeY) throws IOException;



    /**
     * This will find the blt:basic and blt:xmldata nodes that we need to resolve within our field text
     * (which can intermix blt:basic, blt:xmldata and plain text).
     * @param type eItemType.
     */
    ReportCanvas findNode(String type);



    /**
     * Resolve any blt:basic or data fields inside the node.
     * @param element field name to search for a [!basic .href=xxx]...[!/basic] marking.
     * @param input string to do any blt:basic or data replacement on.
     * @param sizeX desired x width (0=default for type).
     * @param sizeY desired y height (0=default for type).
     */
    float resolveSize(String element, float sizeX, int sizeY, String input) throws IOException;

}
