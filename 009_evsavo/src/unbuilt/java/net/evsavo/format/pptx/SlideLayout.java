package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Slide Layout class
 *
 */
public class SlideLayout extends SlideWithPH {

    private XmlElement ndSldLayout;

    // Slide layout inherits from here
    private String masterFilename;

    public SlideLayout() {
        // These start as empty elements, and generatePresentationML writes each one only after
        // content has been added to it.
        ndTiming = new XmlElement("p:timing");
        ndHf = new XmlElement("p:hf");
        ndTransition = new XmlElement("p:transition");
    }

    public void setNdSldLayout(XmlElement ndSldLayout) {
        this.ndSldLayout = ndSldLayout;
    }

    public XmlElement getNdSldLayout() {
        return ndSldLayout;
    }


    /**
     * Set the name of the master from which the this XML file inherits content and
     * settings.
     */
    public void setMasterName(String masterName) {
        masterFilename = masterName;
    }

    /**
     * Get the name of the master from which the this XML file inherits content and
     * settings.
     */
    public String getMasterName() {
        return masterFilename;
    }

    public XmlElement generatePresentationML() {

        // Works on the stored sldLayout and cSld elements themselves, not on copies, so
        // setNdSldLayout and setCSld must be called first.
        XmlElement elSlide = getNdSldLayout();
        elSlide.addAttribute(PptxOutputBuilder.Z);
        elSlide.addAttribute(PptxOutputBuilder.C);
        elSlide.addAttribute(PptxOutputBuilder.B);
        elSlide.addAttribute(PptxOutputBuilder.D);
        elSlide.addAttribute(PptxOutputBuilder.F);
        elSlide.addAttribute(PptxOutputBuilder.J);
        elSlide.addAttribute(new XmlAttribute("mc:Ignorable", "p14 a14"));

        XmlElement ndSlideCSldRoot = getCsld();
        if (getNdBg() != null) {
            ndSlideCSldRoot.addChild(getNdBg());
        }

        // The shape tree goes after any background. extLst is then moved to the end so it stays
        // the last child of cSld.
        ndSlideCSldRoot.addChild(getRootShapeTree().generatePresentationML());
        if (ndSlideCSldRoot.containsChild("p:extLst")) {
            ndSlideCSldRoot.moveElementToEnd("p:extLst");
        }
        if (ndSlideCSldRoot.containsAttribute("p:bg")) {
            ndSlideCSldRoot.moveElementToFront("p:bg");
        }
        elSlide.addChild(ndSlideCSldRoot);

        // Child order here is the order written to the file: clrMapOvr, then timing, transition
        // and hf.
        elSlide.addChild(getNdClrMapOver());
        if (!ndTiming.isEmpty()) {
            elSlide.addChild(ndTiming);
        }
        if (!ndTransition.isEmpty()) {
            elSlide.addChild(ndTransition);
        }
        if (!ndHf.isEmpty()) {
            elSlide.addChild(ndHf);
        }
        return elSlide;
    }

    /**
     * Return a printable version of this object's content for debug tracing.
     */
    @SuppressWarnings("unused")
    public String toString() {

        String ch = "<p:sldLayout>\n";
        ch += "<p:cSld " + ndCSld.attrString() + ">\n";

        // Reads the field directly, so the tree must already exist through getRootShapeTree before
        // this is called.
        ch += myShapeTree.toString();

        ch += "</p:cSld>\n";

        ch += ndClrMapOver.toString();

        ch += "</p:sldLayout>\n";
        return ch;
    }
}
