/*
 * Holds object offsets and a trailer and writes them as a classic cross-reference section: the
 * xref keyword, one subsection header, a 20-byte row per listed object, the trailer, then
 * startxref and %%EOF. set builds the trailer, so it must run before writeXref or toString, which
 * both write the trailer. writeXref returns the byte total it counted.
 */
package pdf2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * The xref section of a new or updated PDF file
 *
 */
class XrefTable {
	long[] offsets;
	PdfDictionary trailer;
	long[] sortedOffsets;

	protected synchronized int writeXref(PdfStreamWriter writer, 
			long startxref, boolean rewind) throws IOException {
		DataOutputStream output = writer.getOutput();
		int bytes = 0;
		String s = "xref\r\n";
		output.writeBytes(s);
		//the section goes from 0 to the number of objects
		bytes += s.length();
		// The 4 extra bytes are "0 " and the CRLF, so 12 objects give "0 12\r\n", which is 6
		// bytes. The count is offsets.length even when rows are skipped.
		s = Integer.toString(this.offsets.length);
		output.writeBytes("0 " + s + "\r\n");
		bytes += (s.length() + 4);
		String offsetString = null;
		String generationString = null;
		// writer.dirty is cleared only while the trailer is written, and restored only if it was
		// set on entry.
		boolean dirtyhandled = writer.dirty;
		for (int i = 0; i < offsets.length; i++) {
			// An offset of -1 writes no row.
			if (offsets[i] != -1) {
				offsetString = Long.toString(offsets[i]);
				// A row is a zero-padded 10-digit offset, a space, a 5-digit generation, a space,
				// a type letter and CRLF: offset 1234 becomes "0000001234 00000 n\r\n". Entry 0 is
				// the free head, with generation 65535 and type f.
				for (int k = offsetString.length(); k < 10; k++) {
					output.write('0');
				}
				output.writeBytes(offsetString + ' ');
				generationString = Integer.toString((i == 0)? 65535 : 0);
				for (int k = generationString.length(); k < 5; k++) {
					output.write('0');
				}
				output.writeBytes(generationString + ' ');
				output.write((i == 0)? 'f' : 'n');
				output.writeBytes("\r\n");
				bytes += 20;
			}
		}
		s = "trailer\r\n";
		output.writeBytes(s);
		bytes += 9;
		if (dirtyhandled)
			writer.dirty = false;
		bytes += this.trailer.write(writer);
		if (dirtyhandled)
			writer.dirty = true;
		
		s = "\r\nstartxref\r\n" + 
			Long.toString(startxref) + "\r\n" + "%%EOF" + "\r\n";
		output.writeBytes(s);
		int capacity = s.length();
		if (rewind) {
			output.flush();
		}
		// The total covers the header, the rows, the trailer keyword, the trailer's own reported
		// length and the closing string.
		return capacity += bytes;
	}

	//build of table of sequential offsets when each row is added
	XrefTable(long[] offsets) {
		this.offsets = offsets;
	}
	
	//build table of offsets from collection of offsets
	XrefTable(Vector offsets) {
		// Slot 0 of the caller's Vector is overwritten with 0, so the Vector itself changes. Every
		// element must be a Long or the cast fails.
		offsets.set(0, new Long(0L));
		Object[] objectOffsets = offsets.toArray();
		int count = offsets.size();
		this.offsets = new long[count];
		this.sortedOffsets = new long[count];
		for (int i = 0; i < count; i++) {
			this.offsets[i] = ((Long) objectOffsets[i]).longValue();
			this.sortedOffsets[i] = this.offsets[i];
		}
		//keep a sorted copy of the offsets
		Arrays.sort(sortedOffsets);
	}
	
	/**
	 * Root, Info and Encrypt are omitted when their argument is -1. ID is always put as given.
	 */
	protected void set(int size, int refRoot, int refInfo, int refEnc, ArrayRef pdfID) {
		HashMap trailerHash = new HashMap();
		trailerHash.put(new PdfName("Size"), new PdfNumber(size));
		if (refRoot != -1)
			trailerHash.put(new PdfName("Root"), new PdfReference(refRoot, 0));
		if (refInfo != -1)
			trailerHash.put(new PdfName("Info"), new PdfReference(refInfo, 0));
		if (refEnc != -1) {
			trailerHash.put(new PdfName("Encrypt"), new PdfReference(refEnc, 0));
		}
		trailerHash.put(new PdfName("ID"), pdfID);
		this.trailer = new PdfDictionary(trailerHash);
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String toString() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			PdfStreamWriter writer = PdfStreamWriter.wrap(bos);
			// Renders with startxref 0 and without flushing.
			this.writeXref(writer, 0, false);
			writer.closeStream();
			bos.close();
		} catch (IOException e) {
			return null;
		}
		return bos.toString();
	}

}
