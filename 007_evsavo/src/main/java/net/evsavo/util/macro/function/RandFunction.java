package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * RAND takes no arguments and yields one random double in the range [0, 1), passed through
 * NumberUtils.normalize before it is returned.
 */
public class RandFunction extends BaseFunction{
    public RandFunction() {
        super(1);
        this.name = "RAND";
        this.syntax = "RAND";
        this.description ="Returns an evenly distributed random real number greater " +
                "than or equal to 0 and less than 1.";        
    this.paramCount  = 0;
    this.paramNames= new String[0];
    this.paramDescriptions= new String[0];
    this.paramTypes= new String[0];
    this.category = "Math & Trig";
    }

    @Override
    public boolean isConstant(){
        return true;
    }

    /**
     * Evaluate this Token.  Returns an array of Objects, possibly lot of this token does not evaluate to an object.
     *
     * @param topNode    Top node in iteration to evaluate.
     * @param nodeStack  Stack of data hierarchy to evaluate.
     * @param locale Current locale (language/country) we are running in.
     * @return 0 or more objects (currently will return 0 or 1). Should never be null.
     */
     @Override
     Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
         // Any argument at all throws, so RAND must be called with an empty argument list.
         if (this.children.size() != 0)  {
             throw new EquationException("Missing parameter for Rand()", 1) ;
         }
         return new Object[]{net.evsavo.util.NumberUtils.normalize(Math.random())};
    }
}
