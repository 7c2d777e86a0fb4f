/*
 * Holds one fill style entry: its index, XML node and fill.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

public class FillStyleEntry {

    public Integer index;

    public XmlElement2 node;

    public ColorTransform fill;
}
