package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Represents a slide's layout.
 */
public class SlideLayout extends SlideWithPH {

    /**
     * The sldLayout element for the layout.  From PresentationML.
     */
    private XmlElement ndSldLayout;

    /**
     * File name of the master this layout inherits from.
     */
    private String masterFilename;

    /**
     * The timing, header/footer and transition elements start empty, and generatePresentationML
     * writes each one only after it has gained content.
     */
    public SlideLayout()
    {
        ndTiming = new XmlElement("p:timing");
        ndHf = new XmlElement("p:hf");
        ndTransition = new XmlElement("p:transition");
    }

    /**
     * Sets the <code>sldLayout</code> element.
     */
    public void setNdSldLayout(XmlElement val)
    {
        ndSldLayout = val;
    }

    /**
     * Return the <code>sldLayout</code> element.
     */
    public XmlElement getNdSldLayout()
    {
        return ndSldLayout;
    }

    /**
     * Sets the file name of the master to inherit from.
     */
    public void setMasterName(String master)
    {
        masterFilename = master;
    }

    /**
     * Gets the file name of the master to inherit from.
     */
    public String getMasterName()
    {
        return masterFilename;
    }

    /**
     * Generate the XML that represents this slide.
     */
    public XmlElement generatePresentationML()
    {
        // setNdSldLayout must have been called first. The stored element itself is filled in and
        // returned, and the namespace and mc:Ignorable attributes are added to it on every call.
        XmlElement ndSldLayout = getNdSldLayout();
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_A);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_P);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_R);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_MC);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_P14);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_A14);
        ndSldLayout.addAttribute(new XmlAttribute("mc:Ignorable", "p14 a14"));

        XmlElement csld = getCsld();
        if (getNdBg() != null)
            csld.addChild(getNdBg());
        csld.addChild(getShapeTreeInstance().generatePresentationML());
        // Moves an existing p:extLst to the end of cSld so that it follows the shape tree appended
        // just above.
        if (csld.containsChild("p:extLst"))
            csld.moveElementToEnd("p:extLst");
        if (csld.containsAttribute("p:bg"))
            csld.moveElementToFront("p:bg");
        ndSldLayout.addChild(csld);
        // Children go in the order cSld, clrMapOver, then timing, transition and hf, and each of
        // the last three is skipped when empty.
        ndSldLayout.addChild(getNdClrMapOver());

        if (!ndTiming.isEmpty())
            ndSldLayout.addChild(ndTiming);
        if (!ndTransition.isEmpty())
            ndSldLayout.addChild(ndTransition);
        if (!ndHf.isEmpty())
            ndSldLayout.addChild(ndHf);
        return ndSldLayout;
    }

    /**
     * Returns a string representation of this layout.
     *
     * @return a string representation of this layout.
     */
    @Override
    public String toString()
    {
        // Builds a text summary rather than the XML from generatePresentationML, with the shape
        // tree placed inside the p:cSld element.
        String s = "<p:sldLayout>\n";
        s += "<p:cSld " + ndCSld.attrString() + ">\n";
        s += myShapeTree.toString();
        s += "</p:cSld>\n";
        s += ndClrMapOver.toString();
        s += "</p:sldLayout>\n";
        return s;
    }
}
