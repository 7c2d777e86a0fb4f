package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;

/**
 * An item in a list definition for a specific list level.
 *
 */
public class ListLevel implements Serializable {
    /**
     * Defaults describe a level with no numbering ("none") whose bullet text is "o", starting at
     * 1.
     */
    private static final long serialVersionUID = 1L;
    private int templateId = -1;
	private int numType = 255;
	// List of legal values:
	// 0 = Arabic numbering (1, 2, 3,...)
	// 1 = Uppercase Roman numeral
	// 2 = Lowercase Roman numeral
	// 3 = Uppercase letter
	// 4 = Lowercase letter
	// 23 = Bullet
	// 30 = Ideograph traditional numbering
	// 255 = No number
	private int[] numPos = new int[0]; // positions in the bullet text where the number is inserted
	private int startAt = 1;
	private String bullet = "o"; 
	private boolean used = false; // whether lists exist that use this list level definition.
	    
    private int level; // index of this list level
    private char align = 'l';   // 'l', 'c', 'r' or 'j'
    private int follow = 0; // 0 to 2
	
	private IntProperty firstIndent = new IntProperty();
	private IntProperty leftIndent = new IntProperty();
	private IntProperty tab = new IntProperty(720); //indent to text
	private ElementChar chr;
	private String style;
		
	/**
	 * Constructor for a new list level, deriving the character properties from the document. 
	 * @param doc the document
	 * @param level the list level
	 */
	public ListLevel(DocumentSettings doc, int level) {
        this.chr = new ElementChar(doc);
        this.level = level;
        style = null;
	}
	
	/**
	 * Copy constructor. numPos, the indent properties and chr are fresh copies, so changing the
	 * copy leaves the source alone; bullet and style are Strings and are shared.
	 */
	public ListLevel(ListLevel o) {
	    this.templateId = o.templateId;
	    this.numType = o.numType;
	    this.numPos = new int[o.numPos.length];
	    System.arraycopy(o.numPos, 0, numPos, 0, numPos.length);
	    this.startAt = o.startAt;
        this.bullet = o.bullet;
        this.used = o.used;
        this.level = o.level;
        this.align = o.align;
        this.follow = o.follow;
        this.firstIndent = new IntProperty(o.firstIndent);
        this.leftIndent = new IntProperty(o.leftIndent);
        this.tab = new IntProperty(o.tab);
        this.chr = new ElementChar(o.chr);
        this.style = o.style;
	}

	public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public int getTemplateId() {
        return templateId;
    }

	public int getLevel() {
		return level;
	}
	
	public void setNumType(int numType) {
		this.numType = numType;
	}


	public int getNumType() {
		return numType;
	}
	
	/**
	 * Set the numType using DOCX string values.
	 * 
	 * @param numType
	 */
	public void setNumType(String numType) {
		// An unrecognised name leaves numType unchanged and only trips DebugTrap. A null name
		// throws NullPointerException.
		if (numType.equals("decimal"))
			this.numType = 0;
		else if (numType.equals("upperRoman"))
			this.numType = 1;
		else if (numType.equals("lowerRoman"))
			this.numType = 2;
		else if (numType.equals("upperLetter"))
			this.numType = 3;
		else if (numType.equals("lowerLetter"))
			this.numType = 4;
		else if (numType.equals("bullet"))
			this.numType = 23;
		else if (numType.equals("ideographTraditional"))
			this.numType = 30;
		else if (numType.equals("none"))
			this.numType = 255;
		else
			DebugTrap.check();
	}
	
	/**
	 * Return a string with the numbering type for this list level
	 * with the values that would be used in the DOCX file.
	 * 
	 * @return numType
	 */
	public String getNumTypeName() {
		// Inverse of setNumType(String). Any code outside the legal list trips DebugTrap and is
		// reported as "bullet".
		switch (numType) {
		case 0:
			return "decimal";
		case 1:
			return "upperRoman";
		case 2:
			return "lowerRoman";
		case 3:
			return "upperLetter";
		case 4:
			return "lowerLetter";
		case 23:
			return "bullet";
		case 30:
			return "ideographTraditional";
		case 255:
			return "none";
		default:
			DebugTrap.check();
			return "bullet";
		}
	}

    // alignment ('l','c','r','j')
	public void setAlign(char a) {
		AssertException._assert(a == 'c' || a == 'l' || a == 'r'
			 || a == 'j');
		this.align = a;
	}

	public char getAlign() {
		return align;
	}

	public void setFollow(int f) {
		AssertException._assert(0 <= f && f <= 2);
		follow = f;
	}

	public int getFollow() {
		return follow;
	}

	public void setStartAt(int startAt) {
		this.startAt = startAt;
	}

	public int getStartAt() {
		return startAt;
	}
	
	public IntProperty getFirstIndent() {
		return firstIndent;
	}

	/**
	 * left indent
	 *
	 */
	public IntProperty getLeftIndent() {
		return leftIndent;
	}

	/**
	 * offset of the text mark to the left
	 *
	 */
	public IntProperty getTab() {
		return tab;
	}

	/**
	 * text format (font, style, etc.)
	 *
	 */
	public ElementChar getChr() {
		return chr;
	}

	/**
	 * name of the paragraph style to apply to these portion of text;
	 * 
	 */
	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * returns a ElementChar object using the values from defChar for the uninitialized
	 * properties.
	 * 
	 */
	public ElementChar resolveChar(ElementChar defChar) {
		// Starts from a copy of defChar, or of this level's own chr when defChar is null.
		// Properties set in chr then overwrite it, so the level's explicit values win over the
		// defaults.
		ElementChar fch = (defChar != null) ? new ElementChar(defChar) 
											: new ElementChar(chr);
		fch.initIfSet(chr);
		return fch;
	}
	
	public boolean hasNumPos() {
		return (numPos != null && numPos.length > 0);
	}

	public void setBullet(String bullet) {
		this.bullet = bullet;
	}
	
	/**
	 * Set the number position (for the text and/or numbering in the header).
	 * 
	 * @param numPos
	 */
    public void setNumPos(int[] numPos) {
        // Null is stored as an empty array, so hasNumPos and formatBullet can read numPos.length
        // without a null check. The array is copied, so later edits by the caller do not reach
        // this level.
        if( numPos == null ) {
            this.numPos = new int[0];
            return ;
        }
        this.numPos = new int[numPos.length];
        System.arraycopy(numPos, 0, this.numPos, 0, numPos.length);
    }
    
    /**
     * The text positions of the numbers in the bullet text:
     * 0 is the first character, etc.
     * 
     * @return position for number.
     */
    public int[] getNumPos() {
        // Returns the internal array itself, so writes by the caller change this level.
        return numPos;
    }

	/**
	 * Returns the fully formatted bullet text, minus the number.
	 * @param stripSymbolFont true to map characters in the 0xF000 symbol-font range back to
	 *  their low 12 bits.
	 * @return the fully formatted bullet text, minus the number.
	 */
	public String getBulletText(boolean stripSymbolFont) {
	    if (!stripSymbolFont)
	        return bullet;
	    StringBuffer b = new StringBuffer();
	    for (int i = 0; i < bullet.length(); i++) {
	        // Any char of 0xF000 or above matches, and it keeps only its low 12 bits. For example,
	        // 0xF0B7 becomes 0x00B7.
	        if ((bullet.charAt(i) & 0x0000f000) == 0x0000f000) {
	            b.append((char)(bullet.charAt(i) & 0x00000fff));
	        } else {
	            b.append(bullet.charAt(i));
	        }
	    }
	    
		return b.toString();
	}

	/**
	 * Returns the fully formatted bullet text, including the number.
	 * @param listNums the current numbers of the list levels
	 * @param stripSymbolFont true to map characters in the 0xF000 symbol-font range back to
	 *  their low 12 bits.
	 * @return the fully formatted bullet text, including the number.
	 */
	public String formatBullet(int[] listNums, boolean stripSymbolFont) {
		String bt = getBulletText(stripSymbolFont);
		StringBuffer b = new StringBuffer();
		int num;
		// The character at each numPos position is replaced by the formatted number rather than
		// followed by it. The bullet text therefore needs a placeholder character at every number
		// position.
		for (int pos = 0; pos < bt.length(); pos++){
			num = -1;
			for(int i = 0; i < numPos.length; i++)
				if (pos == numPos[i]){
					// The last placeholder maps to this level and earlier ones to the levels above
					// it. For level 2 with numPos {0,2,4}, i = 0,1,2 gives j = 0,1,2. For level 1
					// with the same numPos, i = 0 gives j = -1, which prints as 0.
					int j = i + level + 1 - numPos.length;
					// A null listNums, or a level index outside it, prints 0 rather than failing.
					if((listNums != null) && (0 <= j) && (j < listNums.length))
						num = listNums[j];
					else
						num = 0;
					// If a position appears twice in numPos, the first entry decides which level's
					// number is used.
					break;
				}
			if (num != -1)
				b.append(ElementFieldNumber.formatNumber(numType, num));
			else
				b.append(bt.charAt(pos));
		}
				
		return b.toString();
	}

	/**
	 * true if listLevel used for any lists.
	 * @param used
	 */
	public void setUsed(boolean used) {
		this.used = used;
	}

	
    /** get string description of this instance. */
    public String toString() {
    	StringBuffer sb = new StringBuffer("subList{id:" + templateId + ",bul:" + bullet + "(");
    	for (int i=0; i < bullet.length(); i++)
    		sb.append("x" + Integer.toHexString(bullet.charAt(i)));
    	sb.append("),num:" + numType + ",algn:" + align + ",follow:" + follow + ",start:" + startAt + "," + chr
    			+ ",firstInd:" + firstIndent.getValue()
    			+ ",leftInd:" + leftIndent.getValue() + ",tab:" + tab.getValue());
    	if (numPos != null) {
    		sb.append(",pos[");
    		for (int i=0; i < numPos.length; i++)
    			if (i == (numPos.length-1))
    				sb.append("" + numPos[i]);
    			else
    				sb.append("" + numPos[i] + ",");
    		sb.append("]");
    	}
    	sb.append("}");
    	return sb.toString();
    }


}
