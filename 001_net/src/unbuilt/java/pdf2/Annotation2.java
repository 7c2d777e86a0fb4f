/*
 * A shared base for annotations that carry a popup and up to three appearance forms: normal,
 * rollover and down. clone copies the popup and the forms and relinks the copied popup to the
 * copy. configure registers the popup with the page. set numbers the popup and forms in the target
 * and builds the AP entry from appearanceStates. markWritten then writes each form at the index
 * given by its object number, so the forms must be numbered first.
 */
package pdf2;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * This base class contains the common properties of 
 * annotations and popup annotations
 *
 */
abstract class Annotation2 extends Annotation {
	PdfForm appearance;
	PdfForm rollover;
	PdfForm down;
	PopupAnnotation popup;
	HashMap appearanceStates = new HashMap();
	PdfDictionary extraDict;
	ArrayList kids;
	ArrayList pages;
	ArrayList options;
	ArrayList paths;
	ArrayList notes;
	ArrayList links;
	ArrayList quads;
	ArrayList marks;

	static {
		DEFAULTS.put("Popup", PdfNull.NULL);
		DEFAULTS.put("AP", PdfNull.NULL);
	}

	Annotation2() {
	}
	Annotation2(Rectangle boundingBox, Color borderColor) {
		super(boundingBox, borderColor);
	}

	protected Object clone() {
		Annotation2 annot2 = (Annotation2) super.clone();
		if (this.popup != null) {
			annot2.popup = (PopupAnnotation) this.popup.clone();
			// The copied popup points back to the new copy only when the original popup had a
			// parent, so the copy's popup never refers to the original annotation.
			if (this.popup.parent != null)
				annot2.popup.parent = annot2;
		}
		if (this.appearance != null)
			annot2.appearance = (PdfForm) this.appearance.clone();
		if (this.rollover != null)
			annot2.rollover = (PdfForm) this.rollover.clone();
		if (this.down != null)
			annot2.down = (PdfForm) this.down.clone();
		// These HashMap copies are shallow: the maps are new, but their values are shared with the
		// original.
		if (this.extras != null)
			annot2.extras = (HashMap) this.extras.clone();
		if (this.appearanceStates != null)
			annot2.appearanceStates = (HashMap) this.appearanceStates.clone();
		return annot2;
	}

	Annotation2 configure(PdfPage page) {
		super.configure(page);
		if (this.popup != null)
			page.popups.add(this.popup.configure(page));
		return this;
	}
	
	void markWritten(PdfDocument owner) throws IOException {
		this.written = true;
		if (this.appearance != null) {
			int anum = this.appearance.getObjectNumber();
			// Records the running file offset as this form's entry, then advances the offset by
			// the byte count writeObject returns. Forms are written in the order normal, down,
			// rollover.
			owner.objectOffsets[anum] = owner.offset;
			owner.offset += owner.writer.writeObject(this.appearance);
		}
		if (this.down != null) {
			int anum = this.down.getObjectNumber();
			owner.objectOffsets[anum] = owner.offset;
			owner.offset += owner.writer.writeObject(this.down);
		}
		if (this.rollover != null) {
			int anum = this.rollover.getObjectNumber();
			owner.objectOffsets[anum] = owner.offset;
			owner.offset += owner.writer.writeObject(this.rollover);
		}
	}

	protected void set(PdfDocument source, PdfDocument target) throws IOException {
		if (this.popup != null) {
			this.popup.set(source, target);
			// The popup is set first because its set assigns the object number that this Popup
			// reference uses.
			this.dict.getDictionary().put(new PdfName("Popup"), new PdfReference(this.popup.dict.objectNumber, 0));
		}
		if (this.extras != null) {
			for (PdfObject key : (Set<PdfObject>) extras.keySet()) {
				PdfObject value = (PdfObject) extras.get(key);
				if (value != null)
					target.renumberRefs(source, value, true);
			}
		}
		PdfName n = new PdfName("N");
		PdfName r = new PdfName("R");
		PdfName d = new PdfName("D");
		Object ref = null;
		// For each of N, R and D, a present form is set in the target and referenced by its new
		// number. Otherwise an entry already in appearanceStates is renumbered from source. A
		// state with neither is left out.
		if (appearance != null) {
			appearance.set(target);
			appearanceStates.put(n, new PdfReference(appearance.getObjectNumber(), 0));
		} else if (appearanceStates.containsKey(n)) {
			ref = appearanceStates.get(n);
			target.renumberRefs(source, (PdfObject) ref, true);
		}
		if (rollover != null) {
			rollover.set(target);
			appearanceStates.put(r, new PdfReference(rollover.getObjectNumber(), 0));
		} else if (appearanceStates.containsKey(r)) {
			ref = appearanceStates.get(r);
			target.renumberRefs(source, (PdfObject) ref, true);
		}
		if (down != null) {
			down.set(target);
			appearanceStates.put(d, new PdfReference(down.getObjectNumber(), 0));
		} else if (appearanceStates.containsKey(d)) {
			ref = appearanceStates.get(d);
			target.renumberRefs(source, (PdfObject) ref, true);
		} 
		
		// AP is added only when at least one appearance state exists.
		if (!appearanceStates.isEmpty())
			dict.registry.put(new PdfName("AP"), new PdfDictionary(appearanceStates));
	}

}
