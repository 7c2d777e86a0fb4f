/*
 * Reads a \stylesheet group with semicolon stops turned on. Each nested group gets a fresh
 * StyleHandler, and when the group closes, a style that got a name is added to the sheets. At
 * property end the reader is restored, the default styles are ensured, numbers in based-on and
 * link references become style names, and the context is finished.
 */
package net.evsavo.format.rtf;

import java.util.Iterator;

import net.evsavo.document.Style;

/**
 * Handler for a stylesheet (\stylesheet).
 */

public class StyleSheetHandler extends RtfHandler
{
  private StyleHandler styleHandler;

  public StyleSheetHandler(RtfDocumentReader context)
  { super(context);
    context.getReader().setStopAtSemicolon(true);
    styleHandler = null;
  }

  public void onGroupOpen() throws RtfException
  { styleHandler = new StyleHandler(context);
    context.pushHandler(styleHandler);
    context.commitCharProps();
  }

  public void onGroupClose() throws RtfException
  { // got this group - let's finish it up.
    // Styles never marked valid are not added, and their handler stays referenced until the next
    // group replaces it.
    if (styleHandler.getStyle().isLegit())
    { context.getDocument().getSheets().addStyle(styleHandler.getStyle());
      styleHandler = null;
    }
  }

  public void onPropertyEnd() throws RtfException
  { context.getReader().setStopAtSemicolon(false);
    context.reset2();
    context.ensureFont("Normal", 1);
    context.ensureFont("DefaultParagraphFont", 2);
    context.ensureFont("TableNormal", 3);
    context.ensureFont("NoList", 4);
    // now replace the style numbers in "based on" and "link style" with style names.
    for (Iterator it = context.getDocumentContext().getStyles().iterator(); it.hasNext();)
    { Style style = (Style) it.next();
      if (style.getBasedOn() != null)
      { int i = Integer.parseInt(style.getBasedOn());
        Style base = context.getDocumentContext().findStyleByNum(i);
        if (base != null)
          style.setBasedOn(base.getName());
      }
      if (style.getLinkStyle() != null)
      { int i = Integer.parseInt(style.getLinkStyle());
        Style base = context.getDocumentContext().findStyleByNum(i);
        if (base != null)
          style.setLinkStyle(base.getName());
      }
    }
    context.finish(false);
  }

}
