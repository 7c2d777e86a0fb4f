package net.evsavo.format.excel;

/**
 * Our header and footer text for the page.
 */
public class HeaderFooter {
    // the left, center and right sections of the text

    private String left = null;
    private String center = null;
    private String right = null;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        // Null or empty sections are skipped, and sections are written in left, center, right
        // order. For example, left "A" and right "B" give "&LA&RB".
        if (left != null && left.length() > 0)
            b.append("&L").append(left);
        if (center != null && center.length() > 0)
            b.append("&C").append(center);
        if (right != null && right.length() > 0)
            b.append("&R").append(right);
        return b.toString();
    }
}
