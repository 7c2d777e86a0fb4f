/*
 * The base of numbered PDF objects. Each subclass writes itself through a PdfStreamWriter and
 * returns the bytes it wrote. toString renders an object by writing it into an in-memory stream.
 * getReference builds a reference from the current number and generation, so take it after
 * numbering.
 */
package pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base class of PDF objects with an object number and a generation.
 *
 */
public abstract class PdfObject implements Cloneable {
	public int objectNumber;
	public int generation;

	protected abstract int write(PdfStreamWriter writer) throws IOException;

	public synchronized void setObjectNumber(int val) {
		objectNumber = val;
	}

	public synchronized int getObjectNumber() {
		return objectNumber;
	}

	public synchronized int getGeneration() {
		return generation;
	}

	public String toString() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			PdfStreamWriter writer = PdfStreamWriter.wrap(bos);
			write(writer);
			writer.closeStream();
			bos.close();
		} catch (IOException e) {
			// An IOException while rendering makes toString return null instead of text.
			return null;
		}
		return bos.toString();
	}
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public PdfReference getReference() {
		PdfReference reference = new PdfReference(this.objectNumber, this.generation);
		return reference;
	}

}
