/*
 * Models a p:spTree shape tree for one slide part: group non-visual properties, group shape
 * properties and an ordered list of child nodes. toElement writes the two property elements first,
 * then each child's own toElement result in the order the children were added.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;
import net.evsavo.util.xml.Element2;

/**
 * A class representing XML document shapes found under spTree
 */
public class ShapeTree extends PptxNode {
    /**
     * Taken from the static counter in Presentation when the tree is built, so ids rise across
     * every tree created in the same process.
     */
    private int shapeId = Presentation.nextId();
    private CommonSlide part;
    private Element2 nvGrpSpPr;
    private Element2 grpSpPr;
    /**
     * Insertion order is kept and decides the order of the children in the XML output.
     */
    private List<PptxNode> children;

    public ShapeTree(CommonSlide part) {
        this.nvGrpSpPr = new Element2("p:nvGrpSpPr");
        this.grpSpPr = new Element2("p:grpSpPr");
        this.children = new ArrayList<PptxNode>();
        this.part = part;
    }

    public int getShapeId() {
        return this.shapeId;
    }

    public CommonSlide getPart() {
        return this.part;
    }

    public Element2 getNvGrpSpPr() {
        return this.nvGrpSpPr;
    }

    public Element2 getGrpSpPr() {
        return this.grpSpPr;
    }

    public void addChild(PptxNode child) {
        children.add(child);
    }

    public List<PptxNode> getChildren() {
        return children;
    }

    protected String getElementName() {
        return "p:spTree";
    }

    public Element2 toElement() {
        Element2 e = new Element2(getElementName());
        e.addChild(getNvGrpSpPr());
        e.addChild(getGrpSpPr());
        for (PptxNode child : children) {
            e.addChild(child.toElement());
        }
        return e;
    }

    public String toString() {
        String output = "<p:spTree>\n";
        output = output + nvGrpSpPr.toString();
        output = output + grpSpPr.toString();
        for (Object shape : this.children) {
            String shapeTreeOutput = shape.toString();
        }
        output = output + "</p:spTree>\n";
        return output;
    }
}
