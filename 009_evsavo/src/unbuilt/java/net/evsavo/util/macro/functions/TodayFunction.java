/*
 * Implements TODAY, which returns the current date as a Date at midnight with the time of day
 * dropped.
 */
package net.evsavo.util.macro.functions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns the current date.
 * Ex =TODAY()
 */
public class TodayFunction extends MacroFunction {

    public TodayFunction() {
        super(1);
        this.name = "TODAY";
        this.syntax = this.name + "()";
        this.description = "Returns the current date.";
        this.paramCount2 = 0;
        this.paramNames = new String[] { };
        this.paramDescriptions = new String[] { };
        this.paramTypes = new String[] { };
        this.category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date res = null;
        try {
            // Formatting the current time as yyyy-MM-dd and parsing it back drops the time fields,
            // giving midnight in the default time zone.
            res = sdf.parse(sdf.format(new Date()));
        }
        catch (ParseException ex) {
            // A parse failure only prints the stack trace; res stays null and compute returns
            // {null}.
            ex.printStackTrace();
        }
        return new Object[]{res};
    }
}
