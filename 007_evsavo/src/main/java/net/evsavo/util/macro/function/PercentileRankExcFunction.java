package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the PERCENTILERANK.EXC function.
 */
public class PercentileRankExcFunction extends BaseFunction {
	private int count = 0;

	public PercentileRankExcFunction() {
        super(1);
        name = "PERCENTILERANK.EXC";
        syntax = "PERCENTILERANK.EXC(number1,number2,...,x)";
        description = "Returns the rank of a value in a data set as a percentage (0..1, exclusive) of the data set.";
        paramCount = -255;
        paramNames = new String[] {
                "Number", "Number"
        };
        paramDescriptions = new String[] {
                "number1,number2,... are 1 to 255 numeric arguments.", "The value for which you want to know the rank."
        };
        paramTypes =  new String[] {
                "number", "number"
        };
        category = "Statistical";
    }

    /**
     * Returns true if this object is a constant, false if the results will vary depending on the database.
     *
     * @return true if this object is a constant, false if the results will vary depending on the database.
     */
    @Override
    public boolean isConstant()  {
        return true;
    }

    /**
     * Evaluates the operator and returns the result(s).
     *
     * @param topNode   The top node in the hierarchical node list (e.g., the database node).
     * @param nodeStack The stack of current nodes in the hierarchical node list.
     * @param locale    The locale to use.
     * @return The calculated value(s).
     */
    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, final Locale locale) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for PERCENTILE.EXC()", 1);

        Object[] rtn;
        int ntokens = 0;
        ArrayList<Double> valuesPrec = new ArrayList<Double>();
        // Both are -1 until a scan below sets them; they are read only when neither flag stays
        // true.
        double mostleast = -1, leastmost = -1;
        // isleft stays true when no value is below x; isRight stays true when no value is above x.
        boolean isleft = true, isRight = true;
        boolean equals = false;
        for (int index = 0; index < children.size() - 1; index++) {
            final Token tok = children.get(index);
            if (tok instanceof EmptyToken)
                continue;
            final Object[] values = tok.evaluateNonEmpty(topNode, nodeStack, locale);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                Object value = values[valueIndex];

                rtn = checkError(value);
                if (rtn != null)
                    return rtn;

                if (value instanceof Number) {
                	valuesPrec.add(((Number)value).doubleValue());
                    ntokens++;
                }
            }
        }        
        
        // x is the first value of the last argument; a non-number gives "#VALUE!".
        final Object obj = getChild(children.size() - 1).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        if (!(obj instanceof Number))
        	return new Object[] { "#VALUE!" };
        
        double x = ((Number)obj).doubleValue();
       
        // Both scans depend on ascending order, because each stops at the first value not strictly
        // beyond x.
        Collections.sort(valuesPrec);
        
        // Forward scan: mostleast ends as the largest value below x. It stops early if x itself is
        // present.
        for(int i=0; i<valuesPrec.size(); i++) {
        	if(valuesPrec.get(i) < x) {
        		mostleast = valuesPrec.get(i);
        		isleft = false;
        	}
        	else if(valuesPrec.get(i) == x) {
        		equals = true;
        		break;
        	}
        	else
        		break;
        }
        
        // Backward scan: leastmost ends as the smallest value above x.
        for(int i=valuesPrec.size()-1; i>=0; i--) {
        	if(valuesPrec.get(i) > x) {
        		leastmost = valuesPrec.get(i);
        		isRight = false;
        	}
        	else if(valuesPrec.get(i) == x) {
        		equals = true;
        		break;
        	}
        	else
        		break;
        }
        
        // When x occurs in the data, its rank is computed directly.
        if(equals) {
        	return new Object[]{rankExclusive(valuesPrec, x) };
        }
        else if(isRight || isleft) {
        	return new Object[] {"#N/A" };
        }
        else {
    	double left = rankExclusive(valuesPrec, mostleast);
    	double right = rankExclusive(valuesPrec, leastmost);
    	// The rank is interpolated linearly between the neighbours. With data {1,2,4} and x=3, the
    	// ranks are 2/4 and 3/4, so the result is 2/4 + (1/4)*(1/2) = 5/8, or 0.625.
    	double rank = left + ( (right - left) * (x - mostleast) / (leastmost - mostleast) );
    	return new Object[] {rank };
        }
        
    }
    /**
     * Computes (below+1)/(n+1), where n is the number of values. Values equal to x do not count
     * as below, so {1,2,2,3} with x=2 gives 2/5.
     */
    public double rankExclusive(ArrayList<Double> valuesPrec, double x) {
    	int gcount=0, scount=0;
    	for(int i=0; i<valuesPrec.size(); i++) {
    		if(valuesPrec.get(i) > x)
    			gcount++;
    		else if(valuesPrec.get(i) < x)
    			scount++;
    	}
    	return ( (double)(scount+1) / (double)(valuesPrec.size()+1)) ;
    		}
}
