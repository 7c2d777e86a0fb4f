package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

class RunPropertiesHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        XmlElement2 elem = (XmlElement2) pptx.elementStack.getLast();
        final String parent = pptx.elementStack.getParent().getTagName();
        // The parent decides the holder. Under any other parent, the element goes to the theme
        // font scheme under lastRunText, unless bullets are visible or presentation defaults are
        // being read.
        if (parent.equals("a:defRPr"))
            pptx.pPrNode.addChild(elem);
        else if (parent.equals("a:rPr"))
            pptx.lnNode.addChild(elem);
        else if (parent.equals("a:endParaRPr"))
            pptx.effectNode.addChild(elem);
        else if (!pptx.bulletVisible && !pptx.inPresentation)
            pptx.themeContext.getFontScheme().addDescendant(pptx.lastRunText, elem);
    }
}
