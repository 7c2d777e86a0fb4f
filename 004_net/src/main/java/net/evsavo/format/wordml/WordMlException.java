/*
 * Reports a failed WordML template step through a numeric type, a path and an element number,
 * optionally wrapping a cause; getMessage builds its text from these fields on each call.
 */
package net.evsavo.format.wordml;

import net.evsavo.format.TemplateParseException;

/**
 * An error while processing a WordML template.
 *
 */
public class WordMlException extends TemplateParseException {

    private Throwable cause=null;

    private String path;

    private int element;

    private int type=0;

    public WordMlException(int type, String path, int element) {
        this.type = type;
        this.path = path;
        this.element = element;
    }

    public WordMlException(Throwable cause, int type, String path, int element) {
        super("", cause);
        this.cause = cause;
        this.type = type;
        this.path = path;
        this.element = element;
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * Type 1 returns a fixed message; any other type reports type, path and element, adding the
     * cause's class and message when a cause exists.
     */
    public String getMessage() {
        if (type == 1)
            return "This is not a WordML file";

        StringBuffer sbuf = new StringBuffer("WordMLException type=" + type + ", path:" + path + ", element:" + element);
        if (cause != null)
            sbuf.append("\nInner exception: " + cause.getClass().getName() + ":" + cause.getMessage());

        return sbuf.toString();
    }

}
