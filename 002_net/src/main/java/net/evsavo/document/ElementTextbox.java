package net.evsavo.document;

import java.util.LinkedList;

/** A pptx textbox element.
 */
public class ElementTextbox extends ElementBlock implements BodyHolder {
	/**
	 * Fixed serial version, so serialized textboxes stay readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The element body. */
	private LinkedList body;

	/** How far in the left edge of the textbox - twips. */
	protected IntProperty insetLeft;		// default is .1"
	/** How far in the top edge of the textbox - twips. */
	protected IntProperty insetTop;			// default is .05"
	/** How far in the right edge of the textbox - twips. */
	protected IntProperty insetRight;		// default is .1"
	/** How far in the bottom edge of the textbox - twips. */
	protected IntProperty insetBottom;		// default is .05"

	/** True if the text box should be automatically resized to fit the contents; else false. */
	protected BoolProperty fitBoxToText;

	/** The vertical text alignment on the text box; 't' by default. */
	protected CharProperty verticalTextAlign;

	/** If this is a reference to a place holder, they point is defined here. */
	protected StringProperty idx;

	/** If this is a reference to a place holder, they point type is defined here. */
	protected StringProperty type;

	protected ElementShapeTree spTree;
	protected PptxAttrProperty txBody;

	/**Create an empty textbox element.
	 */
	public ElementTextbox() {
		body = new LinkedList();
		// The insets are in twips: 720/5 = 144, or 0.1", left and right, and 720/10 = 72, or
		// 0.05", top and bottom.
		insetLeft = new IntProperty(720/5);
		insetRight = new IntProperty(720/5);
		insetTop = new IntProperty(720/10);
		insetBottom = new IntProperty(720/10);
		fitBoxToText = new BoolProperty();
		verticalTextAlign = new CharProperty('t');
		idx = new StringProperty();
		type = new StringProperty();
		// A new textbox starts with no shape tree and no text body. They are set later through the
		// setters.
		spTree = null;
		txBody = null;
	}

	/**Create a textbox element with an empty body based on a block.
	 * @param element  the block to base this textbox on
	 */
	public ElementTextbox(final ElementBlock element) {
		// The block's properties are taken from element, but the body starts empty.
		super(element);
		body = new LinkedList();
		insetLeft = new IntProperty(720/5);
		insetRight = new IntProperty(720/5);
		insetTop = new IntProperty(720/10);
		insetBottom = new IntProperty(720/10);
		fitBoxToText = new BoolProperty();
		verticalTextAlign = new CharProperty('t');
		idx = new StringProperty();
		type = new StringProperty();
		spTree = null;
		txBody = null;
	}

	/** Duplicate an element.
	 * @param element  the element we are duplicating
	 * @param copyBody  if true, we duplicate the body as well; else we leave it empty.
	 */
	private ElementTextbox(final ElementTextbox element, final boolean copyBody) {
		super(element);
		if (copyBody)
			body = new LinkedList(element.body);
		else
			body = new LinkedList();
		// Each property is built anew from the original's, so later edits to either object's
		// properties stay separate.
		insetLeft = new IntProperty(element.insetLeft);
		insetRight = new IntProperty(element.insetRight);
		insetTop = new IntProperty(element.insetTop);
		insetBottom = new IntProperty(element.insetBottom);
		fitBoxToText = new BoolProperty(element.fitBoxToText);
		verticalTextAlign = new CharProperty(element.verticalTextAlign);
		idx = new StringProperty(element.idx);
		type = new StringProperty(element.type);
		// The shape tree and text body are shared by reference, not copied.
		spTree = element.spTree;
		txBody = element.txBody;
	}

	public void setTxBody(final PptxAttrProperty txBody) {
		this.txBody = txBody;
	}

	public PptxAttrProperty getTxBody() {
		return txBody;
	}

	/** Set the shapetree for the textbox.
	 * @param spTree	the shapetree for the textbox
	 */
	public void setSpTree(final ElementShapeTree spTree) {
		this.spTree = spTree;
	}

	/** Get the shapetree for the textbox.
	 * @return		the shapetree for the textbox
	 */
	public ElementShapeTree getSpTree() {
		return spTree;
	}

	/** The vertical text alignment on the text box.
	 * @return	the vertical text alignment
	 */
	public CharProperty getVerticalTextAlign() {
		return verticalTextAlign;
	}

	/** If this is a reference to a place holder, they point is defined here.
	 * @return	the point to the place holder for this object
	 */
	public StringProperty getPHIdx() {
		return idx;
	}

	/** If this is a reference to a place holder, they point type is defined here.
	 * @return	the point type of the place holder for this object
	 */
	public StringProperty getPHType() {
		return type;
	}

	/**Duplicate this element. The body is never copied.
	 * @param deep	if true, this is a full duplicate (all sub-elements are duplicated).
	 * 				If false, it is a "shallow" duplicate which means sub-elements are
	 * 				not duplicated.
	 * @see Element#copy(boolean)
	 */
	public Element copy(final boolean deep) {
		// The body is never copied, whatever deep is, so the copy starts with an empty body.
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

	/** Get the type of element this is.
	 * @return	the element type
	 */
	public int getTypeCode() {
		return 29;
	}

	/** Get the body of the element (the sub-elements contained in the textbox).
	 * @return	the elements contained with this element (the body)
	 */
	public LinkedList getElementBody() {
		// This returns the live list, and changes to it change the textbox's contents.
		return body;
	}

	public boolean isDynamic() {
		return false;
	}

	/** True if the text box should be automatically resized to fit the contents; else false.
	 * @return	the fit-box-to-text setting.
	 */
	public BoolProperty getFitBoxToText() {
		return fitBoxToText;
	}

	/**Return the Element as a readable string for debugging.
	 * @return the Element as a readable string for debugging.
	 */
	public String toString() {
		return "textbox{vAlign:" + verticalTextAlign.getValue() + ", " + super.toString() + "}";
	}
}
