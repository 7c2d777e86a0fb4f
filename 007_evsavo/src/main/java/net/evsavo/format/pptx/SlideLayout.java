/*
 * Represents a slide layout that keeps the parsed p:sldLayout element and the file name of the
 * master it points to. buildNode reuses that element to produce the layout part for output.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * The SlideLayout class represents a PowerPoint Slide Layout
 * @see SlideMaster
 */
public class SlideLayout extends SlideTemplate {

    private XmlElement2 layoutNode;
    private String filename;

    /**
     * timing, hf and transition start as empty elements, so buildNode leaves them out unless
     * parsing adds content to them.
     */
    public SlideLayout() {
        timing = new XmlElement2("p:timing");
        hf = new XmlElement2("p:hf");
        transition = new XmlElement2("p:transition");
    }

    public void setLayoutNode(XmlElement2 ndSldLayout) { layoutNode = ndSldLayout; }
    public XmlElement2 getLayoutNode() { return layoutNode; }

    public void setFilename(String filename) { this.filename = filename; }
    public String getFilename() { return filename; }

    /**
     * Fills the stored layout element in place and returns it, so setLayoutNode must have been
     * called first. It adds namespace declarations and mc:Ignorable so readers can skip p14/a14
     * extension content. It then appends cSld with an optional background and the shape tree,
     * followed by the colour-map override and any non-empty timing, transition and hf.
     */
    public XmlElement2 buildNode() {

        XmlElement2 ndSldLayout = getLayoutNode();
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_A);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_R);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_P);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_MC);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_P14);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_A14);
        ndSldLayout.addAttribute(new XmlAttribute2("mc:Ignorable", "p14 a14"));

        XmlElement2 ndCSld = getCSld();

        if (getBg() != null) {
            ndCSld.addChild(getBg());
        }
        // The shape tree goes in after the background, so a background, when present, comes before
        // it.
        ndCSld.addChild(getShapeTree().toElement());

        // reorder cSld contents
        if (ndCSld.hasChild("p:extLst")) {
            // An extension list that was already in cSld is moved behind the newly added shape
            // tree so it stays the last child.
            ndCSld.moveToEnd("p:extLst");
        }
        if (ndCSld.hasAttribute("p:bg")) {
            ndCSld.moveToStart("p:bg");
        }
        ndSldLayout.addChild(ndCSld);

        ndSldLayout.addChild(getClrMapOvr());

        if (!(timing.isEmpty())) {
            ndSldLayout.addChild(timing);
        }
        if (!(transition.isEmpty())) {
            ndSldLayout.addChild(transition);
        }
        if (!(hf.isEmpty())) {
            ndSldLayout.addChild(hf);
        }
        return (ndSldLayout);
    }

    @Override
    public String toString() {
        String result = "<p:sldLayout>\n";
        result += "<p:cSld " + cSld.attributesString() + ">\n";
        result += getShapeTree().toString();
        result += "</p:cSld>\n";
        result += clrMapOvr.toString();
        result += "</p:sldLayout>\n";

        return result;
    }
}
