package net.evsavo.document.element.table;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.util.AssertException;

/** Set of properties for teh rendering of a table row. Typically to be used with the ElementRow class.
 */
public class ElementRowProps extends ElementProps {

	/** The internal attribute that tells if this row must be kept together in a single page. */
	private BoolProperty keepTogether;

	/** The internal attribute to specify whether this row must be kept with the next on the same page. */
	private BoolProperty keepWithNext;

	/** The height of this row. */
	private IntProperty height;

	/** The horizontal alignment for this row. */
	private HorzAlignProperty align;

	/** Skip cells before this row. */
	private int cellsBefore;

	/** Skip twips before this row. */
	private int twipsBefore;

	/** Skip cells after this row. */
	private int cellsAfter;

	/** Skip twips after this row. */
	private int twipsAfter;

	/** The row style to apply to this row. */
	private IntProperty rowStyle;

	/** The table with overrides to apply to this row. */
	private ElementTableProps override;

	/** The spacing between the cells of this row. */
	private TableWidthProperty cellSpacing;

	public ElementRowProps() {
		super();
		// Fields have no initializers, so _assert must run before anything reads them.
		_assert();
	}

	/** Create properties that are a duplicate of the passed object.
	 * @param props The object to copy its internal data from.
	 */
	public ElementRowProps(ElementRowProps props) {
		super();
		// Must run before assign, which calls assign on the property objects it creates.
		_assert();
		assign(props, 143);
	}

	private void _assert() {
		// Sets the inherited width's type without marking it dirty.
		width.getType().setValueNoDirty('u');
		keepTogether = new BoolProperty();
		keepWithNext = new BoolProperty();
		height = new IntProperty(0);
		align = new HorzAlignProperty('*');
		cellsAfter = 0;
		cellsBefore = 0;
		twipsAfter = 0;
		twipsBefore = 0;
		rowStyle = new IntProperty();
		cellSpacing = new TableWidthProperty();
		// null means the row has no table overrides.
		override = null;
	}

	/** Copies the passed properties onto the current ones, including the inherited element properties.
	 * @param props THe object to copy its data from.
	 * @param mask Which attributes to copy.
	 */
	public void assign(ElementRowProps props, int mask) {
		// The mask is passed to each property's assign. The plain int skip counts are always
		// copied, whatever the mask.
		super.assign(props, mask);
		keepTogether.assign(props.keepTogether, mask);
		keepWithNext.assign(props.keepWithNext, mask);
		height.assign(props.height, mask);
		align.assign(props.align, mask);
		rowStyle.assign(props.rowStyle, mask);
		cellSpacing.assign(props.cellSpacing, mask);
		cellsBefore = props.cellsBefore;
		twipsBefore = props.twipsBefore;
		cellsAfter = props.cellsAfter;
		twipsAfter = props.twipsAfter;
		// The override is copied with the same mask, so the two properties never share it.
		if (props.override == null)
			override = null;
		else
			override = new ElementTableProps(props.override, mask);
	}

	/** Checks whether the passed row properties are equal to the current ones.
	 *
	 * @param source The object to compare.
	 * @return True if both objects are equal.
	 */
	public boolean equals(Object source) {
		if (!(source instanceof ElementRowProps))
			return false;
		ElementRowProps e = (ElementRowProps)source;
		// Checked after the type test so the cast above cannot fail.
		if (!super.equals(source))
			return false;
		if (e.keepTogether.getValue() != keepTogether.getValue())
			return false;
		if (e.keepWithNext.getValue() != keepWithNext.getValue())
			return false;
		if (e.height.getValue() != height.getValue())
			return false;
		if (e.align.getValue() != align.getValue())
			return false;
		if (e.cellsBefore != cellsBefore)
			return false;
		if (e.twipsBefore != twipsBefore)
			return false;
		if (e.cellsAfter != cellsAfter)
			return false;
		if (!e.cellSpacing.equals(cellSpacing))
			return false;
		// The style value is compared only when both styles are set. override is not compared at
		// all.
		if (e.rowStyle.isSet() != rowStyle.isSet())
			return false;
		if (rowStyle.isSet() && e.rowStyle.getValue() != rowStyle.getValue())
			return false;
		return e.twipsAfter == twipsAfter;
	}

	/** Returns a hash code value for this object.
	 * @return THe hash code value.
	 */
	public int hashCode() {
		// Uses only fields compared in equals, so equal objects hash alike.
		return super.hashCode() ^ cellsBefore ^ twipsBefore ^ cellsAfter ^ twipsAfter ^ height.getValue() ^ align.getValue();
	}

	/** Returns the text representation of this object.
	 * @return THe text representation.
	 */
	public String toString() {
		return "props{width:" + super.toString() + ",before:" + cellsBefore + "/" + twipsBefore + ",after:" + cellsAfter + "/" + twipsAfter + (keepTogether.getValue() ? ",TOGETHER" : "") +
				  (keepWithNext.getValue() ? ",WITHNEXT" : "") + ",ht:" + height + ",skip:" + cellsBefore + "/" + cellsAfter + "}";
	}

	//*****************************GETTER METHODS*****************************//
	/** Gets the internal attribute that tells if this row must be kept together in a single page.
	 * @return The property object.
	 */
	public BoolProperty getKeepTogether() {
		return keepTogether;
	}

	/** Gets the internal attribute to specify whether this row must be kept with the next on the same page.
	 * @return The property object.
	 */
	public BoolProperty getKeepWithNext() {
		return keepWithNext;
	}

	/** Gets the height of this row.
	 * @return The property object.
	 */
	public IntProperty getHeight() {
		return height;
	}

	/** Gets the horizontal alignment of the current row.
	 * @return The property object.
	 */
	public HorzAlignProperty getAlignment() {
		return align;
	}

	/** Gets skip twips before the row.
	 * @return The skip value.
	 */
	public int getTwipsBefore() {
		return twipsBefore;
	}

	/** Sets skip twips before the row.
	 * @param twipsBefore The skip value.
	 */
	public void setTwipsBefore(int twipsBefore) {
		// Only the skip before is required to be non-negative. take floors the skip after with
		// Math.max instead.
		AssertException._assert(twipsBefore >= 0);
		this.twipsBefore = twipsBefore;
	}

	/** Gets skip twips after the row.
	 * @return The skip value.
	 */
	public int getTwipsAfter() {
		return twipsAfter;
	}

	/** Sets skip twips after the row.
	 * @param twipsAfter The skip value.
	 */
	public void setTwipsAfter(int twipsAfter) {
		this.twipsAfter = twipsAfter;
	}

	/** Gets number of cells to skip before the row.
	 * @return The skip value.
	 */
	public int getCellsBefore() {
		return cellsBefore;
	}

	/** Sets number of cells to skip before the row.
	 * @param cellsBefore The skip value.
	 */
	public void setCellsBefore(int cellsBefore) {
		this.cellsBefore = cellsBefore;
	}

	/** Gets number of cells to skip after the row.
	 * @return The skip value.
	 */
	public int getCellsAfter() {
		return cellsAfter;
	}

	/** Sets number of cells to skip after the row.
	 * @param cellsAfter The skip value.
	 */
	public void setCellsAfter(int cellsAfter) {
		this.cellsAfter = cellsAfter;
	}

	/** Gets the row style to apply to this row. */
	public IntProperty getRowStyle() {
		return rowStyle;
	}

	/** Gets cells spacing. */
	public TableWidthProperty getCellSpacing() {
		return cellSpacing;
	}

	/** The table with overrides to apply to this row. */
	public ElementTableProps getOverride() {
		return override;
	}
	/** Allocated an override (by copy) so it can be modified. */
	public void createOverride(ElementTableProps sourceProps) {
		// Uses the same mask as the copy constructor, so later edits to the override do not reach
		// sourceProps.
		override = new ElementTableProps(sourceProps, 143);
	}
}
