package app.diagram;

import net.evsavo.env.xml.XmlElement2;

/**
 * A null return from visit skips the element's children; otherwise the returned visitor handles
 * each child.
 */
public interface NodeVisitor {
	/**
	 * Visits an xml node.
	 * @param walker XML tree walker that invoked the method. Useful if you want to know
	 * what namespace declarations influence the visited node.
	 * @param el XmlElement2 encountered on the tree.
	 * @param name The name of the element
	 * @return An object to invoke by the visit method on all child nodes of
	 * the current one.
	 */
	public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 el, ElementName name);
}
