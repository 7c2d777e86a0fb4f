package net.evsavo.document.element;

import net.evsavo.document.model.ParaPropsExt;

/***
 * ElementPara that is a copy of another paragraph.
 */
public class ElementParaCopy extends ElementPara implements IElementCopy
    {
    public ElementParaCopy(ElementPara src)
        {
        // Copy option 1 keeps the source's paragraph properties instead of resetting them to
        // defaults.
        super(src, 1, 1);
        }

    public ElementParaCopy(ParaPropsExt src)
        {
        super(src);
        }

    }
