/*
 * Builds a table from a properties element, a column grid and rows kept in insertion order. addRow
 * appends a row made from parsed attributes, and getLastRow returns it so the caller can fill the
 * current row. generatePresentationML writes an a:tbl holding the properties, grid and rows in
 * that order.
 */
package net.evsavo.format.pptx;

import java.util.Iterator;
import java.util.LinkedList;

import net.evsavo.format.XI.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Table class
 *
 */
public class Table extends PptxObject {

	private XmlElement ndTblPr;
	
	private TableGrid tableGrid;
	
	private LinkedList rows;
	
	public Table() {
		tableGrid = new TableGrid();
		rows = new LinkedList();
	}
	
	public void setNdTblPr(XmlElement ndTblPr) {
		this.ndTblPr = ndTblPr;
	}
	
	public TableGrid getTableGrid() {
		return tableGrid;
	}
	
	public void addRow(OfficeMLAttributes attr) {
		TableRow row = new TableRow(attr);
		rows.add(row);
	}
	
	/**
	 * LinkedList.getLast throws NoSuchElementException if addRow has not been called yet.
	 */
	public TableRow getLastRow() {
		return (TableRow) rows.getLast();
	}
	
	public XmlElement generatePresentationML() {
		XmlElement tbl = new XmlElement("a:tbl");
		tbl.addChild(ndTblPr);
		tbl.addChild(tableGrid.generatePresentationML());
		for (Iterator iter = rows.iterator(); iter.hasNext();) {
			TableRow row = (TableRow) iter.next();
			tbl.addChild(row.generatePresentationML());
		}
		return tbl;
	}

}
