package net.evsavo.tags;

/**
 * Exceptions for tags.
 *
 */
public class TagException extends java.lang.Exception
    {
        /** value for the <b>type</b> property indicating an end tag </wr:cmd> with no preceeding start tag. */
        public static final int UNEXPECTED_END = 1;

        /** value for the <b>type</b> property indicating a <b>wr:else</b> command without a preceeding <b>wr:if</b>. */
        public static final int    UNEXPECTED_ELSE = 2;

        /** value for the <b>type</b> property indicating tag(s) missing end. */
        public static final int    MISSING_END = 3;

        /** value for the <b>type</b> property for an illegal file type. */
        public static final int    ILLEGAL_FILE_TYPE = 4;

        /** value for the <b>type</b> property for a missing file. */
        public static final int    MISSING_FILE = 5;

        /** value for the <b>type</b> property for an error reading a file. */
        public static final int    BAD_FILE = 6;

        /** value for the <b>type</b> property for a bad bitmap. */
        public static final int    BAD_BITMAP = 7;

        /** value for the <b>type</b> property for bad html. */
        public static final int    BAD_HTML = 8;

        /** value for the <b>wr:link</b> nested within another <b>wr:link</b>. */
        public static final int    NESTED_LINK = 9;

        /** value for the <b>type</b> property indicating incorrect tag attributes. */
        public static final int    WRONG_ATTRIBUTES = 10;

        /** value for the <b>type</b> property indicating a tag cannot be self-contained. */
        public static final int    SELF_CONTAINED = 11;

        /** value for the <b>type</b> property indicating a tag MUST be self-contained. */
        public static final int    NOT_SELF_CONTAINED = 12;

        /** value for the <b>type</b> property indicating an unknown tag. */
        public static final int    UNKNOWN_TAG = 13;

        /** value for the <b>type</b> property indicating ${} in a var or varStatus attribute. */
        public static final int    ILLEGAL_ATTRIBUTE_NAME = 14;

        /** value for the <b>type</b> property indicating tag placed in table (illegal - MUST be outside table). */
        public static final int    IN_TABLE = 15;

        /** value for the <b>type</b> property indicating tag has no value in its node. */
        public static final int    NO_NODE_VALUE = 16;

        /** value for the <b>type</b> property indicating tag with too many values on node. */
        public static final int    MULTIPLE_NODE_VALUES = 17;

        /** value for the <b>type</b> property indicating tag at a location where it cannot be placed. */
        public static final int    ILLEGAL_LOCATION = 18;

        /** value for the <b>type</b> property indicating tag type (see #UNEXPECTED_END, etc.). */
        private int     type = 0;

        /** value for the <b>count</b> property [for a #MISSING_END] indicating the number of missing cmd tags. */
        private int     count = 0;

        /** value for the <b>message</b> property indicating what went wrong. */
        private String  message = "";

        /** value for the <b>paraText</b> property indicating the paragraph text. */
        private String  paraText = "";

        /**
         * Maps a TagException.
         *
         * @param type  The type of exception (one of the #UNEXPECTED_END, etc. constants).
         */
        public TagException(int type)
            {
            // message and paraText stay "", so getMessage shows only the fixed text for this type.
            this.type = type;
            }

        /**
         * Maps a TagException.
         *
         * @param type  The type of exception (one of the #UNEXPECTED_END, etc. constants).
         * @param message   the message passed on.
         */
        public TagException(int type, String message)
            {
            this.type = type;
            // setMessage cannot replace a non-empty message given here.
            this.message = message;
            }

        /**
         * Maps a TagException.
         * @param type  The type of exception (one of the #UNEXPECTED_END, etc. constants).
         * @param count If a MISSING_END, the count of the number missing.
         */
        public TagException(int type, int count)
            {
            this.type = type;
            // count appears only in the MISSING_END text; other types ignore it.
            this.count = count;
            }

        /**
         * Set the extended error information if no message is set yet.
         * @param msg   The message to set.
         */
        public void  setMessage(String msg)
            {
            // The first non-empty message wins; later calls change nothing.
            if (message.length() == 0)
                message = msg;
            }

        /**
         * Set the paragraph text.
         * @param paragraphText the paragraph that the error occured in.
         */
        public void setParaText(String paragraphText) {this.paraText = paragraphText;}

        /**
         * Gets the type of exception - see #UNEXPECTED_ELSE, etc.
         *
         * @return the type of exception - see #UNEXPECTED_ELSE, etc.
         */
        public int getType()
            {
            return type;
            }

        /**
         * Returns a displayable message.
         *
         * @return a displayable message.
         */
        public String getMessage()
            {
            // This overrides Throwable.getMessage and builds the text from the fields of this
            // class alone. The quote cleanup writes back to message and paraText, so repeated
            // calls give the same result.
            StringBuffer clean = new StringBuffer(message);
			int ii;
			for (ii = 0; ii < clean.length(); ii++)
				{
				switch (clean.charAt(ii))
					{
					// 0x92 and 0x94 are the Windows-1252 byte values kept as chars. Each curly
					// quote becomes its ASCII form.
					case 0x92:		// Windows-1252 right single quote
						clean.setCharAt(ii, (char) '\'');
						break;
					case 0X94:		// Windows-1252 right double quote
						clean.setCharAt(ii, (char) '"');
						break;
					case 0x2018:		// Unicode single quotes
						clean.setCharAt(ii, (char) '\'');
						break;
					case 0x2019:
						clean.setCharAt(ii, (char) '\'');
						break;
					case 0x201c:		// Unicode double quotes
						clean.setCharAt(ii, (char) '"');
						break;
					case 0x201d:
						clean.setCharAt(ii, (char) '"');
						break;
					}	// switch
				}	// for
			message = clean.toString();

            // The same quote mapping applied to the paragraph text.
            clean = new StringBuffer(paraText);
			for (ii = 0; ii < clean.length(); ii++)
				{
				switch (clean.charAt(ii))
					{
					case 0x92:		// Windows-1252 right single quote
						clean.setCharAt(ii, (char) '\'');
						break;
					case 0X94:		// Windows-1252 right double quote
						clean.setCharAt(ii, (char) '"');
						break;
					case 0x2018:		// Unicode single quotes
						clean.setCharAt(ii, (char) '\'');
						break;
					case 0x2019:
						clean.setCharAt(ii, (char) '\'');
						break;
					case 0x201c:		// Unicode double quotes
						clean.setCharAt(ii, (char) '"');
						break;
					case 0x201d:
						clean.setCharAt(ii, (char) '"');
						break;
					}	// switch
				}	// for
			paraText = clean.toString();

            StringBuffer sb = new StringBuffer();

            // A type with no case here, such as MULTIPLE_NODE_VALUES or 0, gets the generic text
            // followed by the message.
            switch (type)
                {
                case UNEXPECTED_END:
                    sb.append("An end tag </wr:cmd> with no preceeding start tag: " + message);
                    break;
                case UNEXPECTED_ELSE:
                    // This text ignores message.
                    sb.append("A <wr:else/> with no matching (preceeding) <wr:if...>");
                    break;
                case MISSING_END:
                    // Example: count 2 gives "Template ended with 2 missing </wr:cmd>(tag ends) ".
                    // The trailing space is removed by the trim when there is no message.
                    sb.append("Template ended with " + count + " missing </wr:cmd>(tag ends) ");
                    if (message != null && message.length() > 0)
                        sb.append(message);
                    break;
                case ILLEGAL_FILE_TYPE:
                    sb.append("filename " + message + " does not end in BMP, GIF, JP(E)G, PDF, PNG, PNM, RAW, TIFF, TXT, RTF, WBMP, or XML");
                    break;
                case MISSING_FILE:
                    sb.append("file: " + message + " could not be found");
                    break;
                case NESTED_LINK:
                    sb.append("nested <link:...> command: " + message);
                    break;

                case BAD_FILE:
                    sb.append("File I/O error reading: " + message);
                    break;

                case BAD_BITMAP:
                    sb.append("Bad bitmap in file: " + message);
                    break;

                case BAD_HTML:
                    sb.append("Bad html: " + message);
                    break;

                case WRONG_ATTRIBUTES:
                    sb.append("Incorrect attributes in the command: " + message);
                    break;

                case SELF_CONTAINED:
                    sb.append("Tag cannot be self-contained: " + message);
                    break;

                case NOT_SELF_CONTAINED:
                    sb.append("Tag must be self-contained: " + message);
                    break;

                case UNKNOWN_TAG:
                    sb.append("An unknown tag: " + message);
                    break;

                case ILLEGAL_ATTRIBUTE_NAME:
                    sb.append("Has ${} in var or varStatus in command: " + message);
                    break;

                case IN_TABLE:
                    sb.append("Tag " + message + " cannot be placed inside a table");
                    break;

                case NO_NODE_VALUE:
                    sb.append("Tag " + message + " has no value in it's node.");
                    break;

                case ILLEGAL_LOCATION:
                    sb.append("Tag " + message + " - cannot be placed at this location.");
                    break;

                default:
                    sb.append("Unknown TagException - " + message);
                    break;
                }   // switch
                // The paragraph is appended only when setParaText gave non-empty text.
                if (paraText.length() > 0)
                    sb.append("  in paragraph: " + paraText);

            // trim removes the leading and trailing spaces left by the fixed texts.
            return sb.toString().trim();
            } // getMessage

        /**
         * Gets a displayable message.
         *
         * @return a displayable message.
         */
        public String get_Message()
            {
            // Same text as getMessage, including its cleanup of message and paraText.
            return getMessage();
            } // get_Message
}
