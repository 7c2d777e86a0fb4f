package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * A &lt;wr:query ...&gt;...&lt;/wr:query&gt; or &lt;wr:query ... /&gt;
 *
 */

public class QueryTag extends BaseTag
    {
        /**
         * Maps a QueryTag.
         * @param attributes     attributes for the QueryTag.
         * @param s              whether the QueryTag is self contained.
         * @param tbody if the tag has a body (works standalone if it does not or if it does - not both).
         * @throws TagException          the tag is neither self contained nor has a body
         */
        public QueryTag(Map attributes, boolean s, boolean tbody)
            throws TagException
            {
            // The level is fixed at 0. 11 must match toText and getXmlType.
            super(attributes, 11, 0);
            // This is an error only when the tag is neither self-contained nor has a body; either
            // one alone is accepted.
            if (!s && !tbody)
                throw new TagException(TagException.NOT_SELF_CONTAINED);
            }

        /**
         * Makes an exact copy of the tag.
         * @param           ttmp the tag to copy.
         */
        private   QueryTag(QueryTag ttmp)
            {
            super(ttmp);
            }

         /**
         * Get the node name for this class of Fieldtag.
         * @return  The node name for this class of Fieldtag.
         */
        public String tagNodeName()
            {
            return "query";
            }

        /**
         * Get the opening text for this Fieldtag.
         * @return  The opening text of the tag.
         * @throws TagException Should never occur - internal error.
         */
        public String toText() throws TagException
            {
            // true is passed here, as for the other self-contained tags.
            return toTagText("<wr:query", 11, true);
            }  // toText

        public String toDisplay(int depth)
            {
            return toDisplay(depth, "<query>");
            } // toDisplay

           /**
         * Create a copy of this Java object.
         * @param deep  ignored.
         * @return       the copy.
         */
        public Element copy(boolean deep)
            {
            // A new tag is made each time through the private copy constructor, whatever deep is.
            return new QueryTag(this);
            }

       /**
         * Return the type of this tag.
         * @return  The type value.
         */
        public int getXmlType()
            {
            return 11;
            }

        /**
         * Print the Java object.
         * @return  The object in human readable form.
         */
        public String toString()
            {
            return "<wr:query ... />";
            }

    }  // QueryTag
