/*
 * Records the measured outcome of laying out one line: its accumulated width, how many characters
 * (segments) it holds, vertical metrics, a justified flag and a spacing value.
 * TextLayout2.breakLine grows width and segments one character at a time. At each break
 * opportunity it snapshots the state, either with the copy constructor or by reusing an earlier
 * snapshot through copyFrom.
 */
package net.evsavo.xmlreport;

public class LineState
{
    private float width;
	private int segments;
	private float ascent;
	private float descent;
	private float leading;
	private boolean justified;
    private float spacing;

	/**
	 * All-zero, unjustified state; breakLine returns one of these unchanged when nothing fits on a
	 * first line.
	 */
	public LineState()
	{
        spacing = 0.0f;
        leading = 0.0f;
        descent = 0.0f;
        ascent = 0.0f;
        width = 0.0f;
		segments = 0;
		justified = false;
	}

	public LineState(LineState other)
	{
        width = other.getWidth();
		segments = other.getSegments();
		ascent = other.getAscent();
		descent = other.getDescent();
		leading = other.getLeading();
		justified = other.isJustified();
        spacing = other.spacing;
	}

	/**
	 * Overwrites all seven fields, matching the copy constructor, so a new field must be added to
	 * both places to survive snapshots.
	 */
	public void copyFrom(LineState other)
	{
        width = other.getWidth();
		segments = other.getSegments();
		ascent = other.getAscent();
		descent = other.getDescent();
		leading = other.getLeading();
		justified = other.isJustified();
        spacing = other.spacing;
	}

	public float getWidth()
	{
		return width;
	}

	public void setWidth(float width)
	{
		this.width = width;
	}

	public int getSegments()
	{
		return segments;
	}

	public void setSegments(int segments)
	{
		this.segments = segments;
	}

	public float getAscent()
	{
		return ascent;
	}

	public void setAscent(float ascent)
	{
		this.ascent = ascent;
	}

	public float getDescent()
	{
		return descent;
	}

	public void setDescent(float descent)
	{
		this.descent = descent;
	}

	public float getLeading()
	{
		return leading;
	}

	public void setLeading(float leading)
	{
		this.leading = leading;
	}

	public boolean isJustified()
	{
		return justified;
	}

	public void setJustified(boolean justified)
	{
		this.justified = justified;
	}

    public float getSpacing()
    {
        return spacing;
    }

    public void setSpacing(float spacing)
    {
        this.spacing = spacing;
    }
}
