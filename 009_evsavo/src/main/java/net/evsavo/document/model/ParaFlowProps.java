/*
 * Standalone paragraph flow settings that mix boxed values with property objects: level, count,
 * NumberingFormat and ParaList, tabs, indent and offsets, label, text, alignment, and paragraph
 * and character elements.
 */
package net.evsavo.document.model;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.word.NumberingFormat;

public class ParaFlowProps {
    public Integer level;
    public NumberingFormat list;
    /**
     * A primitive int array, so its entries can't be null, though the array reference itself
     * starts null.
     */
    public int[] tabs;
    public IntProperty indent;
    public IntProperty startOffset;
    public String label;
    public BoolProperty bold;
    public Boolean hasBreak;
    public Integer count;
    public ElementParaProps paraProps;
    public HorzAlignProperty alignment;
    public IntProperty endOffset;
    public ElementChar charElement;
    public String text;
    public Boolean visible;
    public ParaList paraList;
}
