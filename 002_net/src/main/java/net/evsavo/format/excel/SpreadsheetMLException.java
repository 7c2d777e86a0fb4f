package net.evsavo.format.excel;

import net.evsavo.format.TemplateParseException;

/**
 * Exception thrown on parsing problems of the SpreadsheetML file.
 */
public class SpreadsheetMLException extends TemplateParseException {
	/**
	 * Only set by the constructor that takes a cause. getCause returns this field, so it is null
	 * for the three-argument constructor.
	 */
	private Throwable cause = null;
	private String path;
	private int element;
	/**
	 * Type 1 means a wrong file format; getMessage returns fixed text for it.
	 */
	private int type = 0;

	/**
	 * Construct with a XML path and element number.
	 *
	 * @param type    type of error
	 * @param path    XML path where the error occurred
	 * @param element element # of that path where the problem occurred.
	 */
	public SpreadsheetMLException(int type, String path, int element) {
		super();
		this.type = type;
		this.path = path;
		this.element = element;
	}

	/**
	 * Construct with a XML path, element number and an inner exception.
	 *
	 * @param cause   - cause exception
	 * @param type    type of error
	 * @param path    XML path where the error occurred
	 * @param element element # of that path where the problem occurred.
	 */
	public SpreadsheetMLException(Throwable cause, int type, String path, int element) {
		// Empty detail message; getMessage builds its text from type, path and element.
		super("", cause);
		this.cause = cause;
		this.type = type;
		this.path = path;
		this.element = element;
	}

	/**
	 * Gets the cause of this exception.
	 */
	public Throwable getCause() {
		return cause;
	}

	/**
	 * Returns the String detailing the exception.
	 */
	@Override
	public String getMessage() {
		// type 1: wrong file format
		if (type == 1)
			return ("This is not a WordML file");
		// For example, type 2, path "Row" and element 3 give text ending "type=2, path:Row,
		// element:3".
		StringBuffer mess = new StringBuffer("WordMLException type=" + type + ", path:" + path
				+ ", element:" + element);
		// When a cause exists, its class name and message are appended on a new line.
		if (cause != null)
			mess.append("\nInner exception: " + cause.getClass().getName() + ":" + cause.getMessage());
		return mess.toString();
	}
}
