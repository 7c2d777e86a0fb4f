/*
 * Holds a namespace URI and its prefix, set once at construction inside this package and read
 * through two getters.
 */
package net.evsavo.env.xml;

/**
 * Namespace prefix/URI binding.
 *
 */
public class NamespaceEntry
{
   private String uri;
   private String prefix;

   NamespaceEntry(String uri, String prefix)
   {
      this.uri = uri;
      this.prefix = prefix;
   }

   public String getUri()
   {
      return uri;
   }

   public String getPrefix()
   {
      return prefix;
   }
}
