/*
 * Represents a page-reference field that names a bookmark and can show the page number where that
 * bookmark lands. The field can come from an instruction string, from a PageRefFieldData record or
 * from another instance. The instruction constructor parses the bookmark name and the hyperlink
 * switch. Layout code later fills in the target paragraph through setPara and the shown number
 * through setPageNumber.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.data.PageRefFieldData;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.EnvSupport;
import net.evsavo.util.AssertException;

public class ElementFieldPageRef extends ElementField
    {
    private String bookmarkName;
    private boolean hyperlink = false;
    private ElementPara para;

    @SuppressWarnings("unused")
    public ElementFieldPageRef(boolean simple, String instrText, ListBody body) {
		super(simple, null, instrText, body);
        // The first entry of fields is the field keyword, which is why the loop starts at index 1.
        String[] fields = splitCommand(instrText);

        // For the split fields PAGEREF, _Toc1 and \h, the loop sets bookmarkName to _Toc1 and
        // hyperlink to true.
        for (int ind = 1; ind < fields.length; ind++)            // skip FIELD
            {
            if (fields[ind].equals("\\p"))
                EnvSupport.notAvailable();
            else if (fields[ind].equals("\\h"))
                hyperlink = true;
            else if (fields[ind].equals("\\*"))
                break;
            else
                {
                // Only one bare token is allowed. A second name trips this assertion.
                AssertException._assert(bookmarkName == null);
                bookmarkName = fields[ind];
                }
            }
        // An instruction with no bookmark token fails here, so a built instance always has a name.
        AssertException._assert(bookmarkName != null);
        }

    public ElementFieldPageRef(ElementFieldPageRef f, int childCopy) {
		super(f, childCopy);
        bookmarkName = f.bookmarkName;
        hyperlink = f.hyperlink;
        // Only the reference is assigned, so the copy and the original point at the same paragraph
        // object.
        para = f.para;
    }


    public ElementFieldPageRef copy(int copyProps, int childCopy) {
        return new ElementFieldPageRef(this, childCopy);
    }

    public String getBookmarkName() {
        return bookmarkName;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    /**
     * The number is shown as plain decimal text, so page 7 becomes "7".
     */
    public void setPageNumber(int pageNum) {
        setDisplayText(Integer.toString(pageNum));
        }

    /**
     * @return A pointer to the paragraph this bookmark points to.
     */
    public ElementPara getPara() {
        return para;
    }
    /**
     * @param para A pointer to the paragraph this bookmark points to.
     */
    public void setPara(ElementPara para) {
        this.para = para;
    }

    @Override
    public boolean isDynamic() {
        return true;
    }

    @Override
    public String queryableName() {
        return "fieldpageref";
        }

    @Override
    public String toString() {
        return "field-pageref{" + super.toString() +",name:" + bookmarkName+"}";
    }

    public ElementFieldPageRef(PageRefFieldData fieldPageref) {
        super(fieldPageref);

        // Each field is overwritten only when the data value is non-null. Otherwise hyperlink
        // keeps its false default and the other fields stay null.
        if (fieldPageref.bookmarkName != null)
            bookmarkName = fieldPageref.bookmarkName;
        if (fieldPageref.hyperlink != null)
            hyperlink = fieldPageref.hyperlink;
        if (fieldPageref.para != null)
            para = fieldPageref.para;
    }


    @Override
    public Element duplicate(int copyProps, int childCopy) {
        return copy(copyProps, childCopy);
             }
         }
