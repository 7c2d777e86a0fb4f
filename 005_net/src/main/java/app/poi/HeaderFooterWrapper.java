/*
 * Sets the left, centre and right text of a sheet header or footer. It has no constructor, so
 * HeaderWrapper and FooterWrapper store their object before any setter casts it to HeaderFooter.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HeaderFooter;

import app.attribute.AttributeHolder;

public abstract class HeaderFooterWrapper extends AttributeHolder {
    private HeaderFooter getHeaderFooter() {
        return (HeaderFooter) getValue();
    }

    public void setLeftText(String text) {
        getHeaderFooter().setLeft(text);
    }

    public void setCenterText(String text) {
        getHeaderFooter().setCenter(text);
    }

    public void setRightText(String text) {
        getHeaderFooter().setRight(text);
    }
}
