package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.image.ImageHandler;

/**
 * A &lt;wr:import ... /&gt;
 *
 */

public class ImportTag extends BaseTag
    {
        /** value for the <b>mode</b> property indicating that mode=select. */
        public static final int MODE_SELECT = 0;
        /** value for the <b>mode</b> property indicating that mode=value. */
        public static final int MODE_VALUE    = 1;

        /** The source property name. */
        public static final String  PROP_SOURCE    = "source";
        /** The inline property name. */
        public static final String  PROP_INLINE    = "inline";
        /** source=thread. */
        public static final String SOURCE_THREAD        = "THREAD";
        /** source=app-class. */
        public static final String SOURCE_APP_CLASS  = "APP-CLASS";
        /** source=system-class. */
        public static final String SOURCE_SYSTEM_CLASS  = "SYSTEM-CLASS";
        /** source=file. */
        public static final String SOURCE_FILE  = "FILE";
        /** source=url. */
        public static final String SOURCE_URL  = "URL";

        /** File types that are imported as a template.  */
        private static String[] CanHandle = new String[] {"docx", "htm", "html", "rtf", "xlsx", "xml"};

        /**
         * Makes an exact copy of the tag.
         * @param           ttmp the tag to copy.
         */
        private   ImportTag(ImportTag ttmp)
            {
            super(ttmp);
            }

        /**
         * Maps a ImportTag.
          * @param           attributes              attributes for the ImportTag.
         * @param           s                 whether the ImportTag is self contained.
         * @param tbody if the tag has a body (works standalone if it does not or if it does - not both).
          * @throws TagException the tag is neither self contained nor has a body
          */
        public ImportTag(Map attributes, boolean s, boolean tbody)
            throws TagException
            {
            
            // The level is fixed at 0 because this constructor takes no level to pair with an end
            // tag. 9 must match toText and getXmlType.
            super(attributes, 9, 0);
            // This check is the reverse of IfTag's: the error is a tag that is neither
            // self-contained nor has a body.
            if (!s && !tbody)
                throw new TagException(TagException.NOT_SELF_CONTAINED);

            // url is moved to the select key so later code reads only one key. If both url and
            // select are given, url's value overwrites select.
            if (containsAttribute("url"))
                {
                // url is stored as select
                this.attributes.put("select", getAttribute("url"));
                this.attributes.remove("url");
                mode = MODE_SELECT;
                }

            // The type is lowercased first, so "HTML" or "Docx" match too. The match must be
            // exact, so "htm " with a trailing space stays unchanged.
            if (containsAttribute("type"))
                {
                // convert files we need to import into templates
                String s2 = getAttribute("type").toLowerCase();
                for (int ii = 0; ii < CanHandle.length; ii++)
                    {
                    if (s2.equals(CanHandle[ii]))
                        {
                        // make into a template
                        this.attributes.put("type", "TEMPLATE");
                        // Stop at the first match, since the value has already been replaced.
                        break;
                        }
                    }
                }

            // This runs after the template conversion and sees the value written there. A type
            // already turned into TEMPLATE is tested here as "template".
            if (containsAttribute("type") && ImageHandler.CanHandle(getAttribute("type").toLowerCase()))
                {
                this.attributes.put("type", "BITMAP");
                }

            } // ImportTag

        /**
         * Get the node name for this class of Fieldtag.
         * @return  The node name for this class of Fieldtag.
         */
        public String tagNodeName()
            {
            return "import";
            }

        /**
         * Get the opening text for this Fieldtag.
         * @return  The opening text of the tag.
         * @throws TagException Should never occur - internal error.
         */
        public String toText() throws TagException
            {
            return toTagText("<wr:import", 9, true);
            }  // toText

        public String toDisplay(int depth)
            {
            return toDisplay(depth, "<import>");
            } // toDisplay

        /**
         * Create a copy of this Java object.
         * @param deep  ignored.
         * @return       the copy.
         */
        public Element copy(boolean deep)
            {
            return new ImportTag(this);
            }

        /**
         * Return the type of this tag.
         * @return  The type value.
         */
        public int getXmlType()
            {
            return 9;
            }

        /**
         * Print the Java object.
         * @return  The object in human readable form.
         */
        public String toString()
            {
            return "<wr:import ... />";
            }

        }
