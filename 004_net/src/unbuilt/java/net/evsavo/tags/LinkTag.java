package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * A &lt;wr:link ...&gt;...&lt;/wr:link&gt;
 */

public class LinkTag extends BaseTag
    {
        /** value for the <b>mode</b> property indicating that mode=select. */
        public static final int MODE_SELECT = 0;
        /** value for the <b>mode</b> property indicating that mode=value. */
        public static final int MODE_VALUE   = 1;

        /**
         * Makes an exact copy of the tag.
         * @param           ttmp the tag to copy.
         */
        private   LinkTag(LinkTag ttmp)
            {
            super(ttmp);
            }

        /**
         * Maps a LinkTag.
          * @param           attributes              attributes for the LinkTag.
         * @param           s                 whether the LinkTag is self contained.
         * @param           l                       The level (used to match start with end).
         * @param tbody if the tag has a body (works standalone if it does not or if it does - not both).
          * @throws TagException the tag is self contained but may not be
          */
        public                  LinkTag(Map attributes, boolean s, int l, boolean tbody)
            throws TagException
            {
            // The type 10 must match toText and getXmlType. The level l is kept so the tag can be
            // paired with </wr:link>.
            super(attributes, 10, l);
            // As with IfTag, only a self-contained tag without a body is an error.
            if (s && !tbody)
                throw new TagException(TagException.SELF_CONTAINED);

            // This is the same rewrite ImportTag does: url is stored under select, and an explicit
            // select is overwritten.
            if (containsAttribute("url"))
                {
                // url is stored as select
                this.attributes.put("select", getAttribute("url"));
                this.attributes.remove("url");
                // mode is set only when url was given; otherwise it keeps whatever BaseTag set.
                mode = MODE_SELECT;
                }

            } // LinkTag

        /**
         * Get the node name for this class of Fieldtag.
         * @return  The node name for this class of Fieldtag.
         */
        public String tagNodeName()
            {
            return "link";
            }

        /**
         * Get the opening text for this Fieldtag.
         * @return  The opening text of the tag.
         * @throws TagException Should never occur - internal error.
         */
        public String toText() throws TagException
            {
            return toTagText("<wr:link", 10, false);
            }  // toText

        public String toDisplay(int depth)
            {
            return toDisplay(depth, "<link:");
            } // toDisplay

        /**
         * Create a copy of this Java object.
         * @param deep  ignored.
         * @return       the copy.
         */
        public Element copy(boolean deep)
            {
            return new LinkTag(this);
            }  // copy

        /**
         * Return the type of this tag.
         * @return  The type value.
         */
        public int getXmlType()
            {
            return 10;
            }

        /**
         * Print the Java object.
         * @return  The object in human readable form.
         */
        public String toString()
            {
            return "<wr:link >";
            }

        }
