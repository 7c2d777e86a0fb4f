/*
 * Models a text box shape written as p:sp, made of non-visual properties, shape properties, an
 * optional style and a text body.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

/**
 * TextBox Shape class
 *
 */
public class TextBox extends ShapeNonTable {

    /**
     * The text body of this text box. Contains a:p objects.
     */
    private XmlElement ndTxBody;

    public TextBox() {
        setNdNvSpPr(new XmlElement("p:nvSpPr"));
        setNdSpPr(new XmlElement("p:spPr"));
    }

    protected String getPresentationMLTag() {
        return "p:sp";
    }

    /**
     * Created on first request, so generatePresentationML always writes a p:txBody even when no
     * paragraphs were added.
     */
    public XmlElement getTxBody() {
        if (ndTxBody == null)
            ndTxBody = new XmlElement("p:txBody");
        return ndTxBody;
    }

    public XmlElement getNdXfrm() {
        return getFirstDescendent("a:xfrm");
    }

    /**
     * Searches a temporary root element whose children are spPr, nvSpPr and the text body, so one
     * call covers all three parts; getNdXfrm uses it to find a:xfrm.
     */
    public XmlElement getFirstDescendent(String name) {
        XmlElement nd = new XmlElement("root");
        nd.addChild(getNdSpPr());
        nd.addChild(getNdNvSpPr());
        nd.addChild(ndTxBody);
        return nd.getFirstDescendent(name);
    }

    public XmlElement generatePresentationML() {
        XmlElement elShape = new XmlElement(getPresentationMLTag());
        elShape.addChild(getNdNvSpPr());
        elShape.addChild(getNdSpPr());
        if (isStyleSet())
            elShape.addChild(getNdStyle());
        elShape.addChild(getTxBody());
        return elShape;
    }


    /**
     * Return a printable version of this object's content for debug tracing.
     */
    public String toString() {
        String ch = "<" + getPresentationMLTag() + ">\n";
        ch += getNdNvSpPr().toString();
        ch += getNdSpPr().toString();
        // Unlike generatePresentationML, this leaves the text body out when it has never been
        // created.
        if (ndTxBody != null)
            ch += ndTxBody.toString();
        ch += "</" + getPresentationMLTag() + ">\n";
        return ch;
    }

}
