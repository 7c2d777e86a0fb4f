/*
 * Represents an ordinary or notes slide by adding two display flags to the shared slide state. It
 * writes no markup itself, and its toString renders only the cSld attributes, the shape tree and
 * the colour map override for debugging.
 */
package net.evsavo.format.pptx;

/**
 * Normal/Notes Slide class
 *
 */
public class SlideNormal extends SlideBase {

    /**
     * By default the slide is shown and its background graphics are visible.
     */
    private boolean show = true;
    private boolean hideBackgroundGraphics = false;

    public SlideNormal() {
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }

    public void setHideBackgroundGraphics(boolean hideBackgroundGraphics) {
        this.hideBackgroundGraphics = hideBackgroundGraphics;
    }

    public boolean isHideBackgroundGraphics() {
        return hideBackgroundGraphics;
    }

    /**
     * Return a printable version of this object's content for debug tracing.
     */
    public String toString() {

        String ch = "<p:sld>\n";
        ch += "<p:cSld " + ndCSld.attrString() + ">\n";

        ch += myShapeTree.toString();

        ch += "</p:cSld>\n";

        ch += ndClrMapOver.toString();

        ch += "</p:sld>\n";
        return ch;
    }
}
