/*
 * A character formatting run tied to the HtmlTag2 that created it. The paragraph constructor
 * ignores its para argument and sets both sizes to DEFAULT_SIZE. The copy constructor copies
 * formatting from an existing run and keeps that run as prevChar. toString appends the creating
 * tag's level.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;

public class TagChar extends ElementChar {
    /**
     * Public and not final, so changing it affects every TagChar built afterward with the
     * paragraph constructor.
     */
    public static int DEFAULT_SIZE = 20;
    private HtmlTag2 tag;
    private ElementChar prevChar;

    public TagChar(ElementPara para, HtmlTag2 creatorTag) {
        setSize(Integer.valueOf(DEFAULT_SIZE));
        setComplexScriptSize(Integer.valueOf(DEFAULT_SIZE));
        setTag(creatorTag);
    }

    public TagChar(ElementChar srcAndPrevChar, HtmlTag2 creatorTag) {
        super(srcAndPrevChar);
        setTag(creatorTag);
        setPrevChar(srcAndPrevChar);
    }

    public void setTag(HtmlTag2 tag) {
        this.tag = tag;
    }

    public HtmlTag2 getTag() {
        return tag;
    }

    public ElementChar getPrevChar() {
        return prevChar;
    }

    public void setPrevChar(ElementChar prevChar) {
        this.prevChar = prevChar;
    }

    @Override
    public String toString() {
        String retStr = super.toString();
        if (tag == null)
            return retStr;

        // Drops the last character of the base string, then appends the tag level and a closing
        // brace.
        retStr = retStr.substring(0, retStr.length() - 1);
        retStr += ", level:" + tag.getLevel() + "}";
        return retStr;
    }

}
