/*
 * Wraps a content-control element around a BaseTag, so that a block of document content is
 * governed by that tag's declaration. The constructors either copy an existing control and attach
 * a tag, or start from a tag alone. When the tag's data is an ElementPict, the picture's size,
 * wrapping, anchoring and alignment are copied into the tag's attribute map as strings. Callers
 * then reach the tag through getTag and setTag, and check for one with isTag. toString renders the
 * tag's text and falls back to the bare class name when there is no tag or its text cannot be
 * produced.
 */
package net.evsavo.document.element.content_control;

import net.evsavo.document.TagHolder;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.HorzPositionRelativeProperty;
import net.evsavo.document.element.drawing.VertPositionRelativeProperty;
import net.evsavo.document.element.drawing.WrapProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * Tag content control. This is block of data controlled by a tag declaration.
 */
public class ElementContentControlTag extends ElementContentControlBase implements TagHolder
{
    /**
     * The tag that governs this control, or null when none is attached; isTag and toString both
     * test for null.
     */
    private BaseTag tag;

    /**
     * Passes mode, store item id and placeholder to the base and leaves the tag null until setTag
     * is called.
     */
    public ElementContentControlTag(int mode, String pStoreItemId, String placeholder)
    {
        super(mode, pStoreItemId, placeholder);
        tag = null;
    }


    /**
     * create from a content control
     */
    public ElementContentControlTag(ElementContentControlBase base, BaseTag tag)
    {
        super(base);
        this.tag = tag;
    }

    /**
     * create from a content control
     */
    public ElementContentControlTag(ElementContentControlTag old)
    {
        super(old);
        this.tag = old.tag;
    }

    /**
     * level and inSection are not used; the duplicate is a plain copy built by the copy
     * constructor, sharing the same tag.
     */
    @Override
    public ElementContentControlTag duplicate(int level, int inSection)
    {
        return new ElementContentControlTag(this);
    }


    /**
     * create from a tag.
     */
    public ElementContentControlTag(BaseTag tag)
    {
        this.mode = 0;
        this.tag = tag;
        // Only picture data adds layout attributes; any other data leaves the tag's attributes
        // untouched.
        if (tag.getData() instanceof ElementPict)
        {
            ElementPict pict = (ElementPict) tag.getData();
            // left and top are written only when they are set, but width and height are always
            // written; a width value of 1440 becomes the string "1440".
            if (pict.getLeft().isSet())
                tag.getAttributes().put("left", Integer.toString(pict.getLeft().getValue()));
            if (pict.getTop().isSet())
                tag.getAttributes().put("top", Integer.toString(pict.getTop().getValue()));
            tag.getAttributes().put("width", Integer.toString(pict.getWidth().getValue()));
            tag.getAttributes().put("height", Integer.toString(pict.getHeight().getValue()));
            // Inline becomes INLINE, and no-wrap becomes BEHIND or FRONT according to the
            // behind-document flag. Square and top-and-bottom both become SQUARE. Any other wrap
            // value, such as tight or through, writes no wrap attribute.
            switch (pict.getWrap().getValue())
            {
                case WrapProperty.WRAP_INLINE:
                    tag.getAttributes().put("wrap", "INLINE");
                    break;
                case WrapProperty.WRAP_NONE:
                    DebugTrace.traceIf(!pict.getBehindDoc().getValue());
                    DebugTrace.traceIf(pict.getBehindDoc().getValue());
                    tag.getAttributes().put("wrap", pict.getBehindDoc().getValue() ? "BEHIND" : "FRONT");
                    break;
                case WrapProperty.WRAP_SQUARE:
                    DebugTrace.trace();
                    tag.getAttributes().put("wrap", "SQUARE");
                    break;
                case WrapProperty.WRAP_TOP_AND_BOTTOM:
                    DebugTrace.trace();
                    tag.getAttributes().put("wrap", "SQUARE");
                    break;
            }
            // Values 0, 1 and 2 map to inline, margin and page, and the column code maps to
            // column; any other anchor, such as the character code, adds no horz-position.
            switch (pict.getPositionHorizontalRelative().getValue())
            {
                case 0:
                    tag.getAttributes().put("horz-position", "inline");
                    break;
                case 1:
                    DebugTrace.trace();
                    tag.getAttributes().put("horz-position", "margin");
                    break;
                case 2:
                    DebugTrace.trace();
                    tag.getAttributes().put("horz-position", "page");
                    break;
                case HorzPositionRelativeProperty.POSITION_HORZ_COLUMN:
                    DebugTrace.trace();
                    tag.getAttributes().put("horz-position", "column");
                    break;
            }
            // Values 0, 1 and 2 map to inline, margin and page, and the line and paragraph codes
            // map to line and para; the top- and bottom-margin codes add nothing.
            switch (pict.getPositionVerticalRelative().getValue())
            {
                case 0:
                    tag.getAttributes().put("vert-position", "inline");
                    break;
                case VertPositionRelativeProperty.POSITION_VERT_LINE:
                    DebugTrace.trace();
                    tag.getAttributes().put("vert-position", "line");
                    break;
                case 1:
                    DebugTrace.trace();
                    tag.getAttributes().put("vert-position", "margin");
                    break;
                case 2:
                    DebugTrace.trace();
                    tag.getAttributes().put("vert-position", "page");
                    break;
                case VertPositionRelativeProperty.POSITION_VERT_PARAGRAPH:
                    DebugTrace.trace();
                    tag.getAttributes().put("vert-position", "para");
                    break;
            }
            // The alignment is a character code: 'c', 'l' and 'r' give center, left and right, and
            // any other character writes no horz-align.
            switch (pict.getPositionHorizontal().getValue())
            {
                case 'c':
                    DebugTrace.trace();
                    tag.getAttributes().put("horz-align", "center");
                    break;
                case 'l':
                    DebugTrace.trace();
                    tag.getAttributes().put("horz-align", "left");
                    break;
                case 'r':
                    DebugTrace.trace();
                    tag.getAttributes().put("horz-align", "right");
                    break;
            }
            // 'b', 'c' and 't' give bottom, center and top; any other character writes no
            // vert-align.
            switch (pict.getPositionVertical().getValue())
            {
                case 'b':
                    DebugTrace.trace();
                    tag.getAttributes().put("vert-align", "bottom");
                    break;
                case 'c':
                    DebugTrace.trace();
                    tag.getAttributes().put("vert-align", "center");
                    break;
                case 't':
                    DebugTrace.trace();
                    tag.getAttributes().put("vert-align", "top");
                    break;
            }
        }

    }

    @Override
    public BaseTag getTag()
    {
        return tag;
    }


    /**
     * @param tag set the tag.
     */
    public void setTag(BaseTag tag)
    {
        this.tag = tag;
    }


    /**
     * True once a non-null tag is held, whether it came from a constructor or from setTag.
     */
    public boolean isTag()
    {
        return tag != null;
    }

    /**
     * @return the type of this element
     */
    @Override
    public int getType()
    {
        return TYPE_CONTENT_CONTROL_TAG;
    }

    /**
     * A TagException from toText is swallowed and the bare class name is returned, so toString
     * never throws it.
     */
    @Override
    public String toString()
    {
        try
        {
            if (tag == null)
                return "ElementContentControlTag";
            return "ElementContentControlTag tag=" + tag.toText();
        }
        catch (TagException e)
        {
            return "ElementContentControlTag";
        }
    }

}
