/*
 * Appends an element to builder.pathList only when its direct parent is a:path; deeper elements
 * are ignored and the state does not change.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handles a child of a:path.
 *
 */
class PathHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e = builder.elementStack.getLast();
        if (builder.elementStack.getParent().getName().equals("a:path")) {
          builder.pathList.addChild(e);
        }
      }
    }
