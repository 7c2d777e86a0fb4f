package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/** SEARCH function used to search a text string within another text string.
 *  SEARCH function is not case sensitive. The find text is matched as plain text.
 *  This function accepts parameters: 
 *  findText - string wants to find text string.
 *  searchText - text is the text string in which you want to search for find first text.
 *  startIndex (optional) - is number index we want to start search from.
 *  returns the position within search text where find text first occurs, or #N/A if it is not found. 
 */

public class SearchFunction extends BaseFunction {
    /**
     * The find text is lowercased and then quoted, so "." or "(" match only themselves.
     */
    public SearchFunction() {
        super(1);
        this.name = "SEARCH";
        this.syntax = "SEARCH(text,text,number)";        
        this.description = "SEARCH returns the number of the character at which a specific character or text string is first found, beginning"
                + " with start_num(optional).";
        this.paramCount = 3;
        this.paramNames = new String[]{"Text", "Text","Number"};
        this.paramDescriptions= new String[]{"is the text string you want to find", "is the text in which you want to search for find first text.", "is number index to start searching from (optional)."};
        this.paramTypes= new String[]{"text", "text", "number" };
        this.category = "Text";
    }

    @Override
    public boolean isConstant(){
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (this.children.size() < 2)  {
            throw new EquationException("Missing parameter for SEARCH()", 1);
        }    
        
        StringBuffer stringBuffer = new StringBuffer();  
                
        Token tok = this.getChild(0);
        // evaluateToken is used instead of a plain evaluate so that number literal tokens supply
        // their text field.
        Object[] objectStringArray = evaluateToken(tok, topNode, nodeStack, locale);
        if (objectStringArray == null || objectStringArray[0] == null) {
            return new Object[]{"#N/A"};
        }
        if (!(objectStringArray[0] instanceof String)) {
            objectStringArray[0] =  objectStringArray[0].toString();
        }
        String findText = (String) objectStringArray[0];
        // Both strings are lowercased with the default locale to make the match case-insensitive.
        findText  = findText.toLowerCase();
        
        tok = this.getChild(1);
        objectStringArray = evaluateToken(tok, topNode, nodeStack, locale);
        if (objectStringArray == null || objectStringArray[0] == null) {
            // object is no exist return #N/A
            return new Object[]{"#N/A"};
        }
        if (!(objectStringArray[0] instanceof String)) {
            objectStringArray[0] =  objectStringArray[0].toString();
        }
        String searchText = (String) objectStringArray[0];
        searchText = searchText.toLowerCase();
        
        int stIndex = 1;
        if (this.children.size() > 2) {
            objectStringArray = this.getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
            if (objectStringArray == null || objectStringArray[0] == null || !(objectStringArray[0] instanceof Number))  {
                 return new Object[]{"#N/A"} ;
            }
            Number startIndex = (Number) objectStringArray[0];
            // The start must lie from 1 to the length of the search text.
            if (startIndex.intValue() <= 0 || startIndex.intValue() > searchText.length()) {
                return new Object[]{"#N/A"};                
            }
            
            // The text is cut after startIndex-1 characters, and stIndex becomes startIndex to map
            // back to 1-based positions. SEARCH("c","abcb",2) searches "bcb", matches at 1 and
            // returns 3.
            searchText = searchText.substring(stIndex=startIndex.intValue()-1);            
            stIndex++;
        }
                                      
         Pattern pattern = Pattern.compile(Pattern.quote(findText));
         Matcher matcher = pattern.matcher(searchText);
         if (matcher.find()) {
             // The result is the 1-based position in the uncut text. With no start, stIndex is 1,
             // so a match at 0 gives 1.
             return new Object[]{(matcher.start()+stIndex)}; 
         }
         
         return new Object[]{"#N/A"} ; 
        
    }
    
    /**
     * The three number literal token types return their text field instead of being evaluated.
     * Every other token is evaluated normally.
     */
    public static Object[] evaluateToken(Token tok, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale)
            throws EquationException {
        Object[] objectStringArray;
        if (tok instanceof NumberLiteral2) {
            objectStringArray = new Object[]{((NumberLiteral2) tok).text};
        } else if (tok instanceof NumberLiteral) {
            objectStringArray = new Object[]{((NumberLiteral) tok).text};
        } else if (tok instanceof NumberToken) {
            objectStringArray = new Object[]{((NumberToken) tok).text};
        } else {
            objectStringArray = tok.evaluateNonEmpty(topNode, nodeStack, locale);
        }
        return objectStringArray;
    }
}
