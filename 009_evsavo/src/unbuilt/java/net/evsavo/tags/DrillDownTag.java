package net.evsavo.tags;

import java.util.Map;

/**
 * The {@literal <wr:drillDown>} tag causes all fields nested within it to be exported to a separate document.
 * Place the template location in the select attribute.
 */
public class DrillDownTag extends BaseTag {
    /**
     * The attribute name for listing data items being sent to the drill down.
     */
    public static final String PROP_VARIABLES = "variables";

    /**
     * Constructor when coming from toXml().
     *
     * @param tag the previous tag version of this tag.
     */
    DrillDownTag(DrillDownTag tag) {
        super(tag);
    }

    /**
     * Constructor.
     *
     * @param attrs      All three sets of attributes (original, properties, extras).
     * @param restricted If true then running under a restricted system.
     * @param level      The 'level' or depth of nesting of the field (based on nested For brackets) that are contained in the field.
     * @param notAsText  True means we are supporting compliance attributes rather than text markup.
     */
    public DrillDownTag(Map attrs, boolean restricted, int level, boolean notAsText)
            throws TagException {
        super(attrs, 24, level);

        // This is the opposite rule from case: a restricted system rejects drillDown with error 11
        // unless compliance attributes are used. An unrestricted system always accepts it.
        if (restricted && !notAsText)
            throw new TagException(11, this);
    }

    /**
     * Make a duplicate copy of this tag and all underlying tags contained in it. This is used when a template is
     * processed multiple times and we want a fresh tree of tag elements at no link level with the first tree.
     *
     * @param scope  the scope to handle resolving relative tags in descendents (0=outside of whole, 1=inside of whole).
     * @param number tag instance number for ForEach and Select.
     * @return the duplicated tag.
     */
    public DrillDownTag duplicate(int scope, int number) {
        // Scope and number are ignored. The copy comes entirely from the copy constructor.
        return new DrillDownTag(this);
    }

    public String tagNodeName() {
        return "drillDown";
    }

    /**
     * This creates the tag text that represents this tag. This is then placed in the word document.
     *
     * @return The tag text that represents this tag.
     */
    public String toText() throws TagException {
        // drillDown passes false here, like forEach, if and link.
        return toTagText("<wr:drillDown", 24, false);
    }

    /**
     * This creates the short display text for this tag. This is visible in the Java app when editing tags.
     *
     * @param maxLen the maximum length the display text can be.
     * @return The display text for this tag.
     */
    public String toDisplay(int maxLen) {
        String select = null;
        // A non-empty nickname always wins over the select path and is returned through
        // checkLength.
        if (attributes.containsKey("nickname") && attributes.get("nickname").length() > 0) {
            select = attributes.get("nickname");
            return checkLength(select);
        }

        // make up a name from the subfolder and template name.
        select = this.getNode();
        // Without a nickname, a name is derived from the select path. For example,
        // "reports/sub/Detail.docx" becomes "reports/sub/Detail" and then "Detail".
        if (select != null && select.length() > 0)
        {
            // The extension is cut first, at the last dot anywhere in the path.
            int folder = select.lastIndexOf('.');        // get rid of file extension if possible
            if (folder != -1)
                select = select.substring(0, folder);

            folder = select.lastIndexOf('/');            // get rid of folder part if possible
            if (folder != -1)
                select = select.substring(folder + 1);

            // Backslashes are handled after slashes, so a mixed path like "c:\tpl/x\Detail" still
            // ends up as "Detail".
            folder = select.lastIndexOf('\\');            // get rid of c: folder if possible
            if (folder != -1)
                select = select.substring(folder + 1);

            select = select.trim();
            // A name that trims to empty, or a missing select, falls back to the generic
            // "[drillDown" display.
            if (select.length() > 0)
                return select;
        }

        return toDisplay(maxLen, "[drillDown");
    }

    /**
     * Get the XML type for this tag.
     *
     * @return The integer type that represents this tag type. Note types are not sequential.
     */
    public int getXmlType() {
        return 24;
    }

    /**
     * This gets a readable version of the tag element in case debugging is needed.
     */
    public String toString() {
        return "<wr:drillDown ... >";
    }

}
