/*
 * Page-reference field: the constructor reads the instruction tokens, taking the single bare token
 * as the referenced name and \h as the hyperlink switch. The paragraph the field points at is
 * attached later through setPara, and once that paragraph's page is known, setPageNum writes it as
 * the field result; isDynamic reports true.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.Checks;
import net.evsavo.util.AssertException;

public class ElementFieldPageRef extends ElementField
{
    private String name;
    private boolean hyperlink = false;
    private ElementPara para;

    public ElementFieldPageRef(boolean isSimple, String instrText, ElementList elements)
    {
        super(isSimple, null, instrText, elements);

        String[] options = parseOptions(instrText);
        // Index 0 is skipped, so the first token is never read as a switch or as the name.
        for (int ii = 1; ii < options.length; ii++)
        {
            if (options[ii].equals("\\p"))
            {
                //todo: implement including postion option where it is above or below
                Checks.trap();
            }
            else if (options[ii].equals("\\h"))
                hyperlink = true;
            else
            {
                // A second bare token fails this assertion, and the check after the loop fails if
                // no name was given at all.
                AssertException._assert(name == null);
                name = options[ii];
            }
        }
        AssertException._assert(name != null);
    }

    public ElementFieldPageRef(ElementFieldPageRef elem, int flags)
    {
        super(elem, flags);
        name = elem.name;
        hyperlink = elem.hyperlink;
        para = elem.para;
    }

    public ElementFieldPageRef duplicate(int start, int end)
    {
        return new ElementFieldPageRef(this, end);
    }

    public Element dup(boolean wantValue)
    {
        ElementFieldPageRef ret = new ElementFieldPageRef(isSimple, instrText, null);
        // The rebuilt field keeps the same paragraph reference as this one, so it still resolves
        // to the same target.
        ret.para = para;

        return ret;
    }

    public String getName()
    {
        return name;
    }

    public boolean isHyperlink()
    {
        return hyperlink;
    }

    public void setPageNum(int pageNum)
    {
        // Integer.toString gives plain digits, so 12 becomes "12", with no number formatting
        // applied.
        setResultText(Integer.toString(pageNum));
    }

    public ElementPara getPara()
    {
        return para;
    }

    public void setPara(ElementPara para)
    {
        this.para = para;
    }

    public boolean isDynamic()
    {
        return true;
    }

    public String toString()
    {
        return "field-pageref{" + super.toString() + ",name:" + name + "}";
    }
}
