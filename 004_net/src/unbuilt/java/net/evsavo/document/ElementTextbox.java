package net.evsavo.document;

import java.util.LinkedList;

/**
 * A textbox element of a document. Any text inside this element will display in a textbox, a control
 * that automatically resizes to fit the text, or the text is larger than the box will resize with a fixed
 * width held for left/right and only the top fixed. It is intended for very small areas of free-floating
 * (not defined by enclosing blocks like table cells) text such as footnotes.
 * <p/>
 * In OpenXML, textboxes are a variant of shapes.
 * 
 *
 */
public class ElementTextbox extends ElementBlock implements ElementBodyHolder {
	private static final long serialVersionUID = 1L;

	protected IntProperty insetLeft;
	protected IntProperty insetTop;
	protected IntProperty insetRight;
	protected IntProperty insetBottom;
	protected CharProperty verticalTextAlign;

	// only used in textboxes pulled off a master slide.
	// id of placeholder on a master slide (like ftr, sldNum, etc).
	protected StringProperty idx;
	// type of placeholder on a master slide (like ftr, sldNum, etc).
	protected StringProperty type;
	
	/** If true, fit box to text. 
	 */
	protected BoolProperty fitBoxToText;
	
	/** The base content for this element. */
	private LinkedList<Element> body;

	// for pptx, the shape tree describing this object.
	protected ElementShapeTree spTree;
	protected Property txBody;

	/**
	 * Creates a textbox element with the default values.
	 */
	public ElementTextbox() {
		super();
		body = new LinkedList<Element>();
		// Left and right insets default to 144 and top and bottom to 72. The next constructor
		// repeats these defaults, so change both together.
		insetLeft = new IntProperty(144);
		insetRight = new IntProperty(144);
		insetTop = new IntProperty(72);
		insetBottom = new IntProperty(72);
		fitBoxToText = new BoolProperty();
		// The vertical text alignment defaults to 't'.
		verticalTextAlign = new CharProperty('t');
		idx = new StringProperty();
		type = new StringProperty();
		spTree = null;
		txBody = null;
	}

	/**
	 * Creates a textbox element that based on a block element.
	 * @param blk the block element to assign properties from.
	 */
	public ElementTextbox(ElementBlock blk) {
		super(blk);
		body = new LinkedList<Element>();
		insetLeft = new IntProperty(144);
		insetRight = new IntProperty(144);
		insetTop = new IntProperty(72);
		insetBottom = new IntProperty(72);
		fitBoxToText = new BoolProperty();
		verticalTextAlign = new CharProperty('t');
		idx = new StringProperty();
		type = new StringProperty();
		spTree = null;
		txBody = null;
	}

	/**
	 * Constructor used to make this or a copy of this.
	 * @param source the textbox to copy if <b>copyBody</b> is set.
	 * @param copyBody true if you copy the body of source into this textbox.
	 */
	private ElementTextbox(ElementTextbox source, boolean copyBody) {
		super(source);
		// The LinkedList copy is shallow. Both textboxes then hold the same body elements, but in
		// separate lists.
		if (copyBody)
			body = new LinkedList<Element>(source.body);
		else
			body = new LinkedList<Element>();
		insetLeft = new IntProperty(source.insetLeft);
		insetRight = new IntProperty(source.insetRight);
		insetTop = new IntProperty(source.insetTop);
		insetBottom = new IntProperty(source.insetBottom);
		fitBoxToText = new BoolProperty(source.fitBoxToText);
		verticalTextAlign = new CharProperty(source.verticalTextAlign);
		idx = new StringProperty(source.idx);
		type = new StringProperty(source.type);
		// The shape tree and text body are shared with the source, not copied.
		spTree = source.spTree;
		txBody = source.txBody;
	}


	public void setTxBody(Property txBody) {
		this.txBody = txBody;
	}

	public Property getTxBody() {
		return txBody;
	}

	/**
	 * Set the ShapeTree with shapes in this slide.
	 * @param spTree ElementShapeTree - The ShapeTree in this slide layout.
	 */
	public void setSpTree(ElementShapeTree spTree) {
		this.spTree = spTree;
	}


	/**
	 * Return the ShapeTree in this slide.
	 * @return ElementShapeTree - The ShapeTree in this slide.
	 */
	public ElementShapeTree getSpTree() {
		return spTree;
	}

	public CharProperty getVerticalTextAlign() {
		return verticalTextAlign;
	}

	// only used in textboxes pulled off a master slide. id of placeholder on a master slide (like ftr, sldNum, etc).
	public StringProperty getPHIdx() {
		return idx;
	}


	// only used in textboxes pulled off a master slide. type of placeholder on a master slide (like ftr, pgNum, etc).
	public StringProperty getPHType() {
		return type;
	}

	//------------------------------------------
	public Element copy(boolean keepXmlObjs) {
		// A copy always starts with an empty body, whatever keepXmlObjs is.
		return new ElementTextbox(this, false);
	}

	public IntProperty getInsetLeft() {
		return insetLeft;
	}

	public IntProperty getInsetTop() {
		return insetTop;
	}

	public IntProperty getInsetRight() {
		return insetRight;
	}

	public IntProperty getInsetBottom() {
		return insetBottom;
	}

	public int getTypeCode() {
		return 29;
	}

	//--------------------------------------------------------------
	/** Returns the contents of this textbox. This includes the all paragraphs 
	 */
	public LinkedList getElementBody() {
		// This returns the live list, so adding to it changes this textbox's content.
		return body;
	}

	//--------------------------------------------------------------
	/** Determines if this textbox is dynamic (true) or a set size (false)
	 */
	public boolean isDynamic() {
		// This always reports a set size.
		return false;
	}

	public BoolProperty getFitBoxToText() {
		return fitBoxToText;
	}

	public String toString() {
		return "textbox{vAlign:" + verticalTextAlign.getValue() + ", " +  super.toString() + "}";
	}
}
