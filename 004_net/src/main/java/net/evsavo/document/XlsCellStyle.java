package net.evsavo.document;

import java.io.Serializable;

/**
 * A builtin XLS cell style. This is immutable.
 */
public class XlsCellStyle implements Serializable {

	/** The stylename. */
	private String name;
	/** The style id. */
	private int id;
	/** The builtin flag for this style. */
	private int builtInId;

	/**
	 * Create a new XLS cell style.
	 *
	 * @param name      the stylename
	 * @param id        the style id
	 * @param builtInId the builtin flag for this style
	 */
	public XlsCellStyle(String name, int id, int builtInId) {

		// There are no setters, so the values set here never change.
		this.name = name;
		this.id = id;
		this.builtInId = builtInId;
	}

	public String getName() {

		return name;
	}

	public int getId() {

		return id;
	}

	public int getBuiltInId() {

		return builtInId;
	}
}
