package encoding;

import java.lang.reflect.Method;

/**
 *  Get the bytes of a String in the Cp1252 encoding, using the
 *  Cp1252 class of this package, looked up by name.
 */
public class Cp1252Bytes {

     private static String[] encodingNames = {"Cp1252"};

    /**
     *  Get bytes for String
     *  @param s input String
     *  @param charIx not used; the first encoding name is always taken
     *  @return bytes from String, or null if the lookup fails
     */
    public static byte[] getBytes(String s, int charIx)  {
        byte[] data = null;
        // The Cp1252 class must sit in this package; its name is this package's name plus
        // encodingNames[0].
        String clz = Cp1252Bytes.class.getPackage().getName() + "." +
                             encodingNames[0];
        try {
            Class clazz = Class.forName(clz );
            Method m = clazz.getMethod("getBytes", new Class[] {String.class});
            // The target is null, so getBytes must be static. Any lookup or call failure returns
            // null.
            data = (byte[]) m.invoke(null, new Object[] {s});
        } catch (Exception e) {}
        return data;
   }


}
