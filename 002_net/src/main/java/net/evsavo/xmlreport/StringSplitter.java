/*
 * Splits a string on each non-overlapping occurrence of a literal delimiter, first counting
 * matches to size the array and then cutting the pieces in a second pass.
 */
package net.evsavo.xmlreport;

/**
 * Splits a string on a literal delimiter, similar to the String.split function.
 */
public class StringSplitter
{
    static public String[] split(String input, String delimiter)
    {
        // Empty input gives an empty array, not one empty piece.
        if (input.equals(""))
            return new String[0];

        int count = 0;
        for (int place = 0; ; )
        {
            int ret = input.indexOf(delimiter, place);
            if (ret == -1)
                break;
            count++;
            place = ret + delimiter.length();
        }

        String str[] = new String[count + 1];
        if (count == 0)
           str[0] = input;
        else
        {
            int place = 0;
            int lastpos = 0;
            int ret = 0;
            for (int cnt = 0; cnt < str.length; cnt++)
            {
                ret = input.indexOf(delimiter, place);
                // Past the last match the tail after the final delimiter is taken, so "a,b," on
                // "," gives "a", "b" and ""; a leading delimiter gives a first "".
                if (ret == -1)
                    str[cnt] = input.substring(lastpos + delimiter.length(), input.length());
                else if (ret == 0)
                    str[cnt] = "";
                else
                    str[cnt] = input.substring(place, ret);
                lastpos = ret;
                place = ret + delimiter.length();
            }
        }

        return str;
    }

    public class ConditionalRule
    {
    }
}
