package net.evsavo.document;

/**
 * A group of documents read together from one package. XlsxReader keeps one per workbook; no
 * member of it is called yet.
 */
public class DocumentGroup {
}
