package pdf2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * Reference to a dictionary that receives the document's AcroForm entry
 * when it is set.
 *
 */
public class AcroFormRef extends PdfObject {
	static HashMap registry = new HashMap();
	PdfDictionary dictionary;

	PdfDictionary extraDictionary;

	HashMap entries;

	/**
	 * The dictionary's number is copied once here, so later renumbering of the dictionary is not
	 * seen.
	 */
	public AcroFormRef(PdfDictionary dict) {
		dictionary = dict;
		this.setObjectNumber(dictionary.getObjectNumber());
		entries = new HashMap();
	}

	synchronized PdfDictionary getDictionary() {
		return this.dictionary;
	}

	/**
	 * Writes the wrapped dictionary's own syntax, not a reference to it.
	 */
	protected int write(PdfStreamWriter writer) throws IOException {
		return dictionary.write(writer);
	}
	void set(PdfDocument target) throws IOException {
		// get runs first. The extra entries are then renumbered with the same document on both
		// sides.
		this.get(target);
		//walk through any extra entries and renumber their references
		if (!this.entries.isEmpty()) {
			for (PdfObject key : (Set<PdfObject>) entries.keySet()) {
				PdfObject value = (PdfObject) entries.get(key);
				if (value != null)
					target.renumberRefs(target, value, true);
			}
		}

	}
	
	void get(PdfDocument target) throws IOException {
		HashMap acro = target.getResources();
		// The AcroForm entry is added only when the target returns resources.
		if (acro != null)
			this.dictionary.entries.put(new PdfName("AcroForm"), new PdfDictionary(acro));
	}


}
