/*
 * Serializable base for pptx model nodes that render themselves as Element2 trees.
 */
package net.evsavo.format.pptx;

import java.io.Serializable;

public abstract class PptxNode implements Serializable, XmlWritable {
}
