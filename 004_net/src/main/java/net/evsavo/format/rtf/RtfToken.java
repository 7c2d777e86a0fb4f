package net.evsavo.format.rtf;

import net.evsavo.util.AssertException;

/**
 * Rtf token (from reader).
 */
public class RtfToken
{ public String text;
  public char symbol;
  public int param;
  public int type = 0;
  public boolean spaced; // whether the command was preceded by \*

  /**
   * For single-symbol tokens only. text holds the symbol as a one-character string, and param
   * starts at 0.
   */
  public RtfToken(char symbol, int type)
  { AssertException._assert(type == tokenGrpOpen || type == tokenGrpClose || type == tokenToken || type == tokenSemicolon || type == tokenEof);
    text = new Character(symbol).toString();
    this.symbol = symbol;
    this.param = 0;
    this.type = type;
    this.spaced = false;
  }

  /**
   * For text and parameterless commands; symbol is 0.
   */
  public RtfToken(String text, int type, boolean spaced)
  { AssertException._assert(type == tokenText || type == tokenToken);
    this.text = text;
    this.symbol = 0;
    this.param = 0;
    this.type = type;
    this.spaced = spaced;
  }

  /**
   * Setting a parameter turns any token into tokenTokenNum.
   */
  public void setParam(int param)
  { this.param = param;
    this.type = tokenTokenNum;
  }

  public String toString() 
  { StringBuffer buf = new StringBuffer();
    // tokenStrings is indexed by type, so type must stay within 0 to 7.
    buf.append('[').append(tokenStrings[type]).append(']').append(text).append(',').append((int) symbol).append(',').append(param).append(",(");
    // Each character is also listed by code; for example, "ab" adds (x97x98).
    for (int i = 0; i < text.length(); i++)
    { buf.append("x" + Integer.toString((int) text.charAt(i)));
    }
    buf.append(')');
    return buf.toString();
  }
  
  /** type - an unknown or unintialized RtfToken */
  public static final int tokenUnknown = 0;
  /** type - text */
  public static final int tokenText = 1;
  /** type - a '{' signifying we are starting a group */
  public static final int tokenGrpOpen = 2;
  /** type - a '}' signifying we are ending a group */
  public static final int tokenGrpClose = 3;
  /** type - a rtf command without a parameter (e.g. \par) */
  public static final int tokenToken = 4;
  /** type - a rtf command with a parameter (e.g. \f3) */
  public static final int tokenTokenNum = 5;
  /** a semicolon token inside some groups (e.g. \fonttbl). */
  public static final int tokenSemicolon = 6;
  /** end of file. */
  public static final int tokenEof = 7;
  /**
   * Order must match the type constants 0 to 7.
   */
  private static String[] tokenStrings = { "unknown", "text", "grpStart", "grpEnd", "token", "tokenNum", "semi", "eof" };
}
