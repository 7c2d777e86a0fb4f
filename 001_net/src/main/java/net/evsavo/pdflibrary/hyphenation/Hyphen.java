package net.evsavo.pdflibrary.hyphenation;

import java.io.Serializable;

public class Hyphen implements Serializable 
{
	private static final long serialVersionUID = -7666138517324763063L;

    public String preBreak;

    public String noBreak;

    public String postBreak;

    /**
     * constructor
     * 
     * @param pre
     *            text before the break
     * @param no
     *            text when not broken
     * @param post
     *            text after the break
     */
    Hyphen(String pre, String no, String post) {
        preBreak = pre;
        noBreak = no;
        postBreak = post;
    }

    /**
     * gets a printable form of this hyphen
     * @return string
     */
    @Override
    public String toString() {
        // A plain hyphen, with pre "-" and no other text, prints as just "-".
        if (noBreak == null && postBreak == null && preBreak != null
                && preBreak.equals("-")) {
            return "-";
        }
        // Otherwise it prints the pre, post, then no-break text, each in braces, with null shown
        // as "null". For example, ("c", "ck", "k") gives "{c}{k}{ck}".
        StringBuffer res = new StringBuffer("{");
        res.append(preBreak);
        res.append("}{");
        res.append(postBreak);
        res.append("}{");
        res.append(noBreak);
        res.append('}');
        return res.toString();
    }
}
