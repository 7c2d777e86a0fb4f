package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * SEARCH returns the number of the character at which a specific character or text string is first found, beginning with start_num.
 */
public class SearchFunction extends MacroFunction {

    /**
     * Constructs a SearchFunction.
     */
    public SearchFunction() {
        super(1);
        this.name = "SEARCH";
        this.syntax = "SEARCH(text,text,number)";
        this.description = "SEARCH returns the number of the character at which a specific character or text string is first found, beginning with start_num(optional).";
        this.paramCount = 3;
        this.paramNames = new String[]{"Text", "Text", "Number"};
        this.paramDescriptions = new String[]{"is the text string you want to find", "is the text in which you want to search for find first text.", "is number index to start searching from (optional)."};
        this.paramTypes = new String[]{"text", "text", "number"};
        this.category = "Text";
    }

    /**
     * @return true if this function should be evaluated eagerly
     * (ie call evaluate on all of it's parameters before calling
     * evaluate on itself)
     */
    @Override
    public boolean isEvaluatedEagerly() {
        return false;
    }

    @Override
    Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (parameters.size() < 2)
            throw new EquationException("Missing parameter for SEARCH()", 1);

        new StringBuffer();

        MacroToken tok = getToken(0);
        // Literal tokens give their source text without evaluation; other tokens are evaluated and
        // converted with toString.
        String objectStringArray = tokenToString(tok, topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        // Both texts are lowercased with the default locale, so matching ignores case.
        String findText = objectStringArray.toLowerCase();

        tok = getToken(1);
        objectStringArray = tokenToString(tok, topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";

        String searchText = objectStringArray.toLowerCase();
        int stIndex = 1;

        if (parameters.size() > 2) {
            Object objectEndIndexArray = getToken(2).evaluate(topNode, nodeStack, locale, properties);
            if (!(objectEndIndexArray instanceof Number))
                return "#N/A";
            Number startIndex = (Number) objectEndIndexArray;
            // The start must be from 1 to the length of the searched text; anything else, including
            // a non-number, gives "#N/A".
            if (startIndex.intValue() <= 0 || startIndex.intValue() > searchText.length())
                return "#N/A";

            stIndex = startIndex.intValue() - 1;
            // substring(n) drops the first n characters, and stIndex+1 is added back to the match
            // offset. SEARCH("b","abcb",2) searches "bcb" and returns 0+1+1 = 2.
            searchText = searchText.substring(stIndex);
            stIndex += 1;
        }

        // The find text is quoted, so "." matches only itself: SEARCH(".","abc") gives "#N/A".
        Pattern pattern = Pattern.compile(Pattern.quote(findText));
        Matcher matcher = pattern.matcher(searchText);

        // The result is a 1-based Integer: SEARCH("b","abcb") returns 0+1 = 1... it returns 2,
        // since the match is at offset 1.
        if (matcher.find())
            return matcher.start() + stIndex;
        else
            return "#N/A";
    }

    /**
     * Tokens that need evaluating are evaluated with the caller's ReportProperties.
     */
    public static String tokenToString(MacroToken tok, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (tok instanceof StringToken) {
            return ((StringToken) tok).text;
        } else if (tok instanceof NumericLiteral) {
            return ((NumericLiteral) tok).text;
        } else if (tok instanceof ConstantTextToken) {
            return ((ConstantTextToken) tok).text;
        } else {
            return tok.evaluate(topNode, nodeStack, locale, properties).toString();
        }
    }

}
