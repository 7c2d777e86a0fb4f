package net.evsavo.format.wordml;

import net.evsavo.format.TemplateParseException;

/**
 * A general WordML exception.
 */
public class WordMLException extends TemplateParseException
{
	/**
	 * Kept here because getCause returns this field, not the superclass cause; the second
	 * constructor leaves it null.
	 */
	private Throwable cause = null;

	/**
	 * An unknown error occurred.
	 */
	public final static int TYPE_GENERAL = 2;
	/**
	 * The file is not a WordML file.
	 */
	public final static int TYPE_NOT_WORDML = 1;
	private String path;
	private int element;
	private int type = 0;

/**
 * Initialize a general exception.
 * @param _cause The actual exception (if any).
 * @param _type The type of error.
 * @param _path The file that is in error.
 * @param _element The element in the file that is in error.
 */
	public WordMLException(Throwable _cause, int _type, String _path, int _element)
	{
		super("", _cause);
		cause = _cause;
		type = _type;
		path = _path;
		element = _element;
	}

/**
 * Initialize a general exception.
 * @param _type The type of error.
 * @param _path The file that is in error.
 * @param _element The element in the file that is in error.
 */
	public WordMLException(int _type, String _path, int _element)
	{
		type = _type;
		path = _path;
		element = _element;
	}

/* (non-Javadoc)
 * @see java.lang.Throwable#getCause()
 */
	@Override
	public Throwable getCause()
	{
		return cause;
	}

/**
 * Return the error message.
 */
	@Override
	public String getMessage()
	{
		// This type gives a fixed message that ignores path and element.
		if (type == TYPE_NOT_WORDML)
			{return "This is not a WordML file";}
		// Every other type reports type, path and element, plus the inner exception's class and
		// message when present.
		StringBuffer sb = new StringBuffer("WordMLException type=" + type + ", path:" + path + ", element:" + element);
		if (cause != null)
			{sb.append("\nInner exception: " + cause.getClass().getName() + ":" + cause.getMessage());}

		return sb.toString();
	}
}
