/*
 * Lets callers set up an iText Chunk through chained calls: each styling method passes its
 * arguments unchanged to the matching Chunk setter and returns this. The constructors copy an
 * existing Chunk or build one from text and a SpecificFont. The font getters wrap the chunk's
 * current font in a new SpecificFont on each call.
 */
package net.evsavo.env.iText;

import com.lowagie.text.Chunk;

import net.evsavo.env.ColorDecoder;

/** This wraps the iText object.
 * <p/>
 */
public class ChunkWrapper extends Chunk {

    public ChunkWrapper() {
    }

    public ChunkWrapper(Chunk copy) {
        super(copy);
    }

    public ChunkWrapper(ChunkWrapper chunk) {
        super(chunk);
    }

    public ChunkWrapper(String content, SpecificFont font) {
        super(content, font);
    }

	/**
	 * Returns the same object if it is already a ChunkWrapper; any other Chunk is copied into a
	 * new wrapper. An argument that is not a Chunk throws ClassCastException.
	 */
	public static ChunkWrapper wrapChunk(Object obj) {
		if (obj instanceof ChunkWrapper)
			return (ChunkWrapper) obj;
		return new ChunkWrapper((Chunk) obj);
	}


    public SpecificFont getFontWrapper() {
        return new SpecificFont(super.getFont());
    }


    /**
     * Returns this, so styling calls can be chained, for example
     * chunk.scaleHorizontally(0.8f).raiseText(2f).
     */
    public ChunkWrapper scaleHorizontally(float s) {
        super.setHorizontalScaling(s);
        return this;
    }

    public ChunkWrapper skewText(float alpha, float beta) {
        super.setSkew(alpha, beta);
        return this;
    }


    public ChunkWrapper underlineWith(ColorDecoder color, float thickness, float thicknessMul, float yPosition, float yPositionMul, int cap) {
        super.setUnderline(color, thickness, thicknessMul, yPosition, yPositionMul, cap);
        return this;
    }


    public ChunkWrapper raiseText(float rise) {
        super.setTextRise(rise);
        return this;
    }


    public ChunkWrapper setHighlight(ColorDecoder color, float extraLeft, float extraBottom, float extraRight, float extraTop) {
        super.setBackground(color, extraLeft, extraBottom, extraRight, extraTop);
        return this;
    }

    public ChunkWrapper setRenderMode(int mode, float strokeWidth, ColorDecoder color) {
        super.setTextRenderMode(mode, strokeWidth, color);
        return this;
    }

	public String getText() {
		return super.getContent();
	}

	/**
	 * Gives the same result as getFontWrapper: a new SpecificFont built from the current font.
	 */
	public SpecificFont getFontCopy() {
		return new SpecificFont(super.getFont());
	}
}
