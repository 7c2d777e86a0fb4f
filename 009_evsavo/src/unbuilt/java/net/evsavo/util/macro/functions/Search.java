package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/** The SEARCH function. */
public class Search extends MacroFunction {
    public Search() {
        super(1);
        name = "SEARCH";
        syntax = "SEARCH(text,text,number)";
        description = "SEARCH returns the number of the character at which a specific character or text string is first found, beginning with start_num(optional).";
        paramCount = 3;
        paramNames = new String [] {"Text", "Text", "Number"};
        paramDescriptions = new String [] {"is the text string you want to find", "is the text in which you want to search for find first text.", "is number index to start searching from (optional)."};
        paramTypes = new String [] {"text", "text", "number"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        // SEARCH returns the 1-based position of the first match in the second text. Both texts
        // are lower-cased with the default locale, so case is ignored.
        if (arguments.size() < 2) {
            throw new EquationException("Missing parameter for SEARCH()", 1);
        }

        StringBuffer findtxt = new StringBuffer();
        // Number literals arrive as their written text instead of an evaluated number, so the find
        // text is what the formula spells out.
        Object [] _operand = evaluateOperand(getArgument(0), start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null)
            return new Object[]{"#N/A"};

        // Get string to find
        if (!(_operand[0] instanceof String))
            _operand[0] = _operand[0].toString();
        String findString = ((String) _operand[0]).toLowerCase();

        // Get string where to search
        _operand = evaluateOperand(getArgument(1), start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null)
            return new Object[]{"#N/A"};

        if (!(_operand[0] instanceof String))
            _operand[0] = _operand[0].toString();
        String whereFind = ((String) _operand[0]).toLowerCase();

        // Get number index to start finding
        int startFind = 1;
        if (arguments.size() > 2) {
            _operand = getArgument(2).evaluate(start, currentNodeList, locale);
            if (_operand == null || _operand[0] == null || !(_operand[0] instanceof Number))
                return new Object[]{"#N/A"};
            Number buf = (Number) _operand[0];//0-base
            // The start number must be at least 1 and at most the text length, otherwise the
            // result is "#N/A". It skips the characters before it.
            if ((buf.intValue() <= 0) || (buf.intValue() > whereFind.length()))
                return new Object[]{"#N/A"};
            else {
                whereFind = whereFind.substring(buf.intValue() - 1);
                // The match index in the shortened text is shifted back to the full text. "c" in
                // "abcabc" from 4 searches "abc", matches at 0-based 2 and returns 2+4=6, the
                // 1-based position of the second "c".
                startFind = buf.intValue();//1-base
            }
        } // if


        // evaluate regular expression
        Pattern pattern = Pattern.compile(Pattern.quote(findString));
        // The find text is quoted, so "." or "(" match only themselves, and "a.c" does not find
        // "abc".
        Matcher matcher = pattern.matcher(whereFind);
        if (matcher.find()) {
            return new Object[]{matcher.start() + startFind};
        }

        // No match gives "#N/A", not 0.
        return new Object[]{"#N/A"};
    } // compute()

    /**
     * Number literals yield their source or text field unevaluated. Every other expression is
     * evaluated normally.
     */
    public static Object[] evaluateOperand(Expression operand, DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        Object [] _operand;

    	if (operand instanceof NumericLiteral)
    		return new Object[]{((NumericLiteral) operand).source};
    	if (operand instanceof NumberLiteral)
    		return new Object[]{((NumberLiteral) operand).text};
    	if (operand instanceof NumberLiteral2)
    		return new Object[]{((NumberLiteral2) operand).text};

        _operand = operand.evaluate(start, currentNodeList, locale);
        return _operand;
    }
}
