/*
 * Carries a numeric error code plus the row and column where an RTF problem was found, and turns
 * the code into readable text only when getMessage is called.
 */
package net.evsavo.format.rtf;

import net.evsavo.format.TemplateParseException;

/**
 * Exception thrown when an aspect of the RTF file cannot be handled.
 */
public class RtfException extends TemplateParseException {

    private int row, column;
    /**
     * Codes 1 through 8 select a specific message; 0 or any other value falls through to the
     * generic default text.
     */
    private int errorCode = 0;

    public RtfException(int errorCode, int row, int column) {
        this.errorCode = errorCode;
        this.row = row;
        this.column = column;
    }

    /**
     * Builds the text on each call from the stored fields, for example code 1 at row 12, column 3
     * gives "The file ended with an open group { at 12, 3".
     */
    @Override
    public String getMessage() {
        switch (errorCode) {
            case 1:
                return "The file ended with an open group { at " + row + ", " + column;
            case 2:
                return "Mising a \\command where expected (usually following a \\*) at " + row + ", " + column;
            case 3:
                return "An unknown rtf type at " + row + ", " + column;
            case 4:
                return "A group starting where not allowed at " + row + ", " + column;
            case 5:
                return "Not a rtf file (didn't start with {\\rtf1 at " + row + ", " + column + ")";
            case 6:
                return "Vertical cell merge across separate tables at " + row + ", " + column + ")";
            case 7:
                return "Text or an image placed inside a shape at " + row + ", " + column + ")";
            case 8:
                return "Image is stored in bin format at " + row + ", " + column + ")";
            // The default message omits the row and column.
            default:
                return "Unknown RtfException";
        }
    }
}
