/*
 * Implements REGEXEXTRACT: it evaluates the text and the expression, compiles the expression, and
 * returns the first substring it finds in the text as a single-element array. A null value for
 * either argument yields "#N/A" before any matching. No match yields an empty string, and a
 * malformed expression becomes an EquationException.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class RegexExtractFunction extends BaseFunction {
    public RegexExtractFunction() {
        super(1);
        this.name = "REGEXEXTRACT";
        this.syntax = "REGEXEXTRACT(text,text)";
        this.description = "Extracts matching substrings according to a regular expression.";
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
	   
         // Only a missing argument is an error; arguments beyond the second are ignored.
         if (this.children.size() < 2)  {
             throw new EquationException("Missing parameter for REGEXEXTRACT()", 1) ;
         }

         Object[] objectStringArray ;
         objectStringArray = this.getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
         if (objectStringArray == null || objectStringArray[0] == null)  {
             return new Object[]{"#N/A"} ;
         }  
                 
         // Non-text values are matched through their toString form; for example, a Double 1.5 is
         // searched as "1.5".
         String targetStr = objectStringArray[0].toString() ;
         
         objectStringArray = this.getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
         if (objectStringArray == null || objectStringArray[0] == null)  {
             return new Object[]{"#N/A"} ;
         }        
         
         String regExp  = objectStringArray[0].toString() ;
                
         // The pattern is compiled on every call, and an invalid expression throws
         // EquationException.
         Pattern pattern;
         try {
             pattern = Pattern.compile(regExp);
         } catch (PatternSyntaxException e) {
             throw new EquationException("Invalid regular expression for REGEXEXTRACT()", 1);
         }
         Matcher matcher = pattern.matcher(targetStr);
         // find looks for the first match anywhere in the text, not a whole-text match, and
         // group() returns that whole match rather than a capture group. For example,
         // REGEXEXTRACT("ab12cd34","[0-9]+") returns "12".
         if (matcher.find()) {
            return new Object[]{matcher.group()}; 
         }
         
         return new Object[]{""}; 
     }
}
