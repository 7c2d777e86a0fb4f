/*
 * Holds up to three chart values for one category; each getter casts its stored object to Number,
 * so a stored non-number fails with ClassCastException.
 */
package net.evsavo.chart;

/**
 * Up to three numbers for one category.
 *
 */
public class ChartNumbers
{
    protected Object first;
    protected Object second;
    protected Object third;


    public Number getFirstNumber()
    {
        return (Number)first;
    }


    public Number getSecondNumber()
    {
        return (Number)second;
    }


    public Number getThirdNumber()
    {
        return (Number)third;
    }
}
