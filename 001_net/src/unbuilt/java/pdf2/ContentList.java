/*
 * Abstract base for lists of page nodes that holds the head node and owning document, leaving
 * positional insert and delete to subclasses.
 */
package pdf2;

/**
 * A list of page level nodes.
 */
abstract class ContentList {
  PdfPageNode head = null;
  PdfDocument owner;
  
  /**
   * The no-argument form leaves owner null.
   */
  ContentList() {
  }
  ContentList(PdfDocument owner) {
    this.owner = owner;
  }

  abstract void insert(PdfPageNode node);
  abstract void insert(int index, PdfPageNode node);
  abstract void delete(int index);
  
  synchronized PdfPageNode getHead() {
    return head;
  }
}
