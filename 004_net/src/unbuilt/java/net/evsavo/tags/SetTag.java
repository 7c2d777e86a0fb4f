package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * A &lt;wr:set ...&gt;...&lt;/wr:set&gt; or &lt;wr:set ... /&gt;
 *
 */

public class SetTag extends BaseTag
    {
        /** value for the <b>mode</b> property indicating that mode=value. */
        public static final int MODE_VALUE   = 0;
        /** value for the <b>mode</b> property indicating that mode=evaluate. */
        public static final int MODE_EVALUATE = 1;

        /**
         * Maps a SetTag.
         * @param attributes       attributes for the SetTag.
         * @param s         whether the SetTag is self contained.
         * @param tbody if the tag has a body (works standalone if it does not or if it does - not both).
          * @throws TagException the tag is neither self contained nor has a body.
         */
        public                  SetTag(Map attributes, boolean s, boolean tbody)
            throws TagException
            {
            // The level is fixed at 0. 14 must match toText and getXmlType. Modes are numbered per
            // tag: here 0 means value, while in OutTag 0 means select.
            super(attributes, 14, 0);
            // Rejected only when the tag is neither self-contained nor has a body.
            if (!s && !tbody)
                throw new TagException(TagException.NOT_SELF_CONTAINED);

            } // SetTag

        /**
         * Makes an exact copy of the tag.
         * @param           ttmp the tag to copy.
         */
        private   SetTag(SetTag ttmp)
            {
            super(ttmp);
            }

         /**
         * Get the node name for this class of Fieldtag.
         * @return  The node name for this class of Fieldtag.
         */
        public String tagNodeName()
            {
            return "set";
            }

        /**
         * Get the opening text for this Fieldtag.
         * @return  The opening text of the tag.
         * @throws TagException Should never occur - internal error.
         */
        public String toText() throws TagException
            {
            // true is passed here, as for the other self-contained tags.
            return toTagText("<wr:set", 14, true);
            }  // toText

        public String toDisplay(int depth)
            {
            return toDisplay(depth, "<set>");
            } // toDisplay

        /**
         * Create a copy of this Java object.
         * @param deep  ignored.
         * @return       the copy.
         */
        public Element copy(boolean deep)
            {
            return new SetTag(this);
            }  // copy

        /**
         * Return the type of this tag.
         * @return  The type value.
         */
        public int getXmlType()
            {
            return 14;
            }

        /**
         * Print the Java object.
         * @return  The object in human readable form.
         */
        public String toString()
            {
            return "<wr:set ... />";
            }

        }  // SetTag
