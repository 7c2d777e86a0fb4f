/*
 * Builds one ListLevel for a list definition, numbered by how many levels the definition already
 * holds, and adds it to the definition at property end. Character properties read in the group go
 * to the level's own character settings.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ElementChar;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListLevel;
import net.evsavo.util.AssertException;

/** 
 * Definition for a single list level.
 */
public class SublistHandler extends RtfHandler
{
      private ListDefinition listDef;
      private ListLevel sublist;
      public SublistHandler(RtfDocumentReader context, ListDefinition listDef)
      { super(context); 
        AssertException._assert((context != null) && (listDef != null));
        this.listDef = listDef;
        sublist = new ListLevel(context.getDocumentContext(), listDef.sublistValues().size());
      }
      public ListLevel getSublist()
      { return sublist; }
      public boolean isInTable()
      { return true; }
      public ElementChar getCharProps()
      { return sublist.getChr(); }
      public void onPropertyEnd() throws RtfException
      { listDef.addSublist(sublist);
      }
}
