package net.evsavo.format.drawingml;

    /**
     * Represents a fully-qualified XML name.
     */
    public class QualifiedName
    {
        public String prefix;
        public String localName;
        public String uri;

        /**
         * Initializes a new instance of this class from the given name string.
         * @param name The name, optionally with a prefix followed by a colon.
         */
        public QualifiedName(String name)
        {
            // Splits at the first colon, so "w:pict" gives the prefix "w" and the local name
            // "pict". The uri starts empty, and the handlers match on uri, so a name whose uri
            // stays empty matches none of them.
            int colon = name.indexOf(':');

            if (colon != -1)
            {
                prefix = name.substring(0, colon);
                this.localName = name.substring(colon + 1);
            }
            else
            {
                prefix = "";
                this.localName = name;
            }

            this.uri = "";
        }
    }
