/*
 * A popup annotation. Both constructors set flags to 128. configure adds Subtype Popup after the
 * base setup. set takes the target's next object number after the base work, and adds a Parent
 * reference when an owning annotation exists.
 */
package pdf2;

import java.awt.Color;
import java.io.IOException;

public class PopupAnnotation extends Annotation2 {
	Annotation2 parent;
	
	public Object clone() {
		return (PopupAnnotation) super.clone();
	}
	public PopupAnnotation() {
		super();
		this.flags = 128;
	}
	public PopupAnnotation(Rectangle rectangle, Color color) {
		super(rectangle, color);
		this.flags = 128;
	}

	protected void set(PdfDocument source, PdfDocument target) throws IOException {
		super.set(source, target);
		dict.objectNumber = target.nextObjectNumber++;
		if (parent != null) {
			dict.getDictionary().put(new PdfName("Parent"), 
					new PdfReference(parent.dict.objectNumber, 0));
		}
	}
	protected Annotation2 configure(PdfPage page) {
		super.configure(page);
		//enter the popup subtype here
		dict.getDictionary().put(new PdfName("Subtype"),
				new PdfName("Popup"));
		return this;
	}

}
