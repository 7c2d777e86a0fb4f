/*
 * Wraps the presentation's default text style node in an ElementTree and reads per-level values
 * from its a:lvlNpPr children. The font size comes from the sz attribute of a:defRPr, and the left
 * margin from the level's marL attribute. Methods without a level argument use level 1.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * Default text styles of a presentation, read per list level.
 */
public class TextStyleDefaults implements Serializable{
    private static final long serialVersionUID = 1L;

    ElementTree helper;
    ElementPresentation myPres;


    PptxAttrProperty defaultTextStyles;



    public TextStyleDefaults(ElementPresentation presentation){
        defaultTextStyles=presentation.getDefaultTextStyle();

        helper=new ElementTree(defaultTextStyles);
        this.myPres=presentation;
    }

    public ElementTree getLevelProperties(int lvl){
        // The level number is joined into the tag name, so level 2 looks up "a:lvl2pPr".
        ElementTree defPPr=new ElementTree(helper.getFirstElementByTagName("a:lvl" + lvl+"pPr"));
        return defPPr;
    }

    public int getFontSizeForLevel(int lvl){
        ElementTree defPPr=getLevelProperties(lvl);

        PptxAttrProperty tRegion=(PptxAttrProperty)defPPr.getFirstElementByTagName("a:defRPr");
        // a:defRPr must be present under the level element; sz is parsed as an int, so text that
        // is not a number throws NumberFormatException.
        Attribute2 sz=tRegion.getAttrList().getAttribute("sz");

        if(sz!=null){
            return Integer.parseInt(sz.getValue());
        }

        // 1800 is used when the level has no sz attribute.
        return 1800;//default value
    }

    public int getLeftMarginForLevel(int lvl){
        ElementTree defPPr=getLevelProperties(lvl);
        Attribute2 marL=defPPr.getAttributes().getAttribute("marL");
        if(marL!=null)
            return Integer.parseInt(marL.getValue());
        // 0 is used when the level has no marL attribute.
        return 0;
    }

    private PptxAttrProperty getDefaultTextStyle(int lvl, String typeOfField){
        ElementTree defPPr=getLevelProperties(lvl);
        // typeOfField is the tag without its prefix, so "defRPr" finds "a:defRPr".
        return (PptxAttrProperty)defPPr.getFirstElementByTagName("a:" + typeOfField);
    }

    public int getDefaultFontSize(){
        return getFontSizeForLevel(1);
    }
    public int getLeftMargin(){
        return getLeftMarginForLevel(1);
    }

    public PptxAttrProperty  getTextStyle(String typeOfField) {
        return getDefaultTextStyle(1, typeOfField);
    }
}
