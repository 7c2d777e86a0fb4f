/*
 * Represents one slide as the slide content from SlideNode plus two flags. The flags say whether
 * the master's shapes and the master's animations are shown on it. toString dumps the content as
 * markup-like text, for inspection rather than for writing a package part.
 */
package net.evsavo.format.pptx;

/**
 * <p>This class represents a PowerPoint Slide.</p>
 *
 * @see SlideMaster
 * @see SlideLayout
 */
public class Slide extends SlideNode
{
    private boolean showMasterShapes;
	private boolean showMasterAnimations;

    /**
     * New slides show the master's shapes but not the master's animations until the parser sets
     * these flags from the slide's attributes.
     */
    public Slide() {
    	this.showMasterShapes = true;
    	this.showMasterAnimations = false;
    }

    public void setShowMasterShapes(boolean showMasterShapes) { this.showMasterShapes = showMasterShapes; }
    public boolean isShowMasterShapes() { return (this.showMasterShapes); }
    
    public void setShowMasterAnimations(boolean showMasterAnimations) { this.showMasterAnimations = showMasterAnimations; }
    public boolean isShowMasterAnimations() { return (this.showMasterAnimations); }

    @Override
    public String toString() {
        // Only the cSld attributes, the shape tree and the colour-map override are written; the
        // two flags are left out of this text.
        String result = "<p:sld>\n";
        result += "<p:cSld " + cSld.attributesString() + ">\n";
        result += getShapeTree().toString();
        result += "</p:cSld>\n";
        result += clrMapOvr.toString();
        result += "</p:sld>\n";

        return result;
    }
}
