package net.evsavo.document;

/**
 * Properties of a <code>ElementRow</code>.
 */
public class ElementRowProps extends ElementProps {
	private static final long serialVersionUID = 1L;

	/**
	 * If true, try to keep the row on one page.
	 */
	private BoolProperty keepTogether;
	private BoolProperty keepWithNext;
	
	/** The height of the contents of the row. Negative means 'up to X twips'. 0 means 'do not specify'.*/
	private IntProperty height;

	/** L, C, R. To left, center or right justify the row.*/
	private CharProperty align;

	/**
	 * Number of cells to leave blank at the beginning of the row. This isn't reliable for width
	 * calculations - use twipsBefore for that.
	 */ 
	private int cellsBefore;
	/** Indent of the start of the row. */
	private int twipsBefore;
	/**
	 * Number of cells to leave blank at the end of the row. This isn't reliable for width
	 * calculations - use twipsAfter for that.
	 */
	private int cellsAfter;
	private int twipsAfter;

	private IntProperty rowStyle;

	/**
	 * If non-null, this is the table properties that are overridden by this row.
	 */
	private ElementTableProps override;

	/**
	 * The ElementRowProps class contains formatting information of a single row.
	 */
	public ElementRowProps() {
		init();
	}

	/**
	 * Create a new ElementRowProps and copy the properties from the passed one.
	 *
	 * @param props ElementRowProps to copy from.
	 */
	public ElementRowProps(ElementRowProps props) {
		// The property objects must exist before assign copies into them.
		init();
		assign(props, Property.MODE_INIT);
	}

	/**
	 * Initialize the object.
	 */
	private void init() {
		widthUnits = WIDTH_UNITS_USE_CELL;
		keepTogether = new BoolProperty();
		keepWithNext = new BoolProperty();
		// 0 leaves the height unspecified; calcRect then returns without changing the row's
		// rectangles.
		height = new IntProperty(0);
		align = new CharProperty('*');
		cellsAfter = 0;
		cellsBefore = 0;
		twipsAfter = 0;
		twipsBefore = 0;
		rowStyle = new IntProperty();
		override = null;
	}

	/**
	 * Assign the passed properties to ours.
	 *
	 * @param props ElementProps to copy.
	 * @param mask  Mask of properties to copy.
	 */
	public void assign(ElementRowProps props, int mask) {
		// The mask goes to the base class and to each property object. The int fields and override
		// are copied whatever the mask.
		super.assign(props, mask);
		keepTogether.assign(props.keepTogether, mask);
		keepWithNext.assign(props.keepWithNext, mask);
		height.assign(props.height, mask);
		align.assign(props.align, mask);
		rowStyle.assign(props.rowStyle, mask);

		cellsBefore = props.cellsBefore;
		twipsBefore = props.twipsBefore;
		cellsAfter = props.cellsAfter;
		twipsAfter = props.twipsAfter;
		// A new ElementTableProps is built from props.override rather than keeping the same
		// object.
		if (props.override == null)
			override = null;
		else
			override = new ElementTableProps(props.override, mask);
	}

	/**
	 * @return try to keep the row on one page?
	 */
	public BoolProperty getKeepTogether() {
		return keepTogether;
	}

	/**
	 * @return try to keep the row and the following row on one page?
	 */
	public BoolProperty getKeepWithNext() {
		return keepWithNext;
	}
	
	/**
	 * @return The height of the row, in twips.
	 */
	public IntProperty getHeight() {
		return height;
	}

	/** L, C, R. To left, center or right justify the row.
	 *
	 * @return Alignment of the row.
	 */
	public CharProperty getAlignment() {
		return align;
	}

	/**
	 * Indent of the start of the row.
	 */
	public int getTwipsBefore() {
		return twipsBefore;
	}

	/**
	 * Indent of the start of the row.
	 */
	public void setTwipsBefore(int twipsBefore) {
		this.twipsBefore = twipsBefore;
	}

	/**
	 * Indent of the end of the row.
	 */
	public int getTwipsAfter() {
		return twipsAfter;
	}

	/**
	 * Indent of the end of the row.
	 */
	public void setTwipsAfter(int twipsAfter) {
		this.twipsAfter = twipsAfter;
	}

	/** This isn't reliable for width calculations - use twipsBefore for that.
	 *
	 * @return number of cells to leave blank at the beginning of the row
	 */
	public int getCellsBefore() {
		return cellsBefore;
	}

	/**
	 * Number of cells to leave blank at the beginning of the row.
	 * This isn't reliable for width calculations - use twipsBefore for that.
	 *
	 * @param cellsBefore Number of cells to leave blank at the beginning of the row
	 */
	public void setCellsBefore(int cellsBefore) {
		this.cellsBefore = cellsBefore;
	}

	/** This isn't reliable for width calculations - use twipsAfter for that.
	 *
	 * @return Number of cells to leave blank at the end of the row.
	 */
	public int getCellsAfter() {
		return cellsAfter;
	}

	/**
	 * @param cellsAfter Number of cells to leave blank at the end of the row.
	 */
	public void setCellsAfter(int cellsAfter) {
		this.cellsAfter = cellsAfter;
	}

	public IntProperty getRowStyle() {
		return rowStyle;
	}

	public ElementTableProps getOverride() {
		return override;
	}

	/**
	 * Create a set of property overrides for a row based on a set of table properties.  
	 *
	 * @param overStyle Properties this row is overriding (it's style). 
	 */
	public void createOverride(ElementTableProps overStyle) {
		override = new ElementTableProps(overStyle, Property.MODE_INIT);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ElementRowProps))
			return false;
		ElementRowProps object2 = (ElementRowProps) obj;
		if (!super.equals(obj))
			return false;
		if (object2.keepTogether.getValue() != keepTogether.getValue())
			return false;
		if (object2.keepWithNext.getValue() != keepWithNext.getValue())
			return false;
		if (object2.height.getValue() != height.getValue())
			return false;
		if (object2.align.getValue() != align.getValue())
			return false;
		if (object2.cellsBefore != cellsBefore)
			return false;
		if (object2.twipsBefore != twipsBefore)
			return false;
		if (object2.cellsAfter != cellsAfter)
			return false;
		// The style value is compared only when both have one set. override is not compared.
		if (object2.rowStyle.isSet() != rowStyle.isSet())
			return false;
		if (rowStyle.isSet()) {
			if (object2.rowStyle.getValue() != rowStyle.getValue())
				return false;
		}
		return (object2.twipsAfter == twipsAfter);
	}

	public int hashCode() {
		// Only values compared in equals feed the hash.
		return super.hashCode() ^ cellsBefore ^ twipsBefore ^ cellsAfter ^ twipsAfter ^ height.getValue() ^ align.getValue();
	}

	public String toString() {
		return "props{width:" + super.toString() + ",before:" + cellsBefore + "/" + twipsBefore
				+ ",after:" + cellsAfter + "/" + twipsAfter
				+ ((keepTogether.getValue()) ? ",TOGETHER" : "") + ((keepWithNext.getValue()) ? ",WITHNEXT" : "") + ",ht:" + height
				+ ",skip:" + cellsBefore + "/" + cellsAfter + "}";
	}
}
