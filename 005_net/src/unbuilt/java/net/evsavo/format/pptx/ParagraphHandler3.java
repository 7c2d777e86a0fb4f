/*
 * Builds one document paragraph for each paragraph element. The start tag creates an ElementPara
 * styled from header default style 1, adds it to the container, derives a paragraph-mark
 * ElementChar and a run ElementChar from it, and records the XML element in paraContainer. The end
 * tag pads an empty paragraph, clears the per-paragraph position fields, opens a new section if
 * one was requested, and returns to TXBODY_STATE when the parent is a:txBody.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Checks;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ParagraphHandler3 extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        importer.docPos().para = new ElementPara(importer.document.getHeader());

        // Run numbering restarts for every paragraph.
        importer.paraIndex=0;

        ParaStyle defStyle=importer.document.getHeader().getDefStyle(1);
        // With no default style, the paragraph keeps the values ElementPara starts with.
        if (defStyle!=null)
            importer.docPos().para.assign(defStyle.getPara(), 23);

        importer.docPos().container.add(importer.docPos().para);

        // The paragraph-mark character is built on the paragraph. The run character below is built
        // from it, so runs start with the mark's values.
        importer.docPos(). charStyle = new ElementChar(importer.docPos().para);
        if (defStyle!=null)
            importer.docPos().charStyle.assign(defStyle.getChar(), 23);
        else
        {
            // ParaMark should at least have a font size set on it.  go with 10pt if can't find one.
            int fontSize=importer.docPos().charStyle.getFontSizeByRegion(0).getValue();
            // Asserts that the region-0 size is not already 20 before it is overwritten with 20.
            Checks.check(fontSize != 20);   //confirm we got nothing back
            importer.docPos().charStyle.getFontSizeByRegion(0).setValue(20);   // 10pt -- hopefully we do not always get here.
        }
        importer.docPos().runChar = new ElementChar(importer.docPos().charStyle);
        importer.docPos().container.add(importer.docPos().runChar);
        // lastChar tracks the newest character element, which at this point is the run just added.
        importer.docPos().lastChar = importer.docPos().runChar;
        importer.currentParaXml = importer.xmlStack.getLast();
        importer.paraContainer.addChild(importer.currentParaXml);
        importer.enterState(PptxImporter.PARA_STATE);
    }

    @Override
    void onEndTag(PptxImporter importer, String rawName)
    {
        // No a:r child means the paragraph had no text runs.
        if (importer.currentParaXml.getFirstChild("a:r") == null)
        {
            // empty paragraph
            XmlElement r = new XmlElement("a:r");
            // A placeholder run with an empty a:t keeps the XML paragraph non-empty, and the empty
            // ElementText added below keeps the document in step with it.
            importer.currentParaXml.addChild(r);
            XmlElement a_t = new XmlElement("a:t");
            a_t.setText("");  // FIXME maybe \x01
            r.addChild(a_t);
            ElementText txt=new ElementText("");
            importer.docPos().container.add(txt);
        }
        importer.currentParaXml = null;

        if (importer.startNewSection)
        {
            // Collapsing has to happen here, before para is nulled on the next line.
            if (importer.docPos().para != null)
                importer.docPos().para.setCollapsed(true);
        }
        // Nulling these fields closes the paragraph, so later handlers see no open paragraph or
        // character styles.
        importer.docPos().para = null;
        importer.docPos().charStyle = importer.docPos().runChar = importer.docPos().lastChar = null;

        if (importer.startNewSection)
        {
            // The new section is added after the finished paragraph. The flag is then reset, so
            // one request opens one section.
            importer.currentSection = new ElementSection(importer.document.getHeader());
            importer.docPos().container.add(importer.currentSection);
            importer.startNewSection = false;
        }

        // The parent on the stack decides the next state; any parent other than a:txBody leaves
        // the state unchanged here.
        XmlElement parent=importer.xmlStack.getPrevious();
        if (parent.getTagName().equals("a:txBody"))
            importer.enterState(PptxImporter.TXBODY_STATE);
    }
}
