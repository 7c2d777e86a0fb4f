/*
 * A group shape gets a new GroupShapeTree, which is added to the current shape tree and becomes
 * the current tree while its children are read. At the end the parent tree is restored.
 */
package net.evsavo.format.pptx;

class GroupShapeStartHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes)
    {
        GroupShapeTree groupShapeTree = new GroupShapeTree(pptx.shapeTree);
        pptx.shapeTree.addShape(groupShapeTree);

        pptx.shapeTree = groupShapeTree;
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.shapeTreeChildren);
    }

    @Override
    void endElement(net.evsavo.format.pptx.PptxParser pptx, String name)
    {
        // The cast relies on the start handler having installed a GroupShapeTree, so start and end
        // calls must pair.
        pptx.shapeTree = ((GroupShapeTree) pptx.shapeTree).getParentShapeTree();
    }
}
