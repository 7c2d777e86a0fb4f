/*
 * Holds optional line formatting for the four sides of a box, plus a free label. Each side is
 * stored as a NamedChartHolder that stays null when that side is unset. Callers test a side with
 * its has method before reading it. The package-private copy constructor deep-copies every side
 * that is present and shares the label string.
 */
package net.evsavo.document.element.drawing;

/**
 * This represents left, right, top &amp; bottom line formatting.
 *
 */
public class BorderSet {

    private NamedChartHolder top;
    private NamedChartHolder bottom;
    private NamedChartHolder left;
    private NamedChartHolder right;
    private String label;

    public BorderSet()
    {
    }

    /**
     * Each side goes through copyBorder, so the copy owns its own holders, and editing one
     * BorderSet's sides leaves the source's sides untouched.
     */
    BorderSet(BorderSet source)
    {
        top = copyBorder(source.top);
        bottom = copyBorder(source.bottom);
        left = copyBorder(source.left);
        right = copyBorder(source.right);
        label = source.label;
    }

    public boolean hasTop()
    {
        return top != null;
    }

    public NamedChartHolder getTop()
    {
        return top;
    }

    public void setTop(NamedChartHolder value)
    {
        top = value;
    }

    public boolean hasBottom()
    {
        return bottom != null;
    }

    public NamedChartHolder getBottom()
    {
        return bottom;
    }

    public void setBottom(NamedChartHolder value)
    {
        bottom = value;
    }

    public boolean hasLeft()
    {
        return left != null;
    }

    public NamedChartHolder getLeft()
    {
        return left;
    }

    public void setLeft(NamedChartHolder value)
    {
        left = value;
    }

    public boolean hasRight()
    {
        return right != null;
    }

    public NamedChartHolder getRight()
    {
        return right;
    }

    public void setRight(NamedChartHolder value)
    {
        right = value;
    }

    private NamedChartHolder copyBorder(NamedChartHolder border)
    {
        return border != null ? new NamedChartHolder(border) : null;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String value)
    {
        label = value;
    }
}
