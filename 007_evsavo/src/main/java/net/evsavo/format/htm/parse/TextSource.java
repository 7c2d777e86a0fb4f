/*
 * Declares a single accessor through which implementers expose their text.
 */
package net.evsavo.format.htm.parse;

interface TextSource {

    public String getText();
}
