package net.evsavo.format.rtf;

import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.Style;

/** 
 * Handler for a single style (\s), which is included in the stylesheet.
 */
public class StyleHandler extends RtfHandler
{ public StyleHandler(RtfDocumentReader context)
  { super(context);
    // The style is created up front, so getStyle never returns null, even when no text arrives.
    style = new Style(context.getDocument());
  }

  private Style style;

  public Style getStyle()
  { return style;
  }

  public boolean collectsText()
  { return true;
  }

  /**
   * The text becomes both name and id. Any of the listed built-in names also marks the style as a
   * default style.
   */
  public void onValue(RtfToken tk)
  { style.setName(tk.text);
    style.setId(tk.text);
    style.markLegit();
    // The normal, default paragraph font, table normal and no list styles are marked as default styles.
    if ((tk.text.equals("Normal")) || (tk.text.equals("DefaultParagraphFont")) || (tk.text.equals("Default Paragraph Font"))
           || (tk.text.equals("Table Normal"))  || (tk.text.equals("Table Normal")) || (tk.text.equals("NormalTable"))
              || (tk.text.equals("Normal Table")) || (tk.text.equals("NoList")))
      style.setDefaultStyle(true);
  }

  public boolean isInTable()
  { return true;
  }

  public ElementChar getCharProps()
  { return style.getChr();
  }
  public ElementPara getParagraph()
  { return style.getPara();
  }

}
