/*
 * Declares an empty package-private class with no fields or methods.
 */
package net.evsavo.format.printer;

class PrinterOutputBuilder$1 {
}
