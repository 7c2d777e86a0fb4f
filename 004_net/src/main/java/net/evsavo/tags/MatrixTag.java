package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugTrap;

/**
 * A &lt;wr:matrix ...&gt;...&lt;/wr:matrix&gt;
 *
 */
public class MatrixTag extends BaseTag
    {
        /**
         * Maps a MatrixTag.
         * @param attributes             attributes for the MatrixTag.
         * @param s                whether the MatrixTag is self contained.
         * @param tbody if the tag has a body (works standalone if it does not or if it does - not both).
          * @param level     the level the <b>wr:matrix</b> command is at.
         * @throws TagException the tag is neither self contained nor has a body.
         */
         public MatrixTag(Map attributes, boolean s, int level, boolean tbody) throws TagException
         {
            // super always receives level 0; the real level is assigned just below. 16 must match
            // toText and getXmlType.
            super(attributes, 16, 0);
            if (!s && !tbody)
                throw new TagException(TagException.NOT_SELF_CONTAINED, this);
            // The level is set after super, so the stored level is the caller's value and not the
            // 0 passed up.
            this.level = level;
         }

         /**
         * Makes an exact copy of the tag.
         * @param           ttmp the tag to copy.
         */
        private   MatrixTag(BaseTag ttmp)
            {
            super(ttmp);
            }

         /**
         * Get the node name for this class of Fieldtag.
         * @return  The node name for this class of Fieldtag.
         */
        public String tagNodeName()
            {
            return "matrix";
            }

        /**
         * A matrix tag has no mode; this should not be called.
         * @return  always -1.
         */
        public int getMode()
            {
            DebugTrap.check();
            // -1 is outside the 0-based MODE_ values the other tags use, so a caller can tell that
            // no mode applies.
            return -1;
            }

        /**
         * Get the opening text for this Fieldtag.
         * @return  The opening text of the tag.
         * @throws TagException Should never occur - internal error.
         */
        public String toText() throws TagException
            {
            return toTagText("<wr:matrix", 16, true);
            }  // toText

        public String toDisplay(int depth)
            {
            return toDisplay(depth, "<matrix>");
            } // toDisplay

        /**
         * Create a copy of this Java object.
         * Both arguments are ignored; the copy keeps this tag's type and level.
         * @return       the copy.
         */
        public MatrixTag duplicate(int newXmlType, int newLevel)
            {
            return new MatrixTag(this);
            }

        /**
         * Return the type of this tag.
         * @return  The type value.
         */
        public int getXmlType()
            {
            return 16;
            }

        /**
         * Print the Java object.
         * @return  The object in human readable form.
         */
        public String toString()
            {
            return "<wr:matrix/>";
            }

    }  // MatrixTag
