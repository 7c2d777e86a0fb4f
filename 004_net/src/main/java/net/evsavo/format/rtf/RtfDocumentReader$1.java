/*
 * Declares an empty package-private class with no fields or methods.
 */
package net.evsavo.format.rtf;

class RtfDocumentReader$1
{
}
