/*
 * Describes a format by id, name, title and path, with names and values arrays, four raw lookup
 * maps and a FormatSettings reference. Nothing here checks that the arrays have equal lengths or
 * that the maps agree with them.
 */
package net.evsavo.document.model;

import java.util.Map;

public class FormatInfo {
  public Integer id;
  public String name;
  public String title;
  public String path;
  public String[] names;
  public String[] values;
  public Map byName;
  public Map byId;
  public Map byKey;
  public Map byValue;
  public net.evsavo.format.FormatSettings settings;
}
