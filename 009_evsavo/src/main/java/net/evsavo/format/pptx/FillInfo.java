/*
 * Records a fill element, its loaded image index and color transform.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

public class FillInfo {

    public Element2 element;

    public Integer fillIndex;

    public ColorTransform fillStyle;
}
