package net.evsavo.format.excel;

import net.evsavo.format.TemplateParseException;

/**
 * An exception occurring when parsing the template.
 */
public class WordMLParseException extends TemplateParseException {

    /**
     * getCause returns this field, so an exception built without a cause reports null.
     */
    private Throwable cause = null;
    private String path;    // at the point of the throw, this is what we were processing (what folder/files) are we in.
    private int element;    // at the point of the throw, this is the position we were on.
    private int type = 0;       // the kind of error, used to build the message

    public WordMLParseException(int type, String path, int element) {
        // The fixed base message is never returned, because getMessage is overridden.
        super();
        this.type = type;
        this.path = path;
        this.element = element;
    }

    public WordMLParseException(Throwable cause, int type, String path, int element) {
        super("", cause);
        this.cause = cause;
        this.type = type;
        this.path = path;
        this.element = element;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getMessage() {
        // Type 1 gives fixed text and ignores path, element and cause.
        if (type == 1)
            return "This is not a WordML file";

        // For example, type 3, path "x.xml" and element 12 give "WordMLException type=3,
        // path:x.xml, element:12".
        StringBuffer sb = new StringBuffer("WordMLException type=" + type + ", path:" + path +
         ", element:" + element);

        if (cause != null) {
            // now put in details of our inner exception.
            sb.append("\nInner exception: " + cause.getClass().getName() + ":" + cause.getMessage());
        }


        return sb.toString();
    }
}
