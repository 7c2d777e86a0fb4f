/*
 * A handler that only owns one ListDefinition, created with the handler and exposed through
 * getBlockInfo.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ListDefinition;

/** 
 * Heler for block (sublist) lists info.
 */
public class BlockInfoHolder extends RtfHandler
{
      private ListDefinition blockInfo = new ListDefinition();
      public BlockInfoHolder(RtfDocumentReader context)
      { super(context); }
    public ListDefinition getBlockInfo()
    { return blockInfo; }
}
