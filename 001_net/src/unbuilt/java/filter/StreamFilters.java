/*
 * Decodes a stream's data through the filters named by its owner object, which is either one name
 * or an array of names applied in array order. Each filter reads the stream's current read-only
 * data and replaces it through setData, so the output of one becomes the input of the next. Decode
 * parameters come from the stream's cached value and are used only by the Flate branch.
 */
package filter;

import error.FilterException;
import error.StreamException;
import pdf2.PdfArray;
import pdf2.PdfDictionary;
import pdf2.PdfName;
import pdf2.PdfObject;
import pdf2.PdfStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class StreamFilters {
   public static void decode(PdfStream stream) throws IOException, FilterException {
      PdfObject filt = stream.getOwner();
      int size;

      // if filter missed then return
      if(filt == null) {
         return;
      } else {
         if (filt instanceof PdfArray) {
            try {
               ArrayList filters = (ArrayList)((PdfArray)filt).getAdd();
               size = 0;

               // size counts positions so that each filter can find its matching entry in a
               // parameter array; any entry that is not a name fails the cast and becomes a
               // StreamException.
               for (Iterator it = filters.iterator(); it.hasNext(); ++size) {
                  append(stream, ((PdfName)it.next()).getValue(), size);
               }

            } catch (ClassCastException ex) {
               throw new StreamException("Improper entry in filter array.");
            }

         } else if(filt instanceof PdfName) {
            String fltype = ((PdfName)filt).getValue();

            // Index -1 means no entry in a parameter array can match.
            append(stream, fltype, -1);

         } else {
            throw new StreamException("Improper '/Filters' entry in stream dictinary.");
         }
      }
   }

   /**
    *  Apply filter with name fltype.
    */
   private static void append(PdfStream stream, String fltype, int index) throws FilterException {
      PdfObject parms = stream.getCachedValue();

      if("FlateDecode".equals(fltype) || "Fl".equals(fltype)) {
         // Flate (also Deflate)
         stream.setData(FlateFilter.decode(stream.getReadOnlyData()));

         if(parms instanceof PdfArray) {
            ArrayList a = (ArrayList)(((PdfArray)parms).getAdd());
            // Picks the parameter entry at this filter's position; a missing or non-dictionary
            // entry skips the parameter step, while a lone dictionary is applied whatever the
            // index.
            PdfObject obj = (index >= 0 && index < a.size()) ? (PdfObject)a.get(index) : null;

            if(obj instanceof PdfDictionary) {
               stream.setData(FlateFilter.applyDecodeParms(stream.getReadOnlyData(), (PdfDictionary)obj));
            }

         } else if(parms instanceof PdfDictionary) {
            stream.setData(FlateFilter.applyDecodeParms(stream.getReadOnlyData(), (PdfDictionary)parms));
         }

      } else if ("ASCIIHexDecode".equals(fltype) || "AHx".equals(fltype)) {
         // ASCIIHex
         stream.setData(AsciiHexFilter.decode(stream.getReadOnlyData()));

      } else if ("ASCII85Decode".equals(fltype) || "A85".equals(fltype)) {
         // ASCII85
         stream.setData(Ascii85Filter.decode(stream.getReadOnlyData()));

      } else if ("RunLengthDecode".equals(fltype) || "RL".equals(fltype)) {
         // Run Length
         stream.setData(RunLengthFilter.decode(stream.getReadOnlyData()));

      } else {
         throw new FilterException("Filter " + fltype + " not implemented.");
      }
   }
}
