/*
 * A PdfDocument subclass that holds three coordinate pairs and builds ElementGroup segments from
 * them. Each segment is added to the document and also recorded in segments, so the last entry is
 * the current one. The write overrides only delegate to the parent.
 */
package pdf2;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import error.FilterException;

public class PathBuilder extends PdfDocument {

	public Queue pendingOps = new LinkedList();
	public Queue pendingMarks = new LinkedList();
	
	boolean BLACK = true;
	private float firstX;
	private float firstY;
	private float secondX;
	private float thirdX;
	private float secondY;
	private float thirdY;
	private Color fillColor;
	boolean closed;
	
	public ArrayList segments = new ArrayList();
	int segmentIndex;
	Color strokeColor = Color.BLACK ;
	
	

	/**
	 * Lazily creates the first segment from the current coordinates, then returns the most recent
	 * one.
	 */
	public ElementGroup currentSegment() {
		
		if (segments.size()==0) {
			// Coordinates are divided by 20, so a firstX of 200 becomes 10.0; values are copied at
			// construction, so later setter calls do not change this segment.
			ElementGroup segment = 
					new ElementGroup(
							firstX/20, firstY/20, 
							0.0 , 0.0,
							secondX/20, secondY/20,
							thirdX/20, thirdY/20 , 1
							);
			segment.owner = this;
			add(segment);
			segments.add(segment);
		}
		
		return (ElementGroup) segments.get(segments.size()-1);
		
	}


	/**
	 * Always appends a new segment, even when the coordinates have not changed.
	 */
	public void addSegment() {
		ElementGroup segment = new ElementGroup(
				firstX/20, firstY/20, 
				0.0 , 0.0,
				secondX/20, secondY/20,
				thirdX/20, thirdY/20 , 1
				);
		
		segment.owner = this;
		add(segment);
		segments.add(segment);
		
	}


	public void setFillColor(Color c) {
		fillColor = c;
		
	}


	/**
	 * The setters only store values for the next segment built.
	 */
	public void setThirdY(float f) {
		thirdY = f;
	}


	public void setFirstX(float f) {
		firstX = f;
	}


	public float getFirstY() {
		return firstY;
	}


	public void setFirstY(float firstY) {
		this.firstY = firstY;
	}


	public void setSecondX(float secondX) {
		this.secondX = secondX;
	}


	public void setThirdX(float thirdX) {
		this.thirdX = thirdX;
	}


	public void setSecondY(float secondY) {
		this.secondY = secondY;
	}


	public PathBuilder(PdfStreamWriter writer) {
		super(writer);
		segmentIndex = 0;
		
	}

	protected void writeObjects() throws IOException {
		super.writeObjects();
	}



	protected void writeDocument() throws IOException {
		super.writeDocument();
	}

	protected void writeCatalog() throws IOException {
		super.writeCatalog();
	}


	public PathBuilder (PdfReaderCore reader) throws IOException, FilterException {
		super(reader);
		segmentIndex = 0;

	}
}
