/*
 * Anything that can build its own XML element on demand.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

public interface XmlNodeProvider {
    XmlElement2 toElement();
}
