/*
 * Implements REGEXMATCH: it evaluates the text and the expression, then returns true when the
 * expression occurs anywhere in the text and false otherwise. If either argument is null, the
 * result is "#N/A" instead of a boolean.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class RegexMatchFunction extends BaseFunction {
    public RegexMatchFunction() {
        super(1);
        this.name = "REGEXMATCH";
        this.syntax = "REGEXMATCH(text,text)";
        this.description = "Whether a piece of text matches a regular expression.";
        this.paramCount = 2;
        this.paramNames = new String[]{"Text", "Text"};
        this.paramDescriptions= new String[]{"is the main text string", "is the regular expression text string."};
        this.paramTypes= new String[]{"text", "text"};
        this.category = "Text";
    }

    @Override
    public boolean isConstant(){
        return false;
    }

     @Override
     Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
	  
           
         // Fewer than two arguments throws; any further arguments are never evaluated.
         if (this.children.size() < 2)  {
             throw new EquationException("Missing parameter for REGEXMATCH()", 1) ;
         }

         Object[] objectStringArray ;
         objectStringArray = this.getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
         if (objectStringArray == null || objectStringArray[0] == null)  {
             return new Object[]{"#N/A"} ;
         }        
         
         String targetStr = objectStringArray[0].toString() ;
         
         objectStringArray = this.getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
         if (objectStringArray == null || objectStringArray[0] == null)  {
             return new Object[]{"#N/A"} ;
         }        
         
         String regExp  = objectStringArray[0].toString() ;
         
         // Pattern.compile throws PatternSyntaxException for an invalid expression, and that
         // exception propagates out of evaluate.
         Pattern pattern = Pattern.compile(regExp);
         Matcher matcher = pattern.matcher(targetStr);
         // find accepts a partial match, so REGEXMATCH("abc","b") is true. Anchors such as ^b$ are
         // needed to test the whole text.
         if (matcher.find()) {
            return new Object[]{true}; 
         }
         
         return new Object[]{false}; 
     }
}
