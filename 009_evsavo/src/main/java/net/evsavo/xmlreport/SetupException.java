package net.evsavo.xmlreport;

import net.evsavo.env.EvsavoException;

/**
 * Exception for setup errors, as opposed to errors in a template or its data sources.
 *
 */

public class SetupException extends EvsavoException {

    public static final int IMPORT_CLASS_FAILED 	= 0;
    public static final int CALLED_AFTER_SHUTDOWN   = 1;

    public static final int RESERVED_CODE   = 2;

    private static String[] MESSAGES     = new String[]{
            "Could not create ImportFileClass",
            "You may not call Evsavo Reports after calling Shutdown()"
    };

    public SetupException(int code) {
        // The code indexes MESSAGES, which only has texts for 0 and 1; any other code throws
        // ArrayIndexOutOfBoundsException.
        super(MESSAGES[code]);
    }

    public SetupException(int code, Exception exception) {
        super(MESSAGES[code], exception);
    }
}
