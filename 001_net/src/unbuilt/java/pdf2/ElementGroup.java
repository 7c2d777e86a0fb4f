package pdf2;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A group of composite entities that may hold deferred annotations.
 *
 */
public class ElementGroup extends PdfPage {
	protected ArrayList annotations;
	protected ArrayList childRefs;

	public ElementGroup(double width, double height, double lLx, double lLy, 
			double uRx, double uRy, 	double cropLeft, double cropBottom, int orient) {
		super(width, height, lLx, lLy, uRx, uRy, cropLeft, cropBottom, orient);
	}
	/**
	 * Hidden groups skip the superclass processing but still append their deferred annotations.
	 */
	public void set(PdfDocument target) throws IOException {
		//nodes that are not hidden are processed normally
		if (!this.hidden)
			super.set(target);
		//append any deferred annotations. 
		if (annotations != null) {
			// When annotations exist, the target must be a PathBuilder, or this cast fails.
			PathBuilder pb = (PathBuilder) target;
			pb.closed = true;
			add(target);
		}
	}

	/**
	 * childRefs is rebuilt on every call. Annotations that already have an object number are
	 * skipped, so neither they nor their kids are set or collected again.
	 */
	void add(PdfDocument target) throws IOException {
		PdfReference kidRef;
		childRefs = new ArrayList();
		for (int j = annotations.size() - 1; j >= 0; j--) {
			PdfAnnotation kid = (PdfAnnotation) annotations.get(j);
			if (kid.dict.objectNumber == 0) {
				kid.set(this, target);
				//collect references to the annotation's kids
				ArrayList kids = kid.getKids();
				if (kids != null) {
					int childCount = kids.size();
					for (int k = 0; k < childCount; k++) {
						PdfAnnotation sub = (PdfAnnotation) kids.get(k);
						kidRef = new PdfReference(sub.dict.objectNumber, 0);
						this.childRefs.add(kidRef);
					}
				}
			}
		}
	}

	protected void write(PdfDocument owner) throws IOException {
		super.write(owner);
		//append deferred annotations to superclass behavior
		if (this.annotations != null)
			addAll(owner);
	}

	//write all embedded annotations
	void addAll(PdfDocument owner) throws IOException {
		PdfAnnotation kid;
		int count = this.annotations.size();
		for (int i = 0; i < count; i++) {
			kid = (PdfAnnotation) annotations.get(i);
			kid.markWritten(owner);
		}
	}
	
	/**
	 * Constructor with only a size and an orientation
	 */
	public ElementGroup(double width, double height, int orientation) {
		super(width, height, 0, 0, 0, 0, 0, 0, orientation);
	}
	public ElementGroup() {
	}

	/**
	 * The list is copied, but the annotation objects inside it and childRefs stay shared with the
	 * original.
	 */
	public Object clone() {
		ElementGroup group = (ElementGroup) super.clone();
		group.annotations = (this.annotations == null)? null : (ArrayList) this.annotations.clone();
		return group;
	}

	/**
	 * Adds an annotation that has no parent yet.
	 */
	public void addChild(PdfAnnotation annotation) {
		// Null annotations and annotations that already have a parent are silently ignored.
		if (annotation != null && annotation.parent == null) {
			if (this.annotations == null)
				this.annotations = new ArrayList();
			this.annotations.add(annotation);
		}
	}

	//************************************************
	// returns an array list of references	  
	//************************************************
	ArrayList collectPageAnnotations(PdfDocument owner) throws IOException {
		ArrayList list = super.collectPageAnnotations(owner);
		// Kid references are present only after add has run during set.
		if (childRefs != null)
			list.addAll(childRefs);
		return list;
	}

	/**
	 * Popup annotations are not added to an element group.
	 */
	public void addAnnotation(Annotation annotation) {
		if (!(annotation instanceof PopupAnnotation))
			super.addAnnotation(annotation);
	}
}
