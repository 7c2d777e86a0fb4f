/*
 * Base for the header and footer wrappers: each subclass checks and stores its object, and the
 * three setters write the left, centre or right text through the common HeaderFooter interface.
 */
package excel;

import base.TypedHolder;

import org.apache.poi.hssf.usermodel.HeaderFooter;

public abstract class HeaderFooterWrapper extends TypedHolder {

    /**
     * The cast relies on a subclass constructor having already stored a HeaderFooter.
     */
    private HeaderFooter getHeaderFooter() {
        return (HeaderFooter) this.getValue();
    }
    public void setLeftText(String text) {
        this.getHeaderFooter().setLeft(text);
    }

    public void setCenterText(String text) {
        this.getHeaderFooter().setCenter(text);
    }

    public void setRightText(String text) {
        this.getHeaderFooter().setRight(text);
    }
}
