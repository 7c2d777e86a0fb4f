package net.evsavo.xmlreport.errorhandling;

import net.evsavo.xmlreport.Tag;

/** This represents an error that occurred during report processing. */
public class Error extends Issue {

	/**
	 * The message stays null with this constructor.
	 */
	public Error(Type t, Tag tag) {
		super(t, tag);
	}

	public Error(Type t, Tag tag, String msg) {
		super(t, tag, msg);
	}

}
