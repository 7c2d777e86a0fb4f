/*
 * Builds the current local time as a PDF date string: "D:" plus a yyyyMMddHHmmss stamp, then the
 * zone offset reshaped with quotes.
 */
package pdf2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

final class PdfDates {
	//************************************************
	// the current date in PDF date format
	//************************************************
	static String currentPdfDate() {
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
		String stringDate = dateFormat.format(date);
		StringBuffer buffer = new StringBuffer("D:" + stringDate);
		// Z yields a zone such as "+0530", so a quote goes two characters before the end and
		// another after it, giving "+05'30'".
		int position = buffer.length() - 2;
		buffer.insert(position, '\'');
		buffer.append('\'');
		return buffer.toString();
	} 
}
