package net.evsavo.format.pptx;

/**
 * a slide.
 */

public class Slide extends CommonSlide {

    /**
     * Flag indicating if the slide master's shapes are visible.
     */
    private boolean showMasterShapes = true;

    /**
     * Flag indicating if the header/footer shapes are visible.
     */
    private boolean showHeaderFooter = false;

    /**
     * Set 'show master shapes' indicator.
     *
     * @param indicator The indicator.
     */
    public void setShowMasterShapes(final boolean indicator) {
        // Defaults to true; the header/footer flag defaults to false.
        this.showMasterShapes = indicator;
    }

    /**
     * Get the master shapes visibility indicator.
     *
     * @return true if it's visible, false otherwise.
     */
    public boolean isShowMasterShapes() {
        return this.showMasterShapes;
    }

    /**
     * Set 'show header footer' indicator.
     *
     * @param indicator The indicator.
     */
    public void setShowHeaderFooter(final boolean indicator) {
        this.showHeaderFooter = indicator;
    }

    /**
     * Get the header/footer visibility indicator.
     *
     * @return true if it's visible, false otherwise.
     */
    public boolean isShowHeaderFooter() {
        return this.showHeaderFooter;
    }

    /**
     * A readable dump only. It reads cSld and commonData directly, so it needs setCSld to have
     * been called and the shape tree to have been created through getCommonData.
     */
    @Override
    public String toString() {

        String javaHtml = "<p:sld>\n";

        // Add the cSld node.
        javaHtml += "<p:cSld " + this.cSld.formatAttributes() + ">\n";

        javaHtml += this.commonData.toString();

        // Add the cSld node.
        javaHtml += "</p:cSld>\n";

        // Add the clrMapOvr node.
        javaHtml += this.clrMapOvr.toString();

        // Close the root node.
        javaHtml += "</p:sld>\n";

        return javaHtml;
    }
}
