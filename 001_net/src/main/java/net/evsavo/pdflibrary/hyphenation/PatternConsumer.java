package net.evsavo.pdflibrary.hyphenation;

import java.util.ArrayList;

/**
 * Receives the character classes, exceptions and patterns used for hyphenation.
 */
public interface PatternConsumer
 {
	/**
	 * Add a character class.
	 * Character classes define the valid word characters for hyphenation
	 * but also simple equivalence classes (like upper and lower case)
	 *
	 * @param chargroup a String of equivalent characters
	 */
	void addClass(String chargroup);

	/**
	 * Add a hyphenation exception.
	 *
	 * @param word a pre-hyphenated word
	 * @param hyphenated a list of hyphenated characters
	 */
	void addException(String word, ArrayList hyphenated);

	/**
	 * Add a hyphenation pattern.
	 *
	 * @param pattern the hyphenation pattern
	 * @param ivalues interletter values expressed as a string of
	 *        digit characters.
	 */
	void addPattern(String pattern, String ivalues);
}
