/*
 * Implements REGEXREPLACE: it evaluates text, expression and replacement in that order, then
 * replaces every match of the expression in the text. A null for any argument returns "#N/A" at
 * once, so later arguments are not evaluated. Text with no match comes back unchanged.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class RegexReplaceFunction extends BaseFunction {
    public RegexReplaceFunction() {
        super(1);
        this.name = "REGEXREPLACE";
        this.syntax = "REGEXREPLACE(text,text,text)";
        this.description = "Replaces part of a text string with a different text string using regular expression.";
        this.paramCount = 3;
        this.paramNames = new String[]{"Text", "Text", "Text"};
        this.paramDescriptions= new String[]{"is the main text string", "is the regular expression text string.", "Replacing text string." };
        this.paramTypes= new String[]{"text", "text", "text"};
        this.category = "Text";
    }

    @Override
    public boolean isConstant(){
        return false;
    }

     @Override
     Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
	  
         // Three arguments are needed; any beyond the third are ignored.
         if (this.children.size() < 3)  {
             throw new EquationException("Missing parameter for REGEXREPLACE()", 1) ;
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
         
         objectStringArray = this.getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
         if (objectStringArray == null || objectStringArray[0] == null)  {
             return new Object[]{"#N/A"} ;
         }        
         
         // The replacement is used as a regex replacement string, so $1 inserts the first group
         // and a backslash escapes the next character.
         String replStr  = objectStringArray[0].toString() ;
         
         Pattern pattern = Pattern.compile(regExp);
         Matcher matcher = pattern.matcher(targetStr);
         // replaceAll resets the matcher before replacing, so the find used as a test does not
         // skip the first match. For example, REGEXREPLACE("a1b22","[0-9]+","#") gives "a#b#".
         if (matcher.find()) {
            return new Object[]{matcher.replaceAll(replStr)}; 
         }
         
         return new Object[]{targetStr}; 
     }
}
