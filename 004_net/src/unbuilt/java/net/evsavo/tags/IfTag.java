package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * A &lt;wr:if&gt; ... &lt;/wr:if&gt;
 * &lt;wr:if&gt; ... &lt;wr:else/&gt; ... &lt;/wr:if&gt;
 *
 * The level is used to pair the tag with its end tag.
 */

public class IfTag extends BaseTag
    {
        /** value for the <b>mode</b> property indicating that mode=select. */
        public static final int     MODE_SELECT = 0;
        /** value for the <b>mode</b> property indicating that mode=test. */
        public static final int     MODE_TEST    = 1;

        /** The notEmpty property name. */
        public static final String  PROP_NOT_EMPTY      = "notEmpty";

        /**
         * Makes an exact copy of the tag.
         * @param           ttmp the tag to copy.
         */
        private   IfTag(IfTag ttmp)
            {
            super(ttmp);
            }

        /**
         * Maps a IfTag.
          * @param           attributes              attributes for the IfTag.
         * @param           s                 whether the IfTag is self contained.
         * @param           l                The level of this instance of IfTag (used for pairing with end tag).
         * @param tbody if the tag has a body (works standalone if it does not or if it does - not both).
          * @throws TagException the tag is self contained but may not be
         */
        public IfTag(Map attributes, boolean s, int l, boolean tbody)
            throws TagException
            {
            // The 8 here is the tag type, and it must match toText and getXmlType. The level l is
            // stored so this tag can be paired with its closing </wr:if>.
            super(attributes, 8, l);
            // Only a self-contained tag without a body is rejected. A self-contained tag is
            // accepted when tbody is true, and a tag that is not self-contained is always
            // accepted.
            if (s && !tbody)
                throw new TagException(TagException.SELF_CONTAINED);

            }

        /**
         * Get the node name for this class of Fieldtag.
         * @return  The node name for this class of Fieldtag.
         */
        public String tagNodeName()
            {
            return "if";
            }

        /**
         * Get the opening text for this Fieldtag.
         * @return  The opening text of the tag.
         * @throws TagException Should never occur - internal error.
         */
        public String toText() throws TagException
            {
            // Passes false where the self-contained tags (import, out, query, set) pass true.
            return toTagText("<wr:if", 8, false);
            }  // toText

        public String toDisplay(int depth)
            {
            return toDisplay(depth, "<if:");
            } // toDisplay

        /**
         * Create a copy of this Java object.
         * @param deep  ignored.
         * @return       the copy.
         */
        public Element copy(boolean deep)
            {
            // deep is ignored, so the same copy is made either way.
            return new IfTag(this);
            }  // copy

        /**
         * Return the type of this tag.
         * @return  The type value.
         */
        public int getXmlType()
            {
            return 8;
            }

        /**
         * Print the Java object.
         * @return  The object in human readable form.
         */
        public String toString()
            {
            // The level is shown in brackets so nested if tags can be told apart in debug output.
            return "<wr:if[" + level + "]>";
            }

        }  // IfTag
