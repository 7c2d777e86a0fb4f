package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Represents a slide's master.
 */
public class SlideMaster extends SlideWithPH {

    /**
     * The txStyles element for the master.  From PresentationML.
     */
    private XmlElement ndTxStyles = new XmlElement("p:txStyles");

    /**
     * From PresentationML. Specifies a mapping between those colors that are referenced within the slide
     * master and the current color mapping.
     */
    private XmlElement ndClrMap;

    /**
     * From PresentationML. Specifies the slide layouts for this slide master.
     */
    private XmlElement ndSldLayoutIdLst;

    /**
     * The timing, header/footer and transition elements start empty, and generatePresentationML
     * writes each one only after it has gained content.
     */
    public SlideMaster()
    {
        ndTiming = new XmlElement("p:timing");
        ndHf = new XmlElement("p:hf");
        ndTransition = new XmlElement("p:transition");
    }

    /**
     * Return the <code>txStyles</code> element.
     */
    public XmlElement getNdTxStyles()
    {
        return ndTxStyles;
    }

    /**
     * Sets the <code>clrMap</code> element.
     */
    public void setNdClrMap(XmlElement val)
    {
        ndClrMap = val;
    }

    /**
     * Return the <code>clrMap</code> element.
     */
    public XmlElement getNdClrMap()
    {
        return ndClrMap;
    }

    /**
     * Sets the <code>sldLayoutIdLst</code> element.
     */
    public void setNdSldLayoutIdLst(XmlElement val)
    {
        ndSldLayoutIdLst = val;
    }

    /**
     * Return the <code>sldLayoutIdLst</code> element.
     */
    public XmlElement getNdSldLayoutIdLst()
    {
        return ndSldLayoutIdLst;
    }

    /**
     * Return the formatting element from the title or body style, within the given level if requested.
     */
    public XmlElement getFormattingElement(String qname, String phType, String lvl, boolean lvlperm)
    {
        // A "title" or "ctrTitle" type reads p:titleStyle, and every other type, null included,
        // reads p:bodyStyle. With lvlperm the lvl element is found first and qname is searched
        // inside it. Without lvlperm, qname is the first match anywhere in the style. Any step
        // that finds nothing returns null.
        XmlElement default2;

        if (("title".equals(phType)) || ("ctrTitle".equals(phType))) {
            default2 = getNdTxStyles().getFirstDescendent("p:titleStyle");
            if (lvlperm) {
                if (default2 == null)
                    return null;
                default2 = default2.getFirstDescendent(lvl);
                if (default2 == null)
                    return null;
                default2 = default2.getFirstDescendent(qname);
                return default2 == null ? null : default2;
            } else {
                if (default2 == null)
                    return null;
                default2 = default2.getFirstDescendent(qname);
                return default2 == null ? null : default2;
            }
        } else {
            default2 = getNdTxStyles().getFirstDescendent("p:bodyStyle");
            if (lvlperm) {
                if (default2 == null)
                    return null;
                default2 = default2.getFirstDescendent(lvl);
                if (default2 == null)
                    return null;
                default2 = default2.getFirstDescendent(qname);
                return default2 == null ? null : default2;
            } else {
                if (default2 == null)
                    return null;
                default2 = default2.getFirstDescendent(qname);
                return default2 == null ? null : default2;
            }
        }
    }

    /**
     * Return the named attribute of the formatting element from the title or body style, within the given
     * level if requested.
     */
    public XmlAttribute getFormattingAttribute(String qname, String lname, String phType, String lvl, boolean lvlperm)
    {
        // Uses the same style and level search as getFormattingElement. It returns the lname
        // attribute of the element found, or null when either the element or the attribute is
        // absent.
        XmlElement default2, default3;

        if (("title".equals(phType)) || ("ctrTitle".equals(phType))) {
            default2 = getNdTxStyles().getFirstDescendent("p:titleStyle");
            if (lvlperm) {
                if (default2 == null)
                    return null;
                default3 = default2.getFirstDescendent(lvl);
                if (default3 == null)
                    return null;
                default3 = default3.getFirstDescendent(qname);
                return default3 == null ? null : default3.containsAttribute(lname) ? default3.getAttribute(lname) : null;
            } else {
                if (default2 == null)
                    return null;
                default3 = default2.getFirstDescendent(qname);
                return default3 == null ? null : default3.containsAttribute(lname) ? default3.getAttribute(lname) : null;
            }
        } else {
            default2 = getNdTxStyles().getFirstDescendent("p:bodyStyle");
            if (lvlperm) {
                if (default2 == null)
                    return null;
                default3 = default2.getFirstDescendent(lvl);
                if (default3 == null)
                    return null;
                default3 = default3.getFirstDescendent(qname);
                return default3 == null ? null : default3.containsAttribute(lname) ? default3.getAttribute(lname) : null;
            } else {
                if (default2 == null)
                    return null;
                default3 = default2.getFirstDescendent(qname);
                return default3 == null ? null : default3.containsAttribute(lname) ? default3.getAttribute(lname) : null;
            }
        }
    }

    /**
     * Generate the XML that represents this slide.
     */
    public XmlElement generatePresentationML()
    {
        // A new root is built on every call. The clrMap and layout id list are added as they are,
        // so they should be set before calling; a background is added only when one is set.
        XmlElement ndMaster = new XmlElement("p:sldMaster");
        ndMaster.addAttribute(PptxOutputBuilder.XMLNS_P);
        ndMaster.addAttribute(PptxOutputBuilder.XMLNS_A);
        ndMaster.addAttribute(PptxOutputBuilder.XMLNS_R);
        ndMaster.addAttribute(PptxOutputBuilder.XMLNS_MC);
        ndMaster.addAttribute(PptxOutputBuilder.XMLNS_P14);
        ndMaster.addAttribute(PptxOutputBuilder.XMLNS_A14);
        ndMaster.addAttribute(new XmlAttribute("mc:Ignorable", "p14 a14"));

        XmlElement cSld = new XmlElement("p:cSld");
        if (getNdBg() != null)
            cSld.addChild(getNdBg());
        cSld.addChild(getShapeTreeInstance().generatePresentationML());
        ndMaster.addChild(cSld);
        ndMaster.addChild(getNdClrMap());
        ndMaster.addChild(ndSldLayoutIdLst);

        // always put these AFTER
        if (!ndTransition.isEmpty())
            ndMaster.addChild(ndTransition);

        if (!ndTiming.isEmpty())
            ndMaster.addChild(ndTiming);

        if (!ndHf.isEmpty())
            ndMaster.addChild(ndHf);

        // txStyles is always the last child. The optional elements before it go transition,
        // timing, hf, while SlideLayout writes timing before transition.
        ndMaster.addChild(getNdTxStyles());
        return ndMaster;
    }

    /**
     * Returns a string representation of this master.
     *
     * @return a string representation of this master.
     */
    @Override
    public String toString()
    {
        // The summary uses ndClrMapOver from the base class, and ndClrMap and txStyles do not
        // appear in it.
        String s = "<p:sldMaster>\n";
        s += "<p:cSld " + ndCSld.attrString() + ">\n";
        s += myShapeTree.toString();
        s += "</p:cSld>\n";
        s += ndClrMapOver.toString();
        s += "</p:sldMaster>\n";
        return s;
    }
}
