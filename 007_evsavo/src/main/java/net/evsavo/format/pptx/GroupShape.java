/*
 * Models a group of shapes as a non-visual properties node, a group properties node and an ordered
 * list of child shapes, and remembers the SlideNode that owns it. toElement writes both property
 * nodes first, then each child's element in insertion order, under the tag from tagName(). Each
 * instance takes a fresh id from Presentation.nextId() when it is built.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.util.xml.XmlElement2;

/**
 * Holds the p:grpSp node from the slide document.
 */
public class GroupShape extends GraphicNode {
    private int id;
    private XmlElement2 nvGrpSpPr;
    private XmlElement2 grpSpPr;
    private List<GraphicNode> shapes;
    private SlideNode parent;

    public GroupShape( SlideNode parent ) {
        // The counter behind nextId() is static, so ids keep rising across every group built in
        // the same run, not per slide.
        id = Presentation.nextId();
        this.parent = parent;
        nvGrpSpPr = new XmlElement2( "p:nvGrpSpPr" );
        grpSpPr = new XmlElement2( "p:grpSpPr" );
        shapes = new ArrayList<GraphicNode>();
    }

    public int getId() {
        return id;
    }

    public SlideNode getOwner() {
        return parent;
    }

    public XmlElement2 getNvGrpSpPr() {
        return nvGrpSpPr;
    }

    public XmlElement2 getGrpSpPr() {
        return grpSpPr;
    }

    /**
     * Add a shape to the shape tree.
     *
     * @param ndP the shape to add.
     */
    public void addShape( GraphicNode ndP ) {
        shapes.add( ndP );
    }

    /**
     * Returns the live list, so shapes added through addShape or through this list both show up in
     * toElement().
     */
    public List<GraphicNode> getShapes() {
        return shapes;
    }

    protected String tagName() {
        return "p:spTree";
    }

    @Override
    public XmlElement2 toElement() {
        // Taking the tag from tagName() lets a subclass reuse this layout of children under its
        // own tag.
        XmlElement2 ndShapeTree = new XmlElement2( tagName() );
        ndShapeTree.addChild( getNvGrpSpPr() );
        ndShapeTree.addChild( getGrpSpPr() );
        for ( GraphicNode child : shapes ) {
            ndShapeTree.addChild( child.toElement() );
        }
        return ndShapeTree;
    }


    @Override
    public String toString() {
        // Unlike toElement(), the text form always uses p:spTree tags, whatever tagName() returns.
        String result = "<p:spTree>\n";
        result += nvGrpSpPr.toString();
        result += grpSpPr.toString();
        for ( Object myShape : shapes ) {
            result += myShape.toString();
        }
        result += "</p:spTree>\n";
        return result;
    }
}
