/*
 * Holds one list definition: two ids, a name, a list type, outline, legit and used flags and two
 * StringProperty values, with its sublist levels held by ParaSubCollection. ListIndexEntry falls
 * back to this object's levels through getSublist and getMaxNumSublist. Ordering goes by id and
 * then name, while equality ignores id, templateId, name, legit and used and compares outline,
 * list type, both properties and the inherited part.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.Random;

/**
 * A list definition.
 * @see ParaSubCollection
 */
public class ListDefinition extends ParaSubCollection implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    private int     id;     // list id (-1 by default)
    private int     templateId;      
    private String               name;   // List name

    private int     listType;      
    private boolean legit;
	private boolean used;		// If the list has been used.
	private boolean outline;

    private StringProperty listStyle;      
    private StringProperty styleLink;      
     
    private static Random random = new Random(  ); 
   
	public ListDefinition(){
 
		// Both ids start at -1 and listType at 1; used keeps its default of false.
		this.templateId = -1; this.id = -1; this.name = ""; 
		this.listType = 1; this.legit = false; this.outline = false;
		
		this.listStyle = new StringProperty();
		this.styleLink = new StringProperty();

    }

	public ListDefinition(ListDefinition rhs) {
		super (rhs);
		this.id = rhs.id; 
		// The copy draws a fresh random templateId instead of taking rhs's, and used is not
		// copied, so it starts false; equals looks at neither field.
		this.templateId=random.nextInt();	
		this.name = rhs.name; 
		
		this.listType = rhs.listType;  
		this.legit = rhs.legit;	this.outline = rhs.outline; 
		
		this.listStyle = new StringProperty (rhs.listStyle);
		this.styleLink = new StringProperty (rhs.styleLink);		
	}

    public void setId(int val) {this.id = val;}
    public int getId() { return this.id;}

    public void setTemplateId(int val) {this.templateId = val;}
    public int getTemplateId() { return this.templateId;}

    
    public void setName(String val) {this.name = val;}
    public String getName() { return this.name;}

    public void setListType(int val) {this.listType = val;}
    public int getListType() { return this.listType;}

    public void setOutline(boolean val) {this.outline = val;}

    public StringProperty getListStyle() { return this.listStyle;}
    public StringProperty getStyleLink() { return this.styleLink;}
    
	// Sublist methods are from ParaSubCollection

    public void setLegit () { this.legit = true;}
    public boolean isLegit() {return this.legit;}
	// Is it used
    public void setUsed (boolean used) {this.used = used;}
    public boolean isUsed() {return this.used;}

    public String toString () { 
	    // The name part is added whenever name is not null, and the inherited toString text
	    // follows.
	    String t = "list{id:"+this.id+",tempId:"+this.templateId+(this.name!=null?(",name:"+this.name):"")+", ";
	    StringBuffer sb = new StringBuffer(t);
	    sb.append(super.toString());
	    return sb.toString();
	    
	}

    public int compareTo(Object rhs){
	// Ids are compared by subtraction, so 3 against 7 gives -4; with equal ids two non-null names
	// decide, and a null name on either side makes them compare as 0.
	int compName = this.id - ((ListDefinition)rhs).id;
	if (compName != 0) return compName;
	
	if (this.name != null && ((ListDefinition)rhs).name != null)
	    return this.name.compareTo(((ListDefinition)rhs).name);
	else
	    return 0;
	}

    public boolean equals (Object rhsx){
	    
       if (!(rhsx instanceof ListDefinition)) return false;
       ListDefinition rhs = (ListDefinition)rhsx;
	// The used flag is not compared.

	// check outline

	if (rhs.outline != this.outline) return false;

	// check type

	if (rhs.listType != this.listType) return false;

	// check properties

	if (!this.listStyle.equals(rhs.listStyle)) return false;

	if (!this.styleLink.equals(rhs.styleLink)) return false;
   
	// rhsx is passed on unchanged, so the inherited sublist comparison runs only after every field
	// checked here matches.
	return super.equals (rhsx);
	
}

}
