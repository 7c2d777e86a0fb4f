package net.evsavo.xmlreport.errorhandling;

import net.evsavo.xmlreport.Tag;

/** This represents a warning that occurred during report processing. */
public class Warning extends Issue {

	/**
	 * The message stays null with this constructor.
	 */
	public Warning(Type t, Tag tag) {
		super(t, tag);
	}

	public Warning(Type t, Tag tag, String msg) {
		super(t, tag, msg);
	}

}
