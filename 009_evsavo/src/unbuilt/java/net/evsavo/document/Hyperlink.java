package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.HyperlinkData;

/**
 * A type of content that is a hyperlink.
 */
public class Hyperlink implements Serializable {
    /**
     * an internal location is specified
     */
    public static final int TYPE_INTERNAL = 1;
    /**
     * an external location is specified
     */
    public static final int TYPE_EXTERNAL = 2;
    /**
     * a bookmark is specified (same file)
     */
    public static final int TYPE_BOOKMARK = 3;

    /**
     * type is expected to be one of the TYPE_ constants, but it is never checked.
     */
    private int type;
    private String target;
    private String anchor;
    private String tooltip;

    /**
     * Construct a hyperlink.
     *
     * @param type The type of the hyperlink.
     * @param target The target for the hyperlink.
     * @param anchor The anchor for the hyperlink.
     * @param tooltip The tooltip for the hyperlink.
     */
    public Hyperlink(int type, String target, String anchor, String tooltip) {
        this.type = type;
        this.target = target;
        this.anchor = anchor;
        this.tooltip = tooltip;
    }

    /**
     * Get the type of the hyperlink.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Get the target of the hyperlink (external site or bookmark name).
     *
     * @return the target
     */
    public String getTarget() {
        return target;
    }

    /**
     * Get the anchor (internal location the link points to).
     * @return the anchor
     */
    public String getAnchor() {
        return anchor;
    }

    /**
     * Gets the tooltip.
     * @return the tooltip
     */
    public String getTooltip() {
        return tooltip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Hyperlink hyperlink = (Hyperlink) o;

        // Only type and target decide equality. Links that differ only in anchor or tooltip are
        // equal, and hashCode uses the same two fields.
        if (type != hyperlink.type) return false;
        return !(target != null ? !target.equals(hyperlink.target) : hyperlink.target != null);
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (target != null ? target.hashCode() : 0);
        return result;
    }

	public Hyperlink( HyperlinkData data)
	{
		// A field absent from data keeps its default. A missing type leaves 0, which matches no
		// TYPE_ constant.
		if( data.type != null) type= data.type;
		if( data.target != null) target= data.target;
		if( data.anchor != null) anchor= data.anchor;
		if( data.tooltip != null) tooltip= data.tooltip;
	}


}
