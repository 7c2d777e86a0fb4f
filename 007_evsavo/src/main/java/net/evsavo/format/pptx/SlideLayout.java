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
     * Optional nodes start empty so buildNode can test isEmpty instead of checking for null.
     */
    public SlideLayout() {
        timingNode = new XmlElement2("p:timing");
        headerNode = new XmlElement2("p:hf");
        transitionNode = new XmlElement2("p:transition");
    }

    public void setLayoutNode(XmlElement2 ndSldLayout) { layoutNode = ndSldLayout; }
    public XmlElement2 getLayoutNode() { return layoutNode; }

    public void setFilename(String filename) { this.filename = filename; }
    public String getFilename() { return filename; }

    /**
     * Adds to the node kept from parsing rather than to a fresh one, so each call adds more
     * children to it.
     */
    public XmlElement2 buildNode() {

        XmlElement2 ndSldLayout = getLayoutNode();
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_A);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_R);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_P);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_MC);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_P14);
        ndSldLayout.addAttribute(PptxOutputBuilder.XMLNS_A14);
        // Consumers that don't know the p14 and a14 namespaces may ignore them.
        ndSldLayout.addAttribute(new XmlAttribute2("mc:Ignorable", "p14 a14"));

        XmlElement2 ndCSld = getCSld();

        if (getBackground() != null) {
            ndCSld.addChild(getBackground());
        }
        ndCSld.addChild(getSpTree().toNode());

        // reorder cSld contents
        if (ndCSld.hasChild("p:extLst")) {
            // extLst must be the last child of cSld, and the background and shape tree were just
            // appended after it.
            ndCSld.moveToEnd("p:extLst");
        }
        if (ndCSld.hasAttribute("p:bg")) {
            ndCSld.moveToStart("p:bg");
        }
        ndSldLayout.addChild(ndCSld);

        ndSldLayout.addChild(getClrMapOvr());

        // Timing, transition and hf are written only if something was put into them.
        if (!(timingNode.isEmpty())) {
            ndSldLayout.addChild(timingNode);
        }
        if (!(transitionNode.isEmpty())) {
            ndSldLayout.addChild(transitionNode);
        }
        if (!(headerNode.isEmpty())) {
            ndSldLayout.addChild(headerNode);
        }
        return (ndSldLayout);
    }

    /**
     * Text form built from the SlideNode fields, independent of buildNode.
     */
    @Override
    public String toString() {
        String result = "<p:sldLayout>\n";
        result += "<p:cSld " + cSldAttributes.attributesString() + ">\n";
        result += this.cSldContent.toString();
        result += "<p:cSld />\n";
        result += clrMapOverride.toString();
        result += "</p:sldLayout>\n";

        return result;
    }
}
