package net.evsavo.xmlreport;

/**
 * Keep track for the attributes of a border.
 */
public class BoxStyle {

    private float bottomMargin;
    private float rightMargin;
    private float topMargin;
    private float leftMargin;

    private float opacity;
    private int level;

    private boolean enabled;

    /**
     * Constructor.
     */
    public BoxStyle() {
        // A new style starts with zero margins, opacity and level, and is disabled.
        bottomMargin = 0;
        rightMargin = 0;
        topMargin = 0;
        leftMargin = 0;
        opacity = 0;
        level = 0;

        enabled = false;
    }

    /**
     * Copy ctor.
     *
     * @param src Element to copy.
     */
    public BoxStyle(BoxStyle src) {
        // Copies all seven fields, so a field added to this class must also be added here and in
        // copyFrom or copies will keep its default. A null src throws NullPointerException.
        opacity = src.getOpacity();
        level = src.getLevel();
        leftMargin = src.getLeftMargin();
        topMargin = src.getTopMargin();
        rightMargin = src.getRightMargin();
        enabled = src.isEnabled();
        bottomMargin = src.bottomMargin;
    }

    /**
     * Copy the values in one object into this one.
     *
     * @param src the object to copy.
     */
    public void copyFrom(BoxStyle src) {
        // Overwrites every field with the value from src, including enabled, so a disabled source
        // also disables this style. Keep this field list in step with the copy constructor.
        opacity = src.getOpacity();
        level = src.getLevel();
        leftMargin = src.getLeftMargin();
        topMargin = src.getTopMargin();
        rightMargin = src.getRightMargin();
        enabled = src.isEnabled();
        bottomMargin = src.bottomMargin;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(float leftMargin) {
        this.leftMargin = leftMargin;
    }

    public float getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(float topMargin) {
        this.topMargin = topMargin;
    }

    public float getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(float rightMargin) {
        this.rightMargin = rightMargin;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(float bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    // The same values under the names of the line segment that LineBreaker.breakLine returns:
    // width, character count, ascent, descent, leading, hyphenated and width with the hyphen.
    public float getWidth() {
        return opacity;
    }

    public int getCharCount() {
        return level;
    }

    public float getAscent() {
        return leftMargin;
    }

    public float getDescent() {
        return topMargin;
    }

    public float getLeading() {
        return rightMargin;
    }

    public boolean isHyphenated() {
        return enabled;
    }

    public float getHyphenatedWidth() {
        return bottomMargin;
    }
}
