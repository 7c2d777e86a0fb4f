package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Frequency function.
 * 
 */
public class FrequencyFunction extends MacroFunction {
   /** macro constructor. */
   public FrequencyFunction() {
      super(1);

      name = "FREQUENCY";
      syntax = "FREQUENCY(data_range,bin_range)";
      description = "Calculates how often values occur within a range of values.";
      paramCount2 = 2;
      paramNames = new String[] {"Data_range", "Bin_range"};
      paramDescriptions = new String[] {"A range of a set of values for which you want to count frequencies.", "A range to intervals into which you want to group the values in data_range."};
      paramTypes = new String[] {"Range", "Range" };
      category = "Statistical";
   }


   @Override
   public boolean isVolatile() {
      return true;
   }


   @Override
   Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
      if (arguments.size() != 2)
         throw new EquationException("Invalid number of parameters for Freqeuncy() (need 2; found " + arguments.size() + ")", 1);

      Object[][] vals = new Object[2][];
      for (int i = 0; i < arguments.size(); i++)
      {
         Expression expr = (Expression) arguments.get(i);
         // A RangeNode argument is not evaluated here, so its slot in vals stays null and is
         // handled by the checks after the loop.
         if (expr instanceof RangeNode) {
        	 continue;
         }
         Object[] objs = expr.evaluate(node, extraNodes, locale);
         // A lone null result is read as an empty list, and any non-numeric entry ends the call
         // with #NUM!.
         if (objs.length == 1 && objs[0] == null)
            objs = new Object[0];
         Number[] arr = new Number[objs.length];
         for (int j = 0; j < objs.length; j++) {
            Object val = objs[j];
            if (val instanceof Number)
            	arr[j] = (Number)val;
            else
            	return new Object[] {"#NUM!"};            	
         }
         vals[i] = arr;
      }

      // Missing data gives #N/A. With no bins, the result is a one-slot array holding the data
      // count.
      if (vals[0] == null)
         return new Object[] {"#N/A"};
      if (vals[1] == null || vals[1].length == 0)
         return new Object[] {new Long[]{(long)vals[0].length}};

      Long[] result = new Long[vals[1].length+1];
      long prev = 0;
      // Bins are used in the order given, and nothing sorts them. With data 1, 5, 7, 12 and bins
      // 5, 10 the result is [2,1,1]: 1 and 5 are at most 5, 7 lies in (5,10] and 12 is above 10.
      for (int i=0;i<result.length-1;i++)
      {
   	   long count = 0;
         for (int j=0;j<vals[0].length;j++)
         {
        	 double val1 = ((Number)vals[0][j]).doubleValue();
        	 double val2 = ((Number)vals[1][i]).doubleValue();
        	 // The first-bin count is gathered only on the first pass and written into slot 0
        	 // after the loop.
        	 if (i==0)
        	        {
        	           if (val1 <= val2)
        	        	   prev++;
        	        }
        	 // The last bin counts values above it, and every other bin counts values from above
        	 // its own value up to the next bin.
        	 if (i==vals[1].length-1)
     	        {
     	           if (val1 > val2)
     	        	   count++;
     	        }
     	    else
        	{
        	  double val3 = ((Number)vals[1][i+1]).doubleValue() ;
              if (val1 > val2 && val1 <= val3)
            	  count++;
           	}
         }
           result[i+1] = count;
        }
       result[0] = prev;        	
           
      return new Object[] {result};
   }
}
