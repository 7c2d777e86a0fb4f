/*
 * Turns on semicolon stops while active. The first control word at or inside the starting group
 * depth pushes a TextHandler. Each paragraph end stores that handler's trimmed text as a sheet
 * field and clears it for the next one.
 */
package net.evsavo.format.rtf;

/**
 * Collects field text, one entry per paragraph, into the document's sheets.
 */
public class FieldHandler2 extends RtfHandler
{

  public FieldHandler2(RtfDocumentReader context) 
  { super(context);
    context.getReader().setStopAtSemicolon(true);
    field = null;
    groupLevel = context.getReader().getGroupDepth();
  }

  private int groupLevel;
  private TextHandler field;
  public void onControl(RtfToken tk) throws RtfException 
  { if ((field == null) && (context.getReader().getGroupDepth() >= groupLevel))
    { field = new TextHandler(context);
      context.pushHandler(field);
    }
  }
  
  public void onParagraphEnd() throws RtfException
  { context.getDocument().getSheets().addField(field.getTrimmedText());
    field = null;
  }
  
  /**
   * Restores normal semicolon handling and turns on escape keeping.
   */
  public void onPropertyEnd() throws RtfException 
  { context.getReader().setStopAtSemicolon(false);
    context.getReader().setKeepEscapes(true);
    context.applyDefaultFont();
  }

}
