/*
 * Starts a connector. A fresh ElementPict becomes both pict and currentPict, any pending shape is
 * dropped, and a new connector shape from the shape tree becomes currentShape. The end tag adds
 * that shape to the tree unless connectorAdded was set meanwhile, then clears the connector flag
 * and the current shape.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ppt.ElementCxnShape;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class ConnectorShapeHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        importer.currentPict = importer.pict = new ElementPict();
        importer.pendingShape = null;
        importer.enterState(PptxImporter.CONNECTOR_STATE);
        importer.inConnector = true;
        // Cleared here so that the end-tag test reflects only this connector.
        importer.connectorAdded = false;
        importer.currentShape = importer.shapeTree.newCxnShape();
        importer.enterState(PptxImporter.CONNECTOR_CHILD_STATE);
    }

    @Override
    void onEndTag(PptxImporter importer, String rawName)
    {
        if (!importer.connectorAdded)
            importer.shapeTree.addShapeOnly((ElementCxnShape) importer.currentShape);
        importer.inConnector = false;
        importer.currentShape = null;
    }
}
