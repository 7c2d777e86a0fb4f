package net.evsavo.util.macro.functions;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EnvSupport;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.macro.MacroState;

/**
 * A custom function in an equation in a macro. It calls a static method through reflection.
 */
public class CustomFunction extends BaseFunction
{
  /**
   * Method to call.
   */
  public Method method;

  /**
   * Construct a new custom function.
   *
   * @param m           The Method of the custom function.
   * @param fcnName     Name
   * @param fcnFullName Full syntax of function
   * @param fcnDesc     Description of function
   * @param numArg      Number of parameters
   * @param argName     Names of the parameters.
   * @param argDesc     Description of the parameters.
   * @param ArgType     The type of the parameter (numeric, datereference, text, etc.)
   */
  public CustomFunction(Method m, String fcnName, String fcnFullName, String fcnDesc, Integer numArg,
                        String[] argName, String[] argDesc, String[] ArgType)
  {
    super(1);

    // It is invoked with a null receiver, so the method must be static. Otherwise invoke fails and
    // the error is rethrown with code 3.
    method = m;

    name              = fcnName;
    syntax            = fcnFullName;
    description       = fcnDesc;
    paramCount        = numArg;
    paramNames        = argName;
    paramDescriptions = argDesc;
    paramTypes        = ArgType;
    category          = "Custom";
  }

  /**
   * Return true if this token takes a variable number of arguments.
   *
   * @return False, a custom function takes a fixed number of arguments.
   */
  @Override
  public boolean isVariadic()
  {
    return false;
  }

  /**
   * Return a new version of v, converting types when needed.
   *
   * @param v           parameter whose type may need to be changed.
   * @param paramIndex  index of current parameter
   * @return Object converted object.
   */
  private Object convertArgument(Object v, int paramIndex)
  {
    // if we are pass a date but need a date token, box it.
    if (v instanceof Date &&
        paramTypes[paramIndex].equals("System.DateTimeToken"))
    {
      return EvsavoWrapper.box(v);
    }

    // leave it alone by default
    return v;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
  {
    Class[] neededParameters = method.getParameterTypes();
    int foundNumParam = tokens.size();
    int neededNumParam = neededParameters.length;
    // The argument count must equal the Java parameter count exactly. There are no optional
    // parameters.
    if (foundNumParam != neededNumParam)
      throw new EquationException("Invalid number of parameters for custom function " + method.getName() +
                                  " (need " + neededNumParam + "; found " + foundNumParam + ")", 1);
    Object[] foundParameters = new Object[foundNumParam];
    for (int paramIndex = 0; paramIndex < neededNumParam; paramIndex++)
    {
      Object[] tokenValue = getToken2(paramIndex).evaluate(topNode, nodeStack, locale, properties);
      if (!neededParameters[paramIndex].isArray())
      {
        if (neededParameters[paramIndex] == String.class && !(tokenValue[0] instanceof String))
        {
          // A non-String argument is converted with String.valueOf, so a null becomes the text
          // "null".
          tokenValue[0] = String.valueOf(tokenValue[0]);
        }
        try
        {
          // Only a Date bound for a "System.DateTimeToken" parameter is converted. Other values
          // are passed as they are, and a type mismatch then fails in invoke with code 3.
          foundParameters[paramIndex] = convertArgument(tokenValue[0], paramIndex);
        }
        catch (ClassCastException err)
        {
          throw new EquationException("Invalid parameter type for custom function " + method.getName() +
                                      " (need " + neededParameters[paramIndex].getName() + "; found " + tokenValue[paramIndex].getClass().getName() + ")", 2);
        }
      }
      else
      {
        // The whole evaluated array is passed. It must be an instance of the declared array type,
        // for example an Object[] parameter.
        if (!neededParameters[paramIndex].isInstance(tokenValue))
          throw new EquationException("Invalid parameter type for custom function " + method.getName() +
                                      " (need " + neededParameters[paramIndex].getName() + "; found " + tokenValue.getClass().getName() + ")", 2);
        try
        {
          EnvSupport.verify();
          // Each element is boxed in place, so the array returned by evaluate is itself modified.
          for (int index = 0; index < Array.getLength(tokenValue); index++)
            Array.set(tokenValue, index, EvsavoWrapper.box(Array.get(tokenValue, index)));
          foundParameters[paramIndex] = tokenValue;
        }
        catch (ClassCastException err)
        {
          throw new EquationException("Invalid parameter type for custom function " + method.getName() +
                                      " (need " + neededParameters[paramIndex].getName() + "; found " + tokenValue.getClass().getName() + ")", 2);
        }
      }
    }

    // see if there is a special function to pass in the macro state. If not, we don't pass it.
    CustomFunction tokObj = (CustomFunction) MacroEvaluator.customFunctions.get("setmacrostate");
    // If a "setmacrostate" custom function is registered, it receives the macro state before every
    // call. An unset state is created once, with nulls, and kept on this instance.
    Object[] specialParams = new Object[1];
    if (macroState == null)
      macroState = new MacroState(null, null);
    specialParams[0] = macroState;
    if (tokObj != null)
    {
      try
      {
        tokObj.method.invoke(null, specialParams);
      }
      catch (Exception e)
      {
        // A failure while storing the state aborts the call before the custom function runs.
        throw new EquationException("Error storing custom function state " + method.getName(), e, 3);
      }
    }
    try
    {
      // Any exception from invoke becomes code 3. That includes the function's own exception,
      // which arrives wrapped in InvocationTargetException.
      Object retObj = method.invoke(null, foundParameters);
      // A null return value is allowed and is passed on as a single null.
      return new Object[] { retObj };
    }
    catch (Exception e)
    {
      throw new EquationException("Error executing custom function " + method.getName(), e, 3);
    }
  }

  /**
   * Get a human readable form of this object (for ppl, not developers).
   *
   * @return The name of the method, such as "max".
   */
  @Override
  public String toString()
  {
    // just need to show method name
    return method.getName();
  }
}
