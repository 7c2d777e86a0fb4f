package net.evsavo.tags;

import java.util.Map;


/**
 * A &lt;wr:row/&gt;
 *
 */

public class RowTag extends net.evsavo.tags.BaseTag
    {
        /**
         * Maps a RowTag.
         * @param ainfo             attributes for the RowTag.
         * @param selfContained             whether the RowTag is self contained.
         * @param lev       the level the <b>wr:row</b> command is at.
         * @param tbody if the tag has a body (works standalone if it does not or if it does - not both).
         * @throws TagException  the tag is neither self contained nor has a body.
         */
         public RowTag(Map ainfo, boolean selfContained, int lev, boolean tbody) throws TagException
         {
            // super always receives level 0; the caller's level is stored below. 17 must match
            // toText and getXmlType.
            super(ainfo, 17, 0);
            if (!selfContained && !tbody)
                throw new TagException(TagException.NOT_SELF_CONTAINED, this);
            // This is set after super, so getters see lev and not 0.
            level = lev;
        } // RowTag

         /**
         * Makes an exact copy of the tag.
         * @param           ttmp the tag to copy.
         */
        private   RowTag(BaseTag ttmp)
            {
            super(ttmp);
            }

         /**
         * Get the node name for this class of Fieldtag.
         * @return  The node name for this class of Fieldtag.
         */
        public String tagNodeName()
            {
            return "row";
            }

        /** The rowPatterns property name.  */
        public static final String  PROP_ROWS_SETS   = "rowPatterns";
        /** The rowsPerSet property name.  */
        public static final String  PROP_ROWS_PER_ITER   = "rowsPerSet";

        /**
         * Gets the number of rows per set (for recurring rows).  If not present, assume 1.
         *
         * @return the number of rows per set (for recurring rows).
         */
        public int  getNumRowsPerIteration()
            {
            // A missing key means one row per set.
            if (!attributes.containsKey(PROP_ROWS_PER_ITER))
                return 1;
            // The value is parsed on every call. Non-numeric or empty text throws
            // NumberFormatException. 0 and negative numbers are returned as they are.
            return Integer.parseInt(attributes.get(PROP_ROWS_PER_ITER));
            }

        /**
         * Gets the number of sets of rows (for alternating row patterns).  If not present, assume 1.
         *
         * @return the number of sets of rows (for alternating row patterns).
         */
        public int  getNumRowSets()
            {
            // A missing key means a single set.
            if (!attributes.containsKey(PROP_ROWS_SETS))
                return 1;
            // Same parsing rules as getNumRowsPerIteration: a bad value throws, and no range check
            // is made.
            return Integer.parseInt(attributes.get(PROP_ROWS_SETS));
            }

        /**
         * Get the opening text for this Fieldtag.
         * @return  The opening text of the tag.
         * @throws TagException Should never occur - internal error.
         */
        public String toText() throws TagException
            {
            return toTagText("<wr:row", 17, true);
            }  // toText

        public String toDisplay(int depth)
            {
            return toDisplay(depth, "<row>");
            } // toDisplay

        /**
         * Create a copy of this Java object.
         * Both arguments are ignored; the copy keeps this tag's type and level.
         * @return       the copy.
         */
        public RowTag duplicate(int newXmlType, int newLevel)
            {
            return new RowTag(this);
            }

        /**
         * Return the type of this tag.
         * @return  The type value.
         */
        public int getXmlType()
            {
            return 17;
            }

        /**
         * Print the Java object.
         * @return  The object in human readable form.
         */
        public String toString()
            {
            return "<wr:row .../>";
            }

    }  // RowTag
