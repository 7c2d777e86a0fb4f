/*
 * A checked exception for template parsing; the no-argument form carries a fixed
 * unsupported-format message, and get_Message simply returns getMessage.
 */
package net.evsavo.format;

/**
 * An exception occurring when parsing the template.
 *
 */
public class TemplateParseException extends Exception {

  public TemplateParseException() {
    super("This is not a supported template format. Acme Docs only supports RTF, WordML, DOCX, PPTX, & XLSX");
  }

  public TemplateParseException(String message, Throwable cause) {
    super(message, cause);
  }

  public TemplateParseException(String message) {
    super(message);
  }

  public String get_Message() {
    return getMessage();
  }

}
