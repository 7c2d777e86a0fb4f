package net.evsavo.document.element;

import java.util.Random;

import net.evsavo.document.model.PairTextProps;

/**
 * Record indicating a bookmark (Mark string).
 */
public class ElementMark extends Element
    {
    private static Random random = new Random();
    /** Name of the mark. */
    private String markName;
    /** Value of the mark. */
    private String markValue;

    public static String newTocId()
        {
        // The id is "_Toc" followed by a random value in [0, Integer.MAX_VALUE), for example
        // "_Toc48213". Because values are random rather than sequential, two calls can return the
        // same id.
        return "_Toc" + random.nextInt(Integer.MAX_VALUE);
        }

    public ElementMark(String _term)
        {
        markName = _term;
        // The value starts empty rather than null, because equals and hashCode call methods on it.
        markValue = "";
        }

    public ElementMark(ElementMark src)
        {
        super(src);
        markName = src.markName;
        markValue = src.markValue;
        }

    /***
     * Test whether this Element has the same contents as the object.
     * Does not test for same element, but for same appearance.
     * @param o object to test against
     * @return true if this Element has the same contents as the object */
    public boolean equals(Object o)
        {
        ElementMark obj;

        if (!(o instanceof ElementMark))
             return false;
        obj = (ElementMark) o;
        // Compares name and value, so both must be non-null.
        if (!obj.markName.equals(markName))
            return false;
        if (!obj.markValue.equals(markValue))
            return false;
        return true;
        }

    /***
     * Compute a hashcode from Element's contents.
     * @return Hash code for content */
    public int hashCode()
        {
        // Built from the same two fields as equals.
        return markName.hashCode() ^ markValue.hashCode();
        }

    public ElementMark copyAt(int options, int goodContent)
        {
        return new ElementMark(this);
        }

    public int getType()
        {
        return 23;
        }

    public String getName()
        {
        return markName;
        }

    public void setName(String nam)
        {
        markName = nam;
        }

    public String getValue()
        {
        return markValue;
        }

    public void setValue(String val)
        {
        markValue = val;
        }

    /***
     * Convert element to string.
     */
    public String toString()
        {
        return "{mark:" + markName + "; " + markValue + '}';
        }

    /**
     * create a ElementMark based on PairTextProps.
     */
    public ElementMark(PairTextProps src)
        {
        super(src);
        // A null left text leaves the name null; a null right text gives an empty value.
        if (src.leftText != null) markName = src.leftText;
        markValue = (src.rightText != null) ? src.rightText : "";
        }

    /**
     * Create a copy of this object.
     *
     * @return a copy.
     */
    public Element duplicate(int options, int goodContent)
        {
        return copyAt(options, goodContent);
        }

    }
