/*
 * Builds a table cell paragraph in two forms: on start, an ElementPara with its character
 * properties is added to the render state's list body, and the a:p node is linked under the cell's
 * text body XML. On end, a paragraph with no run is given an empty run in both forms, the
 * paragraph and run state are cleared, and a paragraph that was a list item closes the list by
 * opening a new section. Handlers return to the cell text body handlers only when the paragraph's
 * parent is a:txBody.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Paragraph (a:p) in an a:txBody.
 */
class CellParagraphHandler extends ElementHandler {
    /**
     * Starts a paragraph in a table cell text body: a new ElementPara based on paragraph style 1,
     * with font size 20 when that style is absent.
     */
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        par.currentRenderState().para = new ElementPara(par.document);
        // Paragraph style 1 supplies both the paragraph and the character defaults.
        ParaStyle p = par.document.getHeader().getStyle(1);
        if (p != null)
            par.currentRenderState().para.assign(p.getPara(), 23);
        par.currentRenderState().listBody.add(par.currentRenderState().para);
        // A fresh ElementChar is made for every paragraph, so the properties of one paragraph do
        // not carry into the next.
        par.currentRenderState().charProps = new ElementChar();
        if (p != null)
            // p != null
            par.currentRenderState().charProps.assign(p.getChar(), 23);
        else {
            net.evsavo.env.Checks.check((par.currentRenderState().charProps.getFontSize().getValue() != 20));
            par.currentRenderState().charProps.getFontSize().setValue(20);
        }
        // The render state is told a paragraph begins only after the paragraph and its character
        // properties are in place.
        par.currentRenderState().beginParagraph();
        // <a:p>
        par.paragraphNode = par.elementStack.getLast();
        // txBodyNode must hold the cell's a:txBody, which CellTxBodyHandler sets.
        par.txBodyNode.addChild(par.paragraphNode);
        par.setHandlers(PptxParser.cellParagraphHandlers);
    }

    @Override
    void endElement(PptxParser par, String qName) {
        //   </a:p>
        if (par.paragraphNode.findChild("a:r") == null) {
            XmlElement2 run = new XmlElement2("a:r");
            par.paragraphNode.addChild(run);
            XmlElement2 a_t = new XmlElement2("a:t");
            a_t.setText("");
            run.addChild(a_t);
            par.currentRenderState().listBody.add(new ElementChar());
            ElementText emptyText = new ElementText("");
            par.currentRenderState().listBody.add(emptyText);
        }
        par.paragraphNode = null;

        // close stack
        if (par.inListItem)
            par.currentRenderState().para.setCollapsed(true);
        // Cleared only after the list end flag is set, since that call needs the paragraph.
        par.currentRenderState().para = null;
        PptxParser.RenderState state = par.currentRenderState();
        // Run and character properties are dropped together with the paragraph, so the next
        // paragraph must set them again.
        par.currentRenderState().runProps = null;
        state.charProps = null;

        if (par.inListItem) {
            // When the list ends we need to start a new section.
            par.currentSection = new ElementSection(par.document.getHeader());
            par.currentRenderState().listBody.add(par.currentSection);
            par.inListItem = false;
        }

        // The tag is taken from the enclosing element; when the parent is anything other than
        // a:txBody, the current handlers are left as they are.
        String outerElement = par.elementStack.getParent().getTagName();
        if (outerElement.equals("a:txBody"))
            par.setHandlers(PptxParser.cellTxBodyHandlers);
    }
}
