package net.evsavo.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import net.evsavo.xmlreport.IImportFile;
import net.evsavo.xmlreport.LoadStream;

/**
 * This implements the method that loads resources specified in an &lt;?import?&gt; or &lt;img ...&gt;.
 * Java versions handle:
 * <UL>
 * <LI> THREAD
 * <LI> APP-CLASS
 * <LI> SYSTEM-CLASS
 * <LI> FILE
 * <LI> URL
 * </UL>
 */
public class StandardImportFile implements IImportFile {
   /**
    * Constructor - A no-op.
    */
   public StandardImportFile() {
   }

   private class MyAuthenticator extends Authenticator {
      private String username;
      private char[] password;

      public MyAuthenticator(String username, String password) {
         this.username = username;
         this.password = password.toCharArray();
      }

      protected PasswordAuthentication getPasswordAuthentication() {
         return new PasswordAuthentication(username, password);
      }
   }

   /**
    * Reads the specified resource and returns a stream (the caller will close the stream) along with a
    * string that represents the resource. We are passed all the data we need in the resourceData.
    *
    * @param resource     The resource name to resolve and load. Will come from the TextBox on import and the
    *                     URI of the img.
    * @param resourceData All the data needed to resolve the resource.
    * @param template     The template for a FILE resource that we need to append when
    *                     looking
    * @return null if we cannot find the specified resource otherwise a LoadStream which consists of the stream
    * and an identitifer for the resource, which is used to allow us to find it again
    */
   public LoadStream readImport(String resource, Map resourceData, String template)
           throws IOException {
      // all sources: THREAD | APP-CLASS | SYSTEM-CLASS | FILE | URL
      int type = 31;

      if (resourceData.containsKey("source")) {
         String val = getOption(resourceData, "source");
         if (val.equals("THREAD"))
            type = 1;
         else if (val.equals("APP-CLASS"))
            type = 2;
         else if (val.equals("SYSTEM-CLASS"))
            type = 4;
         else if (val.equals("FILE"))
            type = 8;
         else if (val.equals("URL"))
            type = 16;
         else if (val.equals("ASSEMBLY") || val.equals("SHAREPOINT")) {
            String msg = new StringBuffer().append("Java engine does not support the protocol: ").append(val).toString();
            throw new IOException(msg);
         }
      }

      String username = null;
      String password = null;
      if (resourceData.containsKey("credentials")) {
         String creds = getOption(resourceData, "credentials");
         int idx = creds.indexOf(':');
         if (idx != -1) {
            username = creds.substring(0, idx).trim();
            password = creds.substring(idx + 1).trim();
         }
      }

      if ((username != null) && ((type & 0x10) != 0)) {
         URL url = null;
         try {
            url = new URL(resource);
            URLConnection conn = url.openConnection();
            if (conn instanceof HttpURLConnection)
               ((HttpURLConnection) conn).setAuthenticator(new MyAuthenticator(username, password));
            LoadStream ret = new LoadStream(conn.getInputStream(), url.toExternalForm());
            return ret;
         }
         catch (MalformedURLException ex) {
            // ignore and continue
         }
      }

      LoadStream ret = SystemWrapper.loadResource(resource, type);
      if (ret != null)
         return ret;

      if (!resourceData.containsKey("source")
              || getOption(resourceData, "source").equals("FILE")) {
         File file = new File(resource);

         // last resort: if we have a template, try to apply that to the "resource"
         if ((template != null) && !file.isAbsolute()) {
            file = new File(template, resource);
            if (file.exists())
               ret = new LoadStream(new FileInputStream(file), file.getAbsolutePath());
         }
      }

      return ret;
   }


   /**
    * Returns the string specified by the property if it exists or an empty string if it does not.
    *
    * @param key "key" of the value
    * @return "value" of the string, or ""
    */
   static private String getOption(Map data, String key) {
      if (!data.containsKey(key))
         return "";
      return (String) data.get(key);
   }
}
