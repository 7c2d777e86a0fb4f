/*
 * Sets the left, center and right text of a sheet header or footer. HeaderWrapper and
 * FooterWrapper store the POI object, and getHeaderFooter casts it to the shared HeaderFooter
 * type.
 */
package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HeaderFooter;

import app.holder.ValueHolder;

/**
 * Wrapper for classes that derive from apache poi's org.apache.poi.hssf.usermodel.HeaderFooter class.
 */
public abstract class HeaderFooterWrapper extends ValueHolder {

    public void setLeftHeader(String text) {
        getHeaderFooter().setLeft(text);
    }

    public void setCenterHeader(String text) {
        getHeaderFooter().setCenter(text);
    }

    public void setRightHeader(String text) {
        getHeaderFooter().setRight(text);
    }

    private HeaderFooter getHeaderFooter() {
        return (HeaderFooter) getValue();
    }
}
