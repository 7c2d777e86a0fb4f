/*
 * Implements SEC as 1 divided by the cosine of the argument in radians, passed through
 * NumberUtils.normalize; a non-numeric argument gives "#VALUE!".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class SecFunction extends BaseFunction {
    public SecFunction() {
        super(1);
        this.name = "SEC";
        this.syntax = "SEC(number)";
        this.description = "Returns the secant of an angle.";
        this.paramCount = 1;
        this.paramNames = new String[]{"Number"};
        this.paramDescriptions= new String[]{"is the number, any real number."};
        this.paramTypes= new String[]{"number"};
        this.category = "Math & Trig";
    }

    @Override
    public boolean isConstant(){
        return true;
    }

     @Override
     Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
              
         // Only a missing argument throws; extra arguments are ignored.
         if (this.children.size() < 1)  {
             throw new EquationException("Missing parameter for SEC()", 1) ;
         }

         Object x = this.getChild(0).evaluateNonEmpty(topNode, nodeStack, locale) [0];
         
         if (x instanceof Number) {
             Double m = ((Number)x).doubleValue();             
             // SEC(0) is 1. At the double nearest pi/2 the cosine is tiny but not zero, so the
             // result is a very large finite number rather than a division error.
             return  new Object[]{net.evsavo.util.NumberUtils.normalize(1.0/Math.cos(m))};
         }  
         return  new Object[] {"#VALUE!"};         
     }
}
