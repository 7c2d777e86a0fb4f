package net.evsavo.document.element.drawing;

import java.io.Serializable;

import net.evsavo.env.Diagnostics;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Text wrapping properties: type, line, side and wrap codes, each possibly absent.
 */
public final class TextWrapping implements Serializable {
	/**
	 * Codes are unique only within one property: LEFT_CODE equals LINE_CODE, BOTH_CODE equals
	 * TOP_AND_BOTTOM_CODE and TEXT_CODE equals TIGHT_CODE. A code has meaning only together with
	 * the field that holds it.
	 */
	public static final byte MARGIN_CODE = 'm';
	public static final byte PAGE_CODE = 'p';
	public static final byte TEXT_CODE = 't';
	public static final byte CHAR_CODE = 'c';
	public static final byte LINE_CODE = 'l';
	public static final byte BOTH_CODE = 'b';
	public static final byte LARGEST_CODE = 'a';
	public static final byte LEFT_CODE = 'l';       // same value as LINE_CODE
	public static final byte RIGHT_CODE = 'r';
	public static final byte INLINE_CODE = 'i';
	public static final byte NONE_CODE = 'n';
	public static final byte SQUARE_CODE = 's';
	public static final byte THROUGH_CODE = 'h';
	public static final byte TIGHT_CODE = 't';
	public static final byte TOP_AND_BOTTOM_CODE = 'b';

	/**
	 * Null means absent. The getters substitute a default, and the has methods tell absent from
	 * set.
	 */
	private final Byte typeCode;
	private final Byte lineCode;
	private final Byte sideCode;
	private final Byte wrapCode;

	public TextWrapping(TextWrapping source) {
		wrapCode = source.wrapCode;
		typeCode = source.typeCode;
		lineCode = source.lineCode;
		sideCode = source.sideCode;
	}

	/**
	 * Construct only a wrap code.
	 *
	 * @param wrapCode the wrap type
	 */
	public TextWrapping(byte wrapCode) {
		this.wrapCode = wrapCode;
		typeCode = null;
		lineCode = null;
		sideCode = null;
	}

	/**
	 * Construct with codes that may be empty.
	 *
	 * @param typeCode the type of wrapping
	 * @param lineCode the optional line code
	 * @param sideCode the optional side code
	 * @param wrapCode the wrapping code
	 */
	public TextWrapping(Byte typeCode, Byte lineCode, Byte sideCode, Byte wrapCode) {
		this.typeCode = typeCode;
		this.lineCode = lineCode;
		this.sideCode = sideCode;
		this.wrapCode = wrapCode;
	}

	/**
	 * Construct only a wrap code.
	 *
	 * @param wrapName the wrap code name
	 */
	public TextWrapping(String wrapName) {
		// wrapName must not be null; use the four-argument constructor to leave the wrap code
		// absent. An unknown name traps and becomes NONE_CODE.
		wrapCode = wrapCodeOf(wrapName);
		typeCode = null;
		lineCode = null;
		sideCode = null;
	}

	/**
	 * Construct wrapping properties with code possibly absent.
	 *
	 * @param typeName the type of wrapping
	 * @param lineName the optional line code
	 * @param sideName the optional side code
	 * @param wrapName the wrapping code
	 */
	public TextWrapping(String typeName, String lineName, String sideName, String wrapName) {
		// A null name leaves that code absent. An unknown name traps and takes the fallback of the
		// matching codeOf method.
		typeCode = (typeName == null) ? null : typeCodeOf(typeName);
		lineCode = (lineName == null) ? null : lineCodeOf(lineName);
		sideCode = (sideName == null) ? null : sideCodeOf(sideName);
		wrapCode = (wrapName == null) ? null : wrapCodeOf(wrapName);
	}

	/**
	 * Merge properties codes, possibly absent: each code of higher is used where present, else that of lower.
	 *
	 * @param higher the property to merge
	 * @param lower  the parent of the the property
	 * @return the merger of the two properties.
	 */
	public static TextWrapping merge(TextWrapping higher, TextWrapping lower) {
		// Both arguments must be non-null, and neither is changed. E.g. higher
		// (null,'l',null,null) over lower ('p','m','r','s') gives ('p','l','r','s').
		return new TextWrapping(
				(higher.typeCode != null) ? higher.typeCode : lower.typeCode,
				(higher.lineCode != null) ? higher.lineCode : lower.lineCode,
				(higher.sideCode != null) ? higher.sideCode : lower.sideCode,
				(higher.wrapCode != null) ? higher.wrapCode : lower.wrapCode
		);
	}

	/**
	 * Get the type code, 'text' if none.
	 *
	 * @return the codified type code
	 */
	public byte getTypeCode() {
		if (typeCode == null)
			return TEXT_CODE;
		else
			return typeCode;
	}

	/**
	 * Get the line code, 'text' if none.
	 *
	 * @return the codified line code
	 */
	public byte getLineCode() {
		if (lineCode == null)
			return TEXT_CODE;
		else
			return lineCode;
	}

	/**
	 * Get the side code, 'both' if none.
	 *
	 * @return the codified side code
	 */
	public byte getSideCode() {
		if (sideCode == null)
			return BOTH_CODE;
		else
			return sideCode;
	}

	/**
	 * Get the wrap code, 'none' if none.
	 *
	 * @return the codified wrap code
	 */
	public byte getWrapCode() {
		if (wrapCode == null)
			return NONE_CODE;
		else
			return wrapCode;
	}

	/**
	 * Test whether the type code is present.
	 *
	 * @return true if the type code is not null
	 */
	public boolean hasTypeCode() {
		return typeCode != null;
	}
	/**
	 * Test whether the line code is present.
	 *
	 * @return true if the line code is not null
	 */
	public boolean hasLineCode() {
		return lineCode != null;
	}
	/**
	 * Test whether the side code is present.
	 *
	 * @return true if the side code is not null
	 */
	public boolean hasSideCode() {
		return sideCode != null;
	}
	/**
	 * Test whether the wrap code is present.
	 *
	 * @return true if the wrap code is not null
	 */
	public boolean hasWrapCode() {
		return wrapCode != null;
	}
	
	/**
	 * Reads through getTypeCode, so an absent type reports "text". A code outside the four type
	 * codes traps and reports "char".
	 */
	public String getTypeName() {
		switch (getTypeCode()) {
		case CHAR_CODE:
			return "char";
		case MARGIN_CODE:
			return "margin";
		case PAGE_CODE:
			return "page";
		case TEXT_CODE:
			return "text";
		default:
			Diagnostics.throwIfDebug();
			return "char";
		}	
	}
	public String getLineName() {
		switch (getLineCode()) {
		case LINE_CODE:
			return "line";
		case MARGIN_CODE:
			return "margin";
		case PAGE_CODE:
			return "page";
		case TEXT_CODE:
			return "text";
		default:
			Diagnostics.throwIfDebug();
			return "line";
		}	
	}
	/**
	 * LEFT_CODE shares its value with LINE_CODE, so this switch cannot also list LINE_CODE.
	 */
	public String getSideName() {
		switch (getSideCode()) {
		case BOTH_CODE:
			return "both";
		case LARGEST_CODE:
			return "largest";
		case LEFT_CODE:
			return "left";
		case RIGHT_CODE:
			return "right";
		default:
			Diagnostics.throwIfDebug();
			return "both";
		}	
	}
	public String getWrapName() {
		switch (getWrapCode()) {
		// BOTH_CODE has the same value as TOP_AND_BOTTOM_CODE, so this is the case that
		// wrapCodeOf("topAndBottom") reaches.
		case BOTH_CODE:
			return "topAndBottom";
		case THROUGH_CODE:
			return "through";
		case NONE_CODE:
			return "none";
		case SQUARE_CODE:
			return "square";
		case TIGHT_CODE:
			return "tight";
		default:
			Diagnostics.throwIfDebug();
			return "none";
		}	
	}
	/**
	 * name must not be null. An unknown name traps and returns PAGE_CODE, while getTypeCode
	 * reports TEXT_CODE for an absent type.
	 */
	public static byte typeCodeOf(String name) {
		if (name.equals("char")){
			return CHAR_CODE;
		}
		if (name.equals("margin")){
			return MARGIN_CODE;
		}
		if (name.equals("page")){
			return PAGE_CODE;
		}
		if (name.equals("text")){
			return TEXT_CODE;
		}
		Diagnostics.throwIfDebug();
		return PAGE_CODE;

	}
	public static byte lineCodeOf(String name) {
		if (name.equals("line")){
			return LINE_CODE;
		}
		if (name.equals("margin")){
			return MARGIN_CODE;
		}
		if (name.equals("page")){
			return PAGE_CODE;
		}
		if (name.equals("text")){
			return TEXT_CODE;
		}
		Diagnostics.throwIfDebug();
		return PAGE_CODE;
	}
	public static byte sideCodeOf(String name){
		if (name.equals("both")) {
			return BOTH_CODE;
		}
		if (name.equals("largest")) {
			return LARGEST_CODE;
		}
		if (name.equals("left")) {
			return LEFT_CODE;
		}
		if (name.equals("right")) {
			return RIGHT_CODE;
		}
		Diagnostics.throwIfDebug();
		return BOTH_CODE;
	}
	/**
	 * Inverse of getWrapName; name must not be null. An unknown name traps and returns NONE_CODE.
	 */
	public static byte wrapCodeOf(String name){
		if (name.equals("none")) {
			return NONE_CODE;
		}
		if (name.equals("square")) {
			return SQUARE_CODE;
		}
		if (name.equals("through")) {
			return THROUGH_CODE;
		}
		if (name.equals("tight")) {
			return TIGHT_CODE;
		}
		if (name.equals("topAndBottom")) {
			return TOP_AND_BOTTOM_CODE;
		}
		Diagnostics.throwIfDebug();
		return NONE_CODE;

	}
	@Override
	public String toString() {
		// Reports only the wrap code. For example, 's' prints as type=115's' and an absent code
		// prints as type=null.
		return new ToStringBuilder(this)
				.append("hasType", hasWrapCode())
				.append("type", wrapCode + ((wrapCode != null) ? "'" + (char) wrapCode.byteValue() + "'" : ""))
				.append("docxType", getWrapName())
				.toString();
	}
	
	/**
	 * Only the listed input values set a type code; any other value keeps the source's type code.
	 * A null source starts with every code absent.
	 */
	public static TextWrapping withTypeCode(TextWrapping source, byte byteValue) {
		Builder b = toBuilder(source);
		switch (byteValue) {
		case 1:
			b.typeCode = MARGIN_CODE;
			break;
		case 2:
			b.typeCode = PAGE_CODE;
			break;
		case 10:
			b.typeCode = TEXT_CODE;
			break;
		case 11:
			b.typeCode = CHAR_CODE;
			break;
		}
		return new TextWrapping(b.typeCode, b.lineCode, b.sideCode, b.wrapCode);
	}
	
	/**
	 * Same scheme as withTypeCode, with its own set of input values for the line code.
	 */
	public static TextWrapping withLineCode(TextWrapping source, byte byteValue) {
		Builder b = toBuilder(source);
		switch (byteValue) {
		case 1:
			b.lineCode = MARGIN_CODE;
			break;
		case 2:
			b.lineCode = PAGE_CODE;
			break;
		case 20:
			b.lineCode = TEXT_CODE;
			break;
		case 21:
			b.lineCode = LINE_CODE;
			break;
		}
		return new TextWrapping(b.typeCode, b.lineCode, b.sideCode, b.wrapCode);
	}
	
	/**
	 * Stores byteValue as given, with no check against the wrap codes.
	 */
	public static TextWrapping withWrapCode(TextWrapping source, byte byteValue) {
		Builder b = toBuilder(source);
		b.wrapCode = byteValue;
		return new TextWrapping(b.typeCode, b.lineCode, b.sideCode, b.wrapCode);
	}

	public static TextWrapping withSideCode(TextWrapping source, byte byteValue) {
		Builder b = toBuilder(source);
		b.sideCode = byteValue;
		return new TextWrapping(b.typeCode, b.lineCode, b.sideCode, b.wrapCode);
	}
	
	/**
	 * A null source yields a builder with every code absent.
	 */
	private static Builder toBuilder(TextWrapping source) {
		Builder b = new Builder();
		if (source != null) {
			b.typeCode = (source.typeCode != null) ? source.typeCode : null;
			b.lineCode = (source.lineCode != null) ? source.lineCode : null;
			b.sideCode = (source.sideCode != null) ? source.sideCode : null;
			b.wrapCode = (source.wrapCode != null) ? source.wrapCode : null;
		}
		return b;
	}
	
	private static class Builder {
		public Byte typeCode, lineCode, sideCode, wrapCode;
	}
}
