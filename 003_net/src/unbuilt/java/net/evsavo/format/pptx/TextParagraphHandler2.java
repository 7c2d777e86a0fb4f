/*
 * Opens and closes a paragraph in both the document body and the slide XML. On start it creates an
 * ElementPara and seeds the paragraph and start character formats from default style 1, or sets a
 * font size of 20 when there is none. It also adds the paragraph element under txBodyElem. On end
 * it gives a paragraph with no runs an empty run. When slideHasBg is set, it collapses the
 * paragraph and opens a new section.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.DebugTrace;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TextParagraphHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        parser.currentPos().para = new ElementPara(parser.document.getHeader());
        ParaStyle pstyle = parser.document.getHeader().getDefStyle(1);
        if (pstyle != null)
            parser.currentPos().para.assign(pstyle.getPara(), 23);
        parser.currentPos().body.addLinked(parser.currentPos().para);
        // startChar is the format each run copies into runChar in TextRunHandler2, so it must be
        // set before any run starts.
        parser.currentPos().startChar = new ElementChar(parser.currentPos().para);

        if (pstyle != null)
            parser.currentPos().startChar.assign(pstyle.getChar(), 23);
        else {
            // Without a default style, the start character size is forced to 20, and the trace
            // fires if the size was anything else.
            DebugTrace.traceIf(parser.currentPos().startChar.getFontSizeByRegion(0).getValue() != 20);
            parser.currentPos().startChar.getFontSizeByRegion(0).setValue(20);
        }
        parser.currentPos().resetMaxFontSize();
        // paragraphElem stays set until the end tag, because run handlers add their elements
        // beneath it.
        parser.paragraphElem = (XmlElement) parser.elementStack.getLast();
        parser.txBodyElem.addChild(parser.paragraphElem);
        parser.setState(PptxParser.paraState);
    }

    @Override
    void endElement(PptxParser parser, String name)
    {
        // A paragraph with no a:r child gets one holding an empty a:t, and the body gets a
        // matching empty char and text, so both outputs still contain a run.
        if (parser.paragraphElem.getFirstChild("a:r") == null) // no runs, make an empty first run
        {
            XmlElement defrun = new XmlElement("a:r");
            parser.paragraphElem.addChild(defrun);
            XmlElement t = new XmlElement("a:t");
            t.setText("");
            defrun.addChild(t);

            parser.currentPos().body.addLinked(new ElementChar());  // empty default char element
            ElementText et = new ElementText("");
            parser.currentPos().body.addLinked(et);
        }

        parser.paragraphElem = null;
        // The collapse has to happen before para is cleared, while the new section is added
        // afterwards. Resetting slideHasBg makes both steps apply to only one paragraph.
        if (parser.slideHasBg) {
            parser.currentPos().para.setCollapsed(true);
        }
        parser.currentPos().para = null;
        parser.currentPos().startChar = parser.currentPos().runChar = null;
        if (parser.slideHasBg) {
            parser.section = new ElementSection(parser.document.getHeader());
            parser.currentPos().body.addLinked(parser.section);
            parser.slideHasBg = false;
        }
        // The state returns to txBodyState only when the enclosing element is a:txBody; any other
        // parent leaves the state unchanged.
        if (parser.elementStack.getParent().getTagName().equals("a:txBody"))
            parser.setState(PptxParser.txBodyState);
    }
}
