/*
 * Declares an empty package-private class with no fields or methods of its own.
 */
package net.evsavo.format.pptx;

class EG$1 {}
