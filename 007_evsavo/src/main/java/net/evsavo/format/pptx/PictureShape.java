/*
 * Holds a picture shape: non-visual picture properties, shape properties, an optional blip fill
 * and style reference, a relationship id and the ElementPict it belongs to. buildElement puts
 * spPr, nvPicPr and blipFill under a new "root" element and searches it by tag name, which serves
 * the Placeholder lookups and getTransform(). toElement writes nvSpPr, the blip fill if set, spPr
 * and the style reference if set, under p:pic.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementPict;
import net.evsavo.util.xml.XmlElement2;

/**
 * A PictureShape is a class that holds p:pic from a slide.
 */
public class PictureShape extends Placeholder {
    private XmlElement2 nvPicPr;
    private String rId;
    private ElementPict pictElement;

    public PictureShape( ElementPict container ) {
        nvPicPr = new XmlElement2( "p:nvPicPr" );
        // The same nvPicPr node is also stored as the base nvSpPr, so getName() and toElement() in
        // the base see the picture's properties.
        setNvSpPr( nvPicPr );
        setSpPr( new XmlElement2( "p:spPr" ) );
        pictElement = container;
    }

    @Override
    protected String tagName() {
        return "p:pic";
    }

    public void setRId( String rId ) {
        this.rId = rId;
    }

    public String getRId() {
        return rId;
    }

    public ElementPict getPictElement() {
        return pictElement;
    }

    @Override
    public XmlElement2 getTransform() {
        // The transform is found by searching all three property nodes for a:xfrm, not only spPr.
        return buildElement( "a:xfrm" );
    }


    @Override
    public XmlElement2 buildElement( String tagName ) {
        XmlElement2 root = new XmlElement2( "root" );
        root.addChild( getSpPr() );
        root.addChild( nvPicPr );
        root.addChild( getBlipFill() );
        return root.findDescendant( tagName );
    }

    public boolean hasProperty( String tagName ) {
        XmlElement2 allProperties = new XmlElement2( "root" );
        allProperties.addChild( getSpPr() );
        // Uses getNvSpPr(), which equals nvPicPr only while setNvSpPr has not been called again;
        // buildElement always uses nvPicPr.
        allProperties.addChild( getNvSpPr() );
        allProperties.addChild( getBlipFill() );
        return allProperties.hasDescendant( tagName );
    }

    @Override
    public XmlElement2 toElement() {
        XmlElement2 ndShape = new XmlElement2( tagName() );
        ndShape.addChild( getNvSpPr() );
        if ( hasBlipFill() ) {
            ndShape.addChild( getBlipFill() );
        }
        ndShape.addChild( getSpPr() );
        if ( hasStyleRef() ) {
            ndShape.addChild( getStyleRef() );
        }
        return ndShape;
    }


    @Override
    public String toString() {
        // The text form leaves out the style reference that toElement() includes.
        String result = "<p:pic>\n";
        String nextPiece = nvPicPr.toString();
        result += nextPiece;
        if ( hasBlipFill() ) {
            result += getBlipFill().toString();
        }
        nextPiece = getSpPr().toString();
        result += nextPiece;
        result += "</p:pic>\n";
        return result;
    }
}
