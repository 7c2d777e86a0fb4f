/*
 * Single chart value exposing a type code, the raw object and typed getters that may throw
 * IllegalOperationException, with getDouble and getLong returning primitives.
 */
package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

public interface DataValue {
    public int getType();

    public Object getValue();

    public String getString() throws IllegalOperationException;

    public Number getNumber() throws IllegalOperationException;

    public double getDouble() throws IllegalOperationException;

    public long getLong() throws IllegalOperationException;

    public Date getDate() throws IllegalOperationException;
}
