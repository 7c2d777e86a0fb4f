/*
 * Declares read access to one coordinate of a plot point: a type code from getType, the raw object
 * from getValue, and typed getters for text, number, double, long, date and DataObject, each
 * declared to throw IllegalOperationException when an implementation refuses that reading.
 */
package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.data.DataObject;

/**
 * The value of one coordinate (x, y or z) of a plot point; a plot point holds one of these per
 * coordinate and reads them by index.
 */
public interface CoordinateValue {

    /**
     * @return the type of the value, one of the FIELD_TYPE_* constants.
     */
    int getType();

    /**
     * @return the value's Java object.
     */
    Object getValue();

    String getString() throws IllegalOperationException;

    Number getNumber() throws IllegalOperationException;

    double getDouble() throws IllegalOperationException;

    long getLong() throws IllegalOperationException;

    Date getDate() throws IllegalOperationException;

    DataObject getDataObject() throws IllegalOperationException;
}
