package net.evsavo.document;

import java.io.Serializable;

/**
 *
 * Default styles for each list level, read from the presentation's default text style.
 *
 */
public class ListLevelStyles implements Serializable {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Levels here are numbered from 1; the getters below all use level 1.
	 */
	Property defaultTextStyles;
    ElementPresentation myPres;
    ElementTagIndex helper;

    /**
    @param myPres  Parent presentation
    */
    public ListLevelStyles(ElementPresentation myPres){
        defaultTextStyles = myPres.getDefaultTextStyle();
        helper = new ElementTagIndex(defaultTextStyles);
        this.myPres = myPres;
    }

    /**
    @param level  list level
    @return the level's paragraph properties ("a:lvlNpPr")
    */
    public ElementTagIndex levelPr(int level){
        // The tag is built from the level, so level 2 looks up "a:lvl2pPr".
        return new ElementTagIndex(helper.findFirstByTag("a:lvl" +level+ "pPr"));
    }

    /**
    @param level  list level
    @return font size for the given level, 1800 if not set
    */
    public int fontSize(int level) {
        // 1800 is returned when the level has no sz attribute; a non-numeric sz throws
        // NumberFormatException.
        int attrMarL = 1800;
        Property lvlProp = (Property) levelPr(level).findFirstByTag("a:defRPr");
        if(lvlProp==null) return attrMarL;
        XmlAttribute sz = lvlProp.getAttrList().getAttribute("sz");
        if(sz!=null) attrMarL = Integer.parseInt(sz.getValue());
        return attrMarL;
    }

    /**
    @param level  list level
    @return left margin for the given level, 0 if not set
    */
    public int marginLeft(int level) {
        // 0 is returned when the level has no marL attribute; a non-numeric marL throws
        // NumberFormatException.
        int marL = 0;
        XmlAttribute attrMarL = levelPr(level).getAttributes().getAttribute("marL");
        if(attrMarL!=null) marL = Integer.parseInt(attrMarL.getValue());
        return marL;
    }

    /**
    @param level  list level
    @param name   property name
    @return default property at given level
    */
    private Property getDefaultTextStyle(int level, String name){
        ElementTagIndex lvl = levelPr(level);
        return (Property) lvl.findFirstByTag("a:" +name);
    }

    /*
    @return default Font size for this first level list
    */
    public int getDefaultFontSize(){
        // The first list level is level 1, not 0.
        return fontSize(1);
    }

    /*
    @return default left list margin for this first level
    */
    public int getLeftMargin(){
        return marginLeft(1);
    }

    /*
    @param name property name
    @return property of the first lvl list
    */
    public Property getLevelProperty(String name){
        return getDefaultTextStyle(1, name);
    }
    
}
