package net.evsavo.document.element.ppt;

import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Both lookups rely on a subclass overriding getFirstDescendent, which throws in ShapeTreeElement.
 */
public abstract class ShapeTreeElementNonTable extends ShapeTreeElement {

	/**
	 * Looks up a formatting element of this shape.
	 *
	 * @param elementName name of the element to find
	 * @param levelName level element to search under when nested
	 * @param nestedAttribute whether the element is searched under the level element
	 * @return the element, or null if not found
	 */
	public XmlElement getFormattingElement(String elementName, String levelName, boolean nestedAttribute) {


				// When nested, elementName is searched only under the first levelName node, not
				// across the whole shape.
				if (nestedAttribute) {
						XmlElement lvlNode = getFirstDescendent(levelName);
						if (lvlNode == null)
							return null;

						XmlElement element = lvlNode.getFirstDescendent(elementName);
						if (element == null)
							return null;

						return element;
					}
					else {
						XmlElement element = getFirstDescendent(elementName);
						if (element == null)
							return null;
						return element;
					}

	}

	/**
	 * Looks up a formatting attribute of this shape.
	 *
	 * @param elementName name of the element holding the attribute
	 * @param attributeName name of the attribute
	 * @param levelName level element to search under when nested
	 * @param nestedAttribute whether the element is searched under the level element
	 * @return the attribute, or null if not found
	 */
	public XmlAttribute getFormattingAttribute(String elementName, String attributeName, String levelName, boolean nestedAttribute) {

			// Null comes back both when the element is missing and when it exists without the
			// attribute.
			if (nestedAttribute) {
				XmlElement lvlNode = getFirstDescendent(levelName);
				if (lvlNode == null)
					return null;

				XmlElement element = lvlNode.getFirstDescendent(elementName);
				if (element == null || !element.containsAttribute(attributeName))
					return null;
				else
					return element.getAttribute(attributeName);
			} else {
				XmlElement element = getFirstDescendent(elementName);
				if (element == null || !element.containsAttribute(attributeName))
					return null;
				else
					return element.getAttribute(attributeName);
			}
		}
}
