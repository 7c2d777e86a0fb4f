package net.evsavo.format.pptx;

import net.evsavo.env.DebugTrace;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class TextParagraphHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap atts)
    {
        // Each a:p starts a new paragraph linked into the current body. When default style 1
        // exists, the paragraph and its start char take their values from it.
        parser.currentRenderState().para = new ElementPara(parser.document.getHeader());
        ParaStyle pstyle = parser.document.getHeader().getDefStyle(1);
        if (pstyle != null)
            parser.currentRenderState().para.assign(pstyle.getPara(), 23);
        parser.currentRenderState().body.addLinked(parser.currentRenderState().para);
        parser.currentRenderState().startChar = new ElementChar(parser.currentRenderState().para);

        if (pstyle != null)
            parser.currentRenderState().startChar.assign(pstyle.getChar(), 23);
        else {
            // Without a default style the start char falls back to font size 20, and the trace
            // flags a start char that held another size.
            DebugTrace.traceIf(parser.currentRenderState().startChar.getFontSizeByRegion(0).getValue() != 20);
            parser.currentRenderState().startChar.getFontSizeByRegion(0).setValue(20);
        }
        parser.currentRenderState().resetMaxFontSize();
        // The top of the stack is this a:p, which is appended to the text body before any of its
        // runs arrive.
        parser.paraNode = (XmlElement2) parser.elementStack.getLast();
        parser.txBodyNode.addChild(parser.paraNode);
        parser.setHandlers(PptxParser.paraState);
    }

    @Override
    void endElement(PptxParser parser, String name)
    {
        // A paragraph with no a:r gets one empty run, written both into the XML and into the body
        // as an empty char followed by empty text.
        if (parser.paraNode.findChild("a:r") == null) // no runs, make an empty first run
        {
            XmlElement2 defrun = new XmlElement2("a:r");
            parser.paraNode.addChild(defrun);
            XmlElement2 t = new XmlElement2("a:t");
            t.setText("");
            defrun.addChild(t);

            parser.currentRenderState().body.addLinked(new ElementChar());  // empty default char element
            ElementText et = new ElementText("");
            parser.currentRenderState().body.addLinked(et);
        }

        // Paragraph and run state is cleared here, and the next a:p sets it up again.
        parser.paraNode = null;
        // When slideHasBg is set, this paragraph is collapsed and a new section is linked after
        // it. The flag is then reset, so this happens for one paragraph only.
        if (parser.slideHasBg) {
            parser.currentRenderState().para.setCollapsed(true);
        }
        parser.currentRenderState().para = null;
        parser.currentRenderState().startChar = parser.currentRenderState().runChar = null;
        if (parser.slideHasBg) {
            parser.currentSection = new ElementSection(parser.document.getHeader());
            parser.currentRenderState().body.addLinked(parser.currentSection);
            parser.slideHasBg = false;
        }
        // Returns to the text-body state only when the parent element is a:txBody.
        if (parser.elementStack.getParent().getTagName().equals("a:txBody"))
            parser.setHandlers(PptxParser.txBodyState);
    }
}
