/*
 * Holds a table width as a one-character type code, a raw width value and a separate width in
 * twips, and converts the type between char, name and numeric-code forms. getTwips chooses between
 * the raw width and the twips field depending on whether the width is specified and of the 'd'
 * kind. setTwipsAndWidth keeps the two values in step for that kind. Copying, equality and hashing
 * cover all three fields.
 */
package net.evsavo.document.element.table;

import java.io.Serializable;

import net.evsavo.document.model.TableWidthProps;
import net.evsavo.env.Diagnostics;

/**
 * Represents a width with its type and its value in twips.
 *
 */
public class TableWidthProperty implements Serializable {


	public static final char TYPE_NIL = 'n';
	public static final char TYPE_UNIVERSAL = 'u';
	public static final char TYPE_DXA = 'd';
	public static final char TYPE_PCT = 'p';
	public static final char TYPE_AUTO = 'a';
	public static final String TYPE_CODES = "nupda";

	/**
	 * type and width may each be null; isSpecified is true only when both are set.
	 */
	private Character type;
	private Integer width;
	private int widthTwips;

	public TableWidthProperty() {
		super();
	}

	public TableWidthProperty(TableWidthProperty from) {
		this.type = from.type;
		this.width = from.width;
		this.widthTwips = from.widthTwips;
	}

	public TableWidthProperty(Character type, Integer width) {
		this.type = type;
		this.width = width;
		// Only the 'd' type seeds widthTwips from width; for other types it stays 0 until setTwips
		// is called.
		if (type == TYPE_DXA)
			widthTwips = width;
	}

	public TableWidthProperty(Character type, Integer width, int twips) {
		this.type = type;
		this.width = width;
		widthTwips = twips;
	}

	public boolean isSpecified() {
		return type != null && width != null;
	}

	public Character getType() {
		return type;
	}

	public void setType(Character type) {
		this.type = type;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public int getTwips() {
		// Example: type 'p', width 50 and widthTwips 0 gives 50; the same with widthTwips 1440
		// gives 1440; with type 'd' the raw width is returned even if widthTwips differs.
		if (!isSpecified())
			return widthTwips;
		if (type == TYPE_DXA || widthTwips == 0)
			return width;
		return widthTwips;
	}

	public void setTwips(int twips) {
		widthTwips = twips;
	}

	public void setTwipsAndWidth(int twips) {
		widthTwips = twips;
		// For the 'd' type the raw width mirrors the twips value, so getTwips returns the same
		// number either way.
		if (type != null && type == TYPE_DXA)
			width = twips;
	}

	public String getTypeName() {
		// 'u' has no name here; like any other unlisted code it is reported and rendered as "dxa".
		switch (type) {
			case TYPE_DXA:
				return "dxa";
			case TYPE_PCT:
				return "pct";
			case TYPE_AUTO:
				return "auto";
			case TYPE_NIL:
				return "nil";
		}
		Diagnostics.reportUnexpected();
		return "dxa";
	}

	public void setTypeName(String name) {
		// An unknown name is reported and falls back to the 'd' type instead of leaving the type
		// unchanged.
		if (name.equals("dxa"))
			type = TYPE_DXA;
		else if (name.equals("pct"))
			type = TYPE_PCT;
		else if (name.equals("auto"))
			type = TYPE_AUTO;
		else if (name.equals("nil"))
			type = TYPE_NIL;
		else {
			Diagnostics.reportUnexpected();
			type = TYPE_DXA;
		}
	}

	public int getTypeCode() {
		// 'n' has no numeric code here; it and other unlisted codes are reported and yield the
		// same 3 as 'd'.
		switch (type) {
			case TYPE_DXA:
				return 3;
			case TYPE_PCT:
				return 2;
			case TYPE_AUTO:
				return 1;
			case TYPE_UNIVERSAL:
				return 0;
		}
		Diagnostics.reportUnexpected();
		return 3;
	}

	public void copyFrom(TableWidthProperty props) {
		type = props.type;
		width = props.width;
		widthTwips = props.widthTwips;
	}

	public void reset() {
		// Resets to an explicit zero width of type 'd', which isSpecified then reports as set.
		type = TYPE_DXA;
		widthTwips = 0;
		width = 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TableWidthProperty that = (TableWidthProperty) o;

		if (widthTwips != that.widthTwips) {
			return false;
		}
		if (type != null ? !type.equals(that.type) : that.type != null) {
			return false;
		}
		if (width != null ? !width.equals(that.width) : that.width != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + (width != null ? width.hashCode() : 0);
		result = 31 * result + widthTwips;
		return result;
	}

	@Override
	public String toString() {
		return "TableWidthProperty{" +
				"type=" + type +
				", width=" + width +
				", widthTwips=" + widthTwips +
				'}';
	}

	public TableWidthProperty(TableWidthProps source) {
		if (source.type != null)
			this.type = source.type;
		if (source.width != null)
			this.width = source.width;
		if (source.widthTwips != null)
			this.widthTwips = source.widthTwips;
	}
}
