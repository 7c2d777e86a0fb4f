package net.evsavo.util.data;

/**
 * A structured value held by a chart coordinate instead of a plain number, text or date. The
 * chart code only hands it on (see CoordinateValue.getDataObject).
 */
public interface DataObject {
}
