/*
 * Serializes PDF objects to a DataOutputStream and counts the bytes of each write, so callers can
 * track file offsets. writeObject frames a numbered object with obj and endobj lines and skips
 * numbers already written. writeBody writes only the object's own content, and writeTo hands this
 * writer to an xref table.
 */
package pdf2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;

public class PdfStreamWriter implements PdfElement {

	protected DataOutputStream out;

	/**The file being used to serialize the document.*/
	protected java.io.File file;

	protected boolean closed;

	public Hashtable written;

	private int currentObjectNumber, currentGeneration;

	public boolean dirty;

	protected final static DecimalFormatSymbols symbols = new DecimalFormatSymbols();

	protected final static DecimalFormat decimalFormat = new DecimalFormat("#.#####");
	
	/**
	 * Formats with at most five decimals and a '.' separator whatever the locale: 1.234567 gives
	 * 1.23457 and 2.0 gives 2. The shared format objects are used under a class lock.
	 */
	static String formatNumber(double value) {
		synchronized (PdfStreamWriter.class) {
			symbols.setDecimalSeparator('.');
			decimalFormat.setDecimalFormatSymbols(symbols);
			return decimalFormat.format(value);
		}
	}

	public static PdfStreamWriter wrap(OutputStream out) {
		return new PdfStreamWriter(new BufferedOutputStream(out));
	}

	public static PdfStreamWriter wrapBytes(ByteArrayOutputStream out) {
		return new PdfStreamWriter(out);
	}

	private PdfStreamWriter(java.io.OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	protected synchronized DataOutputStream getOutput() {
		return out;
	}

	public long writeHeader(final String version) throws IOException {
		String header = "%PDF-" + version;
		// writeBytes keeps the low byte of each char, so these four characters come out as single
		// bytes above 127, and the returned length equals the number of bytes written.
		header += "\r\n%" + "\u00e2\u00e3\u00cf\u00d3" + "\r\n";
		out.writeBytes(header);
		return header.length();
	}

	/**Writes a PDF document object to an output stream. Objects without an object number or already written are skipped.*/
	public synchronized int writeObject(PdfObject obj) throws IOException {
		// A negative object number means the object is not indirect, and nothing is written.
		if (obj.objectNumber < 0)
			return 0;
		if (written == null)
			written = new Hashtable();
		if (written.get(new PdfNumber(obj.objectNumber)) != null)
			return 0;
		else {
			written.put(new PdfNumber(obj.objectNumber), new PdfNumber(obj.objectNumber));
		}
		int size = 0;
		currentObjectNumber = obj.getObjectNumber();
		currentGeneration = obj.getGeneration();
		String header = obj.getObjectNumber() >= 0 ? Integer.toString(obj.getObjectNumber()) + ' '
				+ Integer.toString(obj.getGeneration()) + ' ' + "obj" + "\r\n" : "";
		if (header != "") {
			out.writeBytes(header);
			size += header.length();
		}
		size += writeBody(obj);
		header = obj.getObjectNumber() >= 0 ? "\r\n" + "endobj" + "\r\n" : "";
		if (header != "") {
			out.writeBytes(header);
			size += header.length();
		}
		return size;
	}

	/**
	 * After closing, out is null, so later writes through this writer fail.
	 */
	public synchronized void closeStream() throws IOException {
		if (out != null) {
			out.flush();
			out.close();
			out = null;
		}
		closed = false;
	}

	public void flushStream() throws IOException {
		if (out != null)
			out.flush();
		closed = true;
	}

	synchronized int writeBody(PdfObject obj) throws IOException {
		return obj.write(this);
	}

	synchronized File getFile() {
		return file;
	}

	synchronized int writeTo(XrefTable xref, long offset, boolean writedocument) throws IOException {
		return xref.writeXref(this, offset, writedocument);
	}
}
