/*
 * Declares an empty package-private class with no members or behaviour.
 */
package net.evsavo.xmlreport;

class MI$1 {}
