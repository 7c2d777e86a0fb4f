/*
 * Supplies BorderHandler's border by reading it from handler.borderSource's spec.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class ShapeBorder extends BorderHandler
{

	@Override
	protected Border createBorder(PptxOutputBuilder2 handler) 
	{
		return handler.borderSource.getSpec().getBorder();
	}

}
