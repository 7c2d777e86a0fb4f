/*
 * Opens a table style entry. The element is kept as headElem and added to the presentation's table
 * style list, and a new TableStyles takes the styleId attribute. A freshly imported ParaStyle with
 * that id carries the TableStyles, which the band style handlers later fill while tableStylesProps
 * handles the children.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TableStylesHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        p.headElem = (XmlElement)p.elementStack.getLast();

        p.presentation.getTblStyleLst().addChild(p.headElem);
        p.tableStyles = new TableStyles();
        p.tableStyles.styleId = atts.getAttribute("styleId");
        String styleName = p.document.getHeader().addImportStyle(new ParaStyle(p.document));
        ParaStyle style = p.document.getHeader().getStyle(styleName);
        style.setId(p.tableStyles.styleId);
        style.setTblStyles(p.tableStyles);

        p.setState(p.tableStylesProps);
    }
    
    @Override
    public void endElement(PptxParser p, String name) throws TinyException
    {
   
    }
}
