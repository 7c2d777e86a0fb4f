/*
 * Opens one font inside a TrueType collection that is named as "path.ttc,N", where N picks the
 * font. The suffix is split off into the font index and the file path, and the header's table of
 * per-font offsets is then read so that getTableOffset can return the selected font's offset.
 * Instances come only from open, because the constructor is private, and closeFile releases the
 * file handle.
 */
package font.truetype;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class TtcFile {
	private String fileName;
	private RandomAccessFile file;
	
	private long[] tableOffsets;
	private int index;

	
	private TtcFile () {
	
	}
	
	/**
	 * Expects an upper-cased name and parses everything after the five-character ".TTC," marker,
	 * so "A.TTC,2" gives 2.
	 */
	private static int parseIndex (String fileName) {
		int pos = fileName.indexOf(".TTC,");
		return Integer.parseInt(fileName.substring(pos+5));
	}

	public static TtcFile open (String fileName) throws IOException {
		TtcFile FF = new TtcFile();
		FF.index = parseIndex(fileName.toUpperCase());
		// Keeps the caller's original case and cuts right after ".TTC", so "fonts/a.ttc,1" opens
		// "fonts/a.ttc".
		FF.fileName = fileName.substring(0, fileName.toUpperCase().indexOf(".TTC") + 4);
		FF.file = new RandomAccessFile(FF.fileName, "r");
		FF.readOffsets();
		return FF;
	}

	private void readOffsets () throws IOException {
		DataInput in = file;
		// skip tag and version number
		in.skipBytes(4 + 4);

		int offsets = in.readInt();
		long remaining = file.length() - file.getFilePointer();
		// Rejects a negative count, or a count whose 4-byte entries would run past the end of the
		// file, before the array is allocated.
		if (offsets < 0 || (long) offsets * 4 > remaining) {
			throw new IOException("Invalid number of fonts in TTC header: " + offsets);
		}
		
		tableOffsets = new long[offsets];
		// Entries are read only when the requested index lies within the count; otherwise every
		// entry stays zero.
		if (index+1 <= offsets) {
			for (int i = 0; i < offsets; i++) {
				tableOffsets[i] = ~0L & (long) in.readInt();
			}
		}
	}
	
	public long getTableOffset() {
		return tableOffsets[index];
	}

	public String getFileName () {
		return fileName;
	}

	public void closeFile () throws IOException {
		if (file != null) file.close();
	}

}
