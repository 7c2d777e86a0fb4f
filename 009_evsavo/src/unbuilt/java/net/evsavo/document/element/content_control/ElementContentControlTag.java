/*
 * Holds a content control that carries a BaseTag in tag2 and has no body of its own. The tag is
 * read and replaced through getTag and setTag, and copies share the same tag object. A tag
 * wrapping an ElementPict gets the picture's offsets and its wrap, position and alignment codes
 * written into its attributes as named strings, so the tag carries the layout. toString shows the
 * tag's text and queryableName gives a fixed name for queries.
 */
package net.evsavo.document.element.content_control;

import net.evsavo.document.IElementWithTag;
import net.evsavo.document.model.TagProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.Diagnostics;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

public class ElementContentControlTag extends ElementContentControlBase implements IElementWithTag
{
    /**
     * May be null, after the first constructor or from props without a handler; hasTag and
     * toString check for that.
     */
    private BaseTag tag2;

    /**
     * Method constructor
     *
     * @param controlType
     * @param title
     * @param alias
     */
    public ElementContentControlTag(int controlType, String title, String alias)
    {
        super(controlType, title, alias);
        tag2 = null;
    }

    /**
     * Base fields come from the source and the tag is supplied separately.
     */
    public ElementContentControlTag(ElementContentControlBase source, BaseTag tag)
    {
        super(source);
        tag2 = tag;
    }

    /**
     * Constructor for a partial duplicate of the given element.
     *
     * @param source
     */
    public ElementContentControlTag(ElementContentControlTag source)
    {
        super(source);

        // The reference is shared, so changes made through getTag on either object are seen by
        // both.
        tag2 = source.tag2;
    }

    /**
     * returns a copy of this element.
     *
     * @param startIndex
     * @param endIndex
     */
    public ElementContentControlTag copy(int startIndex, int endIndex)
    {
        // Both indexes are ignored and the whole control is copied.
        return new ElementContentControlTag(this);
    }

    @Override
    public BaseTag getTag()
    {
        return tag2;
    }

    @Override
    public void setTag(BaseTag tag)
    {
        tag2 = tag;
    }

    /**
     * true if there is a Tag assigned to this element.
     */
    public boolean hasTag()
    {
        return (tag2 != null);
    }

    /**
     * Method constructor for a tag. If the tag holds a picture, the picture's position,
     * size, wrap and alignment are copied into the tag's attributes.
     *
     * @param tag
     */
    public ElementContentControlTag(BaseTag tag)
    {
        controlType = 0;
        tag2 = tag;
        // The tag must be non-null, since getData is called on it at once.
        if (tag2.getData() instanceof ElementPict)
        {
            // copy the picture's layout into the tag attributes
            ElementPict pict = (ElementPict) tag2.getData();
            // left and top are written only when the picture has them set.
            if (pict.left != null)
                tag2.getAttributes().put("left", Integer.toString(pict.getLeft()));
            if (pict.top != null)
                tag2.getAttributes().put("top", Integer.toString(pict.getTop()));
            tag2.getAttributes().put("width", Integer.toString(pict.getStartIndex()));
            tag2.getAttributes().put("height", Integer.toString(pict.getEndIndex()));
            // The wrap code is mapped to a name; two of the codes both map to SQUARE, and a code
            // not listed writes no wrap attribute.
            switch (pict.getWrap().getCode())
            {
                case 98:
                    Diagnostics.report();
                    tag2.getAttributes().put("wrap", "SQUARE");
                    break;
                case 105:
                    tag2.getAttributes().put("wrap", "INLINE");
                    break;
                case 110:
                    Diagnostics.check(!pict.getBehindDoc().getValue());
                    Diagnostics.check(pict.getBehindDoc().getValue());
                    // For this wrap code, behindDoc chooses between BEHIND and FRONT.
                    tag2.getAttributes().put("wrap", pict.getBehindDoc().getValue() ? "BEHIND" : "FRONT");
                    break;
                case 115:
                    Diagnostics.report();
                    tag2.getAttributes().put("wrap", "SQUARE");
                    break;
            }

            // Position codes are mapped to names; a code not listed leaves horz-position unset,
            // and the vertical switch below works the same way.
            switch (pict.getPosX().getCode())
            {
                case 0:
                    tag2.getAttributes().put("horz-position", "inline");
                    break;
                case 1:
                    Diagnostics.report();
                    tag2.getAttributes().put("horz-position", "margin");
                    break;
                case 2:
                    Diagnostics.report();
                    tag2.getAttributes().put("horz-position", "page");
                    break;
                case 10:
                    Diagnostics.report();
                    tag2.getAttributes().put("horz-position", "column");
                    break;
            }

            switch (pict.getPosY().getCode())
            {
                case 0:
                    tag2.getAttributes().put("vert-position", "inline");
                    break;
                case 1:
                    Diagnostics.report();
                    tag2.getAttributes().put("vert-position", "margin");
                    break;
                case 2:
                    Diagnostics.report();
                    tag2.getAttributes().put("vert-position", "page");
                    break;
                case 20:
                    Diagnostics.report();
                    tag2.getAttributes().put("vert-position", "para");
                    break;
                case 21:
                    Diagnostics.report();
                    tag2.getAttributes().put("vert-position", "line");
                    break;
            }

            // Alignment is chosen by a character code; any character not listed writes no
            // horz-align, and vertical alignment below follows the same rule.
            switch (pict.getHorzAlign().getCharCode())
            {
                case 'c':
                    Diagnostics.report();
                    tag2.getAttributes().put("horz-align", "center");
                    break;
                case 'r':
                    Diagnostics.report();
                    tag2.getAttributes().put("horz-align", "right");
                    break;
                case 'l':
                    Diagnostics.report();
                    tag2.getAttributes().put("horz-align", "left");
                    break;
            }

            switch (pict.getVertAlign().getCharCode())
            {
                case 'c':
                    Diagnostics.report();
                    tag2.getAttributes().put("vert-align", "center");
                    break;
                case 'b':
                    Diagnostics.report();
                    tag2.getAttributes().put("vert-align", "bottom");
                    break;
                case 't':
                    Diagnostics.report();
                    tag2.getAttributes().put("vert-align", "top");
                    break;
            }
        }
    }

    @Override
    public int getType()
    {
        return 34;
    }

    @Override
    public String toString()
    {
        // toText may throw TagException, in which case the bare class name is returned, as for a
        // null tag.
        try
        {
            if (tag2 == null)
                return "ElementContentControlTag";
            return "ElementContentControlTag tag=" + tag2.toText();
        }
        catch (TagException e)
        {
            return "ElementContentControlTag";
        }
    }

    @Override
    public String queryableName()
    {
        return "contentcontroltags";
    }


    public ElementContentControlTag(TagProps tagProps)
    {
        // The tag is taken only when the props carry a handler; otherwise tag2 stays null.
        super(tagProps);
        if (tagProps.tagHandler != null)
            tag2 = tagProps.tagHandler;
    }

    /**
     * copy this element.
     */
    @Override
    public Element duplicate(int startIndex, int endIndex)
    {
        // Delegates to copy, so the indexes are ignored here too.
        return copy(startIndex, endIndex);
    }
}
