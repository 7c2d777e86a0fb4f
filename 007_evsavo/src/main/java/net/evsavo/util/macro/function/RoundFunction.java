/*
 * Implements ROUND: it rounds a number to a given count of decimal places, half up, in BigDecimal.
 * Error values found by checkErrors are passed through, and a non-number or a non-integer digit
 * count gives "#VALUE!". In decimal mode the result is a BigDecimal; otherwise it is a long when
 * whole and a double when not.
 */
package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class RoundFunction extends BaseFunction {
    public RoundFunction() {
        super(1);
        this.name = "ROUND";
        this.syntax = "ROUND(number,number)" ;
        this.description ="Returns a number rounded to a specified number of digits. ";
        this.paramCount = 2;
        this.paramNames = new String[]{"Number", "Number"};
        this.paramDescriptions= new String[]{"is the number, any real number.", "is the number of digits."};
        this.paramTypes= new String[]{"number", "number"};
        this.category = "Math & Trig";
    }

    @Override
    public boolean isConstant(){
        return true;
    }

     @Override
     Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
         if (this.children.size() < 2)  {
             throw new EquationException("Missing parameter for ROUND()", 1) ;
         }

         Object x = this.getChild(0).evaluateNonEmpty(topNode, nodeStack, locale) [0];
         Object y = this.getChild(1).evaluateNonEmpty(topNode, nodeStack, locale) [0];      
         
         // A non-null result from checkErrors is returned as is, before any type check.
         Object[] rtn = checkErrors (x, y) ;
         if (rtn != null)
             return rtn;        
    
         if (x instanceof Number && y instanceof Number && net.evsavo.util.NumberUtils.isInteger((Number)y)) {
             // Building from the toString text keeps the decimal digits as written. So 2.675 with
             // two digits rounds to 2.68, whereas the binary double, slightly below 2.675, would
             // give 2.67.
             BigDecimal bd = new BigDecimal(x.toString()) ;
             // A negative digit count rounds to the left of the point: 1250 with -2 gives 1.3E+3,
             // that is 1300.
             bd = bd.setScale(((Number)y).intValue(), BigDecimal.ROUND_HALF_UP);
             if (net.evsavo.util.NumberUtils.isDecimalMode()) {
                 net.evsavo.env.Checks.note();
                 return new Object[]{bd};
             }
            if (net.evsavo.util.NumberUtils.isWhole(bd))
                return new Object[]{bd.longValue()} ;
            return new Object[]{bd.doubleValue()} ;
         }
         return new Object[] {"#VALUE!"};
    }
}
