package net.evsavo.format.drawingml.color;

import net.evsavo.document.xml.BaseXmlProperty;

/**
 * One effect list (effectLst) of a shape's properties. The effects in it are not read; the list
 * is only kept with the shape properties.
 */
public class Effect extends BaseXmlProperty {
}
