package net.evsavo.format.rtf;

import net.evsavo.format.TemplateParseException;

/**
 * Exception thrown by the RTF template reader.
 */
public class RtfException extends TemplateParseException
{ private int kind = 0;
  /** An Rtf command was found, that was not understood. */
  public static final int tokenUnknown = 3;
  /** A '{' was found inside of a group that does not allow a nested group. */
  public static final int tokenGroupBegun = 4;
  /** The reader reached the end of the file while still inside a group. */
  public static final int tokenEofOpenGroup = 1;
  /** After {\*, an actual command was not present. */
  public static final int tokenMissingCommand = 2;
  /** File did not start with {\rtf1 */
  public static final int fileNotRtf = 5;
  /** A vertical cell merge spans separate tables. */
  public static final int tableCellVMergeNotIn1stRow = 6;
  /** Text or an image was placed inside a shape. */
  public static final int markInDrawingShape = 7;
  /** An image is stored in bin format. */
  public static final int linksAreBin = 8;

  /**
   * Position of the error in the input, as given by the thrower.
   */
  private int line;
  private int column;

  /**
   * kind must be one of the constants above to get a specific message. The codes are not in
   * declaration order, so a new kind needs its own case.
   */
  public RtfException(int kind, int line, int column)
  { this.kind = kind;
    this.line = line;
    this.column = column;
  }

  /**
   * Any unlisted kind, including the initial 0, gives a generic message with no position.
   */
  public String getMessage()
  { switch (kind)
    { case tokenMissingCommand:
        return "Mising a \\command where expected (usually following a \\*) at " +
                  line + ", " + column;
      case tokenUnknown:
        return "An unknown rtf type at " + line + ", " + column;
      case tokenEofOpenGroup:
        return "The file ended with an open group { at " + line + ", " + column;
      case tokenGroupBegun:
        return "A group starting where not allowed at " + line + ", " + column;
      case fileNotRtf:
        return "Not a rtf file (didn't start with {\\rtf1 at " + line + ", " + column + ")";
      case tableCellVMergeNotIn1stRow:
        return "Vertical cell merge across separate tables at " + line + ", " + column + ")";
      case markInDrawingShape:
        return "Text or an image placed inside a shape at " + line + ", " + column + ")";
      case linksAreBin:
        return "Image is stored in bin format at " + line + ", " + column + ")";
      default:
        return "Unknown RtfException";
    }
  }
}
