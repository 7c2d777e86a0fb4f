/*
 * Implements RIGHT: it returns the last characters of the text form of the first argument, one
 * character by default or as many as the second argument gives. A count above the text length
 * returns the whole text. A negative count, a non-numeric count or a null value returns "#N/A".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class RightFunction extends BaseFunction {
    public RightFunction() {
        super(1);
        this.name = "RIGHT";
        this.syntax = "RIGHT(text,num_chars)";
        this.description = "Returns the characters from the right of a text string, given a length.";
        this.paramCount = 2;
        this.paramNames = new String[]{"Text", "Num_chars"};
        this.paramDescriptions= new String[]{"is the text string from which you want to extract characters.", "specifies how many characters to return from the right of Text."};
        this.paramTypes= new String[]{"text", "number"};
        this.category = "Text";
    }

    @Override
    public boolean isConstant(){
        return false;
    }

     @Override
     Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {

         if (this.children.size() == 0)  {
             throw new EquationException("Missing parameter for RIGHT()", 1) ;
         }

         if (this.children.size() < 1)    return new Object[]{"#N/A"} ;

         Object[] objectStringArray ;
         objectStringArray = this.getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
         if (objectStringArray == null || objectStringArray[0] == null)  {
             return new Object[]{"#N/A"} ;
         }        
         
         String targetString = objectStringArray[0].toString() ;                 
         
         // The count stays 1 unless exactly two arguments are given, so RIGHT("abc") is "c".
         int nchars = 1 ;
         if (this.children.size() == 2) {
             objectStringArray = this.getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
             if (objectStringArray == null || objectStringArray[0] == null || !(objectStringArray[0] instanceof Number))  {
                 return new Object[]{"#N/A"} ;
             } 
             Number len = (Number)objectStringArray[0] ;
             // intValue truncates toward zero, so 2.9 takes two characters, and -0.5 becomes 0,
             // which returns an empty string.
             nchars = len.intValue() ;
         }
         
         if (nchars > targetString.length())  {
             nchars = targetString.length() ;
         } else if (nchars < 0) {
             return new Object[]{"#N/A"} ;
         }
         
         // The result starts at length minus count. RIGHT("hello",3) starts at index 2 and gives
         // "llo"; for RIGHT("hi",5) the count was clamped to 2, giving "hi".
         return new Object[]{targetString.substring(targetString.length()-nchars)} ;         
     }
}
