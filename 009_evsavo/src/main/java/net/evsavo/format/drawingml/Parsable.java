package net.evsavo.format.drawingml;

import net.evsavo.env.xml.XmlElement2;

/**
 * A node of a DrawingML structure that the {@link Parser} fills while it walks the XML tree.
 */
public interface Parsable {

    /**
     * Called for each element met under this node.
     *
     * @return the Parsable that handles the element's children, or null to skip the element's subtree
     */
    Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName);
}
