package net.evsavo.format.pptx;

import java.io.Serializable;

/**
 * Base class associated with elements in the &lt;p:spTree&gt; node.
 */
abstract public class GraphicNode implements XmlNodeProvider, Serializable {

}
